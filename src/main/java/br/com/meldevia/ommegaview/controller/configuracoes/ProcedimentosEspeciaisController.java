/*
 * Offers two maintenance procedures, each opened as a modal screen. One is the interactive SQL
 * editor, opened after a backup warning. The other is the emitter sequence adjustment, whose
 * button is visible only when the running application is DEVOK_NFCE or TROLL_PAF_NFCE.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class ProcedimentosEspeciaisController extends Controller {

    @FXML
    private MaterialButton btn_editarBd;
    @FXML
    private MaterialButton btn_ajustarSequenciaEmissor;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Procedimentos Especiais");

        addButton(btn_editarBd, () -> handleEditarBD());
        addButton(btn_ajustarSequenciaEmissor, () -> handleAjustarSequenciaEmissor());
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        // Visibility is decided once in init from Aplicacao.getAplicacao(); for any other
        // application the button stays hidden.
        if(Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_NFCE) || Aplicacao.getAplicacao().equals(Aplicacao.TROLL_PAF_NFCE)) {
            btn_ajustarSequenciaEmissor.setVisible(true);
        } else {
            btn_ajustarSequenciaEmissor.setVisible(false);
        }
    }

    private void handleEditarBD() {
        // The warning's result is ignored, so the SQL editor opens once the message is dismissed,
        // whatever the user chose.
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Para uso deste procedimento " +
                "é recomendável fazer uma cópia de segurança (BACKUP) antes.");
        setTela(SqlInterativoController.class, null, null).showAndWait();
    }

    private void handleAjustarSequenciaEmissor() {
        setTela(AjusteSequenciaEmissorController.class, null, null).showAndWait();
    }
}
