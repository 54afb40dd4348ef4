/*
 * Covers a client's eye prescriptions: including one and altering it through the Cadastro de
 * Receita Ocular window, then printing the list. The client is entered by code with an
 * ActionEvent, and the table starts empty. After each save the success message is answered, the
 * database row is checked, and for the include the table is checked as well. The alter step also
 * checks how the form shows the stored values again.
 */
package br.com.meldevia.ommegaview.controller.clientes.receitaocular;

import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.clientes.Janela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RECEITA_OCULAR: a client's eye prescriptions, included and altered through Cadastro de Receita Ocular.
 */
class TabelaReceitaOcularControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // Prescriptions are removed before the client they belong to.
        sql("DELETE FROM receita_ocular WHERE cli_receita = 6051");
        sql("DELETE FROM aclientes WHERE ccodigo = 6051");
    }

    @Test
    void incluiEAlteraReceitaDoCliente() throws Exception {
        // Removes a client left by an earlier run, so the insert does not clash on code 6051.
        sql("DELETE FROM aclientes WHERE ccodigo = 6051");
        sql("INSERT INTO aclientes (ccodigo, cnomecliente) VALUES (6051, 'G6 CLIENTE OTICA')");
        TabelaReceitaOcularController tela = abrir(EMenuItemPadrao.RECEITA_OCULAR);
        TextFieldValor<Integer> cliente = no(tela, "tf_codCliente");
        noFx(() -> {
            cliente.setText("6051");
            // The ActionEvent stands for Enter and loads the client's prescriptions.
            cliente.fireEvent(new ActionEvent());
            return null;
        });
        CustomTableView<Model> tabela = no(tela, "tb_receita");
        assertEquals(0, (int) noFx(() -> tabela.getItems().size()));

        clicar(no(tela, "btn_incluir"));
        Janela cadastro = Janela.esperar("Cadastro de Receita Ocular");
        TextField medico = cadastro.no("tf_medicoReceitou");
        TextField esferico = cadastro.no("tf_longe_od_esf");
        noFx(() -> {
            medico.setText("DR G6");
            // The spherical value is typed as 1.50.
            esferico.setText("1.50");
            return null;
        });
        clicar(cadastro.no("btn_salvar"));
        responder(esperarJanela("Sucesso ao salvar registro."), "OK");
        Thread.sleep(500);
        assertEquals("DR G6", valor("SELECT medico_receita FROM receita_ocular WHERE cli_receita = 6051"));
        // It is stored as the number 1.5.
        assertEquals(1.5, ((Number) valor("SELECT n_rec1_odl_esferico FROM receita_ocular WHERE cli_receita = 6051")).doubleValue());
        // The table reloads after the save and now shows the one prescription.
        assertEquals(1, (int) noFx(() -> tabela.getItems().size()));

        clicar(no(tela, "btn_alterar"));
        Janela alteracao = Janela.esperar("Cadastro de Receita Ocular");
        TextField medico2 = alteracao.no("tf_medicoReceitou");
        assertEquals("DR G6", noFx(medico2::getText));
        // The form shows the stored 1.5 again with a sign and four decimals, as +1.5000.
        assertEquals("+1.5000", noFx(((TextField) alteracao.no("tf_longe_od_esf"))::getText));
        noFx(() -> { medico2.setText("DRA G6"); return null; });
        clicar(alteracao.no("btn_salvar"));
        responder(esperarJanela("Sucesso ao alterar registro."), "OK");
        Thread.sleep(500);
        // The alter changes the existing prescription; it does not add a new one.
        assertEquals("DRA G6", valor("SELECT medico_receita FROM receita_ocular WHERE cli_receita = 6051"));

        clicar(no(tela, "btn_imprimir"));
        // Printing is checked only by the report window opening.
        Janela.esperar("REO-Lista-receita-ocular");
    }
}
