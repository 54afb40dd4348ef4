// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent.util;

/**
 * One shared search value passed between a field and the lookup screen it opens: the field's
 * value goes in before the screen opens, and a screen with a text key leaves the chosen key in it.
 */
public final class ParametroPesquisa {

    private static Object valor = null;

    private ParametroPesquisa() {
    }

    public static void set(Object novoValor) {
        valor = novoValor;
    }

    /**
     * The stored value, typed by the caller's target (a String key, an Integer code...).
     */
    @SuppressWarnings("unchecked")
    public static <T> T get() {
        return (T) valor;
    }

    public static void limpar() {
        valor = null;
    }
}
