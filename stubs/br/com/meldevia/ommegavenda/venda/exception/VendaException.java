// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.exception;

public class VendaException extends Exception {

    public VendaException(String mensagem) {
        super(mensagem);
    }

    public VendaException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}

