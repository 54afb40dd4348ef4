package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tetiquetas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;

import javafx.scene.control.TableView;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.produtos.ImpressaoEtiquetasControllerTest.etiquetaEProdutos;
import static br.com.meldevia.ommegaview.controller.produtos.ImpressaoEtiquetasControllerTest.paginasDoRelatorio;
import static br.com.meldevia.ommegaview.controller.produtos.ListaProdutosControllerTest.digitar;
import static br.com.meldevia.ommegaview.controller.produtos.ListaProdutosControllerTest.esperar;
import static org.junit.jupiter.api.Assertions.*;

/**
 * IMPRESSAO_ETIQUETA_SIMPLIFICADA: products typed one by one, as many labels as their stock, printed
 * through the accumulated labels and the chosen layout's report.
 */
class ImprimeEtiquetasSimplificadasControllerTest extends TesteTela {

    @Test
    void imprimeUmaEtiquetaPorUnidadeEmEstoque() throws Exception {
        etiquetaEProdutos();
        sql("DELETE FROM tetiqacumulada");
        ImprimeEtiquetasSimplificadasController tela = abrir(EMenuItemPadrao.IMPRESSAO_ETIQUETA_SIMPLIFICADA);
        digitar(no(tela, "tf_produto"), "5401");
        digitar(no(tela, "tf_produto"), "5402");
        TableView<?> produtos = no(tela, "tb_produtos");
        assertEquals(2, noFx(() -> produtos.getItems().size()));

        CustomTableViewOffline<Model> layouts = no(tela, "tb_etiquetas");
        noFx(() -> {
            layouts.getItems().stream().filter(m -> "PRO-Etiqueta-Produto".equals(m.get(Mdl_Col_tetiquetas.s_tqu_nome_rep)))
                    .findFirst().ifPresent(layouts.getSelectionModel()::select);
            return null;
        });
        clicar(no(tela, "btn_imprimir"));
        assertEquals(1, paginasDoRelatorio("PRO-Etiqueta-Produto"));
        // Stock 2 of 5401 gives two labels, stock 0 of 5402 none; the staging rows are gone
        assertEquals(2L, valor("SELECT count(*) FROM prods WHERE prodcod = 5401"));
        assertEquals(0L, valor("SELECT count(*) FROM prods WHERE prodcod <> 5401"));
        esperar(() -> Long.valueOf(0).equals(valor("SELECT count(*) FROM tetiqacumulada")));
    }
}
