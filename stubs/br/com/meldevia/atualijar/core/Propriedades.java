// Stand-in for the maker's atualijar updater settings (not served by any registry): written from this project's callers.
package br.com.meldevia.atualijar.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The update client's settings, kept in atualijar.properties in the folder the program runs in.
 */
public class Propriedades extends Properties {

    private static final Path ARQUIVO = Path.of("", "atualijar.properties");

    public static Propriedades carregar() throws IOException {
        Propriedades propriedades = new Propriedades();
        if (Files.exists(ARQUIVO)) {
            try (Reader reader = Files.newBufferedReader(ARQUIVO, StandardCharsets.UTF_8)) {
                propriedades.load(reader);
            }
        }
        return propriedades;
    }

    public void salvar() throws IOException {
        try (Writer writer = Files.newBufferedWriter(ARQUIVO, StandardCharsets.UTF_8)) {
            store(writer, "atualijar");
        }
    }
}
