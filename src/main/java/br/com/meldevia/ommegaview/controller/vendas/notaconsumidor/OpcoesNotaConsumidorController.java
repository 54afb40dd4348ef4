/*
 * Options menu for a consumer sale note that closes as soon as an option is picked and hands the
 * caller an integer code saying what to do next. Callers open it with showAndWaitRetorno, passing
 * the current item quantity. The quantity decides which buttons are enabled and which extra
 * function-key shortcuts are registered. Each action stores its code in retorno and closes, and
 * the code is read once the modal wait ends.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class OpcoesNotaConsumidorController extends Controller {

    @FXML
    private MaterialButton btn_informacoesNota;
    @FXML
    private MaterialButton btn_cancelaNota;
    @FXML
    private MaterialButton btn_carregaPedido;
    @FXML
    private MaterialButton btn_carregaDav;
    @FXML
    private MaterialButton btn_carregaPreVenda;
    @FXML
    private MaterialButton btn_fechar;

    /**
     * Result code returned by showAndWaitRetorno; it stays 0 unless an action sets it.
     */
    private int retorno;

    public OpcoesNotaConsumidorController() {
        criarBarraSuperior = false;
    }

    @Override
    public void init() {
    }

    /**
     * These shortcuts are registered only for a sale with no items yet: F6 gives code 6, F9 gives
     * code 9 and F10 gives code 10.
     */
    private void iniciarAtalhosVendaZerada() {
        addFunction(() -> carregaRejeitada(), KeyCode.F6);
        addFunction(() -> carregaOrdemServico(), KeyCode.F9);
        addFunction(() -> carregaPedido(), KeyCode.F10);
    }

    private void iniciarAtalhosVendaIniciada() {
        addFunction(() -> cancelaNota(), KeyCode.F8);
        addFunction(() -> comissoes(), KeyCode.F11);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_informacoesNota, () -> informacoesNota(), KeyCode.F2);
        addButton(btn_cancelaNota, () -> cancelaNota());
        addButton(btn_carregaPedido, () -> carregaPedido());
        addButton(btn_fechar, () -> sair(), KeyCode.F12, KeyCode.ESCAPE);
        btn_carregaDav.setVisible(false);
        btn_carregaPreVenda.setVisible(false);
    }

    private void informacoesNota() {
        retorno = 2;
        close();
    }

    private void carregaRejeitada() {
        retorno = 6;
        close();
    }

    private void cancelaNota() {
        // Answering no leaves retorno untouched but still closes the menu, so the caller gets the
        // earlier value, which is 0 on a new instance.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente cancelar a nota fiscal?", new TipoBotao[]{TipoBotao.SIM, TipoBotao.NAO}) == TipoBotao.SIM) {
            retorno = 8;
        }
        close();
    }

    private void carregaOrdemServico() {
        retorno = 9;
        close();
    }

    private void carregaPedido() {
        retorno = 10;
        close();
    }

    private void carregaDav() {
        retorno = 5;
        close();
    }

    private void carregaPreVenda() {
        retorno = 7;
        close();
    }

    private void comissoes() {
        retorno = 11;
        close();
    }

    private void sair() {
        retorno = 0;
        close();
    }

    public int showAndWaitRetorno(int qtde) {
        // A quantity of zero or below counts as an empty sale. For example, qtde 0 disables
        // cancelling and allows loading an order, while qtde 3 does the reverse and adds the F8
        // and F11 shortcuts.
        if (qtde <= 0) {
            btn_cancelaNota.setDisable(true);
            btn_carregaPedido.setDisable(false);
            iniciarAtalhosVendaZerada();
        } else {
            btn_cancelaNota.setDisable(false);
            btn_carregaPedido.setDisable(true);
            iniciarAtalhosVendaIniciada();
        }
        // This blocks until an action calls close, so retorno is read only after the choice is
        // made.
        super.showAndWait();
        return retorno;
    }

}
