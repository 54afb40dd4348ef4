/*
 * Checks the CFOP table screen end to end. A code typed in the form is stored with its description
 * and then removed through the list's delete. A code that already exists is refused with an error,
 * and the form stays open. Each test first deletes its own code, so a row left by an earlier run
 * does not change the outcome.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaConsultaCFOPControllerTest extends TesteTabela {

    /** Include a CFOP listed in the CFOP file, then delete it from the list (its own code). */
    @Test
    void incluiEExcluiCfop() throws Exception {
        sql("DELETE FROM cfop WHERE s_cfo_codigo = '7.949'");
        Controller tela = abrir(EMenuItemPadrao.TABELA_CFOP);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro de CFOP");
        preencher(cadastro, "tf_cfop", "7.949", "tf_descricao", "G7 OUTRA SAIDA");
        clicar(cadastro, "btn_salvar");
        esperarFechar(cadastro);
        assertEquals("G7 OUTRA SAIDA", valor("SELECT s_cfo_descricao FROM cfop WHERE s_cfo_codigo = '7.949'"));

        // Searches by the code so the delete acts on the row just added.
        pesquisar(tela, "7.949");
        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir"), "OK");
        assertNull(valor("SELECT 1 FROM cfop WHERE s_cfo_codigo = '7.949'"));
    }

    /** A code already in the table is refused by the database: the error shows, the form stays open. */
    @Test
    void codigoRepetidoERecusado() throws Exception {
        sql("DELETE FROM cfop WHERE s_cfo_codigo = '6.949'");
        // The seeded row is what the save must collide with; its description is the only one
        // expected afterwards.
        sql("INSERT INTO cfop (s_cfo_codigo, s_cfo_codigo_cfo, s_cfo_descricao) VALUES ('6.949', '', 'G7 JA EXISTE')");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_CFOP, "btn_incluir", "Cadastro de CFOP");
        preencher(cadastro, "tf_cfop", "6.949", "tf_descricao", "G7 REPETIDO");
        clicar(cadastro, "btn_salvar");
        responder(esperarJanela("Erro ao salvar recurso."), "OK");
        assertTrue(noFx(cadastro::isShowing));
        // string_agg over every row with this code returns only the original description, which
        // shows there is neither a second row nor an overwrite.
        assertEquals("G7 JA EXISTE", valor("SELECT string_agg(s_cfo_descricao, ',') FROM cfop WHERE s_cfo_codigo = '6.949'"));
        // Removes the seeded row here, since the class has no @AfterEach.
        sql("DELETE FROM cfop WHERE s_cfo_codigo = '6.949'");
    }
}
