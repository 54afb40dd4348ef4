// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.empresa;

/** Company kind as stored in tempresa.i_tem_tipo_empresa. */
public enum TipoEmpresa {
    LUCRO_REAL(0, TipoEmpresaTributacao.NAO_ENQUADRADO),
    LUCRO_PRESUMIDO(1, TipoEmpresaTributacao.NAO_ENQUADRADO),
    SIMPLES_NACIONAL(2, TipoEmpresaTributacao.SIMPLES);

    private final int codigo;
    private final TipoEmpresaTributacao tipoTributacao;

    TipoEmpresa(int codigo, TipoEmpresaTributacao tipoTributacao) {
        this.codigo = codigo;
        this.tipoTributacao = tipoTributacao;
    }

    public int getCodigo() {
        return codigo;
    }

    public TipoEmpresaTributacao getTipoTributacao() {
        return tipoTributacao;
    }

    public static TipoEmpresa buscar(int codigo) {
        for (TipoEmpresa t : values()) if (t.codigo == codigo) return t;
        return LUCRO_PRESUMIDO;
    }
}
