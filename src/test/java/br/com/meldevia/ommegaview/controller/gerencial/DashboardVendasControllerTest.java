/*
 * Tests the sales dashboard for a fixed day. Seeded sales, a return and an earlier sale of the
 * same month are loaded, and the day is picked. The day, month and average ticket labels are
 * checked once the screen's background refresh has filled them. A second test counts the sessions
 * in pg_stat_activity to check that closing the screen ends the database session it used.
 */
package br.com.meldevia.ommegaview.controller.gerencial;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.LabelValor;

import java.time.LocalDate;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.escolherData;
import static org.junit.jupiter.api.Assertions.*;

/**
 * DASHBOARD_VENDAS: the day's and month's sales, returns and average ticket of the company, for a
 * date the user picks.
 */
class DashboardVendasControllerTest extends TesteTela {

    private static final LocalDate DIA = LocalDate.of(2002, 4, 4);

    private static String texto(DashboardVendasController tela, String fxId) throws Exception {
        Node no = no(tela, fxId);
        return noFx(() -> ((Labeled) no).getText());
    }

    @Test
    void mostraVendasDevolucoesETicketDoDia() throws Exception {
        sql("DELETE FROM ahistorico WHERE cisahistorico IN (4011, 4012, 4013, 4014)");
        sql("DELETE FROM asaidas WHERE cidesaidas IN (4011, 4012, 4013, 4014)");
        sql("DELETE FROM tnaturezaoperacao WHERE i_tna_codigo_operacao = 4001");
        sql("INSERT INTO tnaturezaoperacao (i_tna_codigo_operacao, cdesnatureza, ctpvnatureza, ctranatureza) VALUES (4001, 'VENDA 4001', 'S', 'SIM')");
        String venda = "INSERT INTO asaidas (cidesaidas, cemisaidas, ctessaidas, caviaprsaidas, ctotsaidas, cempresasaidas, cvensaidas, "
                + "i_asa_codigo_tna) VALUES (?, ?, ?, ?, ?, ?, 1, 4001)";
        // With ctessaidas 'S' for sales and 'E' for the return, the day nets 300 + 200 - 50 = 450,
        // split by caviaprsaidas into 300 'V' and 200 'P'; 4014, two days earlier, adds 100 to the
        // month only.
        sql(venda, 4011, DIA, "S", "V", 300, 1);
        sql(venda, 4012, DIA, "S", "P", 200, 1);
        sql(venda, 4013, DIA, "E", "V", 50, 1);
        sql(venda, 4014, DIA.minusDays(2), "S", "V", 100, 1);
        sql("INSERT INTO ahistorico (cisahistorico, csaihisotorico) VALUES (4011, 2), (4012, 3), (4014, 1)");

        DashboardVendasController tela = abrir(EMenuItemPadrao.DASHBOARD_VENDAS);
        escolherData(no(tela, "dp_data_filtro"), DIA);
        LabelValor<Double> vendasDia = no(tela, "lb_vendas_dia");
        // The labels fill in the background, so the test polls up to 100 times at 100 ms for 450,
        // then waits 300 ms more for the remaining labels to settle.
        for (int i = 0; i < 100 && !Double.valueOf(450).equals(vendasDia.getValor()); i++) Thread.sleep(100);
        Thread.sleep(300);
        assertEquals(450.0, vendasDia.getValor());
        assertEquals("AV: 300,00", texto(tela, "lb_vendas_dia_avista"));
        assertEquals("AP: 200,00", texto(tela, "lb_vendas_dia_aprazo"));
        assertEquals("50,00", texto(tela, "lb_devolucoes_dia"));
        assertEquals(550.0, ((LabelValor<Double>) no(tela, "lb_vendas_mes")).getValor());
        // month to date: (300 + 200 - 50 + 100) / 3 sales
        assertEquals(550.0 / 3, ((LabelValor<Double>) no(tela, "lb_ticket_medio_valor")).getValor(), 0.01);
    }

    /** Closing the dashboard closes the connection it opened for its refreshes (its last statement, the year's sales). */
    @Test
    void fecharFechaAConexaoDaTela() throws Exception {
        // Counts sessions of this database whose query text contains GENERATE_SERIES, the
        // dashboard's last statement, so the count stays above the baseline while its connection
        // is open.
        String conexoes = "SELECT count(*) FROM pg_stat_activity WHERE datname = current_database() AND query LIKE '%GENERATE_SERIES%'";
        long antes = (Long) valor(conexoes);
        DashboardVendasController tela = abrir(EMenuItemPadrao.DASHBOARD_VENDAS);
        noFx(() -> {
            tela.close();
            return null;
        });
        // The session ends on the server after close returns, so the test polls up to 50 times at
        // 100 ms until the count is back at the baseline.
        for (int i = 0; i < 50 && (Long) valor(conexoes) > antes; i++) Thread.sleep(100);
        assertEquals(antes, (Long) valor(conexoes));
    }
}
