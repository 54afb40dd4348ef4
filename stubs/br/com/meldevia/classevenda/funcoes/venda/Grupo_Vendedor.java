// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

public class Grupo_Vendedor {

    public int Codigo;
    public String Nome = "";
}
