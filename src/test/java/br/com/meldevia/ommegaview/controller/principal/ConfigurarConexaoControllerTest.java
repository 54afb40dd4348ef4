/*
 * Checks the connection settings screen opened while no database connection is live, as at
 * start-up after a failed connect. One test runs the connection test, waits for the database list
 * to fill, saves, and reads the settings file back. The other types a port that refuses and then
 * cancels. After each test the connection is dropped and reopened with the saved settings, so
 * every test leaves the shared connection usable for the next one.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.ommegaview.OmmegaView;
import br.com.meldevia.ommegaview.TesteTela;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CONNECTION: the connection screen the start opens when it cannot connect. The password is the
 * saved SENHA_BANCO setting.
 */
class ConfigurarConexaoControllerTest extends TesteTela {

    @AfterEach
    void reconectar() {
        // Disconnecting first makes conectar open a fresh connection from the saved settings. The
        // cancel test must have left those settings unchanged.
        Conexao.desconectar();
        assertTrue(OmmegaView.conectar());
    }

    /** As the start opens it, after the saved settings did not connect. */
    private static ConfigurarConexaoController abrirSemConexao() throws Exception {
        Conexao.desconectar();
        return abrir(ConfigurarConexaoController.class);
    }

    @Test
    void testeListaAsBasesDoServidorESalvarGravaAEscolhida() throws Exception {
        String banco = ConfigConexao.BANCO.get();
        ConfigurarConexaoController tela = abrirSemConexao();
        ComboBox<String> cb_database = no(tela, "cb_database");
        clicar(no(tela, "btn_testeConexao"));
        // Waits up to about 30 seconds for the combo to select the configured database. The next
        // check shows that postgres is not offered in the list.
        TesteTelaPrincipal.aguardar(() -> banco.equals(cb_database.getValue()));
        assertFalse(noFx(() -> cb_database.getItems().contains("postgres")));

        clicarEsperando(no(tela, "btn_salvar"));
        Properties salvo = new Properties();
        try (Reader reader = Files.newBufferedReader(DirPath.TROLL_CNX.getArquivo().toPath())) {
            salvo.load(reader);
        }
        // The chosen database must reach both the settings file on disk and the in-memory BANCO
        // setting.
        assertEquals(banco, salvo.getProperty("BANCO"));
        assertEquals(banco, ConfigConexao.BANCO.get());
    }

    @Test
    void servidorQueRecusaEAvisadoECancelarVoltaOsValores() throws Exception {
        String porta = ConfigConexao.PORTA.get();
        ConfigurarConexaoController tela = abrirSemConexao();
        TextField tf_porta = no(tela, "tf_porta");
        noFx(() -> {
            tf_porta.setText("1");
            return null;
        });
        clicar(no(tela, "btn_testeConexao"));
        // Port 1 is expected to refuse the connection and raise an error dialog. Cancelling must
        // then leave the saved PORTA setting as it was.
        responder(esperarJanela("Erro ao conectar ao banco de dados"), "OK");
        clicarEsperando(no(tela, "btn_cancelar"));
        assertEquals(porta, ConfigConexao.PORTA.get());
    }
}
