// Stand-in for the maker's ommegapix library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegapix.estruturas;

/**
 * An immediate PIX charge (cob): its txid, amount and the text shown to the payer.
 */
public class Cob {

    private final String txid;
    private final Double valor;
    private final String solicitacaoPagador;

    public Cob(String txid, Double valor, String solicitacaoPagador) {
        this.txid = txid;
        this.valor = valor;
        this.solicitacaoPagador = solicitacaoPagador;
    }

    public String getTxid() {
        return txid;
    }

    public Double getValor() {
        return valor;
    }

    public String getSolicitacaoPagador() {
        return solicitacaoPagador;
    }
}
