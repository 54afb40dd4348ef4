// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tcep. */
public enum Mdl_Col_tcep implements Mdl_Col {
    cbaicep(STRING),
    ccidcep(STRING),
    ccodcep(STRING),
    ctipcep(INTEGER),
    cufcep(STRING),
    i_tce_codigo_cidade(INTEGER),
    i_tce_codigo_pais(INTEGER),
    i_tce_codigo_uf(INTEGER),
    i_tce_tipo_cep(INTEGER),
    s_tce_logradouro(STRING),
    s_tce_nome_pais(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tcep(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tcep;
    }
}
