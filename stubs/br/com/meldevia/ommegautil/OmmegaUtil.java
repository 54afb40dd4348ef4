// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil;

public final class OmmegaUtil {

    private OmmegaUtil() {
    }

    /**
     * Only the digits of the text; null gives "".
     */
    public static String somenteDigitos(Object texto) {
        return texto == null ? "" : texto.toString().replaceAll("\\D", "");
    }
}
