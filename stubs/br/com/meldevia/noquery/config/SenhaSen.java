// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.config;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The database password is the SENHA_BANCO line of the saved settings file (nothing is hidden); the
 * SENHA setting belongs to the e-mail configuration.
 */
public final class SenhaSen {

    private SenhaSen() {
    }

    public static String getSen() {
        Properties propriedades = new Properties();
        try (Reader reader = Files.newBufferedReader(DirPath.TROLL_CNX.getArquivo().toPath(), StandardCharsets.UTF_8)) {
            propriedades.load(reader);
        } catch (IOException ex) {
            // no saved settings: no password
        }
        return propriedades.getProperty("SENHA_BANCO", "");
    }

    /** Opens a connection with the live settings; throws when the server refuses it. */
    public static void testarConexao2() throws NoQueryException {
        Conexao.desconectar();
        Conexao.conectar();
    }
}
