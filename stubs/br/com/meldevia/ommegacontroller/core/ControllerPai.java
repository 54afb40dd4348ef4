// Stand-in for the maker's ommegacontroller library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacontroller.core;

import br.com.meldevia.ommegacontroller.util.notificacao.Notificador;
import br.com.meldevia.ommegautil.funcoes.Funcao;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * Base of every screen: its window, its key bindings, the bundle handed in by the caller and the
 * notifier. The program's Controller.setTela builds the window, sets stage and notificador, binds
 * Enter to definirFuncionamentoDoEnter and runs the init steps in order.
 */
public abstract class ControllerPai {

    /**
     * Marks that a screen is opening a file chooser; screens set it directly or through
     * setBloquearChooser.
     */
    protected static boolean bloquearChooser = false;

    protected Stage stage;
    protected Notificador notificador;

    private Bundle bundle = new Bundle();
    private final Map<KeyCombination, Funcao> atalhos = new LinkedHashMap<>();
    private Stage stageComAtalhos;

    // Init steps, run by Controller.setTela in this order; a screen overrides those it needs.
    public void init() {
    }

    protected void iniciarBotoes() {
    }

    protected void iniciarTextFields() {
    }

    protected void iniciarComponentes() {
    }

    protected void iniciarTabelas() {
    }

    protected void ajustesFinais() {
    }

    public Stage getStage() {
        return stage;
    }

    public Notificador getNotificador() {
        return notificador;
    }

    /**
     * Gate run by show and showAndWait before the window opens: a screen that refuses (after
     * telling the user why) is not shown.
     */
    protected boolean verificacao() {
        return true;
    }

    public void show() {
        if (!verificacao()) {
            return;
        }
        stage.show();
        stage.toFront();
    }

    public void showAndWait() {
        if (!verificacao()) {
            return;
        }
        stage.showAndWait();
    }

    public void close() {
        stage.close();
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Returns this screen, so a caller can chain setTela(...).setBundle(b).show().
     */
    @SuppressWarnings("unchecked")
    public <T extends ControllerPai> T setBundle(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
        return (T) this;
    }

    /**
     * The button runs funcao when clicked; each key fires the button while it is enabled and
     * visible.
     */
    public void addButton(ButtonBase botao, Funcao funcao, KeyCode... teclas) {
        botao.setOnAction(event -> funcao.executar());
        if (teclas.length > 0) {
            addFunction(() -> dispararBotao(botao), teclas);
        }
    }

    public void addButton(ButtonBase botao, Funcao funcao, KeyCombination combinacao) {
        botao.setOnAction(event -> funcao.executar());
        addFunction(() -> dispararBotao(botao), combinacao);
    }

    /**
     * As above, and the button stays disabled while nothing is selected in tabela.
     */
    public void addButton(ButtonBase botao, TableView<?> tabela, Funcao funcao, KeyCode... teclas) {
        botao.setDisable(tabela.getSelectionModel().getSelectedItem() == null);
        tabela.getSelectionModel().selectedItemProperty().addListener((observable, antes, item) -> botao.setDisable(item == null));
        addButton(botao, funcao, teclas);
    }

    /**
     * The exit button: closes the screen through close(), also on F12 and Escape.
     */
    public void addButtonSair(ButtonBase botao) {
        addButton(botao, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * Each key, pressed without modifiers, runs funcao; a later binding of the same key replaces
     * the earlier one. Function keys (F1 to F12) are caught before the focused control sees them,
     * other keys only if it leaves them unconsumed.
     */
    public void addFunction(Funcao funcao, KeyCode... teclas) {
        for (KeyCode tecla : teclas) {
            addFunction(funcao, new KeyCodeCombination(tecla));
        }
    }

    public void addFunction(Funcao funcao, KeyCombination... combinacoes) {
        for (KeyCombination combinacao : combinacoes) {
            atalhos.put(combinacao, funcao);
        }
        instalarAtalhos();
    }

    /**
     * Reading the scale: unlike addFunction with a key other than F1 to F12, the combination is
     * caught before the focused control sees it, so it works while typing in any field.
     */
    public void addFunctionParaLerBalanca(Funcao funcao, KeyCombination combinacao) {
        stage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (combinacao.match(event)) {
                event.consume();
                funcao.executar();
            }
        });
    }

    /**
     * Bound to Enter by Controller.setTela.
     */
    protected void definirFuncionamentoDoEnter() {
        trocarEnterPorTab();
    }

    /**
     * Enter on a field moves the focus on, as Tab does. Buttons (which fire on Enter themselves),
     * tables, text areas and the fields marked with the "login" property keep their own Enter.
     */
    protected void trocarEnterPorTab() {
        if (stage == null || stage.getScene() == null) {
            return;
        }
        Node foco = stage.getScene().getFocusOwner();
        if (foco == null || foco instanceof ButtonBase || foco instanceof TableView || foco instanceof TextArea
                || foco.getProperties().containsKey("login")) {
            return;
        }
        Event.fireEvent(foco, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, false, false, false, false));
    }

    public static void setBloquearChooser(boolean bloquear) {
        bloquearChooser = bloquear;
    }

    private void dispararBotao(ButtonBase botao) {
        if (!botao.isDisabled() && botao.isVisible()) {
            botao.fire();
        }
    }

    private void instalarAtalhos() {
        if (stage == null || stage == stageComAtalhos) {
            return;
        }
        stageComAtalhos = stage;
        EventHandler<KeyEvent> executarAtalho = event -> {
            for (Map.Entry<KeyCombination, Funcao> atalho : atalhos.entrySet()) {
                if (atalho.getKey().match(event)) {
                    event.consume();
                    atalho.getValue().executar();
                    return;
                }
            }
        };
        // function keys before the focused control (a table has its own F2), the others after it
        stage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode().isFunctionKey()) {
                executarAtalho.handle(event);
            }
        });
        stage.addEventHandler(KeyEvent.KEY_PRESSED, executarAtalho);
    }
}
