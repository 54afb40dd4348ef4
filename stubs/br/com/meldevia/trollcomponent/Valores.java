// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.scene.Node;

/**
 * Text <-> value rules shared by TextFieldValor and LabelValor.
 * <ul>
 * <li>Integer/Long: plain digits; empty or unreadable text reads as 0.</li>
 * <li>Double: VALOR (and no format) writes "1234.56" (dot, no grouping, 2 decimals unless given,
 * VALOR_n_CASAS n), the form the screens read back with Double.parseDouble(getText()); REAIS writes
 * "1.234,56" (REAIS_4_CASAS: 4 decimals). Reading accepts both: with a comma, dots are thousands marks.
 * Empty or unreadable text reads as 0.0.</li>
 * <li>LocalDate: dd/MM/yyyy; empty or unreadable text reads as null.</li>
 * <li>String: the text as shown; DATA_PARA_DD_MM_AAAA turns yyyy-MM-dd into dd/MM/yyyy, CPF, CNPJ,
 * CEP (00.000-000) and FONE mask complete digit runs, ZEROS_A_ESQUERDA pads to n digits,
 * LIMITE_TEXTO cuts to n characters, HORARIO writes HH:mm.</li>
 * </ul>
 */
final class Valores {

    static final DateTimeFormatter DD_MM_AAAA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private Valores() {
    }

