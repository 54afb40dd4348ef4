// Stand-in for the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.json.interno;

public class JsonContingenciaNotasResposta {

    private final String numero;
    private final String chave;
    private final String tipo;

    public JsonContingenciaNotasResposta(String numero, String chave, String tipo) {
        this.numero = numero;
        this.chave = chave;
        this.tipo = tipo;
    }

    public String getNumero() {
        return numero;
    }

    public String getChave() {
        return chave;
    }

    public String getTipo() {
        return tipo;
    }
}
