/*
 * Tests the screen where a client's instalments are typed by hand. The test seeds a client and a
 * series flagged for manual duplicatas, and fills in the client, the amount, the count, the
 * same-day option and the first due date. It generates the instalments and saves, then checks the
 * stored sale, its three duplicatas, how the amount was split and the due dates, and that the
 * screen closes.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.time.LocalDate;

import javafx.event.ActionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DUPLICATA_MANUAL_INCLUSAO: a client's instalments typed by hand, saved as one sale and its duplicatas.
 */
class CadastroDuplicataManualControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // The sale and its duplicatas get ids chosen by the screen, so they are removed by client
        // 6081 rather than by id. Dados.limpar also catches the duplicatas through cclidupli.
        sql("DELETE FROM asaidas WHERE cclisaidas = 6081");
        sql("DELETE FROM tseriesnf WHERE cserserie = 6081");
        Dados.limpar(6081, 6081);
    }

    @Test
    void geraParcelasMensaisESalvaVendaEDuplicatas() throws Exception {
        Dados.cliente(6081, "G6 CLIENTE DUPLICATA MANUAL");
        // i_tse_duplicata_manual = 1 marks this series as the one the screen uses for manual
        // duplicatas.
        sql("INSERT INTO tseriesnf (cserserie, cdesserie, i_tse_duplicata_manual) VALUES (6081, 'G6 MANUAL', 1)");
        CadastroDuplicataManualController tela = abrir(EMenuItemPadrao.DUPLICATA_MANUAL_INCLUSAO);
        TextFieldValor<Integer> cliente = no(tela, "tf_cliente");
        TextFieldValor<Double> valor = no(tela, "tf_valorPrestacao");
        TextFieldValor<Integer> parcelas = no(tela, "tf_qtdeParcelas");
        CustomToggleSwitch mesmoDia = no(tela, "ts_mesmoDia");
        CustomDatePicker vencimento = no(tela, "dp_vencimento");
        LocalDate primeiro = LocalDate.now().plusDays(30);
        noFx(() -> {
            cliente.setText("6081");
            // Firing the action loads the client, which is what fills lb_cliente with the name
            // checked below.
            cliente.fireEvent(new ActionEvent());
            valor.setValor(100d);
            parcelas.setValor(3);
            mesmoDia.setSelected(true);
            vencimento.setValue(primeiro);
            return null;
        });
        assertEquals("G6 CLIENTE DUPLICATA MANUAL", noFx(((LabelValor<String>) no(tela, "lb_cliente"))::getText));

        clicarEsperando(no(tela, "btn_incluir"));
        // The total stays 100 with three instalments, so the typed value is split. 3 × 33.33 =
        // 99.99, which leaves 0.01 for the first instalment.
        assertEquals(100.0, noFx(((LabelValor<Double>) no(tela, "lb_valorTotal"))::getValor), 0.001);

        // This click is not waited on because saving opens a success dialog that must be answered.
        clicar(no(tela, "btn_salvar"));
        responder(esperarJanela("Sucesso ao salvar registro."), "OK");
        Thread.sleep(500);
        // the sale takes the series flagged for manual duplicatas, shown locked on the screen
        Object saida = valor("SELECT cidesaidas FROM asaidas WHERE cclisaidas = 6081 AND csrisaidas = ?",
                noFx(((TextFieldValor<Integer>) no(tela, "tf_serieNf"))::getValor));
        assertNotNull(saida);
        assertEquals(3L, valor("SELECT count(*) FROM asduplicatas WHERE cisadupli = ? AND cclidupli = 6081 AND ctipdupli = 'S'", saida));
        // the rounding remainder goes to the first instalment; the others step by whole months
        assertEquals(33.34, ((Number) valor("SELECT cvprdupli FROM asduplicatas WHERE cisadupli = ? AND cnprdupli = 1", saida)).doubleValue(), 0.001);
        // With the first due date D, instalment 3 falls on D plus two months, because the same-day
        // switch is on.
        assertEquals(primeiro.plusMonths(2).toString(),
                String.valueOf(valor("SELECT cvendupli FROM asduplicatas WHERE cisadupli = ? AND cnprdupli = 3", saida)));
        assertFalse(noFx(tela.getStage()::isShowing));
    }
}
