package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Condicao_Pagamento;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.vendas.DadosVenda;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.math.BigDecimal;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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
        DadosVenda.criar();
        Globais.set(Glo.OPERADOR, 2001);
        Globais.reset();
    }

    @AfterAll
    static void operador1() throws Exception {
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }

    @Test
    void pedidoAVistaGravaCabecalhoEItens() throws Exception {
        PedidoController tela = abrir(EMenuItemPadrao.PEDIDOS);
        TextField quantidade = no(tela, "tf_quantidade");
        TextField produto = no(tela, "tf_produto");
        DadosVenda.digitar(quantidade, "3");
        DadosVenda.digitar(produto, "2002");
        clicar(no(tela, "btn_pagamento"));
        Stage condicao = esperarJanela("Condição Pagamento");
        TableView<Grupo_Condicao_Pagamento> condicoes = (TableView<Grupo_Condicao_Pagamento>) condicao.getScene().lookup("#tb_condicoesPagamentos");
        noFx(() -> {
            condicoes.getItems().stream().filter(c -> c.Codigo == 2001).findFirst().ifPresent(c -> condicoes.getSelectionModel().select(c));
            return null;
        });
        clicar((javafx.scene.control.ButtonBase) condicao.getScene().lookup("#btn_continuar"));
        responder(esperarJanela("Sucesso."), "OK");

        int id = (Integer) valor("SELECT max(i_pdi_codigo) FROM pedidos WHERE i_pdi_codigo_usu = 2001");
        assertEquals(2001, valor("SELECT i_pdi_codigo_cli FROM pedidos WHERE i_pdi_codigo = ?", id));
        assertEquals(2001, valor("SELECT i_pdi_codigo_tfo FROM pedidos WHERE i_pdi_codigo = ?", id));
        assertEquals(0, new BigDecimal("21.90").compareTo((BigDecimal) valor("SELECT n_pdi_valor_total FROM pedidos WHERE i_pdi_codigo = ?", id)));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) valor("SELECT sum(n_ipe_quantidade) FROM itens_pedidos WHERE i_ipe_codigo_pdi = ? AND i_ipe_codigo_apr = 2002", id)));
        assertEquals(0, ((TableView<?>) no(tela, "tb_produtos")).getItems().size());
    }
}
