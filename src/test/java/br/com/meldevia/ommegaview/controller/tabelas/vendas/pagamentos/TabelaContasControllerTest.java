/*
 * Saves an account through its form with an accounting number, a ledger account, origin 'Front'
 * and the results checkbox ticked, then reads the stored values back as one concatenated string.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.scene.control.CheckBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaContasControllerTest extends TesteTabela {

    @Test
    void incluiConta() throws Exception {
        sql("DELETE FROM acontas WHERE cnomeconta = 'G7 CONTA'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_CONTAS, "btn_incluir", "Cadastro Contas");
        preencher(cadastro, "tf_nome", "G7 CONTA", "tf_nContabilidade", "7003", "tf_contaContabil", "1101", "cb_origemLancamentos", "Front");
        // The checkbox is looked up by id and set on the FX thread, since preencher is given only
        // the text and combo fields.
        noFx(() -> { ((CheckBox) cadastro.getScene().lookup("#chb_participaResultados")).setSelected(true); return null; });
        salvar(cadastro);
        // '7003 1101 1 1' is the two numbers typed, cparticipaconta 1 from the ticked checkbox,
        // and tipo_conta 1.
        assertEquals("7003 1101 1 1", valor("SELECT i_aco_numero_contabil || ' ' || s_aco_conta_contabil || ' ' || cparticipaconta || ' ' || tipo_conta FROM acontas WHERE cnomeconta = 'G7 CONTA'"));
    }
}
