// Stand-in for the maker's teste library (not served by any registry): written from this project's callers.
package br.com.meldevia.teste;

public final class Teste {

    private Teste() {
    }

    /**
     * Gives the text to save for a password setting. The saved settings keep it as typed (this
     * project hides nothing in them), so the text comes back unchanged.
     */
    public static String teste1(String senha) {
        return senha;
    }
}
