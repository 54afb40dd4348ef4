package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.produtos.ListaProdutosControllerTest.digitar;
import static org.junit.jupiter.api.Assertions.*;

/**
 * PRODUTOS_GRADE: a product and its grade items, one column per item plus the total, with the
 * stock and the month's sales of the first company.
 */
class ListaProdutosGradeControllerTest extends TesteTela {

    @Test
    void mostraEstoqueEVendasPorGrade() throws Exception {
        sql("DELETE FROM ahistorico WHERE cprohistorico BETWEEN 5301 AND 5302");
        sql("DELETE FROM aprodutos WHERE ccodproduto BETWEEN 5301 AND 5302");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, crefporduto, cpveproduto, s_apr_descricao_grades, i_apr_codigo_apr, cqtde1produto) VALUES "
                + "(5301, 'G5 CAMISETA', 'CAM-5', 39.9, 'P', NULL, 4), (5302, 'G5 CAMISETA', 'CAM-5', 39.9, 'M', 5301, 6)");
        sql("INSERT INTO ahistorico (cprohistorico, ctiphistorico, cemphistorico, csaihisotorico, cemihistorico) "
                + "VALUES (5302, 'S', 1, 3, current_date), (5302, 'S', 1, 1, current_date - 400)");

        ListaProdutosGradeController tela = abrir(EMenuItemPadrao.PRODUTOS_GRADE);
        digitar(no(tela, "tf_filtro_codProduto"), "5301");

        assertEquals("1 de 1", ((Label) no(tela, "lb_paginacao")).getText());
        assertEquals("5301 - G5 CAMISETA", noFx(((TextFieldValor<String>) no(tela, "tf_info_produto"))::getValor));
        CustomTableView<?> tabela = no(tela, "tb_tabela");
        List<String> colunas = noFx(() -> tabela.getColumns().stream().map(TableColumn::getText).toList());
        assertEquals(List.of("Filiais", "Est/Ven", "P", "M", "Total"), colunas);
        // Company 1: stock P 4, M 2 (total 6); sales this month M 3 (the older sale is out of the period)
        List<Object> empresa1 = noFx(() -> tabela.getColumns().stream().map(c -> (Object) c.getCellData(0)).toList());
        assertEquals("OMMEGA LOJA TESTE", empresa1.get(0));
        assertEquals("4.0000\n0.0000", empresa1.get(2));
        assertEquals("2.0000\n3.0000", empresa1.get(3));
        assertEquals("6.0000\n3.0000", empresa1.get(4));
    }
}
