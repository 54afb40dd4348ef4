// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.item;

/** Product kind as stored in aprodutos.ctipproduto. */
public enum TipoProduto {
    PRODUTO(0),
    SERVICO(1),
    SERVICO_FRETE(2),
    SERVICO_COMUNICACAO(3),
    SERVICO_ENERGIA(4),
    IMOBILIZADO(5),
    MATERIAL_USO_CONSUMO(6);

    private final int codigo;

    TipoProduto(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** The constant of a stored code, or null. */
    public static TipoProduto buscar(int codigo) {
        for (TipoProduto t : values()) if (t.codigo == codigo) return t;
        return null;
    }
}
