// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table aeduplicatas. */
public enum Mdl_Col_aeduplicatas implements Mdl_Col {
    c_aceite_duplicata(STRING),
    cbeduplicata(STRING),
    cdesduplicata(NUMERIC),
    cdpaduplicata(DATE),
    cideduplicata(STRING),
    cienduplicata(STRING),
    cjurduplicata(NUMERIC),
    cnumduplicata(STRING),
    cparduplicata(STRING),
    ctipduplicata(STRING),
    cvalduplicata(NUMERIC),
    cvapduplicata(NUMERIC),
    cvenduplicata(DATE),
    s_aed_observacoes(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_aeduplicatas(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.aeduplicatas;
    }
}
