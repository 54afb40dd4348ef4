/*
 * Exercises CONSULTA_CREDITO_CLIENTE with client 2003, who has two open credits (ids 2001 and
 * 2002, values 30 and 20, dated today). Typing the code and pressing Enter in the search field
 * lists both credits, and the statement button prints the non-fiscal report. Reversing the
 * selected credit 2001 deletes its ahcontas row, writes an estornos row of type Estorno Crédito
 * and leaves one credit on the table. The seeding runs once per class with ON CONFLICT DO NOTHING,
 * so a database that already holds these rows does not stop the run.
 */
package br.com.meldevia.ommegaview.controller.vendas.creditocliente;

import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.vendas.DadosVenda;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CONSULTA_CREDITO_CLIENTE: the open credits of client 2003 are listed from its code on, its
 * statement is printed and one credit is reversed with its audit row.
 */
class ConsultaCreditoClienteControllerTest extends TesteTela {

    @BeforeAll
    static void dados() throws Exception {
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, cpessoa, cuf, ccidade, cceptabcliente, i_acl_situacao_cliente) "
                + "VALUES (2003, 'ANA 2003', 'F', 'SC', 'FLORIANOPOLIS', '88010000', 1) ON CONFLICT DO NOTHING");
        sql("INSERT INTO ahcontas (idhistorico, cod_cli_his, cvalorcreditohistorico, cdatahistorico, ccodigoemprehistorico, "
                + "i_ahc_controle_credito, cdescricaohistorico) VALUES (2001, 2003, 30, current_date, 1, 1, 'Crédito Cliente: 2003 - ANA 2003'), "
                + "(2002, 2003, 20, current_date, 1, 1, 'Crédito Cliente: 2003 - ANA 2003') ON CONFLICT DO NOTHING");
    }

    @Test
    void listaCreditosDoClienteImprimeExtratoEEstorna() throws Exception {
        ConsultaCreditoClienteController tela = abrir(EMenuItemPadrao.CONSULTA_CREDITO_CLIENTE);
        TextField pesquisa = no(tela, "tf_pesquisa");
        noFx(() -> {
            pesquisa.setText("2003");
            // The text is set and an Enter key release is fired at the field inside the same FX
            // call. KEY_RELEASED is the event the search reacts to in this test.
            pesquisa.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        TableView<Model> creditos = no(tela, "tb_credito");
        // Only rows of client 2003 are counted, because the table may also show credits of other
        // clients left in the database.
        assertEquals(2L, noFx(() -> creditos.getItems().stream().filter(m -> m.getInteger(Mdl_Col_ahcontas.cod_cli_his) == 2003).count()));

        clicar(no(tela, "btn_imprimeExtrato"));
        responder(esperarJanela("Escolha um relatório:"), "Não Fiscal");
        assertTrue(DadosVenda.relatorioAberto("CLI-Extrato-Credito-Nao-Fiscal"));

        noFx(() -> {
            // If credit 2001 is not on the table, nothing is selected and the reversal below has
            // no credit to act on.
            creditos.getItems().stream().filter(m -> m.getInteger(Mdl_Col_ahcontas.idhistorico) == 2001).findFirst()
                    .ifPresent(m -> creditos.getSelectionModel().select(m));
            return null;
        });
        clicar(no(tela, "btn_estornaCredito"));
        responder(esperarJanela("Deseja estornar crédito do cliente?"), "Sim");
        responder(esperarJanela("Crédito estornado com sucesso."), "OK");
        // After the reversal, row 2001 must be gone from ahcontas and one of the two credits must
        // remain on the table. The table therefore has to be reloaded by the screen itself.
        assertNull(valor("SELECT idhistorico FROM ahcontas WHERE idhistorico = 2001"));
        assertEquals("Estorno Crédito", valor("SELECT s_est_tipo_estorno FROM estornos WHERE tab_estorno = 'AHCONTAS' AND ide_tab_estorno = 2001"));
        assertEquals(1L, noFx(() -> creditos.getItems().stream().filter(m -> m.getInteger(Mdl_Col_ahcontas.cod_cli_his) == 2003).count()));
    }
}
