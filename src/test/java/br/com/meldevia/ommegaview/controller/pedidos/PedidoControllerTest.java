/*
 * Drives the order screen end to end as cashier 2001. Setup builds the sales data and switches the
 * global operator to 2001. Each test opens the screen from the PEDIDOS menu item, and the shared
 * gravarPedido helper types a quantity and a product, picks payment condition 2001, confirms the
 * success message and reads back the saved order's code. The tests share database rows and the
 * global operator state. Teardown therefore restores operator 1 and reloads the globals, and the
 * in-use test undoes its own order and parameter change in a finally block.
 */
package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Condicao_Pagamento;
import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.clientes.Janela;
import br.com.meldevia.ommegaview.controller.vendas.DadosVenda;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.math.BigDecimal;

import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * PEDIDOS: cashier 2001 (DadosVenda) takes an order for client 2001 and saves it with a condition.
 */
class PedidoControllerTest extends TesteTela {

    @BeforeAll
    static void dados() throws Exception {
        // Creates the sales data first, so that operator 2001 exists when the globals are set to
        // it and reset.
        DadosVenda.criar();
        Globais.set(Glo.OPERADOR, 2001);
        Globais.reset();
    }

    @AfterAll
    static void operador1() throws Exception {
        // Puts back the seed operator 1 and reloads the globals, so later test classes do not run
        // as cashier 2001.
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }

