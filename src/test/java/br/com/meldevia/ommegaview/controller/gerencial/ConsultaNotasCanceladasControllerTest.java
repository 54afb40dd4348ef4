/*
 * Tests the cancelled notes query. Four cancelled sales are seeded, and the totals the screen
 * opens with are compared against a database count for the current month. Then a period is picked,
 * after which only the matching note of company 1 may remain, with its count and value; the report
 * is printed last. The company in view is set through Globais and reset after the test.
 */
package br.com.meldevia.ommegaview.controller.gerencial;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.escolherData;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.esperarRelatorio;
import static org.junit.jupiter.api.Assertions.*;

/**
 * CONSULTA_NOTAS_CANCELADAS: the company's cancelled notes of a period, with their totals.
 */
class ConsultaNotasCanceladasControllerTest extends TesteTela {

    /**
     * Globais.set changes global state that later tests share, so it is reset after each test.
     */
    @AfterEach
    void restaura() throws Exception {
        Globais.reset();
    }

    @Test
    void listaCanceladasDoPeriodoEDaEmpresa() throws Exception {
        // company 1 in view; the seed's operator views all of them
        Globais.set(Glo.GCEMP, 1);
        sql("DELETE FROM asaidas_canc WHERE cidesaidas IN (4001, 4002, 4003, 4004)");
        String insert = "INSERT INTO asaidas_canc (cidesaidas, cemisaidas, cnotsaidas, csrisaidas, cclisaidas, nome_saidas, ctotsaidas, "
                + "cempresasaidas, s_asa_status_nf) VALUES (?, ?, ?, 1, 1, 'CONSUMIDOR FINAL', ?, ?, ?)";
        // Only 4001 is both in April 2001 and of company 1: 4002 belongs to company 2, 4003 falls
        // in May, and 4004 is dated today.
        sql(insert, 4001, LocalDate.of(2001, 4, 10), 4001, 100, 1, "C");
        sql(insert, 4002, LocalDate.of(2001, 4, 11), 4002, 50, 2, "C");
        sql(insert, 4003, LocalDate.of(2001, 5, 2), 4003, 70, 1, "I");
        sql(insert, 4004, LocalDate.now(), 4004, 10, 1, "R");

        ConsultaNotasCanceladasController tela = abrir(EMenuItemPadrao.CONSULTA_NOTAS_CANCELADAS);
        // The opening totals are compared with a live count rather than a fixed number, since the
        // database may already hold other cancelled sales of this month.
        LabelValor<Integer> qtde = no(tela, "lb_qtdeVendas");
        LabelValor<Double> valor = no(tela, "lb_valorVendas");
        // totals of the month the screen opens on
        assertEquals(((Number) valor("SELECT count(*) FROM asaidas_canc WHERE cempresasaidas = 1 "
                + "AND date_trunc('month', cemisaidas) = date_trunc('month', current_date)")).intValue(), qtde.getValor());
        // Both ends of the period must be set before the table and the totals reflect April;
        // because ids and note numbers are equal, the numbers read back identify the seeded rows.
        escolherData(no(tela, "dp_dataDe"), LocalDate.of(2001, 4, 1));
        escolherData(no(tela, "dp_dataAte"), LocalDate.of(2001, 4, 30));
        CustomTableView<Model> tb = no(tela, "tb_notasCanceladas");
        List<Integer> notas = noFx(() -> tb.getItems().stream().map(m -> m.getInteger(Mdl_Col_asaidas_canc.cnotsaidas)).toList());
        assertEquals(List.of(4001), notas);
        assertEquals(1, qtde.getValor());
        assertEquals(100.0, valor.getValor());

        clicar(no(tela, "btn_imprimir"));
        esperarRelatorio("VED-Vendas-Canceladas");
    }
}
