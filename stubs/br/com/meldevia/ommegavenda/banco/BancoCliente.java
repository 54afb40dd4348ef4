// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegautil.documento.Documento;
import br.com.meldevia.ommegautil.documento.Pessoa;
import br.com.meldevia.ommegautil.documento.PessoaFisica;
import br.com.meldevia.ommegautil.documento.PessoaJuridica;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegavenda.venda.estruturas.cliente.Cliente;
import br.com.meldevia.ommegavenda.venda.estruturas.cliente.Endereco;
import br.com.meldevia.ommegavenda.venda.estruturas.cliente.Municipio;
import br.com.meldevia.ommegavenda.venda.estruturas.cliente.TipoCliente;
import br.com.meldevia.ommegavenda.venda.exception.ClienteException;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.Map;

/** Reads a client from aclientes, with its city code from tcep. */
public class BancoCliente {

    private final int codigo;

    public BancoCliente(int codigo) {
        this.codigo = codigo;
    }

    /** ClienteException when the code is unknown, the client is inactive or blocked, or its CEP is not in tcep. */
    public Cliente select() throws VendaException {
        if (codigo <= 0) throw new ClienteException("Código do cliente inválido: " + codigo);
        Map<String, Object> c = primeira("SELECT a.ccodigo, a.cnomecliente, a.s_acl_denominacao_social, a.cpessoa, "
                + "a.i_acl_situacao_cliente, a.cblovencliente, a.ccpf, a.ccnpj, a.cinsest, a.cdocumento, a.cendereco, "
                + "a.ccidade, a.cuf, a.cbairro, a.cproximidade, a.cfoneresidencial, a.cfonecomercial, a.cfonecelular, a.fax_cliente, "
                + "a.s_acl_outro_fone, a.s_acl_outro_fone2, a.cceptabcliente, a.i_acl_tipo_cliente_juridico, a.bloq_vendas_aprazo, "
                + "a.i_acl_icms_diferido, t.i_tce_codigo_cidade "
                + "FROM aclientes a LEFT JOIN tcep t ON t.ccodcep = a.cceptabcliente WHERE a.ccodigo = ?", codigo);
        if (c == null) throw new ClienteException("Cliente não encontrado. Código: " + codigo);
        if (inteiro(c, "i_acl_situacao_cliente") == 0) throw new ClienteException("Cliente " + codigo + " está inativo.");
        if (texto(c, "cblovencliente").equals("1")) throw new ClienteException("Cliente " + codigo + " está bloqueado para vendas.");
        if (c.get("i_tce_codigo_cidade") == null)
            throw new ClienteException("CEP do cliente " + codigo + " (" + texto(c, "cceptabcliente") + ") não encontrado na tabela tcep.");
        boolean juridica = texto(c, "cpessoa").equalsIgnoreCase("J");
        Pessoa pessoa = juridica ? new PessoaJuridica(texto(c, "ccnpj")) : new PessoaFisica(texto(c, "ccpf"), texto(c, "cdocumento"));
        String nome = juridica && !texto(c, "s_acl_denominacao_social").isEmpty() ? texto(c, "s_acl_denominacao_social")
                : texto(c, "cnomecliente");
        String telefone = "";
        for (String col : new String[]{"cfoneresidencial", "cfonecomercial", "cfonecelular", "fax_cliente", "s_acl_outro_fone",
            "s_acl_outro_fone2"}) {
            if (!texto(c, col).isEmpty()) {
                telefone = texto(c, col);
                break;
            }
        }
        Cliente cliente = new Cliente(codigo, nome, pessoa, TipoCliente.buscar(inteiro(c, "i_acl_tipo_cliente_juridico")),
                new Documento(texto(c, "cinsest")),
                new Endereco(texto(c, "cendereco"), texto(c, "cbairro")),
                new Municipio(inteiro(c, "i_tce_codigo_cidade"), texto(c, "ccidade")), Uf.buscar(texto(c, "cuf")),
                new Documento(texto(c, "cceptabcliente")), new Documento(telefone));
        cliente.Proximidade = texto(c, "cproximidade");
        cliente.Icms_diferido = inteiro(c, "i_acl_icms_diferido");
        cliente.Bloqueia_Vendas_APrazo = inteiro(c, "bloq_vendas_aprazo") == 1;
        return cliente;
    }
}
