/*
 * Tests the carrier form. A legal-entity carrier is saved with its CNPJ and CEP stored as digits
 * only, and with the city, state and street filled from the CEP. A CEP the form cannot find keeps
 * the record from being saved.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaTransportadoraControllerTest extends TesteTabela {

    /** A company carrier: documents saved as digits, the address completed from its CEP. */
    @Test
    void incluiTransportadora() throws Exception {
        sql("DELETE FROM atransportadora WHERE cnomtransportadora = 'G7 TRANSPORTES'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_TRANSPORTADORA, "btn_incluir", "Cadastro de Transportadora");
        preencher(cadastro, "cb_tipoPessoa", "Jur\u00eddica", "tf_nomeTransportadora", "G7 TRANSPORTES",
                "tf_cnpj", "11222333000181", "tf_cep", "88010-000", "tf_placaVeiculo", "GSE7A00", "cb_ufVeiculo", "PR");
        salvar(cadastro);
        // Expected fields in order: ctiptransportadora 0 for the legal-entity choice, the CNPJ,
        // the CEP digits, the city, state and street filled from the CEP, and the vehicle state
        // PR.
        assertEquals("0 11222333000181 88010000 FLORIANOPOLIS SC RUA FELIPE SCHMIDT PR", valor("SELECT ctiptransportadora || ' ' || ccnpjtransportadora"
                + " || ' ' || cceptransportadora || ' ' || ccidtransportadora || ' ' || cuftransportadora || ' ' || cendtransportadora"
                + " || ' ' || s_atr1_uf_veiculo FROM atransportadora WHERE cnomtransportadora = 'G7 TRANSPORTES'"));
    }

    /** A CEP missing from the CEP table stays refused on save after Enter looked it up. */
    @Test
    void recusaCepInexistente() throws Exception {
        sql("DELETE FROM atransportadora WHERE cnomtransportadora = 'G7 CEP INEXISTENTE'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_TRANSPORTADORA, "btn_incluir", "Cadastro de Transportadora");
        preencher(cadastro, "tf_nomeTransportadora", "G7 CEP INEXISTENTE", "tf_cep", "99999-999");
        clicar(cadastro, "btn_salvar");
        // A fixed pause before checking the table, as no message is awaited on this path.
        Thread.sleep(300);
        assertNull(valor("SELECT 1 FROM atransportadora WHERE cnomtransportadora = 'G7 CEP INEXISTENTE'"));
    }
}
