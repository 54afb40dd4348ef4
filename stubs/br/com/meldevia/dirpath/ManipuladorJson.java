// Stand-in for the maker's dirpath library (not served by any registry): written from this project's callers.
package br.com.meldevia.dirpath;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads or writes one object as a JSON file (gson).
 */
public class ManipuladorJson<T> {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File arquivo;
    private final Class<T> classe;
    private final T objeto;

    /**
     * For reading: carregar gives an object of classe.
     */
    public ManipuladorJson(String caminho, Class<T> classe) {
        this.arquivo = new File(caminho);
        this.classe = classe;
        this.objeto = null;
    }

    /**
     * For writing: salvar writes objeto.
     */
    @SuppressWarnings("unchecked")
    public ManipuladorJson(String caminho, T objeto) {
        this.arquivo = new File(caminho);
        this.classe = (Class<T>) objeto.getClass();
        this.objeto = objeto;
    }

    public boolean procuraArquivoExistente() {
        return arquivo.isFile();
    }

    public T carregar() throws IOException {
        try (Reader reader = Files.newBufferedReader(arquivo.toPath(), StandardCharsets.UTF_8)) {
            T lido = GSON.fromJson(reader, classe);
            if (lido == null) {
                throw new IOException("Arquivo JSON vazio: " + arquivo.getAbsolutePath());
            }
            return lido;
        }
    }

    /**
     * Creates the file's folder when needed.
     */
    public void salvar() throws IOException {
        File pasta = arquivo.getAbsoluteFile().getParentFile();
        if (pasta != null) {
            Files.createDirectories(pasta.toPath());
        }
        try (Writer writer = Files.newBufferedWriter(arquivo.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(objeto, classe, writer);
        }
    }
}
