/*
 * A UI test that includes an indication source through the indication table's form and checks that
 * exactly one fonte_indicacao row with that description is saved.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaIndicacaoControllerTest extends TesteTabela {

    @Test
    void incluiIndicacao() throws Exception {
        // Rows left by an earlier run are deleted first, so the count stays at one when the test
        // runs again on the same database.
        sql("DELETE FROM fonte_indicacao WHERE s_fon_descricao = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_INDICACAO, "btn_incluir", "Cadastro de Indicação");
        preencher(cadastro, "tf_descricao", "G7 TESTE");
        salvar(cadastro);
        assertEquals(1L, valor("SELECT count(*) FROM fonte_indicacao WHERE s_fon_descricao = 'G7 TESTE'"));
    }
}
