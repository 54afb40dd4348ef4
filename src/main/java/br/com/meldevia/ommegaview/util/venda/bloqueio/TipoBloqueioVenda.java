/*
 * Lists the five kinds of sale block kept in the shared set, each with a user-facing message
 * ending in a newline so several messages can be joined one per line.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

public enum TipoBloqueioVenda {

    PARA_OUTRAS_CIDADES("Venda bloqueada para outras cidades.\n"),
    POR_ATRASO("Venda bloqueada por atraso.\n"),
    PARA_SPC("Venda bloqueada por cliente no SPC.\n"),
    CANCELAR_ITEM("Usuário sem permissão para cancelar item durante a venda.\n"),
    CANCELAR_VENDA("Usuário sem permissão para cancelar a venda.\n");

    private final String mensagem;

    TipoBloqueioVenda(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getMensagem() {
        return mensagem;
    }
}
