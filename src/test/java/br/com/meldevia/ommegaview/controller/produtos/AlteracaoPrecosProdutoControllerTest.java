/*
 * Tests the price change screen opened from the ALTERACAO_PRECOS menu item, using products 5101 to
 * 5103 inserted after deleting any earlier rows and history for them. One test types a product
 * code, new sale and cost prices and a table-1 price in the price-table dialog, then saves and
 * reads the product and its history row back. The other checks that a table price typed for one
 * product is not saved when another product is loaded before saving. Typing and dialog lookups use
 * static helpers from ListaProdutosControllerTest.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.math.BigDecimal;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.produtos.ListaProdutosControllerTest.digitar;
import static br.com.meldevia.ommegaview.controller.produtos.ListaProdutosControllerTest.em;
import static org.junit.jupiter.api.Assertions.*;

/**
 * ALTERACAO_PRECOS: a product found by its code, new prices and a price table saved with their
 * history row.
 */
class AlteracaoPrecosProdutoControllerTest extends TesteTela {

    @Test
    void alteraPrecosDoProduto() throws Exception {
        // History rows are deleted before the product, so a rerun starts from a clean product
        // 5101.
        sql("DELETE FROM ahistorico WHERE cprohistorico = 5101");
        sql("DELETE FROM aprodutos WHERE ccodproduto = 5101");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, crefporduto, cqtdproduto, cpveproduto, cpcoproduto, cpcuproduto) "
                + "VALUES (5101, 'G5 MARTELO', 'UN', 'MT-01', 4, 20, 8, 9)");

        AlteracaoPrecosProdutoController tela = abrir(EMenuItemPadrao.ALTERACAO_PRECOS);
        digitar(no(tela, "tf_produto"), "5101");
        // Loading code 5101 fills the description and the sale price of 20 from the inserted row.
        assertEquals("G5 MARTELO", ((LabelValor<String>) no(tela, "lb_descricao")).getText());
        TextFieldValor<Double> precoVenda = no(tela, "tf_precoVenda");
        assertEquals(20.0, noFx(precoVenda::getValor));

        // Values are typed with a comma as the decimal separator, so 25,50 must be stored as 25.5,
        // as checked after saving.
        digitar(precoVenda, "25,50");
        digitar(no(tela, "tf_precoCusto"), "10,00");

        // F4: the price tables, here table 1
        clicar(no(tela, "btn_tabelaPrecos"));
        Stage tabelas = esperarJanela("Manipulação da Tabela de Preços");
        digitar(em(tabelas, "tf_valorTabela1"), "24,00");
        clicar(em(tabelas, "btn_salvar"));

        clicar(no(tela, "btn_salvar"));
        responder(esperarJanela("Sucesso ao salvar registro."), "OK");

        // compareTo ignores scale, so a stored 25.50 equals 25.5.
        assertEquals(0, new BigDecimal("25.5").compareTo((BigDecimal) valor("SELECT cpveproduto FROM aprodutos WHERE ccodproduto = 5101")));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) valor("SELECT cpcuproduto FROM aprodutos WHERE ccodproduto = 5101")));
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) valor("SELECT ctab1produto FROM aprodutos WHERE ccodproduto = 5101")));
        // The history row with type A and motive ALTERAÇÃO DE PREÇO must hold the new sale price,
        // 25.5.
        assertEquals(0, new BigDecimal("25.5").compareTo((BigDecimal) valor(
                "SELECT cvlqhistorico FROM ahistorico WHERE cprohistorico = 5101 AND ctiphistorico = 'A' AND cmothistorico = 'ALTERAÇÃO DE PREÇO'")));
    }

    @Test
    void tabelaDePrecosNaoPassaParaOutroProduto() throws Exception {
        sql("DELETE FROM ahistorico WHERE cprohistorico BETWEEN 5102 AND 5103");
        sql("DELETE FROM aprodutos WHERE ccodproduto BETWEEN 5102 AND 5103");
        // Both products start with table-1 prices, 38 and 14, so a leak in either direction
        // changes one of them.
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, cpveproduto, ctab1produto) "
                + "VALUES (5102, 'G5 SERROTE', 'UN', 40, 38), (5103, 'G5 ALICATE', 'UN', 15, 14)");

        AlteracaoPrecosProdutoController tela = abrir(EMenuItemPadrao.ALTERACAO_PRECOS);
        digitar(no(tela, "tf_produto"), "5102");
        clicar(no(tela, "btn_tabelaPrecos"));
        // The title is written with Unicode escapes but is the same string as in the first test.
        Stage tabelas = esperarJanela("Manipula\u00e7\u00e3o da Tabela de Pre\u00e7os");
        digitar(em(tabelas, "tf_valorTabela1"), "36,00");
        clicar(em(tabelas, "btn_salvar"));

        // Another product loaded: the price table typed for the first one is not saved on it
        digitar(no(tela, "tf_produto"), "5103");
        clicar(no(tela, "btn_salvar"));
        responder(esperarJanela("Sucesso ao salvar registro."), "OK");
        assertEquals(0, new BigDecimal("14").compareTo((BigDecimal) valor("SELECT ctab1produto FROM aprodutos WHERE ccodproduto = 5103")));
        // Product 5102 also keeps 38, because its typed 36,00 was never followed by a save of
        // 5102.
        assertEquals(0, new BigDecimal("38").compareTo((BigDecimal) valor("SELECT ctab1produto FROM aprodutos WHERE ccodproduto = 5102")));
    }
}
