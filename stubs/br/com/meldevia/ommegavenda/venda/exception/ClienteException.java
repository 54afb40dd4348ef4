// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.exception;

public class ClienteException extends VendaException {

    public ClienteException(String mensagem) {
        super(mensagem);
    }
}
