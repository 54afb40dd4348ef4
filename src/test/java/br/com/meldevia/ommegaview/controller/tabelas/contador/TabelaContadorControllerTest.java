/*
 * Checks the contador table screen in two ways: adding a record through its form, and opening the
 * table as a lookup that returns the chosen code. Each test first deletes the rows with its own
 * name so that repeated runs start alike.
 */
package br.com.meldevia.ommegaview.controller.tabelas.contador;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaContadorControllerTest extends TesteTabela {

    /** The typed CEP fills street and district from tcep; the creation audit goes in. */
    @Test
    void incluiContador() throws Exception {
        sql("DELETE FROM tcontador WHERE s_tcon_nome = 'G7 CONTADOR'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_CONTADOR, "btn_incluir", "Cadastro de Contador");
        preencher(cadastro, "tf_nomeContador", "G7 CONTADOR", "tf_cpfContador", "52998224725", "tf_cepContador", "88010000");
        salvar(cadastro);
        // A single concatenated value checks the CPF, the street and district filled from CEP
        // 88010000, and the creating user 1.
        assertEquals("52998224725 RUA FELIPE SCHMIDT CENTRO 1", valor("SELECT s_tcon_cpf || ' ' || s_tcon_endereco || ' ' || s_tcon_bairro"
                + " || ' ' || i_tcon_cad_usuario FROM tcontador WHERE s_tcon_nome = 'G7 CONTADOR'"));
    }

    /** Opened as a lookup, the select button hands the chosen contador's code back. */
    @Test
    void selecionaContador() throws Exception {
        sql("DELETE FROM tcontador WHERE s_tcon_nome = 'G7 ESCOLHIDO'");
        sql("INSERT INTO tcontador (s_tcon_nome) VALUES ('G7 ESCOLHIDO')");
        Object codigo = valor("SELECT i_tcon_codigo FROM tcontador WHERE s_tcon_nome = 'G7 ESCOLHIDO'");
        CompletableFuture<Integer> escolhido = new CompletableFuture<>();
        // showAndWaitRetorno returns only when the list closes, so it is queued with runLater and
        // its result is handed to the future, leaving the test thread free to drive the window.
        Platform.runLater(() -> escolhido.complete(Controller.setTela(TabelaContadorController.class, null, false).showAndWaitRetorno()));
        Stage lista = esperarJanela("Tabela de Contadores");
        pesquisar(lista, String.valueOf(codigo));
        clicar(lista, "btn_selecionar");
        esperarFechar(lista);
        // The ten-second limit fails the test instead of hanging if selecting never closes the
        // list.
        assertEquals(codigo, escolhido.get(10, TimeUnit.SECONDS));
    }
}
