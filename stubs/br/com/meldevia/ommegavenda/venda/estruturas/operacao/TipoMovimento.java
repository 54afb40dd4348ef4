// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.operacao;

/** Stock direction of an operation (cexsnatureza E/S). */
public enum TipoMovimento {
    ENTRADA(1),
    SAIDA(2);

    private final int codigo;

    TipoMovimento(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** The constant of a stored code, or null. */
    public static TipoMovimento buscar(int codigo) {
        for (TipoMovimento t : values()) if (t.codigo == codigo) return t;
        return null;
    }
}
