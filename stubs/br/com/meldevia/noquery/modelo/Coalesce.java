// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.modelo;

/** COALESCE(expressao, padrao) as an operand of a condition. */
public final class Coalesce {

    private final Object expressao;
    private final Object padrao;

    private Coalesce(Object expressao, Object padrao) {
        this.expressao = expressao;
        this.padrao = padrao;
    }

    public static Coalesce get(Object expressao, Object padrao) {
        return new Coalesce(expressao, padrao);
    }

    public Object getExpressao() {
        return expressao;
    }

    public Object getPadrao() {
        return padrao;
    }
}
