// Stand-in for the maker's ommegacore library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacore.controller;

import br.com.meldevia.ommegacore.mensagem.TipoIcone;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A plain message box over a window, closed with OK.
 */
public final class MensagemConfirmacaoController {

    private final Stage owner;
    private TipoIcone icone;

    private MensagemConfirmacaoController(Stage owner) {
        this.owner = owner;
    }

    public static MensagemConfirmacaoController criar(Stage owner) {
        return new MensagemConfirmacaoController(owner);
    }

    public MensagemConfirmacaoController setIcone(TipoIcone icone) {
        this.icone = icone;
        return this;
    }

    /**
     * Must run on the JavaFX thread; returns when the box is closed.
     */
    public void showAndWait(String mensagem) {
        Alert alert = new Alert(icone == TipoIcone.SUCESSO ? Alert.AlertType.INFORMATION : Alert.AlertType.NONE, mensagem, ButtonType.OK);
        alert.setHeaderText(null);
        alert.setTitle(owner != null ? owner.getTitle() : "");
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        alert.showAndWait();
    }
}
