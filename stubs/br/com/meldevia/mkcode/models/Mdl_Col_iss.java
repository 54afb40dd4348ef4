// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table iss. */
public enum Mdl_Col_iss implements Mdl_Col {
    i_iss_codigo(INTEGER),
    i_iss_codigo_atr(INTEGER),
    i_iss_codigo_tem(INTEGER),
    i_iss_natureza_trib(INTEGER),
    i_iss_tipo_tributacao(INTEGER),
    n_iss_percentual(NUMERIC),
    s_iss_tributavel(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_iss(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.iss;
    }
}
