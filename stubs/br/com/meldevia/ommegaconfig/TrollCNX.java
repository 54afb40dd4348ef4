// Stand-in for the maker's ommegaconfig library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegaconfig;

import br.com.meldevia.dirpath.DirPath;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The settings file, DirPath.TROLL_CNX (troll.cnx under the data folder): a java.util.Properties
 * text file in UTF-8 whose keys are TipoConfig names (SERVIDOR=..., PORTA=..., ...).
 */
public class TrollCNX {

    private final Properties propriedades = new Properties();

    /**
     * Reads the whole file, so salvar keeps every key, and gives Config the settings not set yet
     * in this run (callers load, set what changed and save). A missing file leaves the defaults.
     */
    public TrollCNX carregarCompleto() throws IOException {
        File arquivo = DirPath.TROLL_CNX.getArquivo();
        propriedades.clear();
        if (arquivo.exists()) {
            try (Reader reader = Files.newBufferedReader(arquivo.toPath(), StandardCharsets.UTF_8)) {
                propriedades.load(reader);
            }
        }
        for (TipoConfig tipo : TipoConfig.values()) {
            String valor = propriedades.getProperty(tipo.name());
            if (valor != null) {
                Config.carregar(tipo, valor);
            }
        }
        return this;
    }

    /**
     * Writes every setting of Config, keeping any other key the file had.
     */
    public void salvar() throws IOException {
        for (TipoConfig tipo : TipoConfig.values()) {
            propriedades.setProperty(tipo.name(), Config.getString(tipo));
        }
        File arquivo = DirPath.TROLL_CNX.getArquivo();
        try (Writer writer = Files.newBufferedWriter(arquivo.toPath(), StandardCharsets.UTF_8)) {
            propriedades.store(writer, "OmmegaView settings");
        }
    }
}
