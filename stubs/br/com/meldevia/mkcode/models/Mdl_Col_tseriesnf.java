// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tseriesnf. */
public enum Mdl_Col_tseriesnf implements Mdl_Col {
    cbaiserie(INTEGER),
    cclipecf(STRING),
    cclipvbr(STRING),
    ccontabserie(INTEGER),
    cdesenpreserie(STRING),
    cdespgapserie(STRING),
    cdespgavserie(STRING),
    cdespgpreserie(STRING),
    cdesserie(STRING),
    cempserie(INTEGER),
    cfor2serie(INTEGER),
    cfor3serie(INTEGER),
    cforenpreserie(STRING),
    cforpgapserie(STRING),
    cforpgavserie(STRING),
    cforpgpreserie(STRING),
    cforserie(INTEGER),
    cimpserie(STRING),
    cnumserecf(STRING),
    cserserie(INTEGER),
    ctiposerie(INTEGER),
    ctpecfserie(STRING),
    cultfecz(STRING),
    cvalbruecf(STRING),
    i_tse_bematech_tipo(INTEGER),
    i_tse_cond_impressao(INTEGER),
    i_tse_cond_impressao_2(INTEGER),
    i_tse_cond_impressao_3(INTEGER),
    i_tse_duplicata_manual(INTEGER),
    i_tse_gera_nsu(INTEGER),
    i_tse_imprime_cupom_adicional(INTEGER),
    i_tse_nf_eletronica(INTEGER),
    i_tse_nota_servico(INTEGER),
    i_tse_numero_vias_prestacoes(INTEGER),
    i_tse_padrao_finalidade_dav(INTEGER),
    i_tse_serie_por_modelo(INTEGER),
    i_tse_tipo_impressora_bematech(INTEGER),
    i_tse_valida_dados(INTEGER),
    i_tse_visu_nota_dividida(INTEGER),
    n_tse_perc_acrescimo(NUMERIC),
    numviasapr(STRING),
    s_tse_1report_manager(STRING),
    s_tse_2report_manager(STRING),
    s_tse_3report_manager(STRING),
    s_tse_descricao_usuario(STRING),
    s_tse_imp_padrao_report1(STRING),
    s_tse_imp_padrao_report2(STRING),
    s_tse_imp_padrao_report3(STRING),
    s_tse_modelo_nf(STRING),
    s_tse_num_credenc_ecf(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tseriesnf(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tseriesnf;
    }
}
