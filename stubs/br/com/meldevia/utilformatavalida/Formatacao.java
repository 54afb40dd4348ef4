// Stand-in for the maker's utilformatavalida library (not served by any registry): written from this project's callers.
package br.com.meldevia.utilformatavalida;

import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import javafx.scene.control.DatePicker;

/**
 * How a value is shown. formata(valor) uses the format's default size, formata(n, valor) a given
 * one: decimal places for numbers, length for LIMITE_TEXTO and ZEROS_A_ESQUERDA. null gives "".
 * <ul>
 * <li>VALOR*: plain number with a dot and no grouping (1234.50), readable by Double.parseDouble;</li>
 * <li>REAIS*: Brazilian money without the symbol (1.234,50);</li>
 * <li>dates: DATA_PARA_DD_MM_AAAA gives 31/12/2024, DATA_PARA_AAAA_MM_DD and DATA_JASPER give
 * 2024-12-31, from a LocalDate, a date/time, a DatePicker or text in either form;</li>
 * <li>CPF, CNPJ, CEP, FONE: the usual masks over the digits; other digit counts are left as typed.</li>
 * </ul>
 */
public enum Formatacao {
    VALOR(2),
    VALOR_3_CASAS(3),
    VALOR_4_CASAS(4),
    REAIS(2),
    REAIS_4_CASAS(4),
    DATA_PARA_DD_MM_AAAA(0),
    DATA_PARA_AAAA_MM_DD(0),
    DATA_JASPER(0),
    HORARIO(0),
    CPF(0),
    CNPJ(0),
    CEP(0),
    FONE(0),
    CST(2),
    ZEROS_A_ESQUERDA(0),
    LIMITE_TEXTO(0),
    SOMENTE_DIGITOS(0),
    RETIRA_QUEBRA_LINHA(0);

    private static final Locale BRASIL = Locale.forLanguageTag("pt-BR");
    private static final DateTimeFormatter DD_MM_AAAA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final int padrao;

    Formatacao(int padrao) {
        this.padrao = padrao;
    }

    public String formata(Object valor) {
        return formata(padrao, valor);
    }

    /**
     * A negative n takes the format's default.
     */
    public String formata(int n, Object valor) {
        if (n < 0) {
            n = padrao;
        }
        if (valor instanceof DatePicker) {
            valor = ((DatePicker) valor).getValue();
        }
        if (valor == null) {
            return "";
        }
        switch (this) {
            case VALOR:
            case VALOR_3_CASAS:
            case VALOR_4_CASAS:
                return somenteNumerosDecimais(n, valor);
            case REAIS:
            case REAIS_4_CASAS:
                return formataReais(n, valor);
            case DATA_PARA_DD_MM_AAAA: {
                LocalDate data = data(valor);
                return data == null ? valor.toString() : data.format(DD_MM_AAAA);
            }
            case DATA_PARA_AAAA_MM_DD:
            case DATA_JASPER: {
                LocalDate data = data(valor);
                return data == null ? valor.toString() : data.toString();
            }
            case HORARIO:
                return horario(valor);
            case CPF:
                return mascara(valor, 11, "###.###.###-##");
            case CNPJ:
                return mascara(valor, 14, "##.###.###/####-##");
            case CEP:
                return mascara(valor, 8, "#####-###");
            case FONE:
                return fone(valor);
            case CST:
            case ZEROS_A_ESQUERDA: {
                String digitos = somenteDigitos(valor);
                return digitos.isEmpty() ? "" : "0".repeat(Math.max(0, n - digitos.length())) + digitos;
            }
            case LIMITE_TEXTO: {
                String texto = valor.toString();
                return n > 0 && texto.length() > n ? texto.substring(0, n) : texto;
            }
            case SOMENTE_DIGITOS:
                return somenteDigitos(valor);
            default:
                return valor.toString().replaceAll("\\s*(\\r\\n|\\r|\\n)\\s*", " ");
        }
    }

    /**
     * Only the digits of the value; null gives "".
     */
    public static String somenteDigitos(Object valor) {
        return valor == null ? "" : valor.toString().replaceAll("\\D", "");
    }

