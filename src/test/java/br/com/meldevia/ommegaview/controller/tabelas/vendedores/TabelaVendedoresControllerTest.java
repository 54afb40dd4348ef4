/*
 * Tests the sellers screen. An inactive seller saved through the form is absent from the list
 * until its situation filter is set to 'Inativos'. Altering a seller's name leaves the address,
 * which the form does not show, as stored. Each test first deletes rows left by earlier runs under
 * its own names.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendedores;

import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;

import java.math.BigDecimal;

import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaVendedoresControllerTest extends TesteTabela {

    /** An inactive seller: saved, then shown by the list's "Inativos" filter only. */
    @Test
    void incluiVendedorInativo() throws Exception {
        sql("DELETE FROM tvendedores WHERE cnomvendedor = 'G7 VENDEDOR'");
        Controller tela = abrir(EMenuItemPadrao.TABELA_VENDEDORES);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro de Vendedor");
        preencher(cadastro, "tf_nome", "G7 VENDEDOR", "tf_empresa", "1", "cb_situacao", "Inativo",
                "tf_comissaoGeralVendas", "5", "tf_valorMetaMensal", "1.500,00");
        // Typing company code 1 fills the lb_empresa label with that company's name before the
        // save.
        assertEquals("OMMEGA LOJA TESTE", noFx(() -> ((Label) cadastro.getScene().lookup("#lb_empresa")).getText()));
        salvar(cadastro);
        // '1 0 5' is company 1, situation 0 for Inativo, and the commission cast to int to drop
        // its decimals.
        assertEquals("1 0 5", valor("SELECT cempvendedor || ' ' || i_tve_situacao_vendedor || ' ' || comi_geral::int FROM tvendedores WHERE cnomvendedor = 'G7 VENDEDOR'"));
        // The goal typed as '1.500,00' uses dot grouping and comma decimals and must be stored as
        // 1500; compareTo ignores scale.
        assertEquals(0, new BigDecimal(1500).compareTo((BigDecimal) valor("SELECT i_tve_meta_mensal FROM tvendedores WHERE cnomvendedor = 'G7 VENDEDOR'")));

        CustomTableView<Model> tabela = no(tela, "tb_vendedores");
        // The new inactive seller is absent under the list's initial filter.
        assertFalse(nomes(tabela).contains("G7 VENDEDOR"));
        preencher(tela.getStage(), "cb_situacao", "Inativos");
        assertTrue(nomes(tabela).contains("G7 VENDEDOR"));
    }

    /** Altering a seller keeps what the form does not show, such as the address. */
    @Test
    void alteraVendedorMantemEndereco() throws Exception {
        sql("DELETE FROM tvendedores WHERE cnomvendedor LIKE 'G7 ENDERECO%'");
        // RETURNING gives the generated code, which is then used to search the list.
        Object codigo = valor("INSERT INTO tvendedores (cnomvendedor, cempvendedor, i_tve_situacao_vendedor, cendvendedor) VALUES ('G7 ENDERECO', 1, 1, 'RUA G7') RETURNING ccodvendedor");
        Controller tela = abrir(EMenuItemPadrao.TABELA_VENDEDORES);
        pesquisar(tela, codigo.toString());
        clicar(no(tela, "btn_alterar"));
        Stage cadastro = esperarJanela("Cadastro de Vendedor");
        preencher(cadastro, "tf_nome", "G7 ENDERECO ALTERADO");
        confirmar(cadastro, "btn_salvar", "Sucesso ao alterar");
        // The address was never in the form, so the save must leave it as inserted.
        assertEquals("RUA G7", valor("SELECT cendvendedor FROM tvendedores WHERE cnomvendedor = 'G7 ENDERECO ALTERADO'"));
    }

    /**
     * Collects the names of the list's current items on the FX thread into one string, so contains
     * matches a name as a substring of it.
     */
    private static String nomes(CustomTableView<Model> tabela) throws Exception {
        return noFx(() -> tabela.getItems().stream().map(m -> m.get(Mdl_Col_tvendedores.cnomvendedor)).toList().toString());
    }
}
