/*
 * Small window without the top bar that asks for an item number and hands it back through
 * showAndWaitRetorno, returning 0 when the user leaves through the exit button.
 */
package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CancelaItemController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_numeroItem;

    @FXML
    private MaterialButton          btn_confirmar, btn_sair;

    public CancelaItemController() {
        criarBarraSuperior = false;
    }

    @Override
    public void init() {
        tf_numeroItem.setValor(0);
        // Once a positive number is entered, the field's validation effect is called with a null
        // argument.
        tf_numeroItem.setAction(() -> {
            if(tf_numeroItem.getValor() > 0) {
                Efeito.validaCampo(tf_numeroItem, null);
            }
        });

        // Confirming only closes the window, so the typed value is returned without any check,
        // while F12 and Escape take the exit path.
        addButton(btn_confirmar, () -> handleConfirmar(), KeyCode.F5);
        addButton(btn_sair, () -> {
            tf_numeroItem.setValor(0);
            close();
        }, KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * Returns whatever the field holds when the window closes; leaving resets it to 0 so nothing
     * is returned.
     */
    public int showAndWaitRetorno() {
        super.showAndWait();
        return tf_numeroItem.getValor();
    }

    private void handleConfirmar() {
        close();
    }

}
