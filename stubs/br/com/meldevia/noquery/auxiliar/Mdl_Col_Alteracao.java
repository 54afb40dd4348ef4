// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.auxiliar;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Col_Auxiliar;
import br.com.meldevia.noquery.modelo.Mdl_Table;

/** Screen-only columns that mark a row as changed/selected and hold an edited quantity. */
public enum Mdl_Col_Alteracao implements Mdl_Col, Mdl_Col_Auxiliar {
    alterado(Tipo_Coluna.INTEGER),
    quantidade(Tipo_Coluna.NUMERIC);

    private final Tipo_Coluna tipo;

    Mdl_Col_Alteracao(Tipo_Coluna tipo) {
        this.tipo = tipo;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipo;
    }

    @Override
    public Mdl_Table getTable() {
        return null;
    }
}
