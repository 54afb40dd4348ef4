// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

/** How a condition joins the previous one; the _P forms also open a parenthesis. */
public enum Tipo_Condicao {
    AND("AND", false), OR("OR", false), AND_P("AND", true), OR_P("OR", true);

    private final String sql;
    private final boolean abreParenteses;

    Tipo_Condicao(String sql, boolean abreParenteses) {
        this.sql = sql;
        this.abreParenteses = abreParenteses;
    }

    public String getValue() {
        return sql;
    }

    public boolean isAbreParenteses() {
        return abreParenteses;
    }
}
