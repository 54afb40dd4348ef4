// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table ttributacao. */
public enum Mdl_Col_ttributacao implements Mdl_Col {
    ccodtributacao(INTEGER),
    cdestributacao(STRING),
    cicmtributacao(NUMERIC),
    cipitributacao(NUMERIC),
    crictributacao(NUMERIC),
    csittributacao(STRING),
    i_atr_csosn(INTEGER),
    i_atr_csosn_consumo(INTEGER),
    i_atr_cst_cofins(INTEGER),
    i_atr_cst_ipi(INTEGER),
    i_atr_cst_pis(INTEGER),
    n_atr_aliq_subs_venda(NUMERIC),
    n_atr_fundo_pobreza(NUMERIC),
    n_atr_ipi_compra(NUMERIC),
    n_atr_perc_cofins(NUMERIC),
    n_atr_perc_cofins_compra(NUMERIC),
    n_atr_perc_conv_subst(NUMERIC),
    n_atr_perc_diferimento(NUMERIC),
    n_atr_perc_pis(NUMERIC),
    n_atr_perc_pis_compra(NUMERIC),
    n_atr_red_base_icm_compra(NUMERIC),
    n_atr_red_base_icms_fora(NUMERIC),
    s_atr_cod_enquadramento_ipi(STRING),
    s_atr_cst_cofins_compra(STRING),
    s_atr_cst_compra(STRING),
    s_atr_cst_consumo(STRING),
    s_atr_cst_ipi_compra(STRING),
    s_atr_cst_pis_compra(STRING),
    s_atr_msg_tributacao(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_ttributacao(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.ttributacao;
    }
}
