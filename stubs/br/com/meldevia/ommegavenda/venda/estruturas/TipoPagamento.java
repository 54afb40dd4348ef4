// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

/** Payment form kind (afavorecidos.ctef_cheque + 1). */
public enum TipoPagamento {
    normal(1),
    TEF(2),
    consulta_cheque(3),
    cheque(4),
    cartao(5);

    private final int codigo;

    TipoPagamento(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** The constant of a stored code, or null. */
    public static TipoPagamento buscar(int codigo) {
        for (TipoPagamento t : values()) if (t.codigo == codigo) return t;
        return null;
    }
}
