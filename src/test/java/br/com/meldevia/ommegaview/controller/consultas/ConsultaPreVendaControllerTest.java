/*
 * Tests the pre-sale query screen with two pre-sales dated today, one open and one cancelled. The
 * situation combo decides which of them are listed. The details window of the open one must show
 * its item count, total, items and payment rows. The test writes this data itself, removing
 * earlier copies first.
 */
package br.com.meldevia.ommegaview.controller.consultas;

import br.com.meldevia.mkcode.models.Mdl_Col_pre_vendas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;

import java.time.LocalDate;

import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.escolher;
import static org.junit.jupiter.api.Assertions.*;

/**
 * CONSULTA_PRE_VENDA: today's pre-sales by situation, and the details of one.
 */
class ConsultaPreVendaControllerTest extends TesteTela {

    /**
     * Looks for the pre-sale with that code and selects it when found, returning whether it was
     * listed; the selection left by the last call is the one the details button acts on.
     */
    private static boolean listada(CustomTableView<Model> tabela, int codigo) throws Exception {
        return noFx(() -> {
            for (Model m : tabela.getItems()) {
                if (m.getInteger(Mdl_Col_pre_vendas.i_pvd_codigo) == codigo) {
                    tabela.getSelectionModel().select(m);
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    void listaPorSituacaoEMostraDetalhes() throws Exception {
        sql("DELETE FROM item_pv WHERE i_itv_codigo_pvd IN (4001, 4002)");
        sql("DELETE FROM pagamento_pv WHERE i_pgp_codigo_pvd = 4001");
        sql("DELETE FROM prestacao_pv WHERE i_pgp_codigo_pvd = 4001");
        sql("DELETE FROM pre_vendas WHERE i_pvd_codigo IN (4001, 4002)");
        // 4001 is open with total 80, and 4002 is cancelled through i_pvd_cancelado 1; both are
        // dated today, so only the combo's situation separates them.
        sql("INSERT INTO pre_vendas (i_pvd_codigo, s_pvd_numero, d_pvd_data, i_pvd_codigo_tem, i_pvd_codigo_acl, i_pvd_codigo_tve, "
                + "n_pvd_valor_total, i_pvd_cancelado, s_pvd_obs) VALUES (4001, '4001', ?, 1, 1, 1, 80, 0, 'PV 4001'), "
                + "(4002, '4002', ?, 1, 1, 1, 30, 1, 'PV 4002')", LocalDate.now(), LocalDate.now());
        // The two items of 4001 are worth 2 x 25 = 50 and 30, which add up to the 80,00 the
        // details label must show.
        sql("INSERT INTO item_pv (i_itv_codigo, i_itv_codigo_pvd, i_itv_numero_item, n_itv_quantidade, n_itv_valor_unitario, "
                + "n_itv_valor_total) VALUES (4001, 4001, 1, 2, 25, 50), (4002, 4001, 2, 1, 30, 30)");
        // An existing payee with code 4001 is kept as it is, so reruns do not fail on this insert.
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido) VALUES (4001, 'DINHEIRO 4001') ON CONFLICT DO NOTHING");
        sql("INSERT INTO pagamento_pv (i_pgp_codigo, i_pgp_codigo_afo, i_pgp_codigo_pvd, n_pgp_valor) VALUES (4001, 4001, 4001, 80)");

        ConsultaPreVendaController tela = abrir(EMenuItemPadrao.CONSULTA_PRE_VENDA);
        CustomTableView<Model> tb = no(tela, "tb_preVendas");
        assertFalse(listada(tb, 4002), "cancelled one hidden by default");
        ComboBoxValor<String, Integer> cb = no(tela, "cb_situacao");
        // Position 0 lists the cancelled 4002 and not 4001; position 2 brings 4001 back.
        escolher(cb, 0);
        assertTrue(listada(tb, 4002), "Canceladas lists the cancelled one");
        assertFalse(listada(tb, 4001));
        escolher(cb, 2);
        assertTrue(listada(tb, 4001));

        // 4001 is still selected from the previous listada call, so the details window that opens
        // is the one for PV 4001.
        clicar(no(tela, "btn_detalhes"));
        Stage detalhe = esperarJanela("PV 4001");
        assertEquals("2", noFx(() -> ((Label) detalhe.getScene().lookup("#lb_numeroItens")).getText()));
        assertEquals("80,00", noFx(() -> ((Label) detalhe.getScene().lookup("#lb_valorTotalItens")).getText()));
        assertEquals(2, noFx(() -> ((CustomTableView<?>) detalhe.getScene().lookup("#tb_itens")).getItems().size()));
        assertEquals(1, noFx(() -> ((CustomTableView<?>) detalhe.getScene().lookup("#tb_meiosPagamento")).getItems().size()));
    }
}
