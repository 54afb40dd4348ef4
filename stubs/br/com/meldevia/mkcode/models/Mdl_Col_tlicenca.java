// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tlicenca. */
public enum Mdl_Col_tlicenca implements Mdl_Col {
    cidelicenca(STRING),
    ctipempresa(INTEGER),
    i_tli_libera_alteracao_venda(INTEGER),
    i_tli_libera_manipulacao_estoque(INTEGER),
    i_tli_tipo_funcionamento(INTEGER);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tlicenca(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tlicenca;
    }
}
