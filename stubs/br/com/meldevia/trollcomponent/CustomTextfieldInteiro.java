// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Text field for a whole number: only digits can be typed and the text is never left empty
 * ("0" when cleared), so callers can Integer.parseInt(getText()).
 */
public class CustomTextfieldInteiro extends TextField {

    public CustomTextfieldInteiro() {
        this(false);
    }

    CustomTextfieldInteiro(boolean negativo) {
        super("0");
        String permitido = negativo ? "[-+]?\\d*" : "\\d*";
        setTextFormatter(new TextFormatter<>(mudanca -> mudanca.getControlNewText().matches(permitido) ? mudanca : null));
        focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                String texto = getText() == null ? "" : getText().trim();
                if (texto.isEmpty() || texto.equals("-") || texto.equals("+")) {
                    setText("0");
                }
            }
        });
    }
}
