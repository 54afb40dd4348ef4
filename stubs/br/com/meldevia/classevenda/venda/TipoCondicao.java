// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.venda;

/** Kind of the sale's payment condition (Classe_Venda.Get_Tipo_Condicao codes). */
public enum TipoCondicao {
    NAO_DEFINIDA(0), A_VISTA(1), A_PRAZO(2);

    private final int codigo;

    TipoCondicao(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    public static TipoCondicao buscar(int codigo) {
        for (TipoCondicao t : values()) if (t.codigo == codigo) return t;
        return NAO_DEFINIDA;
    }
}
