/*
 * A UI test that includes a material through the material table's form. Rows with the same
 * description are deleted first, so the single-row count holds when the test runs again.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaMaterialControllerTest extends TesteTabela {

    @Test
    void incluiMaterial() throws Exception {
        sql("DELETE FROM tmaterial WHERE s_tmat_descricao = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_MATERIAL, "btn_incluir", "Cadastro de Material");
        preencher(cadastro, "tf_descricao", "G7 TESTE");
        salvar(cadastro);
        assertEquals(1L, valor("SELECT count(*) FROM tmaterial WHERE s_tmat_descricao = 'G7 TESTE'"));
    }
}
