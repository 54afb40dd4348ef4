// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.exception;

public class TrollException extends Exception {

    private final TipoException tipoException;

    public TrollException(String mensagem) {
        super(mensagem);
        this.tipoException = null;
    }

    public TipoException getTipoException() {
        return tipoException;
    }
}
