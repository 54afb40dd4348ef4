/*
 * A UI test that includes a brand through the brand table's form. Earlier rows with that
 * description are deleted first, so exactly one row is counted on every run.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaMarcaControllerTest extends TesteTabela {

    @Test
    void incluiMarca() throws Exception {
        sql("DELETE FROM tmarca WHERE cdesmarca = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_MARCA, "btn_incluir", "Cadastro de Marca");
        preencher(cadastro, "tf_descricao", "G7 TESTE");
        salvar(cadastro);
        assertEquals(1L, valor("SELECT count(*) FROM tmarca WHERE cdesmarca = 'G7 TESTE'"));
    }
}
