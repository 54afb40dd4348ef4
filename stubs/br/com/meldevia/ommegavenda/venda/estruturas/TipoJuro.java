// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

/** Instalment interest: simple, compound (Price table) or none. */
public enum TipoJuro {
    SIMPLES(1),
    COMPOSTO(2),
    SEM_JUROS(3);

    private final int codigo;

    TipoJuro(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** The constant of a stored code, or null. */
    public static TipoJuro buscar(int codigo) {
        for (TipoJuro t : values()) if (t.codigo == codigo) return t;
        return null;
    }
}
