/*
 * UI tests of the supplier list. One test registers a supplier, finds it in the list, renames it
 * and deletes it, checking the afornecedor row after each step. The other test inserts two
 * suppliers with one CNPJ and edits the second one. Controls are reached through the helpers em,
 * digitar and escolher, and dialogs are answered by their titles.
 */
package br.com.meldevia.ommegaview.controller.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.digitar;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.em;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.escolher;
import static org.junit.jupiter.api.Assertions.*;

/**
 * LISTA_FORNECEDORES: a supplier registered, found in the list, altered and deleted.
 */
class ListaFornecedorControllerTest extends TesteTela {

    /**
     * Scans the rows on the JavaFX thread and selects the first one whose name equals nome
     * exactly. It returns false, leaving the selection alone, when no row matches. Package
     * visible.
     */
    static boolean selecionar(CustomTableView<Model> tb, String nome) throws Exception {
        return noFx(() -> {
            for (Model m : tb.getItems()) {
                if (nome.equals(m.get(Mdl_Col_afornecedor.cnomfornecedor))) {
                    tb.getSelectionModel().select(m);
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    void cadastraAlteraEExcluiFornecedor() throws Exception {
        // Clears a supplier left by an earlier run that failed before reaching its delete step,
        // since the CNPJ is fixed.
        sql("DELETE FROM afornecedor WHERE ccgcfornecedor = '40040040000181'");
        ListaFornecedorController tela = abrir(EMenuItemPadrao.LISTA_FORNECEDORES);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro de Fornecedor");
        ComboBoxValor<String, String> tipoPessoa = em(cadastro, "cb_dadosCadastrais_tipoPessoa");
        // escolher takes an item index, and the enum's ordinal is used as that index.
        escolher(tipoPessoa, ItemComboboxTipoPessoa.JURIDICA.ordinal());
        digitar(em(cadastro, "tf_dadosCadastrais_nome"), "G4 DISTRIBUIDORA");
        digitar(em(cadastro, "tf_dadosCadastrais_razaoSocial"), "G4 DISTRIBUIDORA LTDA");
        digitar(em(cadastro, "tf_dadosCadastrais_cep"), "88010000");
        digitar(em(cadastro, "tf_dadosCadastrais_endereco"), "RUA DAS FLORES, 40");
        digitar(em(cadastro, "tf_dadosCadastrais_bairro"), "CENTRO");
        digitar(em(cadastro, "tf_dadosCadastrais_cnpj"), "40040040000181");
        digitar(em(cadastro, "tf_dadosCadastrais_ie"), "251040003");
        clicar(em(cadastro, "btn_salvar"));
        responder(esperarJanela("Sucesso ao salvar registro."), "OK");
        // City FLORIANOPOLIS and UF SC were never typed; the test expects them filled from CEP
        // 88010000. Type 'J' follows from choosing JURIDICA.
        Object codigo = valor("SELECT ccodfornecedor FROM afornecedor WHERE ccgcfornecedor = '40040040000181' AND cnomfornecedor = 'G4 DISTRIBUIDORA' "
                + "AND cendfornecedor = 'RUA DAS FLORES, 40' AND ccidfornecedor = 'FLORIANOPOLIS' AND cuffornecedor = 'SC' AND ccepfornecedor = '88010000' AND ctipforncedor = 'J'");
        assertNotNull(codigo, "supplier saved with the CEP's city and UF");

        CustomTableView<Model> tb = no(tela, "tb_fornecedor");
        assertTrue(selecionar(tb, "G4 DISTRIBUIDORA"), "listed");
        clicar(no(tela, "btn_alterar"));
        cadastro = esperarJanela("Cadastro de Fornecedor");
        digitar(em(cadastro, "tf_dadosCadastrais_nome"), "G4 DISTRIBUIDORA NOVA");
        clicar(em(cadastro, "btn_salvar"));
        responder(esperarJanela("Sucesso ao alterar registro."), "OK");
        assertEquals("G4 DISTRIBUIDORA NOVA", valor("SELECT cnomfornecedor FROM afornecedor WHERE ccodfornecedor = ?", codigo));

        // The list must already show the new name, or selection fails and so does the assertion.
        assertTrue(selecionar(tb, "G4 DISTRIBUIDORA NOVA"));
        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir registro."), "OK");
        assertNull(valor("SELECT ccodfornecedor FROM afornecedor WHERE ccodfornecedor = ?", codigo));
    }

    /** Two suppliers of one CNPJ: altering the second one warns of the first. */
    @Test
    void alterarAvisaOutroFornecedorDoMesmoCnpj() throws Exception {
        // Codes 4101 and 4102 get identical data and the same CNPJ, 11222333000181. Only the name
        // differs: H4 4101 and H4 4102.
        sql("DELETE FROM afornecedor WHERE ccodfornecedor IN (4101, 4102)");
        for (int codigo : new int[]{4101, 4102}) {
            sql("INSERT INTO afornecedor (ccodfornecedor, cnomfornecedor, crazfornecedor, cendfornecedor, cbaifornecedor, ccidfornecedor, "
                    + "ccepfornecedor, cuffornecedor, ccgcfornecedor, cinsfornecedor, ctipforncedor) VALUES (?, ?, 'H4 LTDA', 'RUA A, 1', "
                    + "'CENTRO', 'FLORIANOPOLIS', '88010000', 'SC', '11222333000181', '251040003', 'J')", codigo, "H4 " + codigo);
        }
        ListaFornecedorController tela = abrir(EMenuItemPadrao.LISTA_FORNECEDORES);
        assertTrue(selecionar(no(tela, "tb_fornecedor"), "H4 4102"));
        clicar(no(tela, "btn_alterar"));
        // The second supplier is saved unchanged. The dialog expected is the one naming the other
        // supplier's code, 4101, and it is answered with Não.
        clicar(em(esperarJanela("Cadastro de Fornecedor"), "btn_salvar"));
        responder(esperarJanela("Código: 4101"), "Não");
    }
}
