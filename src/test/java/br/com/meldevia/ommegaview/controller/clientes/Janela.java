package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.trollcomponent.CustomTableView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/** A screen opened by a click, found by its title, and its controls; list helpers of the tests. */
public final class Janela {

    private final Stage stage;

    private Janela(Stage stage) {
        this.stage = stage;
    }

    /** Waits for a showing window with that title. */
    public static Janela esperar(String titulo) throws Exception {
        // The title must be equal to the given one, not just contain it.
        return esperar(titulo, s -> titulo.equals(s.getTitle()));
    }

    /** Waits for a showing window holding a control with that fx:id (screens without a title). */
    public static Janela comNo(String fxId) throws Exception {
        // Windows that have no scene yet are skipped instead of failing the lookup.
        return esperar("#" + fxId, s -> s.getScene() != null && s.getScene().lookup("#" + fxId) != null);
    }

    private static Janela esperar(String descricao, Predicate<Stage> teste) throws Exception {
        // 200 tries, 100 ms apart, is about 20 s.
        for (int i = 0; i < 200; i++) {
            Stage achada = TesteTela.noFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Stage s && s.isShowing() && teste.test(s)) return s;
                }
                return null;
            });
            if (achada != null) return new Janela(achada);
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + descricao);
    }

    /** Waits (up to 20 s) until the condition, read on the JavaFX thread, holds. */
    public static void aguardar(Callable<Boolean> condicao) throws Exception {
        // Returns quietly when the time runs out, so callers must still assert the outcome
        // afterwards.
        for (int i = 0; i < 200 && !TesteTela.noFx(condicao); i++) {
            Thread.sleep(100);
        }
    }

    /** Sorts a paged list by the column with that fx:id and types the text in its search field. */
    public static void pesquisar(CustomTableView<Model> tabela, TextField pesquisa, String colunaId, String texto) throws Exception {
        TesteTela.noFx(() -> {
            // The sort column is set before the text and the reset, so the search runs on that
            // column. An unknown colunaId throws out of noFx.
            tabela.setSort(tabela.getColumns().stream().filter(c -> colunaId.equals(c.getId())).findFirst().orElseThrow());
            pesquisa.setText(texto);
            tabela.reset();
            return null;
        });
    }

    /** The sorted values of an integer column of the rows shown. */
    public static List<Integer> codigos(TableView<Model> tabela, Mdl_Col coluna) throws Exception {
        // Sorted so that lists compare regardless of the table's sort. A null in the column fails
        // the sort.
        return TesteTela.noFx(() -> tabela.getItems().stream().map(m -> m.getInteger(coluna)).sorted().toList());
    }

    @SuppressWarnings("unchecked")
    public <T extends Node> T no(String fxId) throws Exception {
        Node no = TesteTela.noFx(() -> stage.getScene().lookup("#" + fxId));
        // Fails with the fx:id as the message when the window has no such control.
        if (no == null) throw new AssertionError(fxId);
        return (T) no;
    }
}
