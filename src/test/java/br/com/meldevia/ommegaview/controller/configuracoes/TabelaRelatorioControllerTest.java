/*
 * Checks the reports table for tetiquetas of type 99. It alters the seeded report's description,
 * refuses a new name ending in .jrxml, accepts one ending in .jasper and stores it as type 99, and
 * deletes the seeded row. The seeded row and every description starting with "G8 " are removed
 * before and after.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * CADASTRAR_RELATORIOS: reports (tetiquetas of type 99) altered, included (only .jasper files)
 * and deleted.
 */
class TabelaRelatorioControllerTest extends TesteTela {

    @Test
    void alteraIncluiSoJasperEExclui() throws Exception {
        limpar();
        // Seeds report 8001 of type 99 so it can be found, altered and deleted.
        sql("INSERT INTO tetiquetas (i_tqu_codigo, i_tqu_tipo, s_tqu_nome_rep, s_tqu_descricao) VALUES (8001, 99, 'g8.jasper', 'G8 RELATORIO')");
        Controller tela = abrir(EMenuItemPadrao.CADASTRAR_RELATORIOS);
        pesquisar(tela, "tb_tetiquetas", "tf_pesquisar", "8001");
        clicar(no(tela, "btn_alterar"));
        // The edit window is found by its name field; the include window below is found the same
        // way.
        Stage alterar = janelaCom("tf_s_tqu_nome_rep");
        digitar(alterar, "tf_s_tqu_descricao", "G8 RELATORIO ALTERADO");
        clicarEm(alterar, "btn_salvar");
        Thread.sleep(500);
        // The name stays as it was, and only the description changes.
        assertEquals("g8.jasper/G8 RELATORIO ALTERADO", valor("SELECT s_tqu_nome_rep || '/' || s_tqu_descricao FROM tetiquetas WHERE i_tqu_codigo = 8001"));

        clicar(no(tela, "btn_incluir"));
        Stage novo = janelaCom("tf_s_tqu_nome_rep");
        digitar(novo, "tf_s_tqu_nome_rep", "g8novo.jrxml", "tf_s_tqu_descricao", "G8 NOVO");
        clicarEm(novo, "btn_salvar");
        // A .jrxml name is refused with this message, and the window stays open for correction.
        responder(esperarJanela("Preencha todos os campos corretamente."), "OK");
        digitar(novo, "tf_s_tqu_nome_rep", "g8novo.jasper");
        clicarEm(novo, "btn_salvar");
        Thread.sleep(500);
        // The new report is found by its name and was stored with type 99.
        assertEquals(99, valor("SELECT i_tqu_tipo FROM tetiquetas WHERE s_tqu_nome_rep = 'g8novo.jasper'"));

        // Searches again so that row 8001 is the one selected before the delete.
        pesquisar(tela, "tb_tetiquetas", "tf_pesquisar", "8001");
        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir"), "OK");
        Thread.sleep(300);
        assertNull(valor("SELECT 1 FROM tetiquetas WHERE i_tqu_codigo = 8001"));
    }

    @AfterEach
    void limpar() throws Exception {
        // Also removes the included report, found by its description prefix "G8 ".
        sql("DELETE FROM tetiquetas WHERE i_tqu_codigo = 8001 OR s_tqu_descricao LIKE 'G8 %'");
    }
}
