package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.IEnumMenuItem;

import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Base of the tests that start from the main screen: its menu items and keys, the windows they open,
 * and operator 1000 (TESTE1000 / senha1000) for the tests that change an operator's own data.
 */
public abstract class TesteTelaPrincipal extends TesteTela {

    @BeforeAll
    static void criarOperador() throws Exception {
        // ON CONFLICT DO NOTHING lets every subclass run this. An existing operator 1000 row is
        // kept as it is.
        sql("INSERT INTO parametros (cusuariocod, cnomope, csenhausuario, i_par_situacao_usuario, clogempresa, clogview)"
                + " VALUES (1000, 'TESTE1000', 'senha1000', 1, 1, 1) ON CONFLICT DO NOTHING");
    }

    /** Leaves the seed operator logged in. */
    @AfterEach
    void operadorDoSeed() throws Exception {
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }

    public static void logarOperador1000() throws Exception {
        Globais.set(Glo.OPERADOR, 1000);
        Globais.reset();
    }

    public static TelaPrincipalController abrirPrincipal() throws Exception {
        return abrir(TelaPrincipalController.class);
    }

    /** Clicks a menu item of the main screen without waiting (it may open a dialog). */
    public static void menu(TelaPrincipalController principal, IEnumMenuItem item) throws Exception {
        MenuBar menubar = no(principal, "menubar");
        MenuItem menuItem = noFx(() -> menubar.getMenus().stream().flatMap(menu -> menu.getItems().stream())
                .filter(i -> i.getText().equals(item.getTitulo())).findFirst().orElseThrow());
        Platform.runLater(menuItem::fire);
    }

    /** Presses a key on the screen's window without waiting. */
    public static void tecla(Controller tela, KeyCode codigo, boolean ctrl, boolean alt) {
        // Fired at the scene root with empty character and text, as a bare key press with the
        // given modifiers.
        Platform.runLater(() -> Event.fireEvent(tela.getStage().getScene().getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", codigo, false, ctrl, alt, false)));
    }

    /** Waits for a showing window with this title. */
    public static Stage esperarTitulo(String titulo) throws Exception {
        // Waits first and then looks the window up again. Both runs read the window list on the
        // JavaFX thread.
        aguardar(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && w.isShowing() && titulo.equals(((Stage) w).getTitle())));
        return noFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && titulo.equals(((Stage) w).getTitle())).findFirst().orElseThrow());
    }

    /** A control of a window by its fx:id. */
    public static <T extends Node> T noJanela(Window janela, String fxId) throws Exception {
        // Looked up by fx:id. A missing control fails with the id as the message.
        Node no = noFx(() -> janela.getScene().lookup("#" + fxId));
        assertNotNull(no, fxId);
        // Unchecked cast: a control of another type fails at the caller's assignment.
        return (T) no;
    }

    /** Waits (on the JavaFX thread's view of things) until the condition holds. */
    public static void aguardar(Callable<Boolean> condicao) throws Exception {
        // 300 tries x 100 ms gives up after about 30 s.
        for (int i = 0; i < 300; i++) {
            if (noFx(condicao)) return;
            Thread.sleep(100);
        }
        fail("condition not reached");
    }
}
