/*
 * Drives the payment condition screen. A seeded cash condition 8001 with ctipformapagto 0 is
 * switched to instalments, three payments 30 days apart. A new condition saved with only its
 * description must get type 0. limpar deletes both rows, by code and by description, before and
 * after the test.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_CONDICAO_PAGAMENTO: a condition turned from à vista into instalments, and a new one.
 */
class TabelaCondicaoPagamentoControllerTest extends TesteTela {

    @Test
    void alteraParaAPrazoEIncluiAVista() throws Exception {
        limpar();
        sql("INSERT INTO tformapagto (ccodformapgto, cdesformapgto, ctipformapagto) VALUES (8001, 'G8 CONDICAO', 0)");
        Controller tela = abrir(EMenuItemPadrao.TABELA_CONDICAO_PAGAMENTO);
        pesquisar(tela, "tb_condPag", "tf_pesquisa", "8001");
        clicar(no(tela, "btn_alterar"));
        Stage cadastro = esperarJanela("Cadastro de Condição de Pagamento");
        // The radio button is set on the FX thread since it is not a text field.
        noFx(() -> { ((RadioButton) em(cadastro, "rb_ctipformapagto_aprazo")).setSelected(true); return null; });
        digitar(cadastro, "tf_i_tfor_num_prestacoes", "3", "tf_i_tfor_dias_entre_prestacoes", "30");
        clicarEm(cadastro, "btn_salvar");
        responder(esperarJanela("Sucesso ao alterar"), "OK");
        // '1/3/30' is type 1 after choosing a prazo, then the number of instalments and the days
        // between them typed above.
        assertEquals("1/3/30", valor("SELECT ctipformapagto || '/' || i_tfor_num_prestacoes || '/' || i_tfor_dias_entre_prestacoes FROM tformapagto WHERE ccodformapgto = 8001"));

        clicar(no(tela, "btn_incluir"));
        Stage novo = esperarJanela("Cadastro de Condição de Pagamento");
        digitar(novo, "tf_cdesformapgto", "G8 A VISTA");
        clicarEm(novo, "btn_salvar");
        responder(esperarJanela("Sucesso ao salvar"), "OK");
        // No type was picked for the new condition, so type 0 is what the form stores when none is
        // chosen.
        assertEquals(0, valor("SELECT ctipformapagto FROM tformapagto WHERE cdesformapgto = 'G8 A VISTA'"));
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM tformapagto WHERE ccodformapgto = 8001 OR cdesformapgto = 'G8 A VISTA'");
    }
}
