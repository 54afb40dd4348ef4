/*
 * Fixed set of top-level menus, each carrying only a display name. GerenciadorMenu stores these as
 * the menu side of each item pairing, so one constant can group many items.
 */
package br.com.meldevia.ommegaview.util.telaprincipal.menu;

public enum ListaMenuPadrao implements MenuInterface {
    PRODUTOS("Produtos"),
    FORNECEDORES("Fornecedores"),
    CLIENTES("Clientes"),
    TABELAS("Tabelas"),
    RESULTADOS("Resultados"),
    PARAMETROS("Parâmetros"),
    AJUDA("Ajuda");

    private final String nome;

    private ListaMenuPadrao(String nome) {
        this.nome = nome;
    }

    @Override
    public String getNome() {
        return nome;
    }
}
