/*
 * Drives the client list screen the way an operator would and checks both the screen and the
 * aclientes table after each step. The main test seeds client 6001 and finds it through the
 * private pesquisar helper. It renames the client through Cadastro de Cliente and confirms the new
 * name in the database and on the list. It then includes a new client, reads back the code it was
 * given, and deletes that client again. The salvar helper fills and saves whichever Cadastro de
 * Cliente window is open, so it must be called only after the button that opens that window has
 * been clicked.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LISTA_CLIENTES: the client list with its Cadastro de Cliente (alter, include) and delete.
 */
class ListaClientesControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // Covers both the seeded code and the name used for the include, so a test that fails
        // midway still leaves no rows behind.
        sql("DELETE FROM aclientes WHERE ccodigo = 6001 OR cnomecliente = 'G6 CLIENTE NOVO'");
    }

    private static void pesquisar(ListaClientesController lista, Object codigo) throws Exception {
        // Searches tb_clientes by its code column, so the first row of the list is the one the
        // form fields then show.
        Janela.pesquisar(no(lista, "tb_clientes"), no(lista, "tf_pesquisa"), "tb_clientes_col_codigo", String.valueOf(codigo));
    }

    /** Types the fields (fx:id, text pairs) in the open Cadastro de Cliente and saves. */
    private static void salvar(String mensagem, String... campos) throws Exception {
        Janela cadastro = Janela.esperar("Cadastro de Cliente");
        // campos is read in pairs of field id and text, e.g. ("tf_a", "X", "tf_b", "Y") sets tf_a
        // at i = 0 and tf_b at i = 2; an odd count would read past the end of the array.
        for (int i = 0; i < campos.length; i += 2) {
            TextFieldValor<String> campo = cadastro.no(campos[i]);
            String texto = campos[i + 1];
            // texto is copied out of the loop first so the lambda captures a final value; the
            // control is written only inside noFx.
            noFx(() -> { campo.setText(texto); return null; });
        }
        clicar(cadastro.no("btn_salvar"));
        // Save is complete only once the expected message has been answered with OK; a different
        // message makes esperarJanela wait for a window that never opens.
        responder(esperarJanela(mensagem), "OK");
        // Gives the list time to reload before the caller reads it or the database.
        Thread.sleep(500);
    }

    @Test
    void listaAlteraIncluiEExcluiCliente() throws Exception {
        // Clears any row left with the new client's name, so the later select by that name finds
        // only the row this run inserts.
        sql("DELETE FROM aclientes WHERE cnomecliente = 'G6 CLIENTE NOVO'");
        Dados.cliente(6001, "G6 CLIENTE LISTA");
        ListaClientesController lista = abrir(EMenuItemPadrao.LISTA_CLIENTES);
        pesquisar(lista, 6001);
        TextFieldValor<String> nome = no(lista, "tf_nome");
        assertEquals("G6 CLIENTE LISTA", noFx(nome::getText));

        // alter: the form loads the row, the new name is saved and listed
        clicar(no(lista, "btn_alterar"));
        // Before anything is changed, the form must already hold the row selected on the list.
        assertEquals("G6 CLIENTE LISTA", noFx(((TextFieldValor<String>) Janela.esperar("Cadastro de Cliente").no("tf_dadosPrincipais_nome"))::getText));
        salvar("Sucesso ao alterar registro.", "tf_dadosPrincipais_nome", "G6 CLIENTE ALTERADO");
        // If no row with code 6001 has the new name, the select returns nothing and the assertion
        // fails, so this also checks that the code kept its value.
        assertEquals(1, valor("SELECT copacliente FROM aclientes WHERE ccodigo = 6001 AND cnomecliente = 'G6 CLIENTE ALTERADO'"));
        // The list's own tf_nome must follow the change without a new search.
        assertEquals("G6 CLIENTE ALTERADO", noFx(nome::getText));

        // include with the least the form requires
        clicar(no(lista, "btn_incluir"));
        salvar("Sucesso ao salvar registro.", "tf_dadosPrincipais_nome", "G6 CLIENTE NOVO", "tf_localizacao_bairro", "CENTRO",
                "tf_localizacao_cepTabela", "88010000");
        // The include does not take a code from the test, so the code given to the row is read
        // back by the name and the CEP that were typed.
        Object novo = valor("SELECT ccodigo FROM aclientes WHERE cnomecliente = 'G6 CLIENTE NOVO' AND cceptabcliente = '88010000'");
        assertNotNull(novo);

        // The new code is used in the search, so the delete below acts on this client and not on a
        // seeded one.
        pesquisar(lista, novo);
        assertEquals("G6 CLIENTE NOVO", noFx(nome::getText));
        clicar(no(lista, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir registro."), "OK");
        Thread.sleep(300);
        // After Sim and OK, the select bound to the new code must find no row at all.
        assertNull(valor("SELECT ccodigo FROM aclientes WHERE ccodigo = ?", novo));
    }

    /** A CPF stored as digits is found by the masked text typed in Pesquisa. */
    @Test
    void pesquisaCpfComMascara() throws Exception {
        Dados.cliente(6001, "G6 CLIENTE CPF");
        // Stores the CPF as eleven bare digits, while the search below types it with dots and a
        // dash.
        sql("UPDATE aclientes SET ccpf = '11144477735' WHERE ccodigo = 6001");
        ListaClientesController lista = abrir(EMenuItemPadrao.LISTA_CLIENTES);
        Janela.pesquisar(no(lista, "tb_clientes"), no(lista, "tf_pesquisa"), "tb_clientes_col_cpf", "111.444.777-35");
        // The list must hold exactly one row, code 6001, so the masked text matched the digits and
        // nothing else matched.
        assertEquals(List.of(6001), Janela.codigos(no(lista, "tb_clientes"), Mdl_Col_aclientes.ccodigo));
    }
}
