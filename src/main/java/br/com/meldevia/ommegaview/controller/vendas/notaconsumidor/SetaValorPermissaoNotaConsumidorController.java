/*
 * Asks for a discount amount up to a given maximum and returns it to the caller.
 * showAndWaitRetorno sets the prompt and limit, blocks until the dialog closes, and returns the
 * amount confirmed, or 0 when the dialog is closed without a valid confirmation.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class SetaValorPermissaoNotaConsumidorController extends Controller {

    @FXML
    private Label lb_texto;
    @FXML
    private TextFieldValor<Double> tf_valor;
    @FXML
    private MaterialButton btn_confirmar;
    @FXML
    private MaterialButton btn_sair;

    private double valorMaximo;

    /**
     * Stays 0 unless handleConfirmar accepts a value, and that value is what showAndWaitRetorno
     * returns.
     */
    private double valorLiberado;

    @Override
    public void init() {

        setTitulo("Liberação de Desconto");
    }

    public double showAndWaitRetorno(String texto, double valorMaximo) {
        lb_texto.setText(texto);
        this.valorMaximo = valorMaximo;

        super.showAndWait();

        return valorLiberado;
    }

    @Override
    protected void iniciarTextFields() {
        tf_valor.getProperties().put("notaconsumidor", "notaconsumidor");
        // Typing a positive value clears the error mark left on the field by a rejected
        // confirmation.
        tf_valor.setAction(() -> {
            if (tf_valor.getValor() > 0) {
                Efeito.validaCampo(tf_valor, null);
            }
        });
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_confirmar, this::handleConfirmar, new KeyCode[]{KeyCode.F5});
        addButton(btn_sair, this::close, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    protected void iniciarComponentes() {
        // The field starts at 0, which confirmation rejects, so the user must type an amount.
        tf_valor.setValor(0d);
        tf_valor.setAlignment(Pos.CENTER);
    }

    private void handleConfirmar() {
        // Accepts only values above 0 and not above the maximum, so a value equal to the maximum
        // passes. Each rejection marks the field with its reason and puts focus back on it.
        if (tf_valor.getValor() <= 0) {
            Efeito.validaCampo(tf_valor, "Valor inválido");
            tf_valor.requestFocus();
        } else if (tf_valor.getValor() > this.valorMaximo) {
            Efeito.validaCampo(tf_valor, "O valor é maior que o máximo permitido para a liberação. " + Formatacao.REAIS.formata(this.valorMaximo) + "%.");
            tf_valor.requestFocus();
        } else {
            valorLiberado = tf_valor.getValor();
            close();
        }
    }

}
