// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.modelo;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;

/** A column (implemented by the column enums): its SQL name is name(), getTable() is null for screen-only columns. */
public interface Mdl_Col {

    Tipo_Coluna getTipo();

    Mdl_Table getTable();

    String name();
}
