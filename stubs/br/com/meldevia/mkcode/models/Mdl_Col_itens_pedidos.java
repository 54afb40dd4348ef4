// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table itens_pedidos. */
public enum Mdl_Col_itens_pedidos implements Mdl_Col {
    i_ipe_codigo(INTEGER),
    i_ipe_codigo_apr(INTEGER),
    i_ipe_codigo_pdi(INTEGER),
    i_ipe_codigo_tve(INTEGER),
    n_ipe_qtd_afaturar(NUMERIC),
    n_ipe_qtd_entregue(NUMERIC),
    n_ipe_qtd_pendente(NUMERIC),
    n_ipe_quantidade(NUMERIC),
    n_ipe_val_acresc_venda(NUMERIC),
    n_ipe_val_desc_venda(NUMERIC),
    n_ipe_valor_acrescimo(NUMERIC),
    n_ipe_valor_desconto(NUMERIC),
    n_ipe_valor_despesas(NUMERIC),
    n_ipe_valor_frete(NUMERIC),
    n_ipe_valor_ipi(NUMERIC),
    n_ipe_valor_st(NUMERIC),
    n_ipe_valor_subtotal(NUMERIC),
    n_ipe_valor_total(NUMERIC),
    n_ipe_valor_unitario(NUMERIC),
    s_ipe_desc_produto(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_itens_pedidos(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.itens_pedidos;
    }
}
