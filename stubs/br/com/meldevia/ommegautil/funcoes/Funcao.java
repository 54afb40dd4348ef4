// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.funcoes;

/**
 * An action with no arguments and no result: button and key bindings, notification clicks.
 */
@FunctionalInterface
public interface Funcao {

    void executar();
}
