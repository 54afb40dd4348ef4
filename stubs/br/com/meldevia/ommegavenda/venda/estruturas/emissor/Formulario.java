// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.emissor;

/** One of the three print layouts of an issuer series. */
public class Formulario {

    private final String formularioImpressaoJrxml;
    private final String impressoraPadrao;
    /** 0 = always, 1 = cash sales only, 2 = credit sales only. */
    private final int condicaoImpressao;
    private final int tipoFormularioImpressao;

    public Formulario(String formularioImpressaoJrxml, String impressoraPadrao, int condicaoImpressao, int tipoFormularioImpressao) {
        this.formularioImpressaoJrxml = formularioImpressaoJrxml == null ? "" : formularioImpressaoJrxml.trim();
        this.impressoraPadrao = impressoraPadrao == null ? "" : impressoraPadrao.trim();
        this.condicaoImpressao = condicaoImpressao;
        this.tipoFormularioImpressao = tipoFormularioImpressao;
    }

    public String getFormularioImpressaoJrxml() {
        return formularioImpressaoJrxml;
    }

    public String getImpressoraPadrao() {
        return impressoraPadrao;
    }

    public int getCondicaoImpressao() {
        return condicaoImpressao;
    }

    public int getTipoFormularioImpressao() {
        return tipoFormularioImpressao;
    }
}
