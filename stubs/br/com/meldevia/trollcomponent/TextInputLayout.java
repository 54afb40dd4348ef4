// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import javafx.scene.layout.VBox;

/**
 * Box holding an input and its caption (the sale screen's search and discount fields); in FXML
 * its children are the caption label and the field.
 */
public class TextInputLayout extends VBox {

    public TextInputLayout() {
        getStyleClass().add("text-input-layout");
    }
}
