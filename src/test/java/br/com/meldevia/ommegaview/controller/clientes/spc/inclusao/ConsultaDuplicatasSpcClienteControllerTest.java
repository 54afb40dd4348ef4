/*
 * Drives the SPC instalment screen end to end against the database: it seeds a client with two
 * overdue instalments and lists them by client and date range. It then sends one through the
 * bureau flow, includes the other by hand with a chosen date, and finally takes the first out
 * again. The field associado holds the company's association code so that the @AfterEach hook can
 * put it back and delete the seeded rows. The helpers marcar and ids work on the table rows on the
 * FX thread, and each picks a row by the cidedupli of the first model in it.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.inclusao;

import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.clientes.Dados;
import br.com.meldevia.ommegaview.controller.clientes.Janela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxFiltroDuplicatasSpc;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.time.LocalDate;
import java.util.List;

import javafx.beans.value.WritableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CONSULTA_DUPLICATAS_SPC: overdue instalments sent to the SPC through the bureau stand-in (and
 * taken out again), and one included by hand with a chosen date.
 */
class ConsultaDuplicatasSpcClienteControllerTest extends TesteTela {

    /**
     * Association code of company 1 as it was before the test. It stays null until the test reads
     * it, so if the test stops before that read, the cleanup writes null back.
     */
    private Object associado;

    @AfterEach
    void limpar() throws Exception {
        // Puts the original association code back so later tests see company 1 unchanged.
        sql("UPDATE tempresa SET s_tem_codigo_associado_spc = ? WHERE ccodempresa = 1", associado);
        // Removes the reversal records written for the two instalments by the SPC actions.
        sql("DELETE FROM estornos WHERE tab_estorno = 'ASDUPLICATAS' AND ide_tab_estorno IN (6071, 6072)");
        Dados.limpar(6071, 6072);
    }

