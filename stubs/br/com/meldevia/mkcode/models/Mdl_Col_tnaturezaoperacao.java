// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tnaturezaoperacao. */
public enum Mdl_Col_tnaturezaoperacao implements Mdl_Col {
    baixa_estoque_natureza(INTEGER),
    ccalsubsnatureza(STRING),
    ccontabnatureza(STRING),
    cdesnatureza(STRING),
    cexsnatureza(STRING),
    cprenatureza(INTEGER),
    ctpvnatureza(STRING),
    ctranatureza(STRING),
    cusonatureza(STRING),
    i_tna_adiciona_ipi_icms(INTEGER),
    i_tna_calcula_ii_acrescimo(INTEGER),
    i_tna_codigo_operacao(INTEGER),
    i_tna_contra_nota(INTEGER),
    i_tna_imposto_aprox(INTEGER),
    i_tna_imposto_tranferencia(INTEGER),
    i_tna_ope_exportacao(INTEGER),
    i_tna_permite_valores_nf_dif_prest(INTEGER),
    i_tna_tipo_cond_def(INTEGER),
    i_tna_troca_cst_icms_transferencia(INTEGER),
    i_tna_valida_comissao(INTEGER),
    s_tna_codigo_dento_estado_cfop(STRING),
    s_tna_codigo_fora_estado_cfop(STRING),
    s_tna_codigo_servico_dentro_estado_cfop(STRING),
    s_tna_codigo_servico_fora_estado_cfop(STRING),
    s_tna_codigo_st_dento_estado_cfop(STRING),
    s_tna_codigo_st_fora_estado_cfop(STRING),
    s_tna_codigo_st_ter_dentro_estado_cfop(STRING),
    s_tna_codigo_st_ter_fora_estado_cfop(STRING),
    s_tna_codigo_ter_dento_estado_cfop(STRING),
    s_tna_codigo_ter_fora_estado_cfop(STRING),
    validade_fluxo(INTEGER);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tnaturezaoperacao(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tnaturezaoperacao;
    }
}
