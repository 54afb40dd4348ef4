/*
 * Tests the client-credit screen with cashier 2001. Once for the class, dados seeds the sales data
 * and a client of the test's own, and operador1 sets the operator back to 1 at the end. Each test
 * types seller, client and a total of 80,00, uses pagar to pick payment forms and wait for their
 * rows, saves, declines a new credit and reads the resulting ahcontas entry. One test pays in cash
 * with a receipt; the other first takes a negative amount through a debit form.
 */
package br.com.meldevia.ommegaview.controller.vendas.creditocliente;

import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.vendas.DadosVenda;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.math.BigDecimal;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * GERA_CREDITO_CLIENTE: cashier 2001 takes 80.00 in cash as credit for client 2004, with receipt.
 */
class GeraCreditoClienteControllerTest extends TesteTela {

    @BeforeAll
    static void dados() throws Exception {
        DadosVenda.criar();
        // a client of its own, so the credit does not reach the sales of client 2001
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, cpessoa, cuf, ccidade, cceptabcliente, i_acl_situacao_cliente) "
                + "VALUES (2004, 'PAULO 2004', 'F', 'SC', 'FLORIANOPOLIS', '88010000', 1) ON CONFLICT DO NOTHING");
        // Set once for the whole class, before any screen opens.
        Globais.set(Glo.OPERADOR, 2001);
        Globais.reset();
    }

    @AfterAll
    static void operador1() throws Exception {
        // Puts operator 1 back for the test classes that run later.
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }

    @Test
    void creditoEmDinheiroGravaLancamentoDoClienteEImprimeComprovante() throws Exception {
        GeraCreditoClienteController tela = abrir(EMenuItemPadrao.GERA_CREDITO_CLIENTE);
        DadosVenda.digitar(no(tela, "tf_vendedor"), "2001");
        DadosVenda.digitar(no(tela, "tf_cliente"), "2004");
        // 80,00 is typed with a comma as the decimal separator, which the field reads as 80.00.
        DadosVenda.digitar(no(tela, "tf_valorTotalCredito"), "80,00");
        CustomToggleSwitch comprovante = no(tela, "ts_imprimirComprovante");
        noFx(() -> {
            // The receipt must be on for the report check made after saving.
            comprovante.setSelected(true);
            ((javafx.scene.control.TextArea) tela.getStage().getScene().lookup("#ta_observacao")).setText("CREDITO TESTE 2001");
            ((ButtonBase) tela.getStage().getScene().lookup("#btn_igual")).fire();
            return null;
        });
        // Favorecido 2001 is the cash form, and one row is expected in tb_formaPagto.
        pagar(tela, 2001, 1);

        clicar(no(tela, "btn_salvar"));
        responder(esperarJanela("Deseja gerar um novo crédito?"), "Não");
        assertTrue(DadosVenda.relatorioAberto("CLI-Credito-Cliente-Nao-Fiscal"));

        // The observation is stored with " - " in front, and the newest matching row is taken
        // because reruns add more.
        String credito = "FROM ahcontas WHERE cobservacaohistorico = ' - CREDITO TESTE 2001' AND cod_cli_his = 2004 "
                + "AND i_ahc_controle_credito = 1 ORDER BY idhistorico DESC LIMIT 1";
        // BigDecimal equals also compares scale, so the expected value carries the column's four
        // decimal places.
        assertEquals(new BigDecimal("80.0000"), valor("SELECT cvalorcreditohistorico " + credito));
        assertEquals(2001, valor("SELECT ccodigofavorecidohistorico " + credito));
        assertEquals(2001, valor("SELECT i_ahc_codigo_ven " + credito));
        assertEquals("Crédito Cliente: 2004 - PAULO 2004", valor("SELECT cdescricaohistorico " + credito));
    }

    @Test
    void creditoComFormaDeDebitoGravaOValorDoDebito() throws Exception {
        // Seeds a debit category, favorecido 2005 in it and the link of 2005 to company 1, so that
        // 2005 can be chosen in the payment-form lookup.
        sql("INSERT INTO acategoria (ccodigocategoria, cnomecategoria, ctipocategoria) VALUES (2005, 'DESPESAS 2005', 'D') ON CONFLICT DO NOTHING");
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido, cbrorece, ccodcatefavo) VALUES (2005, 'DEVOLUCAO 2005', 1, 2005) "
                + "ON CONFLICT DO NOTHING");
        sql("INSERT INTO tabempfavorecido (i_tmf_codigo, i_tmf_codigo_emp, i_tmf_codigo_favo) VALUES (2005, 1, 2005) ON CONFLICT DO NOTHING");
        GeraCreditoClienteController tela = abrir(EMenuItemPadrao.GERA_CREDITO_CLIENTE);
        DadosVenda.digitar(no(tela, "tf_vendedor"), "2001");
        DadosVenda.digitar(no(tela, "tf_cliente"), "2004");
        DadosVenda.digitar(no(tela, "tf_valorTotalCredito"), "80,00");
        TextFieldValor<Double> pagto = no(tela, "tf_pagto");
        noFx(() -> {
            ((javafx.scene.control.TextArea) tela.getStage().getScene().lookup("#ta_observacao")).setText("CREDITO DEBITO 2005");
            // Entered as -20, the amount is expected to be stored as a positive 20 in
            // cvalordebitohistorico by the final check.
            pagto.setValor(-20d);
            return null;
        });
        // 20.00 out in DEVOLUCAO 2005, then the 100.00 left in cash
        pagar(tela, 2005, 1);
        clicarEsperando(no(tela, "btn_igual"));
        // Two rows are waited for this time: the debit line and the cash line.
        pagar(tela, 2001, 2);

        clicar(no(tela, "btn_salvar"));
        responder(esperarJanela("Deseja gerar um novo crédito?"), "Não");
        // compareTo is used instead of equals so that the check holds whatever scale the column
        // returns.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) valor("SELECT cvalordebitohistorico FROM ahcontas "
                + "WHERE cobservacaohistorico = ' - CREDITO DEBITO 2005' AND ccodigofavorecidohistorico = 2005 ORDER BY idhistorico DESC LIMIT 1")));
    }

    /** Pays the amount in the field with that payment form and waits for the row count to reach linhas. */
    private static void pagar(GeraCreditoClienteController tela, int favorecido, int linhas) throws Exception {
        clicar(no(tela, "btn_formaPagto"));
        Stage formas = esperarJanela("Outras Formas de Pagamento");
        TableView<Model> lista = (TableView<Model>) formas.getScene().lookup("#tb_List2");
        noFx(() -> {
            // The form is picked by its code in the lookup list, not by its row position.
            lista.getItems().stream().filter(f -> f.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido) == favorecido).findFirst()
                    .ifPresent(f -> lista.getSelectionModel().select(f));
            return null;
        });
        clicar((ButtonBase) formas.getScene().lookup("#btn_Select_2"));
        TableView<?> formasPagto = no(tela, "tb_formaPagto");
        // Polls up to 50 times at 100 ms; on timeout it returns without failing and leaves the
        // later checks to catch the missing row.
        for (int i = 0; i < 50 && noFx(() -> formasPagto.getItems().size()) < linhas; i++) Thread.sleep(100);
    }
}