    @Test
    void incluiNoSpcPeloServicoEManualmente() throws Exception {
        associado = valor("SELECT s_tem_codigo_associado_spc FROM tempresa WHERE ccodempresa = 1");
        // Gives company 1 an association code that the SPC actions below can use.
        sql("UPDATE tempresa SET s_tem_codigo_associado_spc = 'G6ASSOC' WHERE ccodempresa = 1");
        Dados.cliente(6071, "G6 CLIENTE SPC");
        // Both instalments are overdue, at 10 and 11 days back, so both fall inside the 30-day
        // range set below.
        Dados.duplicata(6071, 6071, 6071, 1, LocalDate.now().minusDays(10), 75);
        Dados.duplicata(6072, 6071, 6071, 2, LocalDate.now().minusDays(11), 75);

        ConsultaDuplicatasSpcClienteController tela = abrir(EMenuItemPadrao.CONSULTA_DUPLICATAS_SPC);
        TextFieldValor<Integer> cliente = no(tela, "tf_codCliente");
        CustomDatePicker de = no(tela, "dp_dataDe");
        CustomDatePicker ate = no(tela, "dp_dataAte");
        // Client, start date and an action event on the end picker are all set on the FX thread;
        // the action event is what fills the table asserted next.
        noFx(() -> {
            cliente.setText("6071");
            de.setValue(LocalDate.now().minusDays(30));
            ate.fireEvent(new ActionEvent());
            return null;
        });
        TableView<List<Model>> tabela = no(tela, "tb_asduplicatas");
        // ids sorts the codes, so the table's own row order does not affect this check.
        assertEquals(List.of(6071, 6072), ids(tabela));

        // through the bureau: mark 6071, F2, confirm, log in
        marcar(tabela, 6071);
        clicar(no(tela, "btn_spc"));
        responder(esperarJanela("Deseja realmente incluir a duplicata no SPC?"), "Sim");
        login();
        // Closing the return window ends the bureau flow; the short sleep gives the update time to
        // reach the database before it is read.
        clicar(Janela.esperar("Retorno de Inclusão").no("btn_sair"));
        Thread.sleep(500);
        // cspcdupli = 1 together with today's SPC date shows that the bureau inclusion was stored.
        assertEquals(1, valor("SELECT cspcdupli FROM asduplicatas WHERE cidedupli = 6071 AND cdtspcdupli = current_date"));
        // The reversal log records the operation under this type name.
        assertEquals("Registro SPC", valor("SELECT s_est_tipo_estorno FROM estornos WHERE ide_tab_estorno = 6071"));

        // by hand: mark 6072, F3, confirm, give the date
        marcar(tabela, 6072);
        clicar(no(tela, "btn_spcManual"));
        responder(esperarJanela("Deseja realmente incluir manualmente a duplicata no SPC?"), "Sim");
        Janela data = Janela.esperar("Data de Alteração");
        CustomDatePicker dia = data.no("dp_data");
        // The date is two days back so that it differs from today, which proves the chosen date
        // was stored rather than a default.
        noFx(() -> { dia.setValue(LocalDate.now().minusDays(2)); return null; });
        clicar(data.no("btn_confirmar"));
        Thread.sleep(500);
        // The stored date is compared as text, so String.valueOf of the fetched value has to print
        // in the same yyyy-mm-dd form as LocalDate.toString.
        assertEquals(LocalDate.now().minusDays(2).toString(), String.valueOf(valor("SELECT cdtspcdupli FROM asduplicatas WHERE cidedupli = 6072")));

        // the bureau takes 6071 out again
        ComboBoxValor<String, Integer> filtro = no(tela, "cb_filtroSpc");
        // With the open-records filter both instalments are still listed, because both are now in
        // the SPC.
        noFx(() -> { filtro.setValue(ItemComboboxFiltroDuplicatasSpc.RegistrosEmAberto); return null; });
        assertEquals(List.of(6071, 6072), ids(tabela));
        marcar(tabela, 6071);
        clicar(no(tela, "btn_spc"));
        // The same button now asks for removal, because the marked instalment is already in the
        // SPC.
        responder(esperarJanela("Deseja realmente dar baixa da duplicata no SPC?"), "Sim");
        login();
        clicar(Janela.esperar("Retorno de Inclusão").no("btn_sair"));
        Thread.sleep(500);
        // The removal date column gets today's date.
        assertEquals(LocalDate.now().toString(), String.valueOf(valor("SELECT cbaispcdupli FROM asduplicatas WHERE cidedupli = 6071")));
    }

    /**
     * Fills the login window, found by its tf_login field, and submits it; the window must already
     * be open when this runs.
     */
    private static void login() throws Exception {
        Janela login = Janela.comNo("tf_login");
        TextField usuario = login.no("tf_login");
        TextField senha = login.no("tf_senha");
        noFx(() -> { usuario.setText("g6"); senha.setText("segredo"); return null; });
        clicar(login.no("btn_consultar"));
    }

    /** Checks the row's box as the operator does. */
    @SuppressWarnings("unchecked")
    private static void marcar(TableView<List<Model>> tabela, int id) throws Exception {
        noFx(() -> {
            // Column 0 must be the selection column, and its cell value must be a writable
            // Boolean, otherwise the casts fail.
            TableColumn<List<Model>, Boolean> coluna = (TableColumn<List<Model>, Boolean>) tabela.getColumns().get(0);
            // orElseThrow fails the test when no row has this id.
            List<Model> linha = tabela.getItems().stream().filter(l -> l.get(0).getInteger(Mdl_Col_asduplicatas.cidedupli) == id).findFirst().orElseThrow();
            ((WritableValue<Boolean>) coluna.getCellObservableValue(linha)).setValue(true);
            return null;
        });
    }

    /**
     * Returns the sorted instalment codes of the rows, read on the FX thread.
     */
    private static List<Integer> ids(TableView<List<Model>> tabela) throws Exception {
        return noFx(() -> tabela.getItems().stream().map(l -> l.get(0).getInteger(Mdl_Col_asduplicatas.cidedupli)).sorted().toList());
    }
}
