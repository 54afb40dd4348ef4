package br.com.meldevia.ommegaview;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.GerenciadorMenu;
import br.com.meldevia.ommegaview.core.menu.IEnumMenuItem;
import br.com.meldevia.ommegaview.core.menu.MenuGestao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Base of the screen tests: the program's start (menu of DEVOK_GESTAO, saved connection, the seed
 * operator logged in), screens opened as the menu opens them, and the operator's clicks.
 */
public abstract class TesteTela {

    @BeforeAll
    static void iniciarPrograma() throws Exception {
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // example when an earlier test class in the same JVM started it.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException ex) {
            // toolkit already running
        }
        // Without this, the JavaFX runtime shuts down once fecharJanelas hides the last window,
        // and every later runLater would never run.
        Platform.setImplicitExit(false);
        GerenciadorMenu.setMenu(new MenuGestao());
        // Every screen test needs the database, so the whole class fails here when the saved
        // connection cannot be opened.
        assertTrue(OmmegaView.conectar(), "saved connection settings (data/troll.cnx)");
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }

    @AfterEach
    public void fecharJanelas() throws Exception {
        noFx(() -> {
            // The list is copied first because hiding a window removes it from Window.getWindows()
            // while the loop is still walking it.
            for (Window janela : new ArrayList<>(Window.getWindows())) {
                janela.hide();
            }
            return null;
        });
    }

    /** Runs on the JavaFX thread and waits for the result. */
    public static <T> T noFx(Callable<T> funcao) throws Exception {
        // Any Throwable, including a failed assertion, is passed on to the caller. Never call this
        // from the JavaFX thread: the queued task would wait behind the caller, and get would
        // block until the 60 s timeout.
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

    /** Opens the screen of a menu item as GerenciadorMenu does, and shows it. */
    public static <T extends Controller> T abrir(IEnumMenuItem item) throws Exception {
        // The cast is unchecked, so the caller's T must match the controller class of the item.
        return abrir((Class<T>) item.getController());
    }

    public static <T extends Controller> T abrir(Class<T> tela) throws Exception {
        return noFx(() -> {
            T controller = Controller.setTela(tela, null, null);
            controller.show();
            return controller;
        });
    }

    /** A control of the screen by its fx:id. */
    public static <T extends Node> T no(Controller tela, String fxId) throws Exception {
        // The lookup uses a CSS id selector and returns null when no control has that fx:id, which
        // the next line turns into a failure.
        Node no = noFx(() -> tela.getStage().getScene().lookup("#" + fxId));
        assertNotNull(no, fxId);
        return (T) no;
    }

    /**
     * Clicks without waiting: the click may open a dialog that waits for an answer.
     */
    public static void clicar(ButtonBase botao) {
        // This returns at once. Follow it with esperarJanela or aguardar to see what the click
        // did. Firing inside noFx would hang until the timeout if the click opens a dialog that
        // waits for an answer.
        Platform.runLater(botao::fire);
    }

    /** Clicks and waits for everything the click does. */
    public static void clicarEsperando(ButtonBase botao) throws Exception {
        noFx(() -> {
            botao.fire();
            return null;
        });
    }

    /**
     * Waits for a showing window whose text holds trecho (a message, a title) and returns it.
     */
    public static Stage esperarJanela(String trecho) throws Exception {
        // 200 tries, 100 ms apart, is about 20 s, plus the time of each round trip to the JavaFX
        // thread.
        for (int i = 0; i < 200; i++) {
            Stage janela = noFx(() -> {
                for (Window w : Window.getWindows()) {
                    // Matches a substring of every label and text field text in the window, joined
                    // with newlines.
                    if (w instanceof Stage && w.isShowing() && textos(w.getScene().getRoot()).contains(trecho)) {
                        return (Stage) w;
                    }
                }
                return null;
            });
            if (janela != null) return janela;
            Thread.sleep(100);
        }
        throw new AssertionError("no window showing \"" + trecho + "\"");
    }

    /** Presses the button with that text in the window (a dialog's Sim, Não, OK). */
    public static void responder(Stage janela, String textoBotao) throws Exception {
        ButtonBase botao = noFx(() -> procurarBotao(janela.getScene().getRoot(), textoBotao));
        assertNotNull(botao, textoBotao);
        clicar(botao);
    }

    private static ButtonBase procurarBotao(Node no, String texto) {
        // Depth-first search that returns the first button, in child order, whose text equals
        // texto exactly.
        if (no instanceof ButtonBase && texto.equals(((ButtonBase) no).getText())) return (ButtonBase) no;
        if (no instanceof javafx.scene.Parent) {
            for (Node filho : ((javafx.scene.Parent) no).getChildrenUnmodifiable()) {
                ButtonBase achado = procurarBotao(filho, texto);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    private static String textos(Node no) {
        StringBuilder texto = new StringBuilder();
        // A Labeled with null text adds the word "null" here, because StringBuilder appends it
        // that way.
        if (no instanceof Labeled) texto.append(((Labeled) no).getText()).append('\n');
        if (no instanceof javafx.scene.control.TextInputControl) texto.append(((javafx.scene.control.TextInputControl) no).getText()).append('\n');
        if (no instanceof javafx.scene.Parent) {
            for (Node filho : ((javafx.scene.Parent) no).getChildrenUnmodifiable()) texto.append(textos(filho));
        }
        return texto.toString();
    }

    /** Runs a statement of the test's own data, values as parameters. */
    public static int sql(String comando, Object... valores) throws Exception {
        try (PreparedStatement statement = Conexao.get(comando)) {
            // JDBC parameters are 1-based, so valores[0] fills the first ?.
            for (int i = 0; i < valores.length; i++) statement.setObject(i + 1, valores[i]);
            return statement.executeUpdate();
        }
    }

    /** The first column of the first row of a query, or null. */
    public static Object valor(String consulta, Object... valores) throws Exception {
        // A SQL NULL in the first row and no row at all both return null; callers cannot tell them
        // apart.
        List<Object> linha = new ArrayList<>();
        try (PreparedStatement statement = Conexao.get(consulta)) {
            for (int i = 0; i < valores.length; i++) statement.setObject(i + 1, valores[i]);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) linha.add(resultSet.getObject(1));
            }
        }
        return linha.isEmpty() ? null : linha.get(0);
    }
}