    /**
     * Number with the given decimal places, a dot and no grouping (12.5 -> "12.50"); text in
     * Brazilian form is read too. null or blank gives zero.
     */
    public static String somenteNumerosDecimais(int casas, Object valor) {
        BigDecimal numero = numero(valor);
        if (numero == null) {
            return naoNumerico(valor);
        }
        return numero.setScale(casas, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Brazilian money without the symbol (1234.5 -> "1.234,50").
     */
    public static String formataReais(int casas, Object valor) {
        BigDecimal numero = numero(valor);
        if (numero == null) {
            return naoNumerico(valor);
        }
        DecimalFormat formato = new DecimalFormat("#,##0" + (casas > 0 ? "." + "0".repeat(casas) : ""),
                DecimalFormatSymbols.getInstance(BRASIL));
        formato.setRoundingMode(RoundingMode.HALF_UP);
        return formato.format(numero);
    }

    /**
     * A model's column shown by the column's type: dates as dd/MM/yyyy, numbers as money, text
     * without line breaks.
     */
    public static String formataModel(Model model, Mdl_Col coluna) {
        if (model == null || coluna == null) {
            return "";
        }
        Object valor = model.get(coluna);
        if (valor == null || valor.toString().isEmpty()) {
            return "";
        }
        switch (coluna.getTipo()) {
            case DATE:
                return DATA_PARA_DD_MM_AAAA.formata(valor);
            case NUMERIC:
                return REAIS.formata(valor);
            case STRING:
                return RETIRA_QUEBRA_LINHA.formata(valor);
            default:
                return valor.toString();
        }
    }

    /**
     * null when the value is not a number (a double NaN or infinity is kept as such by the
     * callers: see naoNumerico).
     */
    static BigDecimal numero(Object valor) {
        if (valor == null) {
            return BigDecimal.ZERO;
        }
        if (valor instanceof BigDecimal) {
            return (BigDecimal) valor;
        }
        if (valor instanceof Number) {
            double d = ((Number) valor).doubleValue();
            if (!Double.isFinite(d)) {
                return null;
            }
            if (valor instanceof Double || valor instanceof Float) {
                return BigDecimal.valueOf(d);
            }
            return new BigDecimal(valor.toString());
        }
        String texto = valor.toString().replace("R$", "").replace(" ", "").replace("\u00a0", "").trim();
        if (texto.isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (texto.contains(",")) {
            texto = texto.replace(".", "").replace(",", ".");
        }
        try {
            return new BigDecimal(texto);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String naoNumerico(Object valor) {
        // NaN and infinities keep Java's text, which Double.parseDouble reads back.
        return valor instanceof Number ? String.valueOf(((Number) valor).doubleValue()) : valor.toString();
    }

    /**
     * The date of a value, or null when it has none.
     */
    static LocalDate data(Object valor) {
        if (valor instanceof LocalDate) {
            return (LocalDate) valor;
        }
        if (valor instanceof LocalDateTime) {
            return ((LocalDateTime) valor).toLocalDate();
        }
        if (valor instanceof java.sql.Date) {
            return ((java.sql.Date) valor).toLocalDate();
        }
        if (valor instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) valor).toLocalDateTime().toLocalDate();
        }
        if (valor instanceof java.util.Date) {
            return new java.sql.Date(((java.util.Date) valor).getTime()).toLocalDate();
        }
        String texto = valor.toString().trim();
        try {
            if (texto.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                return LocalDate.parse(texto.substring(0, 10));
            }
            if (texto.matches("\\d{2}/\\d{2}/\\d{4}.*")) {
                return LocalDate.parse(texto.substring(0, 10), DD_MM_AAAA);
            }
            if (texto.matches("\\d{8}")) {
                return LocalDate.parse(texto, DateTimeFormatter.ofPattern("ddMMyyyy"));
            }
        } catch (DateTimeParseException ex) {
            return null;
        }
        return null;
    }

    private static String horario(Object valor) {
        if (valor instanceof LocalTime) {
            return ((LocalTime) valor).format(DateTimeFormatter.ofPattern("HH:mm"));
        }
        String digitos = somenteDigitos(valor);
        if (digitos.length() < 3) {
            return digitos;
        }
        digitos = digitos.length() == 3 ? "0" + digitos : digitos;
        return digitos.substring(0, 2) + ":" + digitos.substring(2, 4)
                + (digitos.length() >= 6 ? ":" + digitos.substring(4, 6) : "");
    }

    private static String fone(Object valor) {
        String digitos = somenteDigitos(valor);
        switch (digitos.length()) {
            case 8:
                return mascara(digitos, 8, "####-####");
            case 9:
                return mascara(digitos, 9, "#####-####");
            case 10:
                return mascara(digitos, 10, "(##) ####-####");
            case 11:
                return mascara(digitos, 11, "(##) #####-####");
            default:
                return valor.toString();
        }
    }

    private static String mascara(Object valor, int tamanho, String mascara) {
        String digitos = somenteDigitos(valor);
        if (digitos.length() != tamanho) {
            return valor.toString();
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char c : mascara.toCharArray()) {
            sb.append(c == '#' ? digitos.charAt(i++) : c);
        }
        return sb.toString();
    }
}
