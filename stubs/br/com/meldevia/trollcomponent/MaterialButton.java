// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import br.com.meldevia.trollcomponent.util.AcaoExecutavel;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

/**
 * The program's button: a Button with an action shortcut, enable flag and a flat look.
 */
public class MaterialButton extends Button {

    private static final String CLASSE_FLAT = "flat";

    private EventHandler<ActionEvent> acaoExtra;

    public MaterialButton() {
        getStyleClass().add("material-button");
    }

    public MaterialButton(String texto) {
        this();
        setText(texto);
    }

    /**
     * The button also runs acao when clicked, beside the action a screen gives it (addButton,
     * setOnAction); a new call replaces the previous acao.
     */
    public void setAction(AcaoExecutavel acao) {
        if (acaoExtra != null) {
            removeEventHandler(ActionEvent.ACTION, acaoExtra);
        }
        acaoExtra = acao == null ? null : event -> acao.executar();
        if (acaoExtra != null) {
            addEventHandler(ActionEvent.ACTION, acaoExtra);
        }
    }

    public void setEnable(boolean habilitar) {
        setDisable(!habilitar);
    }

    /**
     * A flat button has no background or border until hovered (title bar buttons).
     */
    public void setFlated(boolean flat) {
        getStyleClass().remove(CLASSE_FLAT);
        if (flat) {
            getStyleClass().add(CLASSE_FLAT);
            setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        } else {
            setStyle("");
        }
    }
}
