/*
 * Quick-sale payment dialog: showAndWaitRetorno puts the sale total into both the amount due and
 * the amount paid, blocks until the window closes and returns whether payment was confirmed, after
 * which getValorPago gives the amount typed. Confirming with F5 requires the amount paid to be at
 * least the amount due and then sets sucesso; cancelling with F12 or Esc clears it. The paid
 * field's action shows the change.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class FormaPagamentoVendaRapidaController extends Controller {

    @FXML private TextFieldValor<Double> tf_valorPagar;
    @FXML private TextFieldValor<Double> tf_valorPago;
    @FXML private Label lb_troco;
    @FXML private MaterialButton btn_continuar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Result of showAndWaitRetorno; only handleContinuar sets it to true.
     */
    private boolean sucesso;

    @Override
    public void init() {
        setTitulo("Forma Pagamento Venda Rápida");
    }

    @Override
    public void close() {
        // Clears the flag so a cancelled dialog reports false to the caller.
        this.sucesso = false;
        super.close(false);
    }

    /**
     * Valor informado pelo usuário.
     * @return valor pago
     */
    public Double getValorPago() {
        return tf_valorPago.getValor();
    }

    /**
     * Exibe a tela com o valor total da venda.
     * @param valorTotalVenda valor total da venda
     * @return true se o pagamento foi confirmado
     */
    public boolean showAndWaitRetorno(double valorTotalVenda) {
        tf_valorPagar.setValor(valorTotalVenda);
        tf_valorPago.setValor(valorTotalVenda);
        super.showAndWait();
        return this.sucesso;
    }

    @Override
    protected void iniciarTextFields() {
        tf_valorPago.setFormatacao(Formatacao.VALOR);
        tf_valorPagar.setFormatacao(Formatacao.VALOR);
        tf_valorPago.setValor(0.00);
        tf_valorPagar.setValor(0.00);
        // Change is shown only for a positive amount that covers the amount due: 42.50 due and
        // 50.00 paid shows 7.50; a smaller amount shows 0.00; zero or less leaves the label as it
        // was.
        tf_valorPago.setAction(() -> {
            if (tf_valorPago.getValor() > 0.00) {
                if (verificaValor()) {
                    double valorTroco = tf_valorPago.getValor() - tf_valorPagar.getValor();
                    lb_troco.setText(Formatacao.VALOR.formata(2, valorTroco));
                } else {
                    lb_troco.setText("0.00");
                }
            } 
        });
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_continuar, ()->handleContinuar(), KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    private void handleContinuar() {
        if (!verificaValor()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor pago deve ser igual ou superior"
                    + " ao valor a pagar.");
            tf_valorPago.selectAll();
        } else {
            this.sucesso = true;
            // Calls the base close directly because the override would reset sucesso to false.
            super.close(false);
        }
    }

    private boolean verificaValor() {
        // Equal amounts pass, so paying exactly 42.50 on 42.50 due is accepted with no change.
        return tf_valorPago.getValor() >= tf_valorPagar.getValor();
    }
}
