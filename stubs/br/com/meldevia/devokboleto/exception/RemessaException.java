// Stand-in for the maker's devokboleto bank-slip library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokboleto.exception;

public class RemessaException extends Exception {

    public RemessaException(String mensagem) {
        super(mensagem);
    }

    public RemessaException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
