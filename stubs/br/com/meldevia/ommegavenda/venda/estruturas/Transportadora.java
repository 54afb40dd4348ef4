// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

/** The carrier (atransportadora), loaded by BancoTransportadora. */
public class Transportadora {

    private final int codigo;
    public Transportadora(int codigo) {
        this.codigo = codigo;
    }

    /** A sale without carrier (code 0). */
    public static Transportadora semTransportadora() {
        return new Transportadora(0);
    }

    public int getCodigo() {
        return codigo;
    }
}
