/*
 * Loads a pipe-delimited CEST table from a file into memory and answers substring searches over
 * it. carregar must run first, and each call appends to the same list, so loading twice duplicates
 * every entry. pesquisa filters and sorts either by code or by description, chosen by the public
 * filtroSort field.
 */
package br.com.meldevia.ommegaview.util.cest;

import br.com.meldevia.dirpath.DirPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ManipulacaoCest {

    /**
     * 0 searches and sorts by code; any other value matches the description case-insensitively and
     * sorts by description.
     */
    public int filtroSort = 0;
    private final File file = DirPath.CEST.getArquivo();
    private final List<Cest> lista = new ArrayList<>();

    public void carregar() throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            while (bufferedReader.ready()) {
                String linha = bufferedReader.readLine();

                // Only lines containing a pipe are parsed; other lines are skipped.
                if (linha.contains("|")) {
                    // Fixed columns: characters 0 to 6 are the code and the description runs from
                    // index 8 up to ten characters before the end, so a pipe line shorter than 18
                    // characters throws StringIndexOutOfBoundsException.
                    String codigo = linha.substring(0, 7);
                    String descricao = linha.substring(8, linha.length() - 10).trim();

                    lista.add(new Cest(codigo, descricao));
                }
            }
        }
    }

    public List<Cest> pesquisa(String pesquisa) {
        Stream<Cest> stream = lista.stream();
        if (filtroSort == 0) {
            // Code matching is a case-sensitive substring test; an empty search string matches
            // every entry.
            stream = stream.filter(t -> t.codigo.contains(pesquisa)).sorted((o1, o2) -> o1.codigo.compareToIgnoreCase(o2.codigo));
        } else {
            stream = stream.filter(t -> t.descricao.toLowerCase().contains(pesquisa.toLowerCase())).sorted((o1, o2) -> o1.descricao.compareToIgnoreCase(o2.descricao));
        }
        return stream.collect(Collectors.toList());
    }

}
