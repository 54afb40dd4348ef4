// Stand-in for the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.json.interno;

import java.util.List;

public class NotasRejeitadas {

    private final List<NotaRejeitada> notas;

    public NotasRejeitadas(List<NotaRejeitada> notas) {
        this.notas = notas;
    }

    public List<NotaRejeitada> getNotas() {
        return notas;
    }
}
