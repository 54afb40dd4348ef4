/*
 * Tests the order list filtered by client 2002. Two orders of today must be listed with the client
 * name, count and total. The details window of order 2002 must show its two items, and the
 * single-order print must open its report. The rows are seeded once for the class and kept between
 * runs through ON CONFLICT DO NOTHING.
 */
package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.vendas.DadosVenda;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.noquery.modelo.Model;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LISTA_PEDIDOS: today's orders of client 2002, their totals, one order's details and its print.
 */
class ListaPedidosControllerTest extends TesteTela {

    @BeforeAll
    static void dados() throws Exception {
        // Runs first; the orders and items below refer by code to series, salesman, payment form
        // and products numbered 2001 and 2002.
        DadosVenda.criar();
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, cpessoa, cuf, ccidade, cceptabcliente, i_acl_situacao_cliente) "
                + "VALUES (2002, 'JOSE 2002', 'F', 'SC', 'FLORIANOPOLIS', '88010000', 1) ON CONFLICT DO NOTHING");
        // Totals 10 and 15.5 give the 25,50 expected in lb_valorTotal, written with a decimal
        // comma.
        sql("INSERT INTO pedidos (i_pdi_codigo, i_pdi_numero_pedido, i_pdi_codigo_tse, i_pdi_codigo_cli, i_pdi_codigo_ved, i_pdi_codigo_tfo, "
                + "i_pdi_codigo_emp, d_pdi_data_emissao, i_pdi_status, n_pdi_valor_subtotal, n_pdi_valor_total) VALUES "
                + "(2001, 2001, 2002, 2002, 2001, 2001, 1, current_date, 0, 10, 10), "
                + "(2002, 2002, 2002, 2002, 2001, 2001, 1, current_date, 0, 15.5, 15.5) ON CONFLICT DO NOTHING");
        // Both items belong to order 2002 and add up to its total, 12.5 + 3 = 15.5.
        sql("INSERT INTO itens_pedidos (i_ipe_codigo, i_ipe_codigo_pdi, i_ipe_codigo_apr, s_ipe_desc_produto, n_ipe_quantidade, "
                + "n_ipe_valor_unitario, n_ipe_valor_total, n_ipe_valor_subtotal, n_ipe_qtd_pendente) VALUES "
                + "(2001, 2002, 2001, 'MOLHO 2001', 1, 12.5, 12.5, 12.5, 1), (2002, 2002, 2002, 'EXTRATO 2002', 1, 3, 3, 3, 1) "
                + "ON CONFLICT DO NOTHING");
    }

    @Test
    void filtraPorClienteTotalizaDetalhaEImprime() throws Exception {
        ListaPedidosController tela = abrir(EMenuItemPadrao.LISTA_PEDIDOS);
        // digitar fills the code and fires Enter, which applies the client filter before the list
        // is read.
        DadosVenda.digitar(no(tela, "tf_codCliente"), "2002");
        TableView<Model> pedidos = no(tela, "tv_pedidos");
        assertEquals(2, noFx(() -> pedidos.getItems().size()));
        assertEquals("JOSE 2002", ((Label) no(tela, "lb_nomeCliente")).getText());
        assertEquals("2", ((Label) no(tela, "lb_numeroPedidos")).getText());
        assertEquals("25,50", ((Label) no(tela, "lb_valorTotal")).getText());

        // Order 2002 is selected so the details window lists its two items.
        noFx(() -> {
            pedidos.getItems().stream().filter(p -> p.getInteger(br.com.meldevia.mkcode.models.Mdl_Col_pedidos.i_pdi_codigo) == 2002)
                    .findFirst().ifPresent(p -> pedidos.getSelectionModel().select(p));
            return null;
        });
        clicar(no(tela, "btn_detalhes"));
        Stage detalhes = esperarJanela("Detalhes do Pedido");
        TableView<?> itens = (TableView<?>) detalhes.getScene().lookup("#tb_itens_pedidos");
        assertEquals(2, noFx(() -> itens.getItems().size()));
        noFx(() -> {
            detalhes.close();
            return null;
        });

        clicar(no(tela, "btn_imprimirSolo"));
        assertTrue(DadosVenda.relatorioAberto("CLI-Pedido"));
    }
}
