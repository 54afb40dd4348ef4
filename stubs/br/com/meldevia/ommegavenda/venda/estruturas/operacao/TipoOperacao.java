// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.operacao;

/** Kind of operation (tnaturezaoperacao.ctpvnatureza). */
public enum TipoOperacao {
    VENDA("S"),
    DEVOLUCAO_CLIENTE("R"),
    VENDA_FUTURA("F"),
    ENTREGA_VENDA_FUTURA("T"),
    TRANSFERENCIA_FILIAIS("I"),
    TRANSFERENCIA_EMPRESAS("E"),
    IMPORTACAO("M"),
    /** Any kind (filters). */
    TODAS("");

    private final String codigo;

    TipoOperacao(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public static TipoOperacao buscar(String codigo) {
        String c = codigo == null ? "" : codigo.trim();
        for (TipoOperacao t : values()) if (t.codigo.equalsIgnoreCase(c)) return t;
        return TODAS;
    }
}
