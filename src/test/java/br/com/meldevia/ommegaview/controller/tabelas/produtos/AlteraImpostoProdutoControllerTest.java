/*
 * A UI test of the bulk tax-change screen. Products 6301 and 6302 are listed by a code range and
 * changed through the CST/CSOSN, taxation and NCM buttons. Each change goes through
 * salvarConfirmando, which answers a confirmation and then a success message. Two final queries
 * check that both products received every change.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.trollcomponent.CustomTableView;

import javafx.scene.control.CheckBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AlteraImpostoProdutoControllerTest extends TesteTabela {

    /** Two products listed by code range get a CST for SC, a tributação and an NCM through the three buttons. */
    @Test
    void alteraDadosDosProdutosDaFaixa() throws Exception {
        // The range's CST rows are cleared together with the products, so the count of 2 at the
        // end only sees rows this run creates.
        sql("DELETE FROM cstestado WHERE i_cst_codigo_apr BETWEEN 6301 AND 6302");
        sql("DELETE FROM aprodutos WHERE ccodproduto BETWEEN 6301 AND 6302");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto) VALUES (6301, 'G2 ALICATE', 'UN'), (6302, 'G2 SERROTE', 'UN')");
        // The taxation and NCM rows are not deleted, so ON CONFLICT DO NOTHING keeps a rerun from
        // failing on them.
        sql("INSERT INTO ttributacao (ccodtributacao, cdestributacao, cicmtributacao) VALUES (6301, 'G2 TRIB 17', 17) ON CONFLICT DO NOTHING");
        sql("INSERT INTO ncm (i_ncm_codigo, i_ncm_nome) VALUES (82032000, 'G2 ALICATES') ON CONFLICT DO NOTHING");

        AlteraImpostoProdutoController tela = abrir(AlteraImpostoProdutoController.class);
        preencher(tela.getStage(), "tf_produtoDe", "6301", "tf_produtoAte", "6302");
        CustomTableView<?> tabela = no(tela, "tb_produto");
        // Both products of the 6301 to 6302 range must be listed before any change is made.
        assertEquals(2, noFx(() -> tabela.getItems().size()));

        clicar(no(tela, "btn_alterarCstCsosn"));
        Stage cst = esperarJanela("Altera CST/CSOSN");
        preencher(cst, "tf_cst", "060");
        // Ticking the SC box is what gives the saved CST rows s_cst_uf 'SC', which the first final
        // count requires.
        noFx(() -> { ((CheckBox) cst.getScene().lookup("#chb_sc")).setSelected(true); return null; });
        salvarConfirmando(cst);

        clicar(no(tela, "btn_alterarTributacaoProduto"));
        Stage tributacao = esperarJanela("Altera Tributa\u00e7\u00e3o Produto");
        preencher(tributacao, "tf_tributacao", "6301");
        salvarConfirmando(tributacao);

        clicar(no(tela, "btn_alterarNCM"));
        Stage ncm = esperarJanela("Altera\u00e7\u00e3o de NCM");
        preencher(ncm, "tf_ncm", "82032000");
        salvarConfirmando(ncm);

        assertEquals(2L, valor("SELECT count(*) FROM cstestado WHERE i_cst_codigo_apr BETWEEN 6301 AND 6302 AND s_cst_uf = 'SC' AND s_cst_cst = '060'"));
        assertEquals(2L, valor("SELECT count(*) FROM aprodutos WHERE ccodproduto BETWEEN 6301 AND 6302 AND ctriproduto = 6301 AND i_apr_codigo_cnm = 82032000"));
    }

    /** Saves and answers the question and the success message. */
    private static void salvarConfirmando(Stage janela) throws Exception {
        // Used for each of the three change forms. It waits for the question, then for the success
        // message, in that order.
        clicar(janela, "btn_salvar");
        responder(esperarJanela("Tem certeza que deseja continuar?"), "Sim");
        responder(esperarJanela("Sucesso ao salvar"), "OK");
    }
}
