// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;

import java.util.List;

/** Shortcuts for "rows of chave's table where chave = valor". */
public final class SelectFactory {

    private SelectFactory() {
    }

    /** The first matching row (all columns when none are given); IndexOutOfBoundsException when none. */
    public static Model createSelect(Mdl_Col chave, Object valor, Mdl_Col... colunas) throws NoQueryException {
        return createSelectLista(chave, valor, colunas).get(0);
    }

    public static List<Model> createSelectLista(Mdl_Col chave, Object valor, Mdl_Col... colunas) throws NoQueryException {
        Dao_Select ds = new Dao_Select(chave.getTable());
        ds.addWhere(null, chave, Tipo_Operacao.IGUAL, valor);
        return ds.select(colunas);
    }
}
