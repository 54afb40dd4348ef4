// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table cstestado. */
public enum Mdl_Col_cstestado implements Mdl_Col {
    i_cst_codigo(INTEGER),
    i_cst_codigo_apr(INTEGER),
    i_cst_csosn_consumo(INTEGER),
    i_cst_csosn_revenda(INTEGER),
    s_cst_cst(STRING),
    s_cst_cst_consumo(STRING),
    s_cst_uf(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_cstestado(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.cstestado;
    }
}
