package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LISTA_PRECOS: the price list shows the products marked for it, with their prices and joined
 * descriptions, searched by code.
 */
class ListaPrecoProdutosControllerTest extends TesteTela {

    @Test
    void listaSoProdutosDaListaDePrecos() throws Exception {
        sql("DELETE FROM aprodutos WHERE ccodproduto BETWEEN 5201 AND 5203");
        sql("INSERT INTO tgrupo (ccodgrupo, cdesgrupo) VALUES (5201, 'G5 TINTAS') ON CONFLICT DO NOTHING");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, cgruporduto, cpveproduto, ctab1produto, clistaprecos) VALUES "
                + "(5201, 'G5 TINTA', 'GL', 5201, 80, 75, 0), (5202, 'G5 FORA DA LISTA', 'UN', 0, 5, 0, 1), (5203, 'G5 PINCEL', 'UN', 0, 7.5, 0, 0)");

        ListaPrecoProdutosController tela = abrir(EMenuItemPadrao.LISTA_PRECOS);
        TextFieldValor<String> pesquisa = no(tela, "tf_pesquisa");
        noFx(() -> {
            // Search by the sort column (code) from 5201 on
            pesquisa.setText("5201");
            pesquisa.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        CustomTableView<Model> tabela = no(tela, "tb_produtos");
        List<Model> linhas = noFx(() -> tabela.getItems().stream()
                .filter(m -> m.getInteger(Mdl_Col_aprodutos.ccodproduto) <= 5203).toList());
        assertEquals(List.of(5201, 5203), linhas.stream().map(m -> m.getInteger(Mdl_Col_aprodutos.ccodproduto)).toList());
        assertEquals("G5 TINTAS", linhas.get(0).get(Mdl_Col_tgrupo.cdesgrupo));
        assertEquals(75.0, linhas.get(0).getDouble(Mdl_Col_aprodutos.ctab1produto));
        assertEquals("7,50", noFx(() -> tabela.getColumns().stream()
                .filter(c -> "tb_produtos_col_precoVenda".equals(c.getId())).findFirst().get().getCellData(1)));
    }

    @Test
    void mostraInativosComAConfiguracao() throws Exception {
        sql("DELETE FROM aprodutos WHERE ccodproduto BETWEEN 5211 AND 5212");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, cpveproduto, clistaprecos, csitproduto) VALUES "
                + "(5211, 'G5 ROLO', 'UN', 12, 0, 0), (5212, 'G5 ROLO VELHO', 'UN', 9, 0, 1)");
        int mostraInativos = Globais.getInteger(Glo.mostra_inativ_lista_precos);
        Globais.set(Glo.mostra_inativ_lista_precos, 1);
        try {
            ListaPrecoProdutosController tela = abrir(EMenuItemPadrao.LISTA_PRECOS);
            TextFieldValor<String> pesquisa = no(tela, "tf_pesquisa");
            noFx(() -> {
                pesquisa.setText("5211");
                pesquisa.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
                return null;
            });
            CustomTableView<Model> tabela = no(tela, "tb_produtos");
            assertEquals(List.of(5211, 5212), noFx(() -> tabela.getItems().stream()
                    .map(m -> m.getInteger(Mdl_Col_aprodutos.ccodproduto)).filter(c -> c <= 5212).toList()));
        } finally {
            Globais.set(Glo.mostra_inativ_lista_precos, mostraInativos);
        }
    }
}
