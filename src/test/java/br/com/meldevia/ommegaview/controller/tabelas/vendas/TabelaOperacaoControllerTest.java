/*
 * Walks a new sale operation through the operations screen. A first save with only the description
 * is refused. A second save is accepted once every CFOP combo has its first entry selected. A
 * later rename keeps the stored CFOPs. limpar runs at the start and after the test, removing every
 * operation whose description starts with 'G8 '.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_OPERACOES: a new sale operation (an exit) needs its ten CFOPs, from
 * data/tabelas/cfop.txt; altered, it keeps them.
 */
class TabelaOperacaoControllerTest extends TesteTela {

    @Test
    void incluiComCfopsEAltera() throws Exception {
        // Clears a row left by an interrupted earlier run.
        limpar();
        Controller tela = abrir(EMenuItemPadrao.TABELA_OPERACOES);
        clicar(no(tela, "btn_incluir"));
        Stage novo = esperarJanela("Cadastro de Operação");
        digitar(novo, "tf_cdesnatureza", "G8 OPERACAO");
        clicarEm(novo, "btn_salvar");
        // A fixed pause before querying, as no message is awaited after the refused save.
        Thread.sleep(300);
        // No row must exist yet, since the save without CFOPs may not insert.
        assertNull(valor("SELECT 1 FROM tnaturezaoperacao WHERE cdesnatureza = 'G8 OPERACAO'"));
        noFx(() -> {
            // Selects the first entry of every combo whose id ends in _cfop, found by style class,
            // so the test does not depend on how many such combos the form has.
            novo.getScene().getRoot().lookupAll(".combo-box").stream().filter(no -> no.getId() != null && no.getId().endsWith("_cfop"))
                    .forEach(no -> ((ComboBox<?>) no).getSelectionModel().selectFirst());
            return null;
        });
        clicarEm(novo, "btn_salvar");
        responder(esperarJanela("Sucesso ao salvar"), "OK");
        // Reused after the rename; LIKE 'G8 %' matches both the original and the altered
        // description.
        String cfops = "SELECT cdesnatureza || '/' || cexsnatureza || '/' || s_tna_codigo_dento_estado_cfop || '/' || s_tna_codigo_servico_fora_estado_cfop FROM tnaturezaoperacao WHERE cdesnatureza LIKE 'G8 %'";
        // Expected value: S in cexsnatureza, then the codes 1.101 and 2.101 stored from the
        // combos' first entries.
        assertEquals("G8 OPERACAO/S/1.101/2.101", valor(cfops));

        // Searches by the generated code so the alter button acts on this operation.
        pesquisar(tela, "tb_tnaturezaoperacao", "tf_pesquisa", valor("SELECT i_tna_codigo_operacao FROM tnaturezaoperacao WHERE cdesnatureza = 'G8 OPERACAO'").toString());
        clicar(no(tela, "btn_alterar"));
        Stage alterar = esperarJanela("Cadastro de Operação");
        digitar(alterar, "tf_cdesnatureza", "G8 OPERACAO ALTERADA");
        clicarEm(alterar, "btn_salvar");
        responder(esperarJanela("Sucesso ao alterar"), "OK");
        // Only the description changes; the CFOP part must match the value stored at inclusion.
        assertEquals("G8 OPERACAO ALTERADA/S/1.101/2.101", valor(cfops));
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM tnaturezaoperacao WHERE cdesnatureza LIKE 'G8 %'");
    }
}
