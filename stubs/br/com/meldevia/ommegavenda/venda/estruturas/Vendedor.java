// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

/** The seller (tvendedores), loaded by BancoVendedor. */
public class Vendedor {

    private final int codigo;
    private final String nome;

    public Vendedor(int codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome == null ? "" : nome.trim();
    }

    public int getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }
}
