package br.com.meldevia.ommegaview;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.noquery.config.SenhaSen;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaconfig.TrollCNX;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.ConfigurarConexaoController;
import br.com.meldevia.ommegaview.controller.principal.LoginController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.principal.TelaPrincipalController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.GerenciadorMenu;
import br.com.meldevia.ommegaview.core.menu.MenuGestao;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Start of the program in the DEVOK_GESTAO mode: saved connection (or the connection screen when it
 * fails), login, then the main screen.
 */
public class OmmegaView extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        // The windows come and go one at a time before the main screen, so the exit is left to the
        // screens themselves.
        Platform.setImplicitExit(false);
        // MenuPadrao's constructor sets the application mode.
        GerenciadorMenu.setMenu(new MenuGestao());

        // The saved settings get one try. If that fails, the connection screen opens once and the
        // connection is tried again. A second failure ends the program with status 1, so the login
        // screen is never reached without a connection.
        if (!conectar()) {
            Controller.setTela(ConfigurarConexaoController.class, null, false).showAndWait();
            if (!conectar()) {
                MensagemConfirmacaoController.criar(null).showAndWait("Não foi possível conectar ao banco de dados.");
                System.exit(1);
            }
        }
        // Filled only after a successful connection, from the values conectar() has just loaded.
        Globais.set(Glo.BANCO, ConfigConexao.BANCO.get());
        Globais.set(Glo.SERVIDOR, ConfigConexao.SERVIDOR.get());

        // False when the login window closes without a login, which ends the program with status
        // 0.
        if (!Controller.setTela(LoginController.class, null, false).showAndWaitRetorno()) {
            System.exit(0);
        }
        // show(), not showAndWait(): start() returns here and the main screen keeps the program
        // running.
        Controller.setTela(TelaPrincipalController.class, null, null).show();
    }

    /**
     * Loads the saved connection settings and opens the connection.
     */
    public static boolean conectar() {
        // Any exception, runtime ones included, is logged and turned into false, so start() can
        // fall back to the connection screen.
        try {
            new TrollCNX().carregarCompleto();
            ConfigConexao.SERVIDOR.set(Config.getString(TipoConfig.SERVIDOR));
            ConfigConexao.PORTA.set(Config.getString(TipoConfig.PORTA));
            ConfigConexao.BANCO.set(Config.getString(TipoConfig.BANCO));
            ConfigConexao.USUARIO.set(Config.getString(TipoConfig.USUARIO));
            // ConfigConexao is filled completely before Conexao.conectar() runs.
            ConfigConexao.SENHA.set(SenhaSen.getSen());
            Conexao.conectar();
            return true;
        } catch (Exception ex) {
            OmmegaLog.exception("Não foi possível conectar.", ex);
            return false;
        }
    }
}
