// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.Map;

/** The company's sale settings a new sale starts from: instalment break and interest type. */
public class GlobaisVenda {

    private final int tipoQuebra;
    private final int tipoJuros;

    public GlobaisVenda(int codigoEmpresa, int codigoOperador) throws VendaException {
        Map<String, Object> e = primeira("SELECT i_tem_tipo_quebra, i_tem_tipo_juros FROM tempresa WHERE ccodempresa = ?", codigoEmpresa);
        if (e == null) throw new VendaException("Empresa " + codigoEmpresa + " não encontrada na tabela tempresa.");
        tipoQuebra = inteiro(e, "i_tem_tipo_quebra");
        tipoJuros = inteiro(e, "i_tem_tipo_juros");
    }

    public int getTipoQuebra() {
        return tipoQuebra;
    }

    public int getTipoJuros() {
        return tipoJuros;
    }
}
