// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table mvaestado. */
public enum Mdl_Col_mvaestado implements Mdl_Col {
    i_mva_codigo(INTEGER),
    n_mva_reducao_mva(NUMERIC),
    n_mva_valor(NUMERIC),
    s_mva_ncm(INTEGER),
    s_mva_uf_destino(STRING),
    s_mva_uf_origem(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_mvaestado(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.mvaestado;
    }
}
