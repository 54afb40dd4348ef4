/*
 * A UI test of the NCM table. It includes NCM 70071100 through its form, reopens it from the list,
 * and adds an MVA for destination PR through the MVA sub-form. The mvaestado rows are deleted
 * before the NCM itself, so reruns begin with neither.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.math.BigDecimal;

import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaCodigoNCMControllerTest extends TesteTabela {

    /** Include an NCM, reopen it from the list (text key) and add an MVA by state to it. */
    @Test
    void incluiNcmEMva() throws Exception {
        sql("DELETE FROM mvaestado WHERE s_mva_ncm = '70071100'");
        sql("DELETE FROM ncm WHERE i_ncm_codigo = 70071100");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_NCM, "btn_incluir", "Cadastro de NCM");
        preencher(cadastro, "tf_ncm_i_ncm_codigo", "70071100", "ta_descricao_i_ncm_nome", "G7 VIDRO", "tf_mva_n_ncm_mva", "35");
        salvar(cadastro);
        assertEquals("G7 VIDRO", valor("SELECT i_ncm_nome FROM ncm WHERE i_ncm_codigo = 70071100"));

        Controller tela = abrir(EMenuItemPadrao.TABELA_NCM);
        pesquisar(tela, "70071100");
        clicar(no(tela, "btn_alterar"));
        Stage alterar = esperarJanela("Cadastro de NCM");
        clicar(alterar, "btn_addMva");
        Stage mva = esperarJanela("Cadastro MVA Ajust\u00e1vel");
        preencher(mva, "cb_s_mva_uf_destino", "PR", "tf_n_mva_valor", "40");
        salvar(mva);
        // The alteration window's MVA table must show the one new row while the form is still
        // open.
        assertEquals(1, noFx(() -> ((TableView<?>) alterar.getScene().lookup("#tb_mvaestado")).getItems().size()));
        // compareTo ignores scale, so 40 matches the stored value whatever number of decimals the
        // column keeps.
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) valor("SELECT n_mva_valor FROM mvaestado WHERE s_mva_ncm = '70071100' AND s_mva_uf_destino = 'PR'")));
    }
}
