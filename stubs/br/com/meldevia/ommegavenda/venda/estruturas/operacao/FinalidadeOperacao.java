// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.operacao;

/** Purpose of the goods: final consumption or resale. */
public enum FinalidadeOperacao {
    CONSUMO(1),
    REVENDA(2);

    private final int codigo;

    FinalidadeOperacao(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** The constant of a stored code, or null. */
    public static FinalidadeOperacao buscar(int codigo) {
        for (FinalidadeOperacao t : values()) if (t.codigo == codigo) return t;
        return null;
    }
}
