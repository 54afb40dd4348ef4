/*
 * Drives the client-sales screen and checks which sales tb_asaidas lists, and the totals shown
 * beside it. The first test enters the client the way an operator would (code plus Enter) and then
 * waits for the client's name label to fill before it sets the period and the operation. Waiting
 * for the label is needed because the client is looked up before the table can load. The test then
 * compares the row count, the transaction count, the total and the average ticket against seeded
 * sales. The second test checks that a date typed into the picker's editor and confirmed with
 * Enter reloads the table.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * NOTAS_VENDAS: the sales of a client in a period, with their totals.
 */
class NotasVendasControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // Removes the data seeded with codes 6021 to 6029, which covers the client and all sales
        // in this file.
        Dados.limpar(6021, 6029);
    }

    @Test
    void filtraPorClienteEPeriodoETotaliza() throws Exception {
        LocalDate dia = LocalDate.of(2026, 1, 10);
        Dados.cliente(6021, "G6 CLIENTE NOTAS");
        // Of the four sales, 6021 (100 on 10 Jan) and 6022 (300 on 15 Jan) belong to client 6021
        // and fall in January; 6023 falls in February and 6024 belongs to client 1, so only the
        // first two should be listed.
        Dados.saida(6021, 6021, dia, 100, "V");
        Dados.saida(6022, 6021, dia.plusDays(5), 300, "P");
        Dados.saida(6023, 6021, dia.plusMonths(1), 1000, "V");
        Dados.saida(6024, 1, dia, 50, "V");

        NotasVendasController notas = abrir(EMenuItemPadrao.NOTAS_VENDAS);
        CustomDatePicker de = no(notas, "dp_dataDe");
        CustomDatePicker ate = no(notas, "dp_dataAte");
        ComboBoxValor<String, String> operacao = no(notas, "cb_operacao");
        TextFieldValor<Integer> cliente = no(notas, "tf_codCliente");
        noFx(() -> {
            // Gives the code field focus before it is typed into.
            cliente.requestFocus();
            return null;
        });
        // the operator types the client code and presses Enter, then picks the period and the operation
        noFx(() -> {
            cliente.setText("6021");
            // The ActionEvent stands for Enter and starts the client look-up.
            cliente.fireEvent(new ActionEvent());
            return null;
        });
        LabelValor<String> nome = no(notas, "lb_descCliente");
        // The period and the operation are set only once the name shows, because the client
        // look-up must finish first.
        Janela.aguardar(() -> "G6 CLIENTE NOTAS".equals(nome.getText()));
        noFx(() -> {
            de.setValue(LocalDate.of(2026, 1, 1));
            ate.setValue(LocalDate.of(2026, 1, 31));
            // Operation "S" is expected to list both the "V" sale and the "P" sale.
            operacao.selectValue("S");
            return null;
        });
        CustomTableView<Model> tabela = no(notas, "tb_asaidas");
        // The table loads after the selection, so the test waits for the two rows before it reads
        // the totals.
        Janela.aguardar(() -> tabela.getItems().size() == 2);
        assertEquals(2, (int) noFx(() -> tabela.getItems().size()));
        assertEquals(2, noFx(((LabelValor<Integer>) no(notas, "lb_totTransacoes"))::getValor));
        assertEquals(400.0, noFx(((LabelValor<Double>) no(notas, "lb_valorTotal"))::getValor), 0.001);
        // The average ticket is the total divided by the count: 400 / 2 = 200.
        assertEquals(200.0, noFx(((LabelValor<Double>) no(notas, "lb_ticketMedio"))::getValor), 0.001);

        clicar(no(notas, "btn_imprimir"));
        // Printing is checked only by the report window opening under this title.
        Janela.esperar("CLI-Notas-Vendas");
    }

    @Test
    void dataDigitadaRecarregaAsNotas() throws Exception {
        // The sale date is relative to today, so it is two months back on whatever day the test
        // runs.
        LocalDate dia = LocalDate.now().minusMonths(2);
        Dados.cliente(6025, "G6 CLIENTE DATA");
        Dados.saida(6025, 6025, dia, 70, "V");

        NotasVendasController notas = abrir(EMenuItemPadrao.NOTAS_VENDAS);
        TextFieldValor<Integer> cliente = no(notas, "tf_codCliente");
        noFx(() -> {
            cliente.setText("6025");
            cliente.fireEvent(new ActionEvent());
            return null;
        });
        LabelValor<String> nome = no(notas, "lb_descCliente");
        Janela.aguardar(() -> "G6 CLIENTE DATA".equals(nome.getText()));
        CustomTableView<Model> tabela = no(notas, "tb_asaidas");
        // Before the date is typed, the screen's own period does not reach the sale two months
        // back, so the table is empty.
        assertEquals(0, (int) noFx(() -> tabela.getItems().size()));
        // the operator types the start of the period into the date field and presses Enter
        CustomDatePicker de = no(notas, "dp_dataDe");
        noFx(() -> {
            de.requestFocus();
            // The editor text uses the dd/MM/yyyy pattern, e.g. 10/01/2026, and is set directly,
            // without choosing the value through the picker.
            de.getEditor().setText(dia.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            // Enter is sent to the picker itself so that the typed text is taken as the new start
            // date.
            Event.fireEvent(de, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        // The one seeded sale appears only once the typed date has been applied.
        Janela.aguardar(() -> tabela.getItems().size() == 1);
        assertEquals(1, (int) noFx(() -> tabela.getItems().size()));
    }
}
