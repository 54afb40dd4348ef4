// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table aliquotasestado. */
public enum Mdl_Col_aliquotasestado implements Mdl_Col {
    i_ale_calculo_st(INTEGER),
    i_ale_codigo(INTEGER),
    n_ale_perc_icms_import(NUMERIC),
    n_ale_perc_red_icms(NUMERIC),
    n_ale_perc_red_st(NUMERIC),
    n_ale_percentual_icms(NUMERIC),
    n_ale_percentual_st(NUMERIC),
    s_ale_uf_destino(STRING),
    s_ale_uf_origem(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_aliquotasestado(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.aliquotasestado;
    }
}
