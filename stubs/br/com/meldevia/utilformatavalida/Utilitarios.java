// Stand-in for the maker's utilformatavalida library (not served by any registry): written from this project's callers.
package br.com.meldevia.utilformatavalida;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public final class Utilitarios {

    private Utilitarios() {
    }

    /**
     * Rounded half up to the given decimal places (2.345 -> 2.35).
     */
    public static double round(double valor, int casas) {
        if (!Double.isFinite(valor)) {
            return valor;
        }
        return BigDecimal.valueOf(valor).setScale(casas, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The sum of the values, added as decimals and rounded half up to the given places.
     */
    public static double round(int casas, double... valores) {
        BigDecimal soma = BigDecimal.ZERO;
        for (double valor : valores) {
            if (!Double.isFinite(valor)) {
                return valor;
            }
            soma = soma.add(BigDecimal.valueOf(valor));
        }
        return soma.setScale(casas, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounded down to the given decimal places (3.339 -> 3.33).
     */
    public static double floor(double valor, int casas) {
        if (!Double.isFinite(valor)) {
            return valor;
        }
        return BigDecimal.valueOf(valor).setScale(casas, RoundingMode.FLOOR).doubleValue();
    }

    /**
     * The current time as HH:mm:ss.
     */
    public static String getHoraAtual() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    public static String nullPorVazio(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    public static String somenteDigitos(Object valor) {
        return Formatacao.somenteDigitos(valor);
    }

    /**
     * The values joined by commas for an SQL IN list ([1, 2, 3] -> "1,2,3").
     */
    public static String transformaListEmIn(Collection<?> valores) {
        return valores.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * As transformaListEmIn; with aspas each value is quoted as an SQL text ('a','b').
     */
    public static String transformaArrayEmIn(Collection<?> valores, boolean aspas) {
        if (!aspas) {
            return transformaListEmIn(valores);
        }
        return valores.stream().map(v -> "'" + String.valueOf(v).replace("'", "''") + "'").collect(Collectors.joining(","));
    }

    /**
     * Sets the text shown when the mouse rests on each node, replacing any earlier one.
     */
    public static void setTooltip(String texto, Node... nodes) {
        for (Node node : nodes) {
            if (node instanceof Control) {
                Control control = (Control) node;
                if (control.getTooltip() == null) {
                    control.setTooltip(new Tooltip(texto));
                } else {
                    control.getTooltip().setText(texto);
                }
            } else {
                Tooltip.install(node, new Tooltip(texto));
            }
        }
    }

    /**
     * Copies the text to the system clipboard (JavaFX thread).
     */
    public static void ctrlC(String texto) {
        ClipboardContent conteudo = new ClipboardContent();
        conteudo.putString(texto);
        Clipboard.getSystemClipboard().setContent(conteudo);
    }
}
