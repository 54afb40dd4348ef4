// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table aentradas. */
public enum Mdl_Col_aentradas implements Mdl_Col {
    caceentradas(NUMERIC),
    cbasentradas(NUMERIC),
    cdenentradas(STRING),
    cdesentradas(NUMERIC),
    cdtatentradas(DATE),
    cdtcaentradas(DATE),
    cemientradas(STRING),
    cespentradas(STRING),
    cfinentradas(NUMERIC),
    cforentradas(STRING),
    cfreentradas(NUMERIC),
    choatentradas(TIME),
    chocaentradas(TIME),
    cicmentradas(NUMERIC),
    cipientradas(NUMERIC),
    clucentradas(NUMERIC),
    cnfientradas(INTEGER),
    copeatentradas(STRING),
    copecaentrdada(STRING),
    cqtventradas(INTEGER),
    csidentradas(STRING),
    csubentradas(NUMERIC),
    ctfreentradas(STRING),
    ctraentradas(INTEGER),
    cusuatentrada(STRING),
    cusucaentrada(STRING),
    cvalentradas(NUMERIC),
    cvprentradas(NUMERIC),
    i_aen_codigo_afa(INTEGER),
    i_aen_codigo_tna(INTEGER),
    i_aen_ind_frete(INTEGER),
    i_aen_serie_nf(INTEGER),
    n_aen_base_isenta(NUMERIC),
    n_aen_base_substituicao(NUMERIC),
    n_aen_custo_operacional(NUMERIC),
    n_aen_seguro(NUMERIC),
    n_aen_tot_iss(NUMERIC),
    n_aen_valor_cofins(NUMERIC),
    n_aen_valor_cofins_st(NUMERIC),
    n_aen_valor_pis(NUMERIC),
    n_aen_valor_pis_st(NUMERIC),
    s_aen_chave_nfe(STRING),
    s_aen_modelo_nota(STRING),
    s_aen_obs(STRING),
    s_aen_protocolo_nfe(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_aentradas(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.aentradas;
    }
}
