// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.cliente;

import br.com.meldevia.ommegautil.documento.Documento;
import br.com.meldevia.ommegautil.documento.Pessoa;
import br.com.meldevia.ommegautil.documento.Uf;

/** The client of a sale, loaded by BancoCliente from aclientes and tcep. */
public class Cliente {

    private final int codigo;
    private final String nome;
    private final Pessoa pessoa;
    private final TipoCliente tipo;
    private final Documento inscricaoEstadual;
    private final Endereco endereco;
    private final Municipio municipio;
    private final Uf uf;
    private final Documento cep;
    private final Documento telefone;
    public String Proximidade = "";
    public int Icms_diferido;
    public boolean Bloqueia_Vendas_APrazo;

    public Cliente(int codigo, String nome, Pessoa pessoa, TipoCliente tipo, Documento inscricaoEstadual, Endereco endereco,
            Municipio municipio, Uf uf, Documento cep, Documento telefone) {
        this.codigo = codigo;
        this.nome = nome == null ? "" : nome.trim();
        this.pessoa = pessoa;
        this.tipo = tipo;
        this.inscricaoEstadual = inscricaoEstadual;
        this.endereco = endereco;
        this.municipio = municipio;
        this.uf = uf;
        this.cep = cep;
        this.telefone = telefone;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }

    public Pessoa getPessoa() {
        return pessoa;
    }

    public TipoCliente getTipo() {
        return tipo;
    }

    public Documento getInscricaoEstadual() {
        return inscricaoEstadual;
    }

    public Endereco getEndereco() {
        return endereco;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public Uf getUf() {
        return uf;
    }

    public Documento getCep() {
        return cep;
    }

    public Documento getTelefone() {
        return telefone;
    }
}
