// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table registro_a2_notas. */
public enum Mdl_Col_registro_a2_notas implements Mdl_Col {
    d_ra2_data_movimento(DATE),
    i_ra2_codigo(INTEGER),
    i_ra2_codigo_asa(INTEGER),
    i_ra2_tipo_documento(INTEGER),
    n_ra2_valor_documento(NUMERIC),
    s_ra2_meiopagto(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_registro_a2_notas(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.registro_a2_notas;
    }
}
