/*
 * Tests the screen that deletes a client's manual duplicatas one at a time. The test seeds a sale
 * of 200 on a series flagged for manual duplicatas, with two instalments of 120 and 80, and
 * filters the list by due date and client. It deletes twice: after the first deletion the sale
 * remains, and after the second the sale is gone too. The after-each step removes the estornos
 * rows written for the two duplicatas, the series and the code range 6091 to 6092.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.time.LocalDate;
import java.util.List;

import javafx.event.ActionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DUPLICATA_MANUAL_EXCLUSAO: a client's unpaid manual duplicatas deleted one by one; the sale goes
 * with the last one.
 */
class ExclusaoDuplicataManualControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // The estornos rows are keyed by table name and duplicata id, so they are matched by
        // 'ASDUPLICATAS' and the two ids.
        sql("DELETE FROM estornos WHERE tab_estorno = 'ASDUPLICATAS' AND ide_tab_estorno IN (6091, 6092)");
        sql("DELETE FROM tseriesnf WHERE cserserie = 6091");
        Dados.limpar(6091, 6092);
    }

    @Test
    void excluiDuplicatasManuaisEAVenda() throws Exception {
        // Due dates 5 and 6 days ahead fall inside the 0 to 60 day filter set below.
        LocalDate vencimento = LocalDate.now().plusDays(5);
        Dados.cliente(6091, "G6 CLIENTE EXCLUSAO");
        Dados.saida(6091, 6091, LocalDate.now(), 200, "P");
        // ON CONFLICT lets the series survive a run whose cleanup did not happen.
        sql("INSERT INTO tseriesnf (cserserie, cdesserie, i_tse_duplicata_manual) VALUES (6091, 'G6 MANUAL', 1) ON CONFLICT DO NOTHING");
        // Dados.saida does not set csrisaidas, so this puts the sale on series 6091, the one
        // flagged for manual duplicatas.
        sql("UPDATE asaidas SET csrisaidas = 6091 WHERE cidesaidas = 6091");
        Dados.duplicata(6091, 6091, 6091, 1, vencimento, 120);
        Dados.duplicata(6092, 6091, 6091, 2, vencimento.plusDays(1), 80);

        ExclusaoDuplicataManualController tela = abrir(EMenuItemPadrao.DUPLICATA_MANUAL_EXCLUSAO);
        CustomDatePicker de = no(tela, "dp_vencimentoDe");
        CustomDatePicker ate = no(tela, "dp_vencimentoAte");
        TextFieldValor<Integer> cliente = no(tela, "tf_cliente");
        noFx(() -> {
            de.setValue(LocalDate.now());
            ate.setValue(LocalDate.now().plusDays(60));
            cliente.setText("6091");
            // The action fires after both dates are set, so loading the client lists the
            // duplicatas within that range.
            cliente.fireEvent(new ActionEvent());
            return null;
        });
        CustomTableView<Model> tabela = no(tela, "tb_duplicatas");
        // codigos sorts the ids, so the order of the rows on the screen does not affect the check.
        assertEquals(List.of(6091, 6092), Janela.codigos(tabela, Mdl_Col_asduplicatas.cidedupli));

        excluirPrimeira(tela);
        assertEquals(List.of(6092), Janela.codigos(tabela, Mdl_Col_asduplicatas.cidedupli));
        assertNull(valor("SELECT cidedupli FROM asduplicatas WHERE cidedupli = 6091"));
        // With one instalment left, the sale row still exists.
        assertEquals(6091, valor("SELECT cidesaidas FROM asaidas WHERE cidesaidas = 6091"));

        excluirPrimeira(tela);
        assertEquals(List.of(), Janela.codigos(tabela, Mdl_Col_asduplicatas.cidedupli));
        // Deleting the last instalment also deletes the sale.
        assertNull(valor("SELECT cidesaidas FROM asaidas WHERE cidesaidas = 6091"));
    }

    private static void excluirPrimeira(ExclusaoDuplicataManualController tela) throws Exception {
        // The click is not waited on because it opens a confirmation. The success dialog follows
        // the "Sim", and the pause lets the list refresh before it is read.
        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Confirma a exclusão da Duplicata?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir registro."), "OK");
        Thread.sleep(300);
    }
}
