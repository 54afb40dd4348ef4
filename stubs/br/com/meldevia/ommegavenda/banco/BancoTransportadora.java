// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegavenda.venda.estruturas.Transportadora;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.Map;

/** Reads a carrier from atransportadora; code 0 is "no carrier". */
public class BancoTransportadora {

    private final int codigo;

    public BancoTransportadora(int codigo) {
        this.codigo = codigo;
    }

    public Transportadora select() throws VendaException {
        if (codigo == 0) return Transportadora.semTransportadora();
        Map<String, Object> t = primeira("SELECT ccodtransportadora FROM atransportadora WHERE ccodtransportadora = ?", codigo);
        if (t == null) throw new VendaException("Transportadora não encontrada. Código: " + codigo);
        return new Transportadora(codigo);
    }
}
