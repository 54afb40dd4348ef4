// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table ncm. */
public enum Mdl_Col_ncm implements Mdl_Col {
    i_ncm_codigo(STRING),
    i_ncm_nome(STRING),
    n_ncm_mva(NUMERIC),
    n_ncm_reducao_mva(NUMERIC);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_ncm(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.ncm;
    }
}
