/*
 * Helpers that let the Parâmetros and Utilitários tests fill in and press controls of dialogs by
 * fx:id. They build on TesteTela: em finds a control, digitar and clicarEm act on it, and
 * janelaCom waits for a window by a control it holds. recusarSenhaDeSuporte chains these steps to
 * refuse the support password screen.
 */
package br.com.meldevia.ommegaview.controller;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import static br.com.meldevia.ommegaview.TesteTela.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Steps of the Parâmetros and Utilitários tests on the dialogs their screens open.
 */
public final class Formularios {

    /**
     * The lookup does not switch threads, so callers run it inside noFx, as digitar does. A
     * missing control fails the assertion with the id as its message.
     */
    public static <T extends Node> T em(Stage janela, String id) {
        T no = (T) janela.getScene().lookup("#" + id);
        assertNotNull(no, id);
        return no;
    }

    /**
     * Arguments come in id and text pairs, for example ("tf_nome", "X", "tf_cpf", "Y"). An odd
     * count makes the last index fall outside the array, and the error surfaces through noFx.
     */
    public static void digitar(Stage janela, String... idTexto) throws Exception {
        noFx(() -> {
            for (int i = 0; i < idTexto.length; i += 2) ((TextInputControl) em(janela, idTexto[i])).setText(idTexto[i + 1]);
            return null;
        });
    }

    public static void clicarEm(Stage janela, String id) {
        // This click does not wait, because the button may open a dialog that blocks until it is
        // answered.
        clicar((ButtonBase) em(janela, id));
    }

    /** Searches the list, which selects the first row found. */
    public static void pesquisar(Controller tela, String tabela, String campo, String texto) throws Exception {
        CustomTableViewPai<?> lista = no(tela, tabela);
        TextInputControl pesquisa = no(tela, campo);
        // reset runs after the text is set so the list reloads with the new search.
        noFx(() -> { pesquisa.setText(texto); lista.reset(); return null; });
    }

    /** The showing window holding this control (for dialogs titled as their list). */
    public static Stage janelaCom(String id) throws Exception {
        // It tries 100 times, 100 ms apart, which gives about 10 seconds before it fails.
        for (int i = 0; i < 100; i++) {
            Stage janela = noFx(() -> (Stage) Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene().lookup("#" + id) != null).findFirst().orElse(null));
            if (janela != null) return janela;
            Thread.sleep(100);
        }
        throw new AssertionError("no window with " + id);
    }

    /** Answers the support password screen with a wrong password, then cancels it. */
    public static void recusarSenhaDeSuporte() throws Exception {
        Stage liberacao = esperarJanela("Liberar");
        // A wrong password must bring up "Senha incorreta!" before the screen can be cancelled.
        noFx(() -> { ((PasswordField) em(liberacao, "tf_senha")).setText("senhaerrad"); return null; });
        clicarEm(liberacao, "btn_liberar");
        responder(esperarJanela("Senha incorreta!"), "OK");
        clicarEm(liberacao, "btn_cancelar");
        // The pause lets the cancel, which was not waited on, close the window before it is
        // checked.
        Thread.sleep(500);
        assertFalse(noFx(liberacao::isShowing));
    }

    private Formularios() {
    }
}
