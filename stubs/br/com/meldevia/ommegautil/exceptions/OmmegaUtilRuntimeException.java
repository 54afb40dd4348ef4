// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.exceptions;

public class OmmegaUtilRuntimeException extends RuntimeException {

    public OmmegaUtilRuntimeException(String mensagem) {
        super(mensagem);
    }
}
