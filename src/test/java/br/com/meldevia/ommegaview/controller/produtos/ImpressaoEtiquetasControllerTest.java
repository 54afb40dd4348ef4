package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tetiquetas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.produtos.ListaProdutosControllerTest.digitar;
import static br.com.meldevia.ommegaview.controller.produtos.ListaProdutosControllerTest.esperar;
import static org.junit.jupiter.api.Assertions.*;

/**
 * ETIQUETAS: the products chosen by code range and stock go to prods through cria_prods_jv and
 * the label report of the chosen layout opens; accumulated labels are printed the same way.
 */
class ImpressaoEtiquetasControllerTest extends TesteTela {

    /** Pages of the report viewer whose title is the report's name. */
    static int paginasDoRelatorio(String nome) throws Exception {
        for (int i = 0; i < 150; i++) {
            Integer paginas = noFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Stage s && s.isShowing() && nome.equals(s.getTitle())) {
                        return imagens(s.getScene().getRoot());
                    }
                }
                return null;
            });
            if (paginas != null) return paginas;
            Thread.sleep(100);
        }
        throw new AssertionError("report " + nome + " not shown");
    }

    private static int imagens(Node no) {
        int total = no instanceof ImageView ? 1 : 0;
        if (no instanceof Parent p) for (Node filho : p.getChildrenUnmodifiable()) total += imagens(filho);
        return total;
    }

    static void etiquetaEProdutos() throws Exception {
        sql("DELETE FROM tetiquetas WHERE i_tqu_codigo = 5001");
        sql("INSERT INTO tetiquetas (i_tqu_codigo, i_tqu_tipo, i_tqu_total_colunas_etiq, s_tqu_descricao, s_tqu_nome_rep) "
                + "VALUES (5001, 100, 3, 'G5 ETIQUETA A4', 'PRO-Etiqueta-Produto')");
        sql("DELETE FROM aprodutos WHERE ccodproduto BETWEEN 5401 AND 5402");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, cbarproduto, cqtdproduto, cqtde1produto, cpveproduto) VALUES "
                + "(5401, 'G5 CHAVE DE FENDA', 'UN', '7891234567895', 2, 2, 10), (5402, 'G5 ALICATE', 'UN', '', 0, 0, 30)");
    }

    @Test
    void imprimeEtiquetasDosProdutosComEstoque() throws Exception {
        etiquetaEProdutos();
        sql("DELETE FROM tetiqacumulada");
        ImpressaoEtiquetasController tela = abrir(EMenuItemPadrao.ETIQUETAS);
        CustomTableView<Model> layouts = no(tela, "tb_tetiquetas");
        noFx(() -> {
            layouts.getItems().stream().filter(m -> m.getInteger(Mdl_Col_tetiquetas.i_tqu_codigo) == 5001)
                    .findFirst().ifPresent(layouts.getSelectionModel()::select);
            return null;
        });
        digitar(no(tela, "tf_codDe"), "5401");
        digitar(no(tela, "tf_codAte"), "5402");
        digitar(no(tela, "tf_qtdeImprimir"), "2");
        ComboBoxValor<String, Integer> estoque = no(tela, "cb_ListaEstoque");
        noFx(() -> {
            estoque.getSelectionModel().select(1); // Positivo: only 5401
            ((CustomToggleSwitch) tela.getStage().getScene().lookup("#ts_doisPrecos")).setSelected(true);
            return null;
        });
        digitar(no(tela, "tf_percDesc"), "10");

        clicar(no(tela, "btn_gerar"));
        assertEquals(1, paginasDoRelatorio("PRO-Etiqueta-Produto"));
        assertEquals(2L, valor("SELECT count(*) FROM prods WHERE prodcod = 5401"));
        assertEquals(0L, valor("SELECT count(*) FROM prods WHERE prodcod <> 5401"));

        // Accumulated: 3 labels of 5401 kept in tetiqacumulada, then printed from there
        digitar(no(tela, "tf_qtdeAcumular"), "3");
        clicarEsperando(no(tela, "btn_acumular"));
        assertEquals(0, new java.math.BigDecimal(3).compareTo((java.math.BigDecimal) valor("SELECT n_tet_qtd_prod FROM tetiqacumulada WHERE i_tet_codigo_prod = 5401")));
        assertTrue(((CustomToggleSwitch) no(tela, "ts_imprimeAcumulada")).isSelected());
        clicar(no(tela, "btn_gerar"));
        esperar(() -> Long.valueOf(3).equals(valor("SELECT count(*) FROM prods WHERE prodcod = 5401")));
        sql("DELETE FROM tetiqacumulada");
    }
}
