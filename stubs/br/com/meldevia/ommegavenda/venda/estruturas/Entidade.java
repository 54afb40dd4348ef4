// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import java.io.Serializable;

/** A bank or card entity (tbanco) an instalment can name. */
public class Entidade implements Serializable {

    public int Codigo;
    public String Nome = "";

    @Override
    public String toString() {
        return Nome;
    }
}
