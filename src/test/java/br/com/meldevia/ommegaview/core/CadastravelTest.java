package br.com.meldevia.ommegaview.core;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The save routine of the Cadastro screens through the query layer: a statement the database refuses
 * is rolled back and reported as the code reports an unknown error, and the form stays open.
 */
class CadastravelTest extends TesteTabela {

    @Test
    void chaveRepetidaERecusadaPeloBancoEMostradaComAFormAberta() throws Exception {
        // Clears leftovers so every run starts with exactly one 'DBL' unit.
        sql("DELETE FROM tunidadeproduto WHERE d_tun_descricao = 'DBL'");
        sql("INSERT INTO tunidadeproduto (d_tun_descricao, s_tun_complemento_desc) VALUES ('DBL', 'JA EXISTE')");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_UNIDADE, "btn_incluir", "Cadastro de Unidade");
        preencher(cadastro, "tf_descricao", "DBL", "tf_complemento", "REPETIDA");
        clicar(cadastro, "btn_salvar");
        // A repeated key surfaces as the generic unexpected-error message, not a specific one.
        responder(esperarJanela("Erro inesperado. Entre em contato com o suporte."), "OK");

        assertTrue(noFx(cadastro::isShowing));
        // Only the first row's text: the refused insert left no 'REPETIDA' row behind.
        assertEquals("JA EXISTE", valor("SELECT string_agg(s_tun_complemento_desc, ',') FROM tunidadeproduto WHERE d_tun_descricao = 'DBL'"));
    }
}
