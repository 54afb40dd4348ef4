// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table item_pv. */
public enum Mdl_Col_item_pv implements Mdl_Col {
    i_itv_codigo(INTEGER),
    i_itv_codigo_apr(INTEGER),
    i_itv_codigo_pvd(INTEGER),
    i_itv_codigo_tve(INTEGER),
    i_itv_numero_item(INTEGER),
    n_itv_acrescimo(NUMERIC),
    n_itv_desconto(NUMERIC),
    n_itv_quantidade(NUMERIC),
    n_itv_sub_total(NUMERIC),
    n_itv_valor_total(NUMERIC),
    n_itv_valor_unitario(NUMERIC),
    s_itv_unidade(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_item_pv(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.item_pv;
    }
}
