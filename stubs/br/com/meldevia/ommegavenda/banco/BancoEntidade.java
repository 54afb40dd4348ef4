// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegavenda.venda.estruturas.Entidade;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads the bank/card entities (tbanco) a payment instalment can name. */
public class BancoEntidade {

    public List<Entidade> select() throws VendaException {
        List<Entidade> lista = new ArrayList<>();
        for (Map<String, Object> b : BancoSql.select("SELECT ccodbanco, cnombanco FROM tbanco ORDER BY ccodbanco")) {
            Entidade e = new Entidade();
            e.Codigo = inteiro(b, "ccodbanco");
            e.Nome = texto(b, "cnombanco");
            lista.add(e);
        }
        return lista;
    }
}
