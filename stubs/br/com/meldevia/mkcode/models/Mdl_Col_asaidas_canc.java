// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table asaidas_canc. */
public enum Mdl_Col_asaidas_canc implements Mdl_Col {
    cclisaidas(STRING),
    cemisaidas(STRING),
    cempresasaidas(STRING),
    cnotsaidas(STRING),
    csrisaidas(STRING),
    ctotsaidas(STRING),
    nome_saidas(STRING),
    s_asa_status_nf(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_asaidas_canc(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.asaidas_canc;
    }
}
