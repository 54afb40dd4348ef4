package br.com.meldevia.ommegaview.controller.tabelas.promocoes;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.math.BigDecimal;
import java.time.LocalDate;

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
}
