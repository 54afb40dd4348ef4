// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.funcao.Funcao;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.List;

/**
 * Resolves what was typed in a product field to a product code with the database function
 * busca_produto(texto, sequência de busca), as the other product screens do.
 */
public class BancoFuncaoBuscaProduto {

    private final String texto;
    private final String sequencia;

    public BancoFuncaoBuscaProduto(String texto, String sequencia) {
        this.texto = texto;
        this.sequencia = sequencia;
    }

    /** The product code as text, null when nothing matches. */
    public Object select() throws VendaException {
        try {
            List<Object> r = new Funcao(Funcao.FuncaoBanco.busca_produto, new Object[]{texto, sequencia}).run();
            return r.isEmpty() || r.get(0) == null || r.get(0).toString().isBlank() ? null : r.get(0).toString().trim();
        } catch (NoQueryException ex) {
            throw new VendaException("Erro ao buscar produto: " + ex.getMessage(), ex);
        }
    }
}
