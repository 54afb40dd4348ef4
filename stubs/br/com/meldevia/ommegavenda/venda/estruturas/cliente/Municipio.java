// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.cliente;

import java.io.Serializable;

/** A city: IBGE code and name; two are equal when their codes are. */
public class Municipio implements Serializable {

    private final int codigo;
    private final String nome;

    public Municipio(int codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome == null ? "" : nome.trim();
    }

    public String getNome() {
        return nome;
    }

    @Override
    public boolean equals(Object outro) {
        if (!(outro instanceof Municipio)) return false;
        Municipio m = (Municipio) outro;
        return codigo != 0 ? codigo == m.codigo : nome.equalsIgnoreCase(m.nome);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(codigo);
    }

    @Override
    public String toString() {
        return nome;
    }
}
