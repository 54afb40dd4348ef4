// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import br.com.meldevia.trollcomponent.util.AcaoExecutavel;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * DatePicker written and read as dd/MM/yyyy; typed digits such as 01022024 or 010224 are accepted
 * and the typed text is committed when the field loses focus. setAction runs when the user changes
 * the date (picked, typed and committed), not when code sets it.
 */
public class CustomDatePicker extends DatePicker {

    private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private AcaoExecutavel acao;
    private boolean saindo = false;

    public CustomDatePicker() {
        setPromptText("dd/mm/aaaa");
        setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalDate data) {
                return data == null ? "" : data.format(FORMATO);
            }

            @Override
            public LocalDate fromString(String texto) {
                return converter(texto);
            }
        });
        focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                // the typed date is committed as the user leaves: still the user's change
                saindo = true;
                Platform.runLater(() -> saindo = false);
                LocalDate digitada = converter(getEditor().getText());
                if (getEditor().getText().isBlank() || digitada != null) {
                    setValue(digitada);
                }
                getEditor().setText(getConverter().toString(getValue()));
            }
        });
        valueProperty().addListener((obs, antes, depois) -> {
            // a value equal to the typed text is the user's: DatePicker commits it on leaving, before the listener above
            if (acao != null && (isFocused() || isShowing() || saindo || (depois != null && depois.equals(converter(getEditor().getText()))))) {
                acao.executar();
            }
        });
    }

    public void setAction(AcaoExecutavel acao) {
        this.acao = acao;
    }

    /**
     * Reads dd/MM/yyyy, d/M/yy or bare digits (ddMMyyyy, ddMMyy); null when it is not a date.
     */
    static LocalDate converter(String texto) {
        if (texto == null || texto.isBlank()) {
            return null;
        }
        String digitos = texto.replaceAll("\\D", "");
        String[] partes = texto.trim().split("[/.-]");
        try {
            if (partes.length == 3) {
                int ano = Integer.parseInt(partes[2].trim());
                return LocalDate.of(ano < 100 ? 2000 + ano : ano, Integer.parseInt(partes[1].trim()), Integer.parseInt(partes[0].trim()));
            }
            if (digitos.length() == 8) {
                return LocalDate.parse(digitos, DateTimeFormatter.ofPattern("ddMMyyyy"));
            }
            if (digitos.length() == 6) {
                return LocalDate.of(2000 + Integer.parseInt(digitos.substring(4)), Integer.parseInt(digitos.substring(2, 4)), Integer.parseInt(digitos.substring(0, 2)));
            }
        } catch (NumberFormatException | DateTimeException ex) {
            return null;
        }
        return null;
    }
}
