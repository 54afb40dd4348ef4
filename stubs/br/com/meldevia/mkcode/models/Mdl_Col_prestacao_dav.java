// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table prestacao_dav. */
public enum Mdl_Col_prestacao_dav implements Mdl_Col {
    d_prv_vencimento(DATE),
    i_prv_codigo_dve(INTEGER),
    i_prv_numero(INTEGER),
    n_prv_valor(NUMERIC);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_prestacao_dav(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.prestacao_dav;
    }
}
