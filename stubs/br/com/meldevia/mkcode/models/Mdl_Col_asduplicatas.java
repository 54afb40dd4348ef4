// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table asduplicatas. */
public enum Mdl_Col_asduplicatas implements Mdl_Col {
    cbaispcdupli(STRING),
    cboldupli(STRING),
    ccjudupli(NUMERIC),
    cclidupli(INTEGER),
    ccordupli(NUMERIC),
    cdesdupli(NUMERIC),
    cdpadupli(DATE),
    cdtadupli(DATE),
    cdtcdupli(DATE),
    cdtspcdupli(DATE),
    cempdupli(INTEGER),
    cfladupli(STRING),
    choadupli(TIME),
    chocdupli(TIME),
    cidedupli(INTEGER),
    cisadupli(INTEGER),
    cjurdupli(NUMERIC),
    cmsgdupli(STRING),
    cmuldupli(NUMERIC),
    cnotdupli(STRING),
    cnprdupli(INTEGER),
    copadupli(STRING),
    copcdupli(STRING),
    corgdupli(STRING),
    cserdupli(INTEGER),
    cspcdupli(STRING),
    ctipcobranca(STRING),
    ctipdupli(STRING),
    ctpatldupli(INTEGER),
    ctpgdupli(STRING),
    ctpincdupli(INTEGER),
    cusadupli(STRING),
    cuscdupli(STRING),
    cvendupli(DATE),
    cvpadupli(NUMERIC),
    cvprdupli(NUMERIC),
    d_asd_segundo_vencto(DATE),
    i_asd_codigo_afat(INTEGER),
    i_asd_codigo_emp_baixa(INTEGER),
    i_asd_ide_trans_fin(INTEGER),
    i_asd_numero_spc(INTEGER),
    i_asd_rem_env_eletronica(INTEGER),
    i_asd_rem_rec_eletronica(INTEGER),
    i_asd_repacelamento(INTEGER),
    i_asd_seq_recibo(INTEGER),
    i_asd_tipo_spc(INTEGER),
    log_permissoes(STRING),
    obs_dupli(STRING),
    s_asd_boleto_fatura(STRING),
    s_asd_codigo_barras_boleto(STRING),
    s_asd_linha_digitavel_boleto(STRING),
    venc_original_dup(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_asduplicatas(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.asduplicatas;
    }
}
