// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.modelo;

/** A table: its SQL name is name(); getColunas() lists its known columns. */
public interface Mdl_Table {

    String name();

    default Mdl_Col[] getColunas() {
        return new Mdl_Col[0];
    }
}
