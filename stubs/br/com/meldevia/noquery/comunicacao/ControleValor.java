// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import java.util.ArrayList;
import java.util.List;

/** Ordered list of (table, columns) for a joined select; get(i) is the i-th table, get(i, j) its j-th column. */
public class ControleValor {

    private final List<Value> valores = new ArrayList<>();

    public void addValue(Mdl_Table tabela, Mdl_Col... colunas) {
        valores.add(new Value(tabela, colunas));
    }

    public Value get(int indice) {
        return valores.get(indice);
    }

    public Mdl_Col get(int indice, int coluna) {
        return valores.get(indice).getColunas()[coluna];
    }
}
