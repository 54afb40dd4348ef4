/*
 * Checks the list of clients with no purchase in a span, filtered either by a number of days or by
 * a date period. Each test creates clients through criarClientes as legal-person, female and
 * active. It inserts sales from today backwards, then sets the filters and reads tb_clientes. The
 * asserts check only for the seeded codes, with containsAll, contains and its negation, so other
 * clients already in the database who also match do not break them.
 */
package br.com.meldevia.ommegaview.controller.clientes.semcomprasndias;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_resultado;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.clientes.Janela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CLIENTES_SEM_COMPRAS: clients whose last sale is older than N days (or who never bought).
 */
class ListaClientesSemComprasControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // Removes the sale ids 6061 to 6063; in the second test, sale 6062 belongs to client 6061.
        sql("DELETE FROM asaidas WHERE cidesaidas BETWEEN 6061 AND 6063");
        sql("DELETE FROM aclientes WHERE ccodigo BETWEEN 6061 AND 6063");
    }

    @Test
    void listaQuemNaoCompraHaNDias() throws Exception {
        // Creates clients 6061, 6062 and 6063.
        criarClientes(6063);
        // 6061 last bought 100 days ago, 6062 five days ago, 6063 never
        sql("INSERT INTO asaidas (cidesaidas, cclisaidas, cemisaidas, ctotsaidas, ctessaidas) VALUES (6061, 6061, ?, 80, 'S'),"
                + " (6062, 6062, ?, 90, 'S')", LocalDate.now().minusDays(100), LocalDate.now().minusDays(5));

        ListaClientesSemComprasController tela = abrir(EMenuItemPadrao.CLIENTES_SEM_COMPRAS);
        ComboBox<String> tipoFiltro = no(tela, "cb_tipoFiltro");
        TextFieldValor<Integer> dias = no(tela, "tf_diasSemCompras");
        ComboBox<String> pessoa = no(tela, "cb_tipoPessoa");
        ComboBox<String> sexo = no(tela, "cb_sexo");
        noFx(() -> {
            // With 30 days: 6061 (last sale 100 days ago) and 6063 (no sale) must be listed, and
            // 6062 (5 days ago) must not.
            tipoFiltro.getSelectionModel().select("N.° de dias");
            dias.setValor(30);
            // Person type and sex match what criarClientes stores ('J' and 'F'), so these filters
            // keep the seeded clients.
            pessoa.getSelectionModel().select("Jurídica");
            sexo.getSelectionModel().select("Feminino");
            return null;
        });

        CustomTableView<Model> tabela = no(tela, "tb_clientes");
        // The rows are copied inside noFx, so the checks below work on a fixed list.
        List<Model> linhas = noFx(() -> List.copyOf(tabela.getItems()));
        List<Integer> codigos = linhas.stream().map(m -> m.getInteger(Mdl_Col_aclientes.ccodigo)).toList();
        assertTrue(codigos.containsAll(List.of(6061, 6063)), codigos.toString());
        assertFalse(codigos.contains(6062), codigos.toString());
        Model cliente6061 = linhas.stream().filter(m -> m.getInteger(Mdl_Col_aclientes.ccodigo) == 6061).findFirst().orElseThrow();
        // coluna1 of the row holds the last purchase date in the ISO text of LocalDate, here today
        // minus 100 days.
        assertEquals(LocalDate.now().minusDays(100).toString(), cliente6061.get(Mdl_Col_resultado.coluna1));

        clicar(no(tela, "btn_relatorioResumido"));
        // The summary report is checked only by its window opening.
        Janela.esperar("REC-ClientesResumido-NCompraram");
    }

    /** A client who bought inside the period, and again after it, is not listed for that period. */
    @Test
    void naoListaQuemComprouNoPeriodo() throws Exception {
        // Creates clients 6061 and 6062.
        criarClientes(6062);
        // 6061 bought 15 and 2 days ago, 6062 never; the period runs from 20 to 10 days ago
        sql("INSERT INTO asaidas (cidesaidas, cclisaidas, cemisaidas, ctotsaidas, ctessaidas) VALUES (6061, 6061, ?, 80, 'S'),"
                + " (6062, 6061, ?, 90, 'S')", LocalDate.now().minusDays(15), LocalDate.now().minusDays(2));

        ListaClientesSemComprasController tela = abrir(EMenuItemPadrao.CLIENTES_SEM_COMPRAS);
        DatePicker de = no(tela, "dp_periodoDe");
        DatePicker ate = no(tela, "dp_periodoAte");
        ComboBox<String> pessoa = no(tela, "cb_tipoPessoa");
        noFx(() -> {
            // The period runs from today minus 20 days to today minus 10 days; the sale 15 days
            // ago falls inside it, and the sale 2 days ago falls after it.
            de.setValue(LocalDate.now().minusDays(20));
            ate.setValue(LocalDate.now().minusDays(10));
            pessoa.getSelectionModel().select("Jurídica");
            return null;
        });

        CustomTableView<Model> tabela = no(tela, "tb_clientes");
        List<Integer> codigos = noFx(() -> tabela.getItems().stream().map(m -> m.getInteger(Mdl_Col_aclientes.ccodigo)).toList());
        assertTrue(codigos.contains(6062), codigos.toString());
        // 6061 bought within the period, so the later sale does not bring it back.
        assertFalse(codigos.contains(6061), codigos.toString());
    }

    /** Legal-person, female, active clients 6061 up to ultimo. */
    private static void criarClientes(int ultimo) throws Exception {
        // Codes run from 6061 up to and including ultimo; a value below 6061 creates no client.
        for (int codigo = 6061; codigo <= ultimo; codigo++) {
            // Deletes first, so a row left by a failed run does not block the insert.
            sql("DELETE FROM aclientes WHERE ccodigo = ?", codigo);
            sql("INSERT INTO aclientes (ccodigo, cnomecliente, cpessoa, csexo, i_acl_situacao_cliente) VALUES (?, ?, 'J', 'F', 1)",
                    codigo, "G6 SEM COMPRAS " + codigo);
        }
    }
}
