// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table pedidos. */
public enum Mdl_Col_pedidos implements Mdl_Col {
    d_pdi_data_atualizacao(DATE),
    d_pdi_data_cadastro(DATE),
    d_pdi_data_emissao(DATE),
    d_pdi_data_faturamento(DATE),
    d_pdi_data_primeira_prest(DATE),
    d_pdi_previsao(DATE),
    i_pdi_cod_pds(INTEGER),
    i_pdi_codigo(INTEGER),
    i_pdi_codigo_asa(INTEGER),
    i_pdi_codigo_atr1(INTEGER),
    i_pdi_codigo_cli(INTEGER),
    i_pdi_codigo_dav(INTEGER),
    i_pdi_codigo_emp(INTEGER),
    i_pdi_codigo_pv(INTEGER),
    i_pdi_codigo_sd(INTEGER),
    i_pdi_codigo_tabela_preco(INTEGER),
    i_pdi_codigo_tfo(INTEGER),
    i_pdi_codigo_tse(INTEGER),
    i_pdi_codigo_usu(INTEGER),
    i_pdi_codigo_ved(INTEGER),
    i_pdi_defeito(INTEGER),
    i_pdi_dias_prestacao(INTEGER),
    i_pdi_em_uso(INTEGER),
    i_pdi_identifica_pedido(INTEGER),
    i_pdi_nao_envia_obs_nf(INTEGER),
    i_pdi_numero_pedido(INTEGER),
    i_pdi_ope_atu(INTEGER),
    i_pdi_ope_cadastro(INTEGER),
    i_pdi_status(INTEGER),
    i_pdi_status_defeito(INTEGER),
    i_pdi_tipo_entrega(INTEGER),
    i_pdi_tipo_juro(INTEGER),
    i_pdi_tipo_quebra(INTEGER),
    i_pdi_venc_mesmo_dia(INTEGER),
    n_pdi_juros(NUMERIC),
    n_pdi_perc_juro(NUMERIC),
    n_pdi_peso_bruto(NUMERIC),
    n_pdi_peso_liquido(NUMERIC),
    n_pdi_valor_acrescimo(NUMERIC),
    n_pdi_valor_desconto(NUMERIC),
    n_pdi_valor_despesas(NUMERIC),
    n_pdi_valor_entrada(NUMERIC),
    n_pdi_valor_frete(NUMERIC),
    n_pdi_valor_subtotal(NUMERIC),
    n_pdi_valor_total(NUMERIC),
    s_pdi_especie(STRING),
    s_pdi_marca(STRING),
    s_pdi_numero_volumes(STRING),
    s_pdi_observacao(STRING),
    s_pdi_peso_final(STRING),
    s_pdi_peso_inicial(STRING),
    s_pdi_qtde_volumes(STRING),
    s_pdi_tipo_frete(STRING),
    t_pdi_hora_atu(TIME),
    t_pdi_hora_cadastro(TIME),
    t_pdi_hora_previsao(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_pedidos(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.pedidos;
    }
}
