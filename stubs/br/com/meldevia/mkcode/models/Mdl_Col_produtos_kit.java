// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table produtos_kit. */
public enum Mdl_Col_produtos_kit implements Mdl_Col {
    i_prk_codigo(INTEGER),
    i_prk_codigo_apr(INTEGER),
    i_prk_codigo_apr_kit(INTEGER),
    n_prk_perc_desc_item(NUMERIC),
    n_prk_qtde_baixar(NUMERIC);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_produtos_kit(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.produtos_kit;
    }
}
