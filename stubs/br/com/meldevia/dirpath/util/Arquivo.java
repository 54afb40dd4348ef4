// Stand-in for the maker's dirpath library (not served by any registry): written from this project's callers.
package br.com.meldevia.dirpath.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * File operations on paths.
 */
public class Arquivo {

    /**
     * Copies origem over destino, creating destino's folder when needed.
     */
    public void copiar(String origem, String destino) {
        try {
            Path alvo = Path.of(destino);
            if (alvo.getParent() != null) {
                Files.createDirectories(alvo.getParent());
            }
            Files.copy(Path.of(origem), alvo, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
