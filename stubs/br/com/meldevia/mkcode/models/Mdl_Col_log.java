// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table log. */
public enum Mdl_Col_log implements Mdl_Col {
    antes(STRING),
    codigo(INTEGER),
    datal(STRING),
    depois(STRING),
    hora(STRING),
    operacao(STRING),
    tabela(STRING),
    usuario(INTEGER);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_log(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.log;
    }
}
