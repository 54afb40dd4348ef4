// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil;

public final class OmmegaString {

    private OmmegaString() {
    }

    /**
     * Line breaks become single spaces; null gives "".
     */
    public static String retiraQuebraLinha(Object texto) {
        return texto == null ? "" : texto.toString().replaceAll("\\s*(\\r\\n|\\r|\\n)\\s*", " ");
    }
}
