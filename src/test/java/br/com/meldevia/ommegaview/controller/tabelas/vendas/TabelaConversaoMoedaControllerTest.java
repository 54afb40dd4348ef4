/*
 * Covers the currency conversion screen. A currency entered with a comma-decimal rate and the
 * inverse-calculation switch on is stored with that rate and flag. A seeded currency is then
 * removed with the list's delete, found by a search on its name.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;

import java.math.BigDecimal;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaConversaoMoedaControllerTest extends TesteTabela {

    @Test
    void incluiMoeda() throws Exception {
        sql("DELETE FROM tmoeda_conversao WHERE s_mdc_moeda = 'G7 EUR'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_CONVERSAO_MOEDA, "btn_incluir", "Cadastro de Moeda");
        // The rate is typed with a comma as decimal separator and must reach the database as
        // 5.4321.
        preencher(cadastro, "tf_moeda", "G7 EUR", "tf_valorCambio", "5,4321");
        // The switch is not a text field, so it is looked up by id and set on the FX thread.
        noFx(() -> { ((CustomToggleSwitch) cadastro.getScene().lookup("#ts_calculoInverso")).setSelected(true); return null; });
        clicar(cadastro, "btn_salvar");
        esperarFechar(cadastro);
        // Uses compareTo instead of equals, because BigDecimal.equals also compares scale, which
        // the stored value need not share.
        assertEquals(0, new BigDecimal("5.4321").compareTo((BigDecimal) valor("SELECT n_mdc_valor_cambio FROM tmoeda_conversao WHERE s_mdc_moeda = 'G7 EUR'")));
        // The switch set above is stored as 1.
        assertEquals(1, valor("SELECT i_mdc_cambio_inverso FROM tmoeda_conversao WHERE s_mdc_moeda = 'G7 EUR'"));
    }

    /** The list's own delete. */
    @Test
    void excluiMoeda() throws Exception {
        // Fixed code 7004 lets the insert below run again on each run once the old row is removed.
        sql("DELETE FROM tmoeda_conversao WHERE i_mdc_codigo = 7004");
        sql("INSERT INTO tmoeda_conversao (i_mdc_codigo, s_mdc_moeda, n_mdc_valor_cambio) VALUES (7004, 'G7 USD', 5)");
        Controller tela = abrir(EMenuItemPadrao.TABELA_CONVERSAO_MOEDA);
        pesquisar(tela, "G7 USD");
        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir"), "OK");
        assertNull(valor("SELECT 1 FROM tmoeda_conversao WHERE i_mdc_codigo = 7004"));
    }
}
