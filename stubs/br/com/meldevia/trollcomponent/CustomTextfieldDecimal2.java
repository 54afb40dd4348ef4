// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import java.util.Locale;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Text field for a number with two decimals kept in the form Double.parseDouble reads ("12.50"):
 * digits and one decimal mark (a typed comma becomes a dot); on losing focus the text is rewritten
 * with two decimals, "0.00" when cleared. A + typed by the user or written by code is kept.
 */
public class CustomTextfieldDecimal2 extends TextField {

    public CustomTextfieldDecimal2() {
        this(false);
    }

    CustomTextfieldDecimal2(boolean negativo) {
        super("0.00");
        String permitido = negativo ? "[-+]?\\d*\\.?\\d*" : "\\d*\\.?\\d*";
        setTextFormatter(new TextFormatter<>(mudanca -> {
            // setText(null) arrives over text already cleared; it leaves the field empty
            if (mudanca.getRangeEnd() > mudanca.getControlText().length()) {
                return mudanca;
            }
            mudanca.setText(mudanca.getText().replace(',', '.'));
            return mudanca.getControlNewText().matches(permitido) ? mudanca : null;
        }));
        focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                String texto = getText() == null ? "" : getText().trim();
                double valor;
                try {
                    valor = Double.parseDouble(texto);
                } catch (NumberFormatException ex) {
                    valor = 0;
                }
                setText((texto.startsWith("+") ? "+" : "") + String.format(Locale.ROOT, "%.2f", valor));
            }
        });
    }
}
