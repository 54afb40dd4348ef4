// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.exception;

public class TrollRuntimeException extends RuntimeException {

    private final TipoException tipoException;

    public TrollRuntimeException(TipoException tipo) {
        super(tipo.getMensagem());
        this.tipoException = tipo;
    }

    public TipoException getTipoException() {
        return tipoException;
    }
}
