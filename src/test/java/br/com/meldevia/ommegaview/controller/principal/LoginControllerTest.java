package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.ommegaview.OmmegaView;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.GerenciadorMenu;
import br.com.meldevia.ommegaview.core.menu.MenuGestao;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The start path: saved connection, then the login screen as the program opens it, against the seed.
 */
class LoginControllerTest {

    @BeforeAll
    static void iniciar() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException ex) {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
        GerenciadorMenu.setMenu(new MenuGestao());
        assertTrue(OmmegaView.conectar(), "saved connection settings (data/troll.cnx)");
    }

    @BeforeEach
    void semOperador() {
        Globais.set(Glo.OPERADOR, null);
        Globais.set(Glo.COD_EMPR, null);
    }

    static <T> T noFx(Callable<T> funcao) throws Exception {
        CompletableFuture<T> futuro = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                futuro.complete(funcao.call());
            } catch (Throwable ex) {
                futuro.completeExceptionally(ex);
            }
        });
        return futuro.get(60, TimeUnit.SECONDS);
    }

    /** Types the login and presses Entrar, as the operator does; returns the screen's scene. */
    static Scene entrar(String usuario, String senha) throws Exception {
        return noFx(() -> {
            LoginController login = Controller.setTela(LoginController.class, null, false);
            login.show();
            Scene scene = login.getStage().getScene();
            ((TextField) scene.lookup("#tf_usuario")).setText(usuario);
            ((TextField) scene.lookup("#tf_senha")).setText(senha);
            ((Button) scene.lookup("#btn_entrar")).fire();
            return scene;
        });
    }

    @Test
    void operadorDoSeedEntraECarregaOperadorEEmpresa() throws Exception {
        entrar("ADMIN", "admin");
        assertEquals(1, Globais.getInteger(Glo.OPERADOR));
        assertEquals("ADMIN", Globais.getString(Glo.USUARIO));
        assertEquals(1, Globais.getInteger(Glo.COD_EMPR));
        assertEquals("OMMEGA LOJA TESTE", Globais.getString(Glo.EMPRESA));
        assertEquals("11222333000181", Globais.getString(Glo.CNPJ));
    }

    @Test
    void senhaErradaERecusada() throws Exception {
        Scene scene = entrar("ADMIN", "errada");
        assertEquals(0, Globais.getInteger(Glo.OPERADOR));
        assertTrue(scene.lookup("#tf_senha").getStyleClass().contains("campo-invalido"));
    }
}
