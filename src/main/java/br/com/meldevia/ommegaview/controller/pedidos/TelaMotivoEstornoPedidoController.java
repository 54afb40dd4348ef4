/*
 * Shows a modal window that asks for the reason an order is being reversed. showAndWaitRetorno
 * stores the filter flag and blocks until the window closes. It returns the trimmed reason, or
 * null if the window closed without a reason that passed the checks.
 */
package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class TelaMotivoEstornoPedidoController extends Controller {

    @FXML
    private TextArea ta_par_motivo;

    @FXML
    private MaterialButton btn_ok;

    private int par_filtro;
    private String Loc_Motivo_Aparado;
   
    /**
     * Stays null until handleOk accepts the text, so the caller can detect a window closed without
     * confirming.
     */
    private String motivo = null;
    
    @Override
    public void init() {
        setTitulo("Motivo Estorno");
    }

    public String showAndWaitRetorno(int filtro) {
        this.par_filtro = filtro;
        super.showAndWait();
        return this.motivo;
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    protected void iniciarBotoes() {
        // ESCAPE is bound to handleOk as well, so pressing it runs the same checks instead of
        // closing the window directly.
        addButton(btn_ok,  () -> handleOk(), KeyCode.F5, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        ta_par_motivo.setText("");
    }

    private void handleOk() {
        // Empty text gets the mandatory message only when par_filtro is 0. With any other filter,
        // empty text falls through to the length rule. Length is measured before trimming, so text
        // made of two spaces, "abc" and eleven spaces (16 characters) passes and is stored as
        // "abc".
        if (par_filtro == 0 && ta_par_motivo.getText().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("É Obrigatório Informar o Motivo do Estorno!");
            ta_par_motivo.requestFocus();
            ta_par_motivo.selectAll();
        } else if (ta_par_motivo.getText().length() < 15)  {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O Motivo do Estorno deve Conter no Mínimo 15 Caracteres!");
            ta_par_motivo.requestFocus();
            ta_par_motivo.selectAll();
        } else {
            Loc_Motivo_Aparado = ta_par_motivo.getText().trim();
            ta_par_motivo.setText(Loc_Motivo_Aparado);
            this.motivo = ta_par_motivo.getText();
            super.close();
        }
    }

}
