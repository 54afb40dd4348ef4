// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

/** Join kind for Dao_Select.addJoin. */
public enum Tipo_Join {
    INNER("INNER JOIN"), LEFT("LEFT JOIN");

    private final String sql;

    Tipo_Join(String sql) {
        this.sql = sql;
    }

    public String getValue() {
        return sql;
    }
}
