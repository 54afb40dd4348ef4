// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tvendedores. */
public enum Mdl_Col_tvendedores implements Mdl_Col {
    cbaivendedor(STRING),
    ccelvendedor(STRING),
    ccepvendedor(STRING),
    ccidvendedor(STRING),
    ccodvendedor(INTEGER),
    ccpfvendedor(STRING),
    cempvendedor(INTEGER),
    cendvendedor(STRING),
    cfonvendedor(STRING),
    cnomvendedor(STRING),
    comi_geral(NUMERIC),
    ctipvendedor(STRING),
    cufvendedor(STRING),
    d_tve_data_admissao(DATE),
    d_tve_data_demissao(DATE),
    d_tve_data_nascimento(DATE),
    i_tve_comi_aprazo(INTEGER),
    i_tve_comi_avista(INTEGER),
    i_tve_meta_diaria(INTEGER),
    i_tve_meta_mensal(INTEGER),
    i_tve_meta_quinzenal(INTEGER),
    i_tve_meta_semanal(INTEGER),
    i_tve_perc_metas(INTEGER),
    i_tve_rg_vendedor(INTEGER),
    i_tve_situacao_vendedor(INTEGER),
    s_tve_email(STRING),
    s_tve_obs_vendedor(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tvendedores(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tvendedores;
    }
}