    @Test
    void pedidoAVistaGravaCabecalhoEItens() throws Exception {
        PedidoController tela = abrir(EMenuItemPadrao.PEDIDOS);
        int id = gravarPedido(tela);
        assertEquals(2001, valor("SELECT i_pdi_codigo_cli FROM pedidos WHERE i_pdi_codigo = ?", id));
        assertEquals(2001, valor("SELECT i_pdi_codigo_tfo FROM pedidos WHERE i_pdi_codigo = ?", id));
        // BigDecimal is compared with compareTo rather than equals, so a stored scale such as
        // 21.900 still matches 21.90.
        assertEquals(0, new BigDecimal("21.90").compareTo((BigDecimal) valor("SELECT n_pdi_valor_total FROM pedidos WHERE i_pdi_codigo = ?", id)));
        // Summing the quantity over every item row of product 2002 accepts either one line of 3 or
        // several lines adding up to 3.
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) valor("SELECT sum(n_ipe_quantidade) FROM itens_pedidos WHERE i_ipe_codigo_pdi = ? AND i_ipe_codigo_apr = 2002", id)));
        // An empty product table shows that the screen was cleared after saving and is ready for
        // the next order.
        assertEquals(0, ((TableView<?>) no(tela, "tb_produtos")).getItems().size());
    }

    @Test
    void pedidoSeguinteGravaATabelaDePrecoDoOperador() throws Exception {
        PedidoController tela = abrir(EMenuItemPadrao.PEDIDOS);
        // the seed's operator, copied as 2001, sells by price table 1
        assertEquals(1, valor("SELECT i_pdi_codigo_tabela_preco FROM pedidos WHERE i_pdi_codigo = ?", gravarPedido(tela)));
        // A second order on the same open screen must still carry table 1, so the operator's price
        // table is not lost when the screen is cleared after the first save.
        assertEquals(1, valor("SELECT i_pdi_codigo_tabela_preco FROM pedidos WHERE i_pdi_codigo = ?", gravarPedido(tela)));
    }

    @Test
    void pedidoAbertoEmOutraEstacaoContinuaEmUsoAoSairDaTela() throws Exception {
        // Loading is turned off for operator 2001, and the globals are reset so the change is
        // picked up. Selecting the in-use order below must then bring the warning that it is open
        // at another station.
        sql("UPDATE parametros SET i_par_permite_carrega_pedido = 0 WHERE cusuariocod = 2001");
        Globais.reset();
        // Order 2011 is stored with i_pdi_em_uso = 1, as if another station holds it. It belongs
        // to client 2001, so the client filter in the list finds it.
        sql("INSERT INTO pedidos (i_pdi_codigo, i_pdi_numero_pedido, i_pdi_codigo_tse, i_pdi_codigo_cli, i_pdi_codigo_ved, i_pdi_codigo_tfo, "
                + "i_pdi_codigo_emp, d_pdi_data_emissao, i_pdi_status, n_pdi_valor_subtotal, n_pdi_valor_total, i_pdi_em_uso) "
                + "VALUES (2011, 2011, 2002, 2001, 2001, 2001, 1, current_date, 0, 10, 10, 1)");
        // The finally block deletes order 2011 and restores the parameter even when an assertion
        // fails, because other tests of operator 2001 read the same rows.
        try {
            PedidoController tela = abrir(EMenuItemPadrao.PEDIDOS);
            clicar(no(tela, "btn_opcoes"));
            responder(esperarJanela("Carregar Pedido (F10)"), "Carregar Pedido (F10)");
            Janela lista = Janela.esperar("Lista de Pedidos");
            DadosVenda.digitar(lista.no("tf_codCliente"), "2001");
            TableView<Model> pedidos = lista.no("tv_pedidos");
            // Selection runs on the JavaFX thread. If 2011 is not in the list, nothing is selected
            // and the warning awaited below never appears.
            noFx(() -> {
                pedidos.getItems().stream().filter(p -> p.getInteger(Mdl_Col_pedidos.i_pdi_codigo) == 2011).findFirst()
                        .ifPresent(p -> pedidos.getSelectionModel().select(p));
                return null;
            });
            clicar(lista.no("btn_selecionar"));
            responder(esperarJanela("O pedido selecionado está aberto em outra estação."), "OK");

            // Leaving the screen after the refused load asks for confirmation. The check that
            // follows makes sure this exit does not clear the in-use flag of an order the screen
            // never took.
            clicar(no(tela, "btn_sair"));
            responder(esperarJanela("Deseja realmente cancelar?"), "Sim");
            // Polls up to 100 times at 100 ms, about 10 seconds, for the window to close, so the
            // flag is read only after any close-time work has run.
            for (int i = 0; i < 100 && noFx(() -> tela.getStage().isShowing()); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, valor("SELECT i_pdi_em_uso FROM pedidos WHERE i_pdi_codigo = 2011"));
        } finally {
            sql("DELETE FROM pedidos WHERE i_pdi_codigo = 2011");
            sql("UPDATE parametros SET i_par_permite_carrega_pedido = 1 WHERE cusuariocod = 2001");
            Globais.reset();
        }
    }

    /** Sells 3 of product 2002 at condition 2001 on the open screen and returns the order saved. */
    private static int gravarPedido(PedidoController tela) throws Exception {
        // Quantity goes first, so the product entered next is added with 3 units.
        DadosVenda.digitar(no(tela, "tf_quantidade"), "3");
        DadosVenda.digitar(no(tela, "tf_produto"), "2002");
        clicar(no(tela, "btn_pagamento"));
        Stage condicao = esperarJanela("Condição Pagamento");
        // The condition dialog is a separate stage, so its table and button are found by id lookup
        // on that stage's scene.
        TableView<Grupo_Condicao_Pagamento> condicoes = (TableView<Grupo_Condicao_Pagamento>) condicao.getScene().lookup("#tb_condicoesPagamentos");
        noFx(() -> {
            condicoes.getItems().stream().filter(c -> c.Codigo == 2001).findFirst().ifPresent(c -> condicoes.getSelectionModel().select(c));
            return null;
        });
        clicar((javafx.scene.control.ButtonBase) condicao.getScene().lookup("#btn_continuar"));
        responder(esperarJanela("Sucesso."), "OK");
        // The highest order code of user 2001 is taken as the order just saved. This holds only
        // while no other order for that user is written at the same time.
        return (Integer) valor("SELECT max(i_pdi_codigo) FROM pedidos WHERE i_pdi_codigo_usu = 2001");
    }
}
