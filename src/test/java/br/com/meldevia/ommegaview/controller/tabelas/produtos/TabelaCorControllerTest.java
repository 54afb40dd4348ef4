/*
 * UI tests of the colour table. One includes a colour through its form and counts the saved rows.
 * The other seeds colour 7001, finds it by code in the list and deletes it after the confirmation
 * question.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tcor;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaCorControllerTest extends TesteTabela {

    @Test
    void incluiCor() throws Exception {
        // Deleting by description first keeps the count at one on reruns.
        sql("DELETE FROM tcor WHERE s_tco2_descricao = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_COR, "btn_incluir", "Cadastro de Cor");
        preencher(cadastro, "tf_descricao", "G7 TESTE");
        salvar(cadastro);
        assertEquals(1L, valor("SELECT count(*) FROM tcor WHERE s_tco2_descricao = 'G7 TESTE'"));
    }

    /** The shared list path: search by code, delete with confirmation. */
    @Test
    void pesquisaEExclui() throws Exception {
        // The seeded code is cleared first, so the insert does not collide with a row left by an
        // earlier run.
        sql("DELETE FROM tcor WHERE i_tco2_codigo = 7001");
        sql("INSERT INTO tcor (i_tco2_codigo, s_tco2_descricao) VALUES (7001, 'G7 COR')");
        Controller tela = abrir(EMenuItemPadrao.TABELA_COR);
        CustomTableView<Model> tabela = no(tela, "tb_cor");
        pesquisar(tela, "7001");
        // The row read from the table after the search must be the seeded colour, showing the
        // search by code found it.
        assertEquals("G7 COR", noFx(() -> tabela.getItem().get(Mdl_Col_tcor.s_tco2_descricao)));

        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir"), "OK");
        // After the deletion no row may remain, so the single-value query gives null.
        assertNull(valor("SELECT 1 FROM tcor WHERE i_tco2_codigo = 7001"));
    }
}
