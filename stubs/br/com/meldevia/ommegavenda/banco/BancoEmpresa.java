// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegavenda.venda.estruturas.cliente.Municipio;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.Empresa;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.TipoEmpresa;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.Map;

/** Reads a company from tempresa, with its city code from tcep. */
public class BancoEmpresa {

    private final int codigo;

    public BancoEmpresa(int codigo) {
        this.codigo = codigo;
    }

    public Empresa select() throws VendaException {
        Map<String, Object> e = primeira("SELECT e.ccodempresa, e.i_tem_tipo_empresa, e.s_tem_tipo_empresa, e.s_tem_uf, "
                + "e.ccidempresa, e.i_tem_utiliza_ipi, e.n_tem_perc_aprox_impos, e.n_tem_aliquota_simples, c.i_tce_codigo_cidade "
                + "FROM tempresa e LEFT JOIN tcep c ON c.ccodcep = e.ccepempresa WHERE e.ccodempresa = ?", codigo);
        if (e == null) throw new VendaException("Empresa " + codigo + " não encontrada na tabela tempresa.");
        // trade-type codes I/IC are industry (ramo 1), the others trade/services (2)
        String tipo = texto(e, "s_tem_tipo_empresa");
        int ramo = tipo.equalsIgnoreCase("I") || tipo.equalsIgnoreCase("IC") ? 1 : 2;
        return new Empresa(codigo, TipoEmpresa.buscar(inteiro(e, "i_tem_tipo_empresa")),
                Uf.buscar(texto(e, "s_tem_uf")), new Municipio(inteiro(e, "i_tce_codigo_cidade"), texto(e, "ccidempresa")), ramo,
                inteiro(e, "i_tem_utiliza_ipi") == 1, decimal(e, "n_tem_perc_aprox_impos"), decimal(e, "n_tem_aliquota_simples"));
    }
}
