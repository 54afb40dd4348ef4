// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.empresa;

/** Tax regime of the company: Simples Nacional or not. */
public enum TipoEmpresaTributacao {
    SIMPLES,
    NAO_ENQUADRADO
}
