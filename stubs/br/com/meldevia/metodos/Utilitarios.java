// Stand-in for the maker's metodos library (not served by any registry): written from this project's callers.
package br.com.meldevia.metodos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Utilitarios {

    private Utilitarios() {
    }

    /**
     * Writes conteudo (UTF-8) to caminho, replacing the file and creating its folder when needed.
     */
    public static void criaArquivo(String caminho, String conteudo) throws IOException {
        Path arquivo = Path.of(caminho);
        if (arquivo.getParent() != null) {
            Files.createDirectories(arquivo.getParent());
        }
        Files.writeString(arquivo, conteudo == null ? "" : conteudo, StandardCharsets.UTF_8);
    }
}
