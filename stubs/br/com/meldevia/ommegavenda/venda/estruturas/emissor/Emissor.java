// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.emissor;

/** The issuer series (tseriesnf), loaded by BancoEmissor. */
public class Emissor {

    private final int codigo;
    private final String descricao;
    private final boolean comPreview;
    private final Formulario formulario1;
    private final Formulario formulario2;
    private final Formulario formulario3;

    public Emissor(int codigo, String descricao, boolean comPreview, Formulario formulario1, Formulario formulario2,
            Formulario formulario3) {
        this.codigo = codigo;
        this.descricao = descricao == null ? "" : descricao.trim();
        this.comPreview = comPreview;
        this.formulario1 = formulario1;
        this.formulario2 = formulario2;
        this.formulario3 = formulario3;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public boolean comPreview() {
        return comPreview;
    }

    public Formulario getFormulario1() {
        return formulario1;
    }

    public Formulario getFormulario2() {
        return formulario2;
    }

    public Formulario getFormulario3() {
        return formulario3;
    }
}
