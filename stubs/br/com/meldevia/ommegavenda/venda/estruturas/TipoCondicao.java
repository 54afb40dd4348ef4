// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

/** Kind of payment condition. */
public enum TipoCondicao {
    A_VISTA(1),
    A_PRAZO(2);

    private final int codigo;

    TipoCondicao(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** The constant of a stored code, or null. */
    public static TipoCondicao buscar(int codigo) {
        for (TipoCondicao t : values()) if (t.codigo == codigo) return t;
        return null;
    }
}
