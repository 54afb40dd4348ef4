/*
 * Small dialog that asks for the number of a sale item to cancel and returns it to the caller once
 * it closes.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CancelaItemNotaConsumidorController extends Controller {

    @FXML private TextFieldValor<Integer> tf_numeroItem;

    @FXML private MaterialButton btn_confirmar;
    @FXML private MaterialButton btn_sair;

    public CancelaItemNotaConsumidorController() {
        criarBarraSuperior = false;
    }
    
    @Override
    public void init() {
        tf_numeroItem.setValor(0);
        tf_numeroItem.getProperties().put("notaconsumidor", "notaconsumidor");
        // Marks the field as valid once a positive number is entered.
        tf_numeroItem.setAction(() -> {
            if(tf_numeroItem.getValor() > 0) {
                Efeito.validaCampo(tf_numeroItem, null);
            }
        });

        addButton(btn_confirmar, () -> handleConfirmar(), KeyCode.F5);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * Blocks until the dialog closes, then returns the field's value. Both buttons only close, so
     * the number in the field is returned whichever one is used, and 0 if the field was left
     * untouched.
     */
    public int showAndWaitRetorno() {
        super.showAndWait();

        return tf_numeroItem.getValor();
    }

    private void handleConfirmar() {
        close();
    }
}
