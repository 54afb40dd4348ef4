// Stand-in for the maker's exception library (not served by any registry): written from this project's callers.
package br.com.meldevia.exception;

public class OmegaException extends Exception {

    public OmegaException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