    /**
     * The value class the owner's field declares (TextFieldValor&lt;Integer&gt; tf_x gives Integer):
     * the control's fx:id is the field name, looked up in the classes on the caller's stack, their
     * enclosing classes and superclasses. Null when no such field is found.
     */
    static Class<?> tipoDeclarado(Node controle, Class<?> classeControle) {
        String id = controle.getId();
        if (id == null || id.isEmpty()) {
            return null;
        }
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> !c.getName().startsWith("br.com.meldevia.trollcomponent.") && !c.getName().startsWith("java"))
                .map(c -> tipoDoCampo(c, id, classeControle))
                .filter(c -> c != null)
                .findFirst().orElse(null));
    }

    private static Class<?> tipoDoCampo(Class<?> classe, String nome, Class<?> classeControle) {
        for (Class<?> externa = classe; externa != null; externa = externa.getEnclosingClass()) {
            for (Class<?> c = externa; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field campo = c.getDeclaredField(nome);
                    Type tipo = campo.getGenericType();
                    if (classeControle.isAssignableFrom(campo.getType()) && tipo instanceof ParameterizedType parametrizado
                            && parametrizado.getActualTypeArguments()[0] instanceof Class<?> valor) {
                        return valor;
                    }
                } catch (NoSuchFieldException | SecurityException ex) {
                    // not declared here
                }
            }
        }
        return null;
    }

    /**
     * Boxed numeric types other than Integer/Long/Double are kept as Double.
     */
    static Class<?> normalizar(Class<?> tipo) {
        if (tipo == Integer.class || tipo == Long.class || tipo == Double.class) {
            return tipo;
        }
        if (Number.class.isAssignableFrom(tipo)) {
            return Double.class;
        }
        return tipo;
    }

    static boolean numerico(String formato) {
        return formato != null && (formato.startsWith("VALOR") || formato.startsWith("REAIS"));
    }

    static String formatar(Object valor, String formato, int casas) {
        if (valor == null) {
            return "";
        }
        if (valor instanceof Integer || valor instanceof Long) {
            return "ZEROS_A_ESQUERDA".equals(formato) && casas > 0 ? String.format("%0" + casas + "d", ((Number) valor).longValue()) : valor.toString();
        }
        if (valor instanceof Number numero) {
            return formatarNumero(numero.doubleValue(), formato, casas);
        }
        if (valor instanceof LocalDate data) {
            return data.format(DD_MM_AAAA);
        }
        return formatarTexto(valor.toString(), formato, casas);
    }

    static String formatarNumero(double valor, String formato, int casas) {
        int decimais = casas >= 0 ? casas : formato == null ? 2 : formato.endsWith("_4_CASAS") ? 4 : formato.endsWith("_3_CASAS") ? 3 : 2;
        if (formato != null && formato.startsWith("REAIS")) {
            DecimalFormat df = new DecimalFormat("#,##0" + (decimais > 0 ? "." + "0".repeat(decimais) : ""), new DecimalFormatSymbols(Locale.forLanguageTag("pt-BR")));
            return df.format(valor);
        }
        return String.format(Locale.ROOT, "%." + decimais + "f", valor);
    }

    static String formatarTexto(String texto, String formato, int casas) {
        if (formato == null) {
            return texto;
        }
        String digitos = texto.replaceAll("\\D", "");
        switch (formato) {
            case "DATA_PARA_DD_MM_AAAA":
                return texto.matches("\\d{4}-\\d{2}-\\d{2}.*") ? LocalDate.parse(texto.substring(0, 10)).format(DD_MM_AAAA) : texto;
            case "CPF":
                return digitos.length() == 11 ? mascara(digitos, "###.###.###-##") : texto;
            case "CNPJ":
                return digitos.length() == 14 ? mascara(digitos, "##.###.###/####-##") : texto;
            case "CEP":
                return digitos.length() == 8 ? mascara(digitos, "##.###-###") : texto;
            case "FONE":
                switch (digitos.length()) {
                    case 8: return mascara(digitos, "####-####");
                    case 9: return mascara(digitos, "#####-####");
                    case 10: return mascara(digitos, "(##) ####-####");
                    case 11: return mascara(digitos, "(##) #####-####");
                    default: return texto;
                }
            case "HORARIO":
                return digitos.length() == 4 && !texto.contains(":") ? mascara(digitos, "##:##") : texto;
            case "ZEROS_A_ESQUERDA":
                return !digitos.isEmpty() && digitos.length() < casas ? "0".repeat(casas - digitos.length()) + digitos : texto;
            case "LIMITE_TEXTO":
                return casas > 0 && texto.length() > casas ? texto.substring(0, casas) : texto;
            case "VALOR":
                // a number held as text ("0", "0.2") gets the field's decimals: "0.00", "0.20"
                return texto.trim().matches("-?\\d+([.,]\\d+)?") ? formatarNumero(Double.parseDouble(texto.trim().replace(',', '.')), formato, casas) : texto;
            default:
                return texto;
        }
    }

    private static String mascara(String digitos, String mascara) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char c : mascara.toCharArray()) {
            sb.append(c == '#' ? digitos.charAt(i++) : c);
        }
        return sb.toString();
    }

    /**
     * The value of the text for the given type (see the class comment for empty text).
     */
    static Object ler(String textoLido, Class<?> tipo) {
        String texto = textoLido == null ? "" : textoLido.trim();
        if (tipo == Integer.class || tipo == Long.class) {
            String numero = texto.replaceAll("[^\\d-]", "");
            try {
                long valor = numero.isEmpty() || numero.equals("-") ? 0 : Long.parseLong(numero);
                return tipo == Integer.class ? (Object) (int) valor : (Object) valor;
            } catch (NumberFormatException ex) {
                return tipo == Integer.class ? (Object) 0 : (Object) 0L;
            }
        }
        if (tipo == Double.class) {
            return lerNumero(texto);
        }
        if (tipo == LocalDate.class) {
            return CustomDatePicker.converter(texto);
        }
        return textoLido == null ? "" : textoLido;
    }

    static double lerNumero(String texto) {
        String numero = texto == null ? "" : texto.replaceAll("[^\\d,.+-]", "");
        if (numero.indexOf(',') >= 0) {
            numero = numero.replace(".", "").replace(',', '.');
        }
        try {
            return numero.isEmpty() ? 0.0 : new BigDecimal(numero).doubleValue();
        } catch (NumberFormatException ex) {
            return 0.0;
        }
    }
}
