/*
 * UI tests of the department table. One includes a department with a colour picked in the form.
 * The other alters seeded department 7005, reached through the list search.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextInputControl;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaDepartamentosControllerTest extends TesteTabela {

    @Test
    void incluiDepartamento() throws Exception {
        sql("DELETE FROM tdepartamento WHERE cdesdepartamento = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_DEPARTAMENTO, "btn_incluir", "Cadastro de Departamento");
        preencher(cadastro, "tf_descricao", "G7 TESTE");
        // The picker is set through noFx. Color.RED is stored as the integer 0xFF0000, with full
        // red in the top byte of a 24-bit RGB value.
        noFx(() -> { ((ColorPicker) cadastro.getScene().lookup("#cp_cor")).setValue(Color.RED); return null; });
        salvar(cadastro);
        assertEquals(0xFF0000, valor("SELECT i_dep_cor FROM tdepartamento WHERE cdesdepartamento = 'G7 TESTE'"));
    }

    /** Alter opens the selected row by its integer code. */
    @Test
    void alteraDepartamento() throws Exception {
        sql("DELETE FROM tdepartamento WHERE ccoddepartamento = 7005");
        sql("INSERT INTO tdepartamento (ccoddepartamento, cdesdepartamento) VALUES (7005, 'G7 DEP ANTIGO')");
        Controller tela = abrir(EMenuItemPadrao.TABELA_DEPARTAMENTO);
        pesquisar(tela, "7005");
        clicar(no(tela, "btn_alterar"));
        Stage cadastro = esperarJanela("Cadastro de Departamento");
        // The form must open filled with the stored description, which shows alteration loaded row
        // 7005 by its integer code.
        assertEquals("G7 DEP ANTIGO", noFx(() -> ((TextInputControl) cadastro.getScene().lookup("#tf_descricao")).getText()));
        preencher(cadastro, "tf_descricao", "G7 DEP NOVO");
        confirmar(cadastro, "btn_salvar", "Sucesso ao alterar");
        // The new description must be stored under the same code 7005.
        assertEquals("G7 DEP NOVO", valor("SELECT cdesdepartamento FROM tdepartamento WHERE ccoddepartamento = 7005"));
    }
}
