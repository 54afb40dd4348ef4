// Stand-in for the maker's utilformatavalida library (not served by any registry): written from this project's callers.
package br.com.meldevia.utilformatavalida;

import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;

/**
 * Older static form of the formats in Formatacao.
 */
public final class Formata {

    private Formata() {
    }

    public static String somenteDigitos(Object valor) {
        return Formatacao.somenteDigitos(valor);
    }

    public static String retiraQuebraLinha(Object valor) {
        return Formatacao.RETIRA_QUEBRA_LINHA.formata(valor);
    }

    public static String formataCpf(Object valor) {
        return Formatacao.CPF.formata(valor);
    }

    public static String formataCnpj(Object valor) {
        return Formatacao.CNPJ.formata(valor);
    }

    /**
     * yyyy-MM-dd (or dd/MM/yyyy) text as dd/MM/yyyy.
     */
    public static String dataDDMMAAAA(String data) {
        return Formatacao.DATA_PARA_DD_MM_AAAA.formata(data);
    }

    /**
     * The picker's date as the reports take it, yyyy-MM-dd; "" when empty.
     */
    public static String formataDataJaper(DatePicker datePicker) {
        return Formatacao.DATA_JASPER.formata(datePicker);
    }

    /**
     * dd/MM/yyyy (or yyyy-MM-dd) text as the SQL form yyyy-MM-dd.
     */
    public static String dataSql(String data) {
        return Formatacao.DATA_PARA_AAAA_MM_DD.formata(data);
    }

    /**
     * A date typed as digits (ddMMyyyy) as the SQL form yyyy-MM-dd; other text is left as it is.
     */
    public static String formataData(String digitos) {
        LocalDate data = Formatacao.data(digitos);
        return data == null ? digitos : data.toString();
    }

    /**
     * Keeps the field's text to at most tamanho characters.
     */
    public static void addLimiteTexto(TextInputControl campo, int tamanho) {
        campo.setTextFormatter(new TextFormatter<>(mudanca -> mudanca.getControlNewText().length() <= tamanho ? mudanca : null));
    }

    /**
     * Rewrites the field as an SQL IN list of numbers: "1; 2 ,a3 2" becomes "1,2,3".
     */
    public static void formataCampoNumericoIn(TextInputControl campo) {
        Set<String> numeros = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile("\\d+").matcher(campo.getText() == null ? "" : campo.getText());
        while (matcher.find()) {
            numeros.add(matcher.group());
        }
        campo.setText(String.join(",", numeros));
    }
}
