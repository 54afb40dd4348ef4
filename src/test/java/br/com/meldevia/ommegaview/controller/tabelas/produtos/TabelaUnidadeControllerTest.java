/*
 * A UI test of the unit table, where the description text is the key. A unit is included, found in
 * the list by that text and renamed from G7U to G7V.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaUnidadeControllerTest extends TesteTabela {

    /** The unit is keyed by its text: insert, then an update that renames the key. */
    @Test
    void incluiEAlteraUnidade() throws Exception {
        // Both keys are deleted first, so neither the insert nor the rename meets a row left by an
        // earlier run.
        sql("DELETE FROM tunidadeproduto WHERE d_tun_descricao IN ('G7U', 'G7V')");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_UNIDADE, "btn_incluir", "Cadastro de Unidade");
        preencher(cadastro, "tf_descricao", "G7U", "tf_complemento", "G7 UNIDADE");
        salvar(cadastro);
        assertEquals("G7 UNIDADE", valor("SELECT s_tun_complemento_desc FROM tunidadeproduto WHERE d_tun_descricao = 'G7U'"));

        Controller tela = abrir(EMenuItemPadrao.TABELA_UNIDADE);
        pesquisar(tela, "G7U");
        clicar(no(tela, "btn_alterar"));
        Stage alterar = esperarJanela("Cadastro de Unidade");
        preencher(alterar, "tf_descricao", "G7V");
        confirmar(alterar, "btn_salvar", "Sucesso ao alterar");
        // The complement must move with the renamed key, and no row may be left under the old one.
        assertEquals("G7 UNIDADE", valor("SELECT s_tun_complemento_desc FROM tunidadeproduto WHERE d_tun_descricao = 'G7V'"));
        assertNull(valor("SELECT 1 FROM tunidadeproduto WHERE d_tun_descricao = 'G7U'"));
    }
}
