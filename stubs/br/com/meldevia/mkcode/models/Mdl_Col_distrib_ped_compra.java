// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table distrib_ped_compra. */
public enum Mdl_Col_distrib_ped_compra implements Mdl_Col {
    i_dpc_cod_aphis(INTEGER),
    i_dpc_cod_ped_compra(INTEGER),
    i_dpc_cod_prod(INTEGER),
    i_dpc_codigo(INTEGER),
    i_dpc_emp_destino(INTEGER),
    n_dpc_perc_distrib(NUMERIC),
    n_dpc_qtde_distrib(NUMERIC);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_distrib_ped_compra(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.distrib_ped_compra;
    }
}
