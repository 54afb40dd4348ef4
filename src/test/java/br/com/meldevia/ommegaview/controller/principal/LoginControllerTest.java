/*
 * Exercises the login dialog with no operator or company set in the globals. Before each test, the
 * screen is created on the JavaFX thread and shown modally from a later FX task, whose return
 * value completes the logou future; setup then waits for the dialog's prompt. Each test types
 * credentials and presses Entrar. It then checks either the operator and company the seed login
 * loads, or that a wrong password keeps the dialog open.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LOGIN: the login screen as the start opens it, against the seed operator.
 */
class LoginControllerTest extends TesteTela {

    private LoginController login;
    /**
     * Completed with the dialog's return value once it closes. JUnit creates a new test object for
     * each method, so every test gets a fresh future.
     */
    private final CompletableFuture<Boolean> logou = new CompletableFuture<>();

    @BeforeEach
    void semOperador() throws Exception {
        Globais.set(Glo.OPERADOR, null);
        Globais.set(Glo.COD_EMPR, null);
        login = noFx(() -> Controller.setTela(LoginController.class, null, false));
        // showAndWaitRetorno blocks until the dialog closes, so it runs in its own FX task. The
        // future lets the test read the outcome without blocking.
        Platform.runLater(() -> logou.complete(login.showAndWaitRetorno()));
        esperarJanela("Informe o usuário e a senha.");
    }

    /** Types the login and presses Entrar, as the operator does. */
    private void entrar(String usuario, String senha) throws Exception {
        TextField tf_usuario = no(login, "tf_usuario");
        TextField tf_senha = no(login, "tf_senha");
        noFx(() -> {
            tf_usuario.setText(usuario);
            tf_senha.setText(senha);
            return null;
        });
        clicarEsperando(no(login, "btn_autorizar"));
    }

    @Test
    void operadorDoSeedEntraECarregaOperadorEEmpresa() throws Exception {
        entrar("ADMIN", "admin");
        assertTrue(logou.get(30, TimeUnit.SECONDS));
        assertEquals(1, Globais.getInteger(Glo.OPERADOR));
        assertEquals("ADMIN", Globais.getString(Glo.USUARIO));
        assertEquals(1, Globais.getInteger(Glo.COD_EMPR));
        assertEquals("OMMEGA LOJA TESTE", Globais.getString(Glo.EMPRESA));
        assertEquals("11222333000181", Globais.getString(Glo.CNPJ));
    }

    @Test
    void senhaErradaERecusada() throws Exception {
        entrar("ADMIN", "errada");
        // The dialog has not returned, and getInteger gives 0 for the operator cleared in setup.
        assertFalse(logou.isDone());
        assertEquals(0, Globais.getInteger(Glo.OPERADOR));
        assertTrue(no(login, "tf_senha").getStyleClass().contains("campo-invalido"));
        noFx(() -> {
            // Closing with false ends the modal wait, so the future completes with false. The seed
            // operator is then restored for the following tests.
            login.close(false);
            return null;
        });
        assertFalse(logou.get(30, TimeUnit.SECONDS));
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }
}
