/*
 * Checks the special-operations screen in two cases. With a type selected, it lists that type's
 * main records for the period, shows the records under the selected one as detail, and prints the
 * report. Printing a period with no records shows a no-data message instead. The seeded codes 8001
 * to 8003 are removed after each test, and also at the start of the first one.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_estornos;
import br.com.meldevia.mkcode.models.Mdl_Col_resultado;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import java.time.LocalDate;

import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.escolherData;
import static org.junit.jupiter.api.Assertions.*;

/**
 * REGISTRO_OPE: the special operations of one type in the month, the records under the chosen
 * one, and their report.
 */
class OperacoesEspeciaisControllerTest extends TesteTela {

    @Test
    void listaPorTipoMostraDetalhesEImprime() throws Exception {
        limpar();
        // Seeds two records of type G8 ESTORNO, where 8002 points to 8001 through
        // i_est_codigo_principal, and one record of another type that must not be listed.
        sql("INSERT INTO estornos (ide_estornos, data_estorno, des_estorno, emp_estorno, mod_estorno, s_est_tipo_estorno, i_est_codigo_principal) VALUES "
                + "(8001, current_date, 'G8 NOTA 81', 1, 'S', 'G8 ESTORNO', 0), (8002, current_date, 'G8 DUPLICATA', 1, 'S', 'G8 ESTORNO', 8001), "
                + "(8003, current_date, 'G8 OUTRO', 1, 'S', 'G8 OUTRO', 0)");
        Controller tela = abrir(EMenuItemPadrao.REGISTRO_OPE);
        ComboBoxValor<String, String> tipo = no(tela, "cb_operacoesEspeciais");
        noFx(() -> { tipo.selectValue("G8 ESTORNO"); return null; });
        // Only 8001 is in the main list: 8003 has another type, and 8002 appears as detail of 8001
        // instead.
        assertEquals("[8001]", codigos(no(tela, "tb_registroOperacoes"), Mdl_Col_estornos.ide_estornos));
        assertEquals("[8002]", codigos(no(tela, "tb_detalhesRegistro"), Mdl_Col_resultado.coluna1));

        clicar(no(tela, "btn_imprimir"));
        // Polls for up to about 15 s for a showing window with the report title.
        for (int i = 0; i < 150 && noFx(() -> Window.getWindows().stream().noneMatch(w -> w.isShowing() && "ROP-Operacoes-Especiais".equals(((Stage) w).getTitle()))); i++) {
            Thread.sleep(100);
            // Fails on the last round if the report window never appeared.
            assertTrue(i < 149, "report not shown");
        }
    }

    @Test
    void imprimirPeriodoSemRegistrosAvisaQueNaoHaDados() throws Exception {
        Controller tela = abrir(EMenuItemPadrao.REGISTRO_OPE);
        // January 2000 has no seeded records, so the report has nothing to print.
        escolherData(no(tela, "dp_de_operacoesEspeciais"), LocalDate.of(2000, 1, 1));
        escolherData(no(tela, "dp_ate_operacoesEspeciais"), LocalDate.of(2000, 1, 31));
        clicar(no(tela, "btn_imprimir"));
        responder(esperarJanela("Nenhum dado disponível para imprimir."), "OK");
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM estornos WHERE ide_estornos BETWEEN 8001 AND 8003");
    }

    /**
     * Lists the given column of every row, read on the FX thread, as text such as "[8001]".
     */
    private static String codigos(CustomTableView<?> tabela, Mdl_Col coluna) throws Exception {
        return noFx(() -> tabela.getItems().stream().map(m -> ((Model) m).get(coluna)).toList().toString());
    }
}
