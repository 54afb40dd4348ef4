// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tconfcobrebem. */
public enum Mdl_Col_tconfcobrebem implements Mdl_Col {
    i_tco1_banco_cobranca(INTEGER),
    i_tco1_codigo(INTEGER),
    i_tco1_codigo_tem(INTEGER),
    i_tco1_conta_baixa(INTEGER),
    i_tco1_diasbaixadevolucao(INTEGER),
    i_tco1_diasprotesto(INTEGER),
    i_tco1_favorecido_baixo(INTEGER),
    i_tco1_flag_numero_doc(INTEGER),
    i_tco1_forma_pagamento(INTEGER),
    i_tco1_gera_arq_remessa(INTEGER),
    i_tco1_gera_registro_cancelamento(INTEGER),
    i_tco1_imprime_nome_pessoa(INTEGER),
    i_tco1_instrucaocobranca3(INTEGER),
    i_tco1_integracao(INTEGER),
    i_tco1_introducaocobranca1(INTEGER),
    i_tco1_introducaocobranca2(INTEGER),
    i_tco1_mostra_servico_boleto(INTEGER),
    i_tco1_numero_convenio(INTEGER),
    i_tco1_preview(INTEGER),
    i_tco1_sequencia_remessa(INTEGER),
    i_tco_modalidade(INTEGER),
    i_tco_modalidade2(INTEGER),
    i_tco_tipo_nosso_numero(INTEGER),
    n_tco1_percentualmultaatraso(NUMERIC),
    n_tco1_valor_adicional(NUMERIC),
    n_tco1_valorjurusdiaatraso(NUMERIC),
    s_tco1_agencia(STRING),
    s_tco1_caminho_salvar(STRING),
    s_tco1_carteira(STRING),
    s_tco1_cco(STRING),
    s_tco1_cedente(STRING),
    s_tco1_des1(STRING),
    s_tco1_des2(STRING),
    s_tco1_desc_carteira(STRING),
    s_tco1_especie_documento(STRING),
    s_tco1_fim_nosso_num(STRING),
    s_tco1_identificacao(STRING),
    s_tco1_ini_nosso_num(STRING),
    s_tco1_juros_dia(STRING),
    s_tco1_layout(STRING),
    s_tco1_layout_retorno(STRING),
    s_tco1_licenca(STRING),
    s_tco1_pad_bol(STRING),
    s_tco1_pro_nosso_num(STRING),
    s_tco1_titulo(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tconfcobrebem(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tconfcobrebem;
    }
}
