// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table parcerias. */
public enum Mdl_Col_parcerias implements Mdl_Col {
    i_prc_codigo(INTEGER),
    n_prc_comi_aprazo(NUMERIC),
    n_prc_comi_avista(NUMERIC),
    n_prc_comi_geral(NUMERIC),
    s_pcr_descricao_parceria(STRING),
    s_pcr_endereco(STRING),
    s_prc_bairro(STRING),
    s_prc_celular(STRING),
    s_prc_cep(STRING),
    s_prc_cidade(STRING),
    s_prc_email(STRING),
    s_prc_fax(STRING),
    s_prc_home(STRING),
    s_prc_outro_contato(STRING),
    s_prc_telefone(STRING),
    s_prc_uf(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_parcerias(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.parcerias;
    }
}
