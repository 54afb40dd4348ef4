/*
 * Includes an OS status through its form and checks that exactly one row with that description
 * exists, after removing any rows left under the same description by an earlier run.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaSituacaoOSControllerTest extends TesteTabela {

    @Test
    void incluiSituacao() throws Exception {
        sql("DELETE FROM situacao_ordem WHERE s_sit_descricao = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_SITUACAO_OS, "btn_incluir", "Cadastro de Situação OS");
        preencher(cadastro, "tf_situacao", "G7 TESTE");
        salvar(cadastro);
        // The 1L literal matches count(*), which is read back as a long.
        assertEquals(1L, valor("SELECT count(*) FROM situacao_ordem WHERE s_sit_descricao = 'G7 TESTE'"));
    }
}
