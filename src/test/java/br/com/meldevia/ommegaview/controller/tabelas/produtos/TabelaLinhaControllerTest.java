/*
 * A UI test that includes a line with a table commission, a discount range and a rate field, then
 * reads three of the stored decimals back.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.math.BigDecimal;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaLinhaControllerTest extends TesteTabela {

    @Test
    void incluiLinhaComFaixaDeComissao() throws Exception {
        sql("DELETE FROM tlinha WHERE cdeslinha = 'G7 TESTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_LINHA, "btn_incluir", "Cadastro de Linha");
        // Values are typed with a decimal comma, so 2,5 must be stored as 2.5. The checks below
        // use compareTo, which passes whatever scale the columns keep.
        preencher(cadastro, "tf_descricao", "G7 TESTE", "tf_comi_tab", "2,5", "tf_comi_des1", "1",
                "tf_des1_de", "5", "tf_des1_ate", "10", "tf_i_ali_comissao_8", "0,5");
        salvar(cadastro);
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) valor("SELECT comi_tab FROM tlinha WHERE cdeslinha = 'G7 TESTE'")));
        // des1_ate was typed as 10 and must equal BigDecimal.TEN.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) valor("SELECT des1_ate FROM tlinha WHERE cdeslinha = 'G7 TESTE'")));
        assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) valor("SELECT i_ali_comissao_8 FROM tlinha WHERE cdeslinha = 'G7 TESTE'")));
    }
}
