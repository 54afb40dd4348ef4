/*
 * Tests the DAV query screen against DAV 4001, which is seeded again before each test. The list
 * must show the DAV with its total. Confirming must set the conferred flag and disable the button.
 * The details window must count the items and instalments, and printing must open both report
 * layouts. The public static helpers run every read and write through noFx on the FX thread, and
 * the other screen tests reuse them.
 */
package br.com.meldevia.ommegaview.controller.consultas;

import br.com.meldevia.mkcode.models.Mdl_Col_davs;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.time.LocalDate;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CONSULTA_DAV: today's DAVs of the company, conferring one and its details (items, instalments).
 */
public class ConsultaDavControllerTest extends TesteTela {

    /**
     * Item and instalment rows are deleted before the DAV row they point to through their
     * *_codigo_dve column, and then all three are inserted again, so every test starts from the
     * same DAV.
     */
    @BeforeEach
    void dados() throws Exception {
        sql("DELETE FROM item_dav WHERE i_itd_codigo_dve = 4001");
        sql("DELETE FROM prestacao_dav WHERE i_prv_codigo_dve = 4001");
        sql("DELETE FROM davs WHERE i_dve_codigo = 4001");
        // Dated today so the screen's default listing includes it; the total is subtotal minus
        // discount, 160 - 10 = 150, the value the test later reads from the row.
        sql("INSERT INTO davs (i_dve_codigo, s_dve_numero, d_dve_data, i_dve_codigo_tem, i_dve_codigo_acl, i_dve_codigo_tve, "
                + "n_dve_sub_total, n_dve_desconto, n_dve_valor_total, s_dve_obs) VALUES (4001, '4001', ?, 1, 1, 1, 160, 10, 150, 'OBS 4001')",
                LocalDate.now());
        // Item 2 has cancellation indicator 'S': it is still counted as an item but is expected to
        // be left out of the details total.
        sql("INSERT INTO item_dav (i_itd_codigo, i_itd_codigo_dve, i_itd_numero_item, s_itd_descricao, n_itd_quantidade, "
                + "n_itd_valor_unitario, n_itd_desconto, s_itd_indicador_cancelamento) VALUES "
                + "(4001, 4001, 1, 'CANETA', 2, 50, 10, 'N'), (4002, 4001, 2, 'LAPIS', 1, 60, 0, 'S')");
        // A single instalment, due in 30 days, so the details instalment table must hold exactly
        // one row.
        sql("INSERT INTO prestacao_dav (i_prv_codigo_dve, i_prv_numero, d_prv_vencimento, n_prv_valor) VALUES (4001, 1, ?, 150)",
                LocalDate.now().plusDays(30));
    }

    /** Waits for the report viewer showing the filled report of that name. */
    public static void esperarRelatorio(String nome) throws Exception {
        // Polls up to 200 times with 100 ms pauses, about 20 s, matching only showing Stage
        // windows whose title equals nome; if none appears it throws an AssertionError.
        for (int i = 0; i < 200; i++) {
            boolean aberto = noFx(() -> Window.getWindows().stream()
                    .anyMatch(w -> w.isShowing() && w instanceof Stage && nome.equals(((Stage) w).getTitle())));
            if (aberto) return;
            Thread.sleep(100);
        }
        throw new AssertionError("report " + nome + " not shown");
    }

    /** A control of a dialog window by its fx:id. */
    public static <T extends Node> T em(Stage janela, String fxId) throws Exception {
        // The cast is unchecked, so a wrong T fails only where the caller uses the node; an
        // unknown id fails at once, with the id as the message.
        T no = noFx(() -> (T) janela.getScene().lookup("#" + fxId));
        assertNotNull(no, fxId);
        return no;
    }

