/*
 * A UI test of the taxation table. A taxation is included with values on both tabs, and its stored
 * CST fields are read back in one concatenated query. It is then reopened from the list by its
 * code and renamed.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaTributacaoProdutosControllerTest extends TesteTabela {

    /**
     * A taxation passing the CST rules of both tabs; CSTs are saved without the dot, the untouched
     * ones as "000", so the record opens again for alteration.
     */
    @Test
    void incluiEAlteraTributacao() throws Exception {
        sql("DELETE FROM ttributacao WHERE cdestributacao LIKE 'G7 TRIBUTACAO%'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_TRIBUTACAO, "btn_incluir", "Cadastro de Tributa\u00e7\u00e3o");
        // tf_csittributacao is typed as 0.60 and must be stored as 060. The purchase and
        // consumption CSTs are left untouched and must be stored as 000.
        preencher(cadastro, "tf_cdestributacao", "G7 TRIBUTACAO", "tf_cicmtributacao", "17", "tf_csittributacao", "0.60",
                "tf_i_atr_csosn", "102", "tf_i_atr_csosn_consumo", "102",
                "tf_i_atr_cst_ipi", "53", "tf_s_atr_cod_enquadramento_ipi", "999",
                "tf_i_atr_cst_pis", "01", "tf_n_atr_perc_pis", "1,65", "tf_i_atr_cst_cofins", "01", "tf_n_atr_perc_cofins", "7,6",
                "tf_s_atr_cst_ipi_compra", "03", "tf_s_atr_cst_pis_compra", "50", "tf_s_atr_cst_cofins_compra", "50");
        salvar(cadastro);
        // Traced in column order, the row reads 060, 000, 000, then CSOSN 102, IPI CST 53, PIS CST
        // 1 for the 01 typed, and PIS rate 1.6500 for the 1,65 typed.
        assertEquals("060 000 000 102 53 1 1.6500", valor("SELECT csittributacao || ' ' || s_atr_cst_compra || ' ' || s_atr_cst_consumo || ' ' || i_atr_csosn"
                + " || ' ' || i_atr_cst_ipi || ' ' || i_atr_cst_pis || ' ' || n_atr_perc_pis FROM ttributacao WHERE cdestributacao = 'G7 TRIBUTACAO'"));

        Controller tela = abrir(EMenuItemPadrao.TABELA_TRIBUTACAO);
        // The code is not typed in the form, so it is read from the database and searched as text.
        pesquisar(tela, valor("SELECT ccodtributacao FROM ttributacao WHERE cdestributacao = 'G7 TRIBUTACAO'").toString());
        clicar(no(tela, "btn_alterar"));
        Stage alterar = esperarJanela("Cadastro de Tributa\u00e7\u00e3o");
        // The stored 060 must show again as 0.60 in the form.
        assertEquals("0.60", noFx(() -> ((TextInputControl) alterar.getScene().lookup("#tf_csittributacao")).getText()));
        preencher(alterar, "tf_cdestributacao", "G7 TRIBUTACAO 2");
        confirmar(alterar, "btn_salvar", "Sucesso ao alterar");
        // After the second save the CST still reads 060 under the new description.
        assertEquals("060", valor("SELECT csittributacao FROM ttributacao WHERE cdestributacao = 'G7 TRIBUTACAO 2'"));
    }
}
