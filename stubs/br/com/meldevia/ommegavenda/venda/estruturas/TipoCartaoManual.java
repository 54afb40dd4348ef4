// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

/** Card mode of a manual card form (afavorecidos.i_afa_modalidade_cartao). */
public enum TipoCartaoManual {
    Debito(0),
    Credito(1),
    Credito_Parcelado(2);

    private final int codigo;

    TipoCartaoManual(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** The constant of a stored code, or null. */
    public static TipoCartaoManual buscar(int codigo) {
        for (TipoCartaoManual t : values()) if (t.codigo == codigo) return t;
        return null;
    }
}
