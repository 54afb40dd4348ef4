// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegavenda.venda.estruturas.Vendedor;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegavenda.venda.exception.VendedorException;
import java.util.Map;

/** Reads a seller from tvendedores; code 0 is "no seller". */
public class BancoVendedor {

    private final int codigo;

    public BancoVendedor(int codigo) {
        this.codigo = codigo;
    }

    /** VendedorException when the code is unknown or the seller is inactive (situação 0). */
    public Vendedor select() throws VendaException {
        if (codigo == 0) return new Vendedor(0, "");
        Map<String, Object> v = primeira("SELECT ccodvendedor, cnomvendedor, i_tve_situacao_vendedor FROM tvendedores WHERE ccodvendedor = ?",
                codigo);
        if (v == null) throw new VendedorException("Vendedor não encontrado. Código: " + codigo);
        if (inteiro(v, "i_tve_situacao_vendedor") == 0)
            throw new VendedorException("Vendedor(a) " + codigo + " - " + texto(v, "cnomvendedor") + " está inativo.");
        return new Vendedor(codigo, texto(v, "cnomvendedor"));
    }
}
