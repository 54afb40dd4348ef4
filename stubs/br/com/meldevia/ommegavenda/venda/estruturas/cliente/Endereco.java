// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.cliente;

import java.io.Serializable;

public class Endereco implements Serializable {

    private final String logradouro;
    private final String bairro;

    public Endereco(String logradouro, String bairro) {
        this.logradouro = logradouro == null ? "" : logradouro.trim();
        this.bairro = bairro == null ? "" : bairro.trim();
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getBairro() {
        return bairro;
    }
}
