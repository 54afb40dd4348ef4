/*
 * Tests the payment-form registration opened from the payment table screen. One test swaps a
 * condition's price tables and checks what is saved in preco_forma_pagto. The other cuts the
 * database connection and expects the failed read of those tables to be reported. limpar removes
 * the rows for condition 8002 before the first test's setup and after every test.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_FORMAS_PAGAMENTO: the price tables of a payment condition, one unmarked (deleted) and
 * another marked as default (inserted).
 */
class TabelaFormasPagamentoControllerTest extends TesteTela {

    @Test
    void trocaTabelaDePrecoDaCondicao() throws Exception {
        // limpar is also the @AfterEach method; calling it here clears leftovers from a run that
        // stopped before cleanup.
        limpar();
        sql("INSERT INTO tformapagto (ccodformapgto, cdesformapgto) VALUES (8002, 'G8 FORMA')");
        // A single link to price table 0, so the form opens with row 0 marked.
        sql("INSERT INTO preco_forma_pagto (i_pfp_codigo, i_pfp_codigo_tfo, i_pfp_codigo_tab_apr) VALUES (8002, 8002, 0)");
        Controller tela = abrir(EMenuItemPadrao.TABELA_FORMAS_PAGAMENTO);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro Forma de Pagamento");
        digitar(cadastro, "tf_condicaoPagamento", "8002");
        // The ActionEvent on the condition field is what makes the form load the condition's price
        // tables into tb_formasPagto.
        noFx(() -> { em(cadastro, "tf_condicaoPagamento").fireEvent(new ActionEvent()); return null; });
        noFx(() -> {
            TableView<?> tabelas = em(cadastro, "tb_formasPagto");
            // columns: code, table, default, marked; rows: price tables 0, 1, ...
            assertTrue((Boolean) tabelas.getColumns().get(3).getCellObservableValue(0).getValue());
            ((BooleanProperty) tabelas.getColumns().get(3).getCellObservableValue(0)).set(false);
            ((BooleanProperty) tabelas.getColumns().get(3).getCellObservableValue(1)).set(true);
            ((BooleanProperty) tabelas.getColumns().get(2).getCellObservableValue(1)).set(true);
            return null;
        });
        clicarEsperando(em(cadastro, "btn_salvar"));
        // The expected "1/1" is one row: table 1 marked as default. The unmarked table 0 was
        // deleted, so no second entry follows a comma.
        assertEquals("1/1", valor("SELECT string_agg(i_pfp_codigo_tab_apr || '/' || i_pfp_cond_pagto_padrao, ',') FROM preco_forma_pagto WHERE i_pfp_codigo_tfo = 8002"));
    }

    /** With the server out of reach, the failed read of the condition's tables is reported. */
    @Test
    void leituraQueFalhaEAvisada() throws Exception {
        Controller tela = abrir(EMenuItemPadrao.TABELA_FORMAS_PAGAMENTO);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro Forma de Pagamento");
        // The current port is kept so that finally can put it back.
        String porta = ConfigConexao.PORTA.get();
        try {
            Conexao.desconectar();
            // Port 1 makes the next connection attempt fail, so the read triggered below errors
            // out.
            ConfigConexao.PORTA.set("1");
            digitar(cadastro, "tf_condicaoPagamento", "8002");
            // The event is queued without waiting, so this thread stays free to wait for the error
            // dialog and answer it.
            Platform.runLater(() -> em(cadastro, "tf_condicaoPagamento").fireEvent(new ActionEvent()));
            responder(esperarJanela("Erro ao acessar recurso."), "OK");
        } finally {
            // Restored in finally so that later tests use the original port even if the dialog
            // never appears.
            ConfigConexao.PORTA.set(porta);
        }
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM preco_forma_pagto WHERE i_pfp_codigo_tfo = 8002");
        sql("DELETE FROM tformapagto WHERE ccodformapgto = 8002");
    }
}
