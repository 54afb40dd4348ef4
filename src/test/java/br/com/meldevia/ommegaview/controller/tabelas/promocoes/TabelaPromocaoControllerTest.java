/*
 * UI tests of the promotion table, each seeding its own products with codes from 7006 to 7011 and
 * deleting those products first. The tests cover applying a promotion, a refused apply followed by
 * a plain save, and the buttons that pass one product or all products of a code range into the
 * promotion. The tests that pass all products poll the item-count label before checking the list.
 * Each product must end up listed and saved once.
 */
package br.com.meldevia.ommegaview.controller.tabelas.promocoes;

import br.com.meldevia.mkcode.models.Mdl_Col_tpromocao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaPromocaoControllerTest extends TesteTabela {

    /** A promotion of one product, applied: saved active with its item, the product gets the discount. */
    @Test
    void incluiEAplicaPromocao() throws Exception {
        // Items are deleted before their promotion and products, so a rerun starts with none left
        // from an earlier run.
        sql("DELETE FROM titens_promocao WHERE i_tpi_codigo_apr = 7006");
        sql("DELETE FROM tpromocao WHERE s_tpp_descricao = 'G7 PROMOCAO'");
        sql("DELETE FROM aprodutos WHERE ccodproduto = 7006");
        // Product 7006 sells at 20 with stock 5. The 10,00 typed later is the discount expected on
        // it.
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cpveproduto, cqtdproduto) VALUES (7006, 'G7 PRODUTO', 20, 5)");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_PROMOCOES, "btn_incluir", "Cadastro de Promo\u00e7\u00e3o");
        preencher(cadastro, "tf_produtoDe", "7006", "tf_produtoAte", "7006", "tf_descricao", "G7 PROMOCAO", "tf_valor", "10,00");
        clicar(cadastro, "btn_passarUm");
        confirmar(cadastro, "btn_aplicar", "Sucesso ao salvar");

        // Applying saves the promotion with status 1. The refused-apply test below expects 0
        // instead.
        assertEquals("1 1", valor("SELECT i_tpp_status || ' ' || i_tpp_tipo FROM tpromocao WHERE s_tpp_descricao = 'G7 PROMOCAO'"));
        assertEquals(1L, valor("SELECT count(*) FROM titens_promocao i JOIN tpromocao p ON p.i_tpp_codigo = i.i_tpi_codigo_tpp"
                + " WHERE p.s_tpp_descricao = 'G7 PROMOCAO' AND i.i_tpi_codigo_apr = 7006"));
        // The product's normal discount becomes the 10 typed, and its promotion end date is stored
        // as today.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) valor("SELECT n_apr_desconto_normal FROM aprodutos WHERE ccodproduto = 7006")));
        // LocalDate.now is compared with the stored date, so the JVM and the database must be on
        // the same day when the test runs.
        assertEquals(java.sql.Date.valueOf(LocalDate.now()), valor("SELECT d_apr_data_fim_promocao FROM aprodutos WHERE ccodproduto = 7006"));
    }

    /** An apply refused for want of a value leaves the promotion inactive for the plain save after it. */
    @Test
    void aplicarRecusadoNaoAtivaPromocao() throws Exception {
        sql("DELETE FROM titens_promocao WHERE i_tpi_codigo_apr = 7011");
        sql("DELETE FROM tpromocao WHERE s_tpp_descricao = 'G7 PROMOCAO RECUSADA'");
        sql("DELETE FROM aprodutos WHERE ccodproduto = 7011");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cpveproduto, cqtdproduto) VALUES (7011, 'G7 PRODUTO E', 20, 5)");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_PROMOCOES, "btn_incluir", "Cadastro de Promo\u00e7\u00e3o");
        preencher(cadastro, "tf_produtoDe", "7011", "tf_produtoAte", "7011", "tf_descricao", "G7 PROMOCAO RECUSADA");
        clicar(cadastro, "btn_passarUm");
        // No value has been typed when apply is clicked. The value is filled only afterwards, for
        // the plain save.
        clicar(cadastro, "btn_aplicar");
        preencher(cadastro, "tf_valor", "10,00");
        confirmar(cadastro, "btn_salvar", "Sucesso ao salvar");
        // Status 0 shows the earlier apply did not activate the promotion before the plain save.
        assertEquals(0, valor("SELECT i_tpp_status FROM tpromocao WHERE s_tpp_descricao = 'G7 PROMOCAO RECUSADA'"));
    }

    /** "Passar todos" from a background load: each product of the search is listed once. */
    @Test
    void passarTodosListaCadaProdutoUmaVez() throws Exception {
        sql("DELETE FROM aprodutos WHERE ccodproduto IN (7007, 7008)");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cpveproduto, cqtdproduto) VALUES (7007, 'G7 PRODUTO A', 20, 5), (7008, 'G7 PRODUTO B', 30, 5)");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_PROMOCOES, "btn_incluir", "Cadastro de Promo\u00e7\u00e3o");
        preencher(cadastro, "tf_produtoDe", "7007", "tf_produtoAte", "7008");
        clicar(cadastro, "btn_passarTodos");
        responder(esperarJanela("incluir todos estes produtos"), "Sim");
        LabelValor<Integer> total = (LabelValor<Integer>) noFx(() -> cadastro.getScene().lookup("#lb_totalItensPromocao"));
        // Polls up to 100 times at 100 ms, about ten seconds, until the total label shows 2. The
        // list size is asserted only after that, because the products are passed by a background
        // load.
        for (int i = 0; i < 100 && !Integer.valueOf(2).equals(noFx(total::getValor)); i++) Thread.sleep(100);
        assertEquals(2, (int) noFx(() -> ((TableView<?>) cadastro.getScene().lookup("#tb_produtosPromocao")).getItems().size()));
    }

    /** "Passar um" then "Passar todos", and "Passar um" on the promotion opened again: each product once, listed and saved. */
    @Test
    void passarUmETodosIncluiCadaProdutoUmaVez() throws Exception {
        sql("DELETE FROM titens_promocao WHERE i_tpi_codigo_apr IN (7009, 7010)");
        sql("DELETE FROM tpromocao WHERE s_tpp_descricao = 'G7 PROMOCAO DUPLA'");
        sql("DELETE FROM aprodutos WHERE ccodproduto IN (7009, 7010)");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cpveproduto, cqtdproduto) VALUES (7009, 'G7 PRODUTO C', 20, 5), (7010, 'G7 PRODUTO D', 30, 5)");
        // The list screen is opened directly rather than through abrirCadastro, because the same
        // screen is needed later to reopen the saved promotion.
        Controller tela = abrir(EMenuItemPadrao.TABELA_PROMOCOES);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro de Promo\u00e7\u00e3o");
        preencher(cadastro, "tf_produtoDe", "7009", "tf_produtoAte", "7010", "tf_descricao", "G7 PROMOCAO DUPLA", "tf_valor", "10,00");
        clicar(cadastro, "btn_passarUm");
        clicar(cadastro, "btn_passarTodos");
        responder(esperarJanela("incluir todos estes produtos"), "Sim");
        LabelValor<Integer> total = (LabelValor<Integer>) noFx(() -> cadastro.getScene().lookup("#lb_totalItensPromocao"));
        for (int i = 0; i < 100 && !Integer.valueOf(2).equals(noFx(total::getValor)); i++) Thread.sleep(100);
        assertEquals(2, (int) noFx(() -> ((TableView<?>) cadastro.getScene().lookup("#tb_produtosPromocao")).getItems().size()));
        confirmar(cadastro, "btn_salvar", "Sucesso ao salvar");
        // Counting distinct products next to all items exposes duplicates: "2 2" means two
        // products, each saved once.
        String itens = "SELECT count(DISTINCT i.i_tpi_codigo_apr) || ' ' || count(*) FROM titens_promocao i"
                + " JOIN tpromocao p ON p.i_tpp_codigo = i.i_tpi_codigo_tpp WHERE p.s_tpp_descricao = 'G7 PROMOCAO DUPLA'";
        assertEquals("2 2", valor(itens));

        // The code is read back and searched, so the record reopened below is this promotion.
        int codigo = (Integer) valor("SELECT i_tpp_codigo FROM tpromocao WHERE s_tpp_descricao = 'G7 PROMOCAO DUPLA'");
        pesquisar(tela, String.valueOf(codigo));
        CustomTableView<Model> promocoes = no(tela, "tb_promocoes");
        noFx(() -> {
            // Selecting the row with that code makes Alterar open this promotion, not another row
            // the search also matched.
            promocoes.getItems().stream().filter(m -> m.getInteger(Mdl_Col_tpromocao.i_tpp_codigo) == codigo).forEach(promocoes.getSelectionModel()::select);
            return null;
        });
        clicar(no(tela, "btn_alterar"));
        Stage aberta = esperarJanela("Cadastro de Promo\u00e7\u00e3o");
        preencher(aberta, "tf_produtoDe", "7009", "tf_produtoAte", "7010");
        clicar(aberta, "btn_passarUm");
        // Passing 7009 again is refused with the already-included message. The save after it must
        // leave the items at "2 2".
        responder(esperarJanela("j\u00e1 foi inclu\u00eddo nesta promo\u00e7\u00e3o"), "OK");
        confirmar(aberta, "btn_salvar", "Sucesso ao salvar");
        assertEquals("2 2", valor(itens));
    }
}