    /** Types a value and confirms it with Enter, as the user does. */
    public static void digitar(Node campo, String texto) throws Exception {
        // setText alone does not fire the field's action handler, so an ActionEvent follows on the
        // FX thread to run the same logic as pressing Enter.
        noFx(() -> {
            ((TextInputControl) campo).setText(texto);
            campo.fireEvent(new ActionEvent());
            return null;
        });
    }

    /** The user's pick in a combo or a date picker: its popup open, then the value. */
    public static void escolher(ComboBoxValor<?, ?> cb, int indice) throws Exception {
        noFx(() -> {
            // The popup is shown before the selection and hidden after it, so handlers tied to the
            // popup see the same sequence as a real pick; indice is a position in the items list.
            cb.show();
            cb.getSelectionModel().select(indice);
            cb.hide();
            return null;
        });
    }

    /**
     * Same sequence for a DatePicker: popup shown, value set, popup hidden, all in one FX-thread
     * task.
     */
    public static void escolherData(DatePicker dp, LocalDate data) throws Exception {
        noFx(() -> {
            dp.show();
            dp.setValue(data);
            dp.hide();
            return null;
        });
    }

    /**
     * Finds DAV 4001 among the table rows and selects it, so buttons acting on the selection work
     * on that DAV; returns null when it is not listed.
     */
    private static Model linha(CustomTableView<Model> tabela) throws Exception {
        return noFx(() -> {
            for (Model m : tabela.getItems()) {
                if (m.getInteger(Mdl_Col_davs.i_dve_codigo) == 4001) {
                    tabela.getSelectionModel().select(m);
                    return m;
                }
            }
            return null;
        });
    }

    @Test
    void listaConfereEMostraDetalhes() throws Exception {
        ConsultaDavController tela = abrir(EMenuItemPadrao.CONSULTA_DAV);
        CustomTableView<Model> tb_dav = no(tela, "tb_dav");
        Model dav = linha(tb_dav);
        assertNotNull(dav, "DAV 4001 listed");
        assertEquals(150.0, dav.getDouble(Mdl_Col_davs.n_dve_valor_total));

        // Conferring asks a yes/no question and then reports success; afterwards i_dve_conferido
        // must hold 1 and the button must be disabled.
        clicar(no(tela, "btn_conferirDav"));
        responder(esperarJanela("Deseja conferir a DAV 4001"), "Sim");
        responder(esperarJanela("DAV conferida com sucesso"), "OK");
        assertEquals(1, valor("SELECT i_dve_conferido FROM davs WHERE i_dve_codigo = 4001"));
        assertTrue(((MaterialButton) no(tela, "btn_conferirDav")).isDisable());

        clicar(no(tela, "btn_detalhes"));
        Stage detalhe = esperarJanela("OBS 4001");
        // The label reads 2 because the cancelled item still counts as an item, even though its
        // value is left out of the total.
        assertEquals("2", noFx(() -> ((Label) detalhe.getScene().lookup("#lb_numeroItens")).getText()));
        // cancelled item left out of the sum: 2 x 50 - 10
        assertEquals("90,00", noFx(() -> ((Label) detalhe.getScene().lookup("#lb_valorTotalItens")).getText()));
        assertEquals(1, noFx(() -> ((CustomTableView<?>) detalhe.getScene().lookup("#tb_prestacoes")).getItems().size()));
    }

    /**
     * Each print asks for a layout in a choice dialog, and the two answers must open reports with
     * different titles.
     */
    @Test
    void imprimeAsDavsDoFiltro() throws Exception {
        ConsultaDavController tela = abrir(EMenuItemPadrao.CONSULTA_DAV);
        clicar(no(tela, "btn_imprimir"));
        responder(esperarJanela("Escolha um relatório:"), "Jato de Tinta");
        esperarRelatorio("REC-DAVs-Emitidas");
        clicar(no(tela, "btn_imprimir"));
        responder(esperarJanela("Escolha um relatório:"), "Não Fiscal");
        esperarRelatorio("REC-DAVs-Emitidas-Nao-Fiscal");
    }
}
