// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.exception;

/** Kinds of error the sales engine reports, each with its message. */
public enum TipoException {
    PRODUTO_NAO_POSSUI_GRADE("Produto não possui grade");

    private final String mensagem;

    TipoException(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getMensagem() {
        return mensagem;
    }
}
