// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table item_dav. */
public enum Mdl_Col_item_dav implements Mdl_Col {
    i_itd_codigo(INTEGER),
    i_itd_codigo_apr(INTEGER),
    i_itd_codigo_dve(INTEGER),
    i_itd_codigo_tve(INTEGER),
    i_itd_numero_item(INTEGER),
    n_itd_acrescimo(NUMERIC),
    n_itd_desconto(NUMERIC),
    n_itd_quantidade(NUMERIC),
    n_itd_valor_unitario(NUMERIC),
    s_itd_descricao(STRING),
    s_itd_indicador_cancelamento(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_item_dav(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.item_dav;
    }
}
