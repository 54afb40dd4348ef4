/*
 * Checks the conditional-exits screen: exits issued up to a number of days ago whose items have
 * not all been returned. The test seeds three exits of one client, each with one history row. It
 * types the number of days back to the issue date and confirms with an ActionEvent. It then checks
 * the listed exit, the count and the total, and that the print window opens.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javafx.event.ActionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SAIDA_CONDICIONAL: conditional exits issued up to N days ago whose items are not all returned.
 */
class SaidaCondicionalControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // The history rows of the three exits are removed before Dados.limpar clears the exits and
        // the client.
        sql("DELETE FROM ahistorico WHERE cisahistorico BETWEEN 6041 AND 6043");
        Dados.limpar(6041, 6043);
    }

    @Test
    void listaCondicionaisEmAbertoAteADataETotaliza() throws Exception {
        // A fixed date far in the past keeps the seeded exits apart from recent data.
        LocalDate emissao = LocalDate.of(2000, 6, 1);
        Dados.cliente(6041, "G6 CLIENTE CONDICIONAL");
        for (int id = 6041; id <= 6043; id++) {
            // 6041 and 6042 are issued on the emission date and 6043 a month later; values run
            // 100, 101, 102 (100 + id - 6041).
            Dados.saida(id, 6041, id == 6043 ? emissao.plusMonths(1) : emissao, 100 + id - 6041, "V");
            // 6042 had every item returned
            sql("INSERT INTO ahistorico (cisahistorico, cprohistorico, csaihisotorico, n_ahi_qtde_devolvido, ctipphistorico)"
                    + " VALUES (?, 1, 2, ?, 0)", id, id == 6042 ? 2 : 1);
        }
        // Set before the screen opens, so the flag on operation 6000 is already in the table when
        // the screen loads.
        sql("UPDATE tnaturezaoperacao SET i_tna_tipo_cond_def = 1 WHERE i_tna_codigo_operacao = 6000");

        SaidaCondicionalController tela = abrir(EMenuItemPadrao.SAIDA_CONDICIONAL);
        TextFieldValor<Integer> dias = no(tela, "tf_DiasSaida");
        noFx(() -> {
            // the operator types how many days back the exits go
            dias.setText(String.valueOf(ChronoUnit.DAYS.between(emissao, LocalDate.now())));
            dias.fireEvent(new ActionEvent());
            return null;
        });

        CustomTableView<Model> tabela = no(tela, "tb_saidaCondicional");
        // 6042 is left out because all its items were returned, and 6043 because it was issued
        // later than the cutoff, so only 6041 remains.
        assertEquals(List.of(6041), noFx(() -> tabela.getItems().stream().map(m -> m.getInteger(Mdl_Col_asaidas.cidesaidas)).toList()));
        assertEquals(1, noFx(((LabelValor<Integer>) no(tela, "lb_totalCond"))::getValor));
        // The total is 6041's value alone: 100 + 6041 - 6041 = 100.
        assertEquals(100.0, noFx(((LabelValor<Double>) no(tela, "lb_totalValor"))::getValor), 0.001);

        clicar(no(tela, "btn_imprimir"));
        Janela.esperar("CLI-Saida-Condicional");
    }
}
