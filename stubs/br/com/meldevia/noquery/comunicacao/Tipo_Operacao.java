// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

/** Comparison operator of a condition. */
public enum Tipo_Operacao {
    IGUAL("="), DIFERENTE("<>"), MAIOR(">"), MAIOR_IGUAL(">="), MENOR("<"), MENOR_IGUAL("<="),
    LIKE("LIKE"), IN("IN"), NOT_IN("NOT IN"), IS("IS"), IS_NOT("IS NOT");

    private final String sql;

    Tipo_Operacao(String sql) {
        this.sql = sql;
    }

    public String getValue() {
        return sql;
    }
}
