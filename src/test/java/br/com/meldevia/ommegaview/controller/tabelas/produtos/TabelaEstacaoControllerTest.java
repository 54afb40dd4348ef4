/*
 * A UI test that includes a station through the station table's form and expects exactly one row
 * with that description. Earlier rows with it are deleted first, so the count holds on reruns.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaEstacaoControllerTest extends TesteTabela {

    @Test
    void incluiEstacao() throws Exception {
        sql("DELETE FROM testacao WHERE s_tes_descricao = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_ESTACAO, "btn_incluir", "Cadastro de Estação");
        preencher(cadastro, "tf_descricao", "G7 TESTE");
        salvar(cadastro);
        assertEquals(1L, valor("SELECT count(*) FROM testacao WHERE s_tes_descricao = 'G7 TESTE'"));
    }
}
