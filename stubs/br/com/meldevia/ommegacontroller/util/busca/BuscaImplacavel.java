// Stand-in for the maker's ommegacontroller library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacontroller.util.busca;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Finds screens by name, ignoring case and accents.
 */
public final class BuscaImplacavel {

    private BuscaImplacavel() {
    }

    /**
     * Screens whose name holds every word of pesquisa; names starting with it come first, then
     * alphabetical order. A blank search gives an empty list.
     */
    public static List<Telas> buscar(String pesquisa) {
        List<Telas> encontradas = new ArrayList<>();
        String busca = normalizar(pesquisa == null ? "" : pesquisa).trim();
        if (busca.isEmpty()) {
            return encontradas;
        }
        String[] palavras = busca.split("\\s+");
        for (Telas tela : Telas.values()) {
            String nome = normalizar(tela.getNome());
            boolean todas = true;
            for (String palavra : palavras) {
                todas &= nome.contains(palavra);
            }
            if (todas) {
                encontradas.add(tela);
            }
        }
        encontradas.sort(Comparator.comparing((Telas tela) -> !normalizar(tela.getNome()).startsWith(busca))
                .thenComparing(tela -> normalizar(tela.getNome())));
        return encontradas;
    }

    private static String normalizar(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
