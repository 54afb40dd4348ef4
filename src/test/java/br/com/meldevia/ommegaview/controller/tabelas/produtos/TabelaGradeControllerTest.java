/*
 * UI tests of the grade table. One includes a grade through its own include button. The other
 * includes an option that must attach to the grade selected in the list. The second test seeds
 * grade 7002 and clears its options first.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_grade;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;

import javafx.scene.control.TableColumn;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaGradeControllerTest extends TesteTabela {

    @Test
    void incluiGrade() throws Exception {
        sql("DELETE FROM grade WHERE s_gra_descricao = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_GRADE, "btn_incluir_grade", "Cadastro Grade");
        preencher(cadastro, "tf_descricao", "G7 TESTE");
        salvar(cadastro);
        assertEquals(1L, valor("SELECT count(*) FROM grade WHERE s_gra_descricao = 'G7 TESTE'"));
    }

    /** An option belongs to the grade selected in the list. */
    @Test
    void incluiOpcaoDaGradeSelecionada() throws Exception {
        // The options are deleted before their grade, so a rerun starts with none for 7002.
        sql("DELETE FROM opc_grade WHERE i_ogr_codigo_gra = 7002");
        sql("DELETE FROM grade WHERE i_gra_codigo = 7002");
        sql("INSERT INTO grade (i_gra_codigo, s_gra_descricao) VALUES (7002, 'G7 GRADE')");
        Controller tela = abrir(EMenuItemPadrao.TABELA_GRADE);
        CustomTableView<Model> grades = no(tela, "tb_grade");
        // newest codes first, as a click on the code header does
        noFx(() -> { grades.getColumns().get(0).setSortType(TableColumn.SortType.DESCENDING); return null; });
        assertEquals(7002, noFx(() -> grades.getItem().getInteger(Mdl_Col_grade.i_gra_codigo)));
        clicar(no(tela, "btn_incluir_opcgrade"));
        Stage opcao = esperarJanela("Cadastro Opções Grade");
        preencher(opcao, "tf_descricao", "G7 P");
        salvar(opcao);
        // The option is checked in the database here and in the options list shown for the
        // selected grade below.
        assertEquals("G7 P", valor("SELECT s_ogr_descricao FROM opc_grade WHERE i_ogr_codigo_gra = 7002"));
        CustomTableView<Model> opcoes = no(tela, "tb_opcgrade");
        assertEquals(1, noFx(() -> opcoes.getItems().size()));
    }
}
