// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** A bank or card entity (tbanco) a payment instalment can name. */
public class Grupo_Entidades {

    public int Codigo;
    public String Nome = "";
    public int Tipo;

    @Override
    public String toString() {
        return Nome;
    }
}
