package br.com.meldevia.ommegaview.controller.tabelas;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.IEnumMenuItem;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.*;

/** The list/form pair (Tabela*, Cadastro*): a list opened from its menu item and the form its include button opens. */
public abstract class TesteTabela extends TesteTela {

    /** Opens the list of the menu item, presses botao and gives the form titled titulo. */
    protected static Stage abrirCadastro(IEnumMenuItem item, String botao, String titulo) throws Exception {
        Controller tela = abrir(item);
        clicar(no(tela, botao));
        return esperarJanela(titulo);
    }

    /** Types values into the form: pairs of fx:id and text (an item's text for a combo box). */
    protected static void preencher(Stage janela, String... idTexto) throws Exception {
        for (int i = 0; i < idTexto.length; i += 2) {
            String id = idTexto[i], texto = idTexto[i + 1];
            noFx(() -> {
                Object campo = janela.getScene().lookup("#" + id);
                assertNotNull(campo, id);
                if (campo instanceof ComboBox<?> c) {
                    // picked from the open list, as the user does
                    ComboBox<Object> combo = (ComboBox<Object>) c;
                    combo.show();
                    combo.getSelectionModel().select(combo.getItems().stream()
                            .filter(o -> texto.equals(combo.getConverter() == null ? String.valueOf(o) : combo.getConverter().toString(o)))
                            .findFirst().orElseThrow(() -> new AssertionError(id + ": " + texto)));
                    combo.hide();
                } else {
                    ((TextInputControl) campo).setText(texto);
                    ((TextInputControl) campo).fireEvent(new ActionEvent());
                }
                return null;
            });
        }
    }

    /** Types texto into the list's search field and presses Enter. */
    protected static void pesquisar(Controller tela, String texto) throws Exception {
        pesquisar(tela.getStage(), texto);
    }

    protected static void pesquisar(Stage janela, String texto) throws Exception {
        noFx(() -> {
            TextInputControl campo = (TextInputControl) janela.getScene().lookup("#tf_pesquisa");
            campo.setText(texto);
            campo.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
    }

    /** Presses the button of that fx:id in the window, without waiting. */
    protected static void clicar(Stage janela, String botao) throws Exception {
        clicar((ButtonBase) noFx(() -> janela.getScene().lookup("#" + botao)));
    }

    /** Waits until the window has closed. */
    protected static void esperarFechar(Stage janela) throws Exception {
        for (int i = 0; i < 100 && noFx(janela::isShowing); i++) Thread.sleep(100);
        assertFalse(noFx(janela::isShowing), janela.getTitle());
    }

    /** With no error dialog open, presses the form's button and answers the message holding mensagem with OK. */
    protected static void confirmar(Stage janela, String botao, String mensagem) throws Exception {
        assertFalse(noFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(l -> String.valueOf(((Labeled) l).getText()).startsWith("Erro inesperado")))), "error dialog");
        clicar(janela, botao);
        responder(esperarJanela(mensagem), "OK");
    }

    protected static void salvar(Stage janela) throws Exception {
        confirmar(janela, "btn_salvar", "Sucesso ao salvar");
    }
}
