// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

/** Sort direction; getValue() is the SQL keyword. */
public enum Tipo_Ordem {
    ORDEM_ASC("ASC"), ORDEM_DESC("DESC");

    private final String sql;

    Tipo_Ordem(String sql) {
        this.sql = sql;
    }

    public String getValue() {
        return sql;
    }
}
