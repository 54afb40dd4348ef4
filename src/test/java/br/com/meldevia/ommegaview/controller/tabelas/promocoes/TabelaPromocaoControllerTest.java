package br.com.meldevia.ommegaview.controller.tabelas.promocoes;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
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
        sql("DELETE FROM titens_promocao WHERE i_tpi_codigo_apr = 7006");
        sql("DELETE FROM tpromocao WHERE s_tpp_descricao = 'G7 PROMOCAO'");
        sql("DELETE FROM aprodutos WHERE ccodproduto = 7006");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cpveproduto, cqtdproduto) VALUES (7006, 'G7 PRODUTO', 20, 5)");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_PROMOCOES, "btn_incluir", "Cadastro de Promo\u00e7\u00e3o");
        preencher(cadastro, "tf_produtoDe", "7006", "tf_produtoAte", "7006", "tf_descricao", "G7 PROMOCAO", "tf_valor", "10,00");
        clicar(cadastro, "btn_passarUm");
        confirmar(cadastro, "btn_aplicar", "Sucesso ao salvar");

        assertEquals("1 1", valor("SELECT i_tpp_status || ' ' || i_tpp_tipo FROM tpromocao WHERE s_tpp_descricao = 'G7 PROMOCAO'"));
        assertEquals(1L, valor("SELECT count(*) FROM titens_promocao i JOIN tpromocao p ON p.i_tpp_codigo = i.i_tpi_codigo_tpp"
                + " WHERE p.s_tpp_descricao = 'G7 PROMOCAO' AND i.i_tpi_codigo_apr = 7006"));
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) valor("SELECT n_apr_desconto_normal FROM aprodutos WHERE ccodproduto = 7006")));
        assertEquals(java.sql.Date.valueOf(LocalDate.now()), valor("SELECT d_apr_data_fim_promocao FROM aprodutos WHERE ccodproduto = 7006"));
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
        for (int i = 0; i < 100 && !Integer.valueOf(2).equals(noFx(total::getValor)); i++) Thread.sleep(100);
        assertEquals(2, (int) noFx(() -> ((TableView<?>) cadastro.getScene().lookup("#tb_produtosPromocao")).getItems().size()));
    }
}
