// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

/** Where the rounding rest of the instalments goes: cents or whole units, on the first or the last. */
public enum TipoQuebra {
    CENTAVOS_PRIMEIRA(1),
    CENTAVOS_ULTIMA(2),
    REAIS_PRIMEIRA(3),
    REAIS_ULTIMA(4);

    private final int codigo;

    TipoQuebra(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** The constant of a stored code, or null. */
    public static TipoQuebra buscar(int codigo) {
        for (TipoQuebra t : values()) if (t.codigo == codigo) return t;
        return null;
    }
}
