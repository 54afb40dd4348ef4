// Stand-in for the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.json.interno;

import java.util.List;

/**
 * One contingency period: "pendente" while any of its notes is not transmitted, else "sincronizada".
 */
public class JsonContingenciaResposta {

    private final String status;
    private final List<JsonContingenciaNotasResposta> notas;

    public JsonContingenciaResposta(String status, List<JsonContingenciaNotasResposta> notas) {
        this.status = status;
        this.notas = notas;
    }

    public String getStatus() {
        return status;
    }

    public List<JsonContingenciaNotasResposta> getNotas() {
        return notas;
    }
}
