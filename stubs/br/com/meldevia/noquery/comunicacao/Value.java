// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

/**
 * Either a table with the columns to read from it (one Model per table in a joined select), or a
 * plain column name used as an operand (new Value("ccodigo")).
 */
public class Value {

    private final Mdl_Table nome;
    private final Mdl_Col[] colunas;
    private final String expressao;

    public Value(String expressao) {
        this.nome = null;
        this.colunas = new Mdl_Col[0];
        this.expressao = expressao;
    }

    public Value(Mdl_Table nome, Mdl_Col... colunas) {
        this.nome = nome;
        this.colunas = colunas == null ? new Mdl_Col[0] : colunas;
        this.expressao = null;
    }

    public Mdl_Table getNome() {
        return nome;
    }

    public Mdl_Col[] getColunas() {
        return colunas;
    }

    public String getExpressao() {
        return expressao;
    }
}
