/*
 * A UI test that includes a group through the group table's form. Earlier rows with the same
 * description are deleted first, so the single-row count holds when rerun.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaGrupoControllerTest extends TesteTabela {

    @Test
    void incluiGrupo() throws Exception {
        sql("DELETE FROM tgrupo WHERE cdesgrupo = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_GRUPO, "btn_incluir", "Cadastro de Grupo");
        preencher(cadastro, "tf_descricao", "G7 TESTE");
        salvar(cadastro);
        assertEquals(1L, valor("SELECT count(*) FROM tgrupo WHERE cdesgrupo = 'G7 TESTE'"));
    }
}
