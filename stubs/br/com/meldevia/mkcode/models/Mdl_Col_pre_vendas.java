// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table pre_vendas. */
public enum Mdl_Col_pre_vendas implements Mdl_Col {
    d_pvd_data(DATE),
    d_pvd_data_primeira_prestacao(DATE),
    i_pvd_cancelado(INTEGER),
    i_pvd_codigo(INTEGER),
    i_pvd_codigo_acl(INTEGER),
    i_pvd_codigo_asa(INTEGER),
    i_pvd_codigo_tem(INTEGER),
    i_pvd_codigo_tfo(INTEGER),
    i_pvd_codigo_tse(INTEGER),
    i_pvd_codigo_tve(INTEGER),
    i_pvd_coo(INTEGER),
    i_pvd_dias_entre_prestacoes(INTEGER),
    i_pvd_mesmo_dia_prestacoes(INTEGER),
    i_pvd_tabela_preco(INTEGER),
    i_pvd_tipo_juro(INTEGER),
    i_pvd_tipo_quebra(INTEGER),
    n_pvd_acrescimo(NUMERIC),
    n_pvd_acrescimo_subtotal(NUMERIC),
    n_pvd_desconto(NUMERIC),
    n_pvd_juros(NUMERIC),
    n_pvd_perc_juros(NUMERIC),
    n_pvd_sub_total(NUMERIC),
    n_pvd_valor_entrada(NUMERIC),
    n_pvd_valor_total(NUMERIC),
    s_pvd_numero(STRING),
    s_pvd_obs(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_pre_vendas(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.pre_vendas;
    }
}
