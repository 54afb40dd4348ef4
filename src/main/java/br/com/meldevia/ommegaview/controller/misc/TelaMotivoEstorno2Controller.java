/*
 * Asks for the reason behind a reversal and checks it against the rule that the Estorno object
 * reports through exigeMotivo. It then stores the reason on that object and saves it. The caller
 * passes the Estorno to showAndWaitRetorno, which opens the window only when a reason is required.
 * Every way of closing goes through handleConfirmar, so the window stays open until the text is
 * accepted.
 */
package br.com.meldevia.ommegaview.controller.misc;

import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.estorno.Estorno;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class TelaMotivoEstorno2Controller extends Controller {

    @FXML
    private TextArea                ta_motivo;

    @FXML
    private MaterialButton          btn_confirmar, btn_cancelar;

    private Estorno                 estorno;

    @Override
    public void init() {
        setTitulo("Motivo");
    }

    public String showAndWaitRetorno(Estorno estorno) {
        this.estorno = estorno;
        // Any value above zero shows the window; zero skips it and saves an empty reason at once.
        if(this.estorno.exigeMotivo() > 0) {
            super.showAndWait();
        } else {
            estorno.setMotivo("");
            estorno.salvar();
        }

        return estorno.getMotivo();
    }

    /**
     * Closing from outside also runs the validation, so the window never closes with a rejected
     * reason.
     */
    @Override
    public void close() {
        handleConfirmar();
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_confirmar, this::handleConfirmar, KeyCode.F5, KeyCode.F12, KeyCode.ESCAPE);
        btn_cancelar.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        ta_motivo.setText("");
    }

    private void handleConfirmar() {
        String motivo = ta_motivo.getText().trim();
        // Only a value of 1 enforces these rules: the trimmed text must be non-empty and at least
        // 15 characters, so 14 letters fails. Other positive values accept any text, including
        // empty.
        if(estorno.exigeMotivo() == 1 && motivo.isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "É Obrigatório Informar o Motivo do Estorno!");
            motivo = null;
        } else if(estorno.exigeMotivo() == 1 && motivo.length() < 15) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "O Motivo do Estorno deve Conter no Mínimo 15 Caracteres!");
            motivo = null;
        }

        if(motivo == null) {
            ta_motivo.requestFocus();
            ta_motivo.selectAll();
        } else {
            estorno.setMotivo(motivo);
            estorno.salvar();
            super.close();
        }
    }
}
