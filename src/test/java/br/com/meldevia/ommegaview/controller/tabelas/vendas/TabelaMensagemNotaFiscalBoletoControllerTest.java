/*
 * Checks that the note and boleto message form, given a first line and a field picked in the
 * second line's combo, stores that field's tag text as the second line.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaMensagemNotaFiscalBoletoControllerTest extends TesteTabela {

    /** Line two gets the tag of the field picked in its combo. */
    @Test
    void incluiMensagem() throws Exception {
        sql("DELETE FROM tmensagens WHERE ctx1mensagem = 'G7 MENSAGEM'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_MENSAGEM, "btn_incluir", "Cadastro de Mensagens Nota Fiscal/Boleto");
        preencher(cadastro, "ta_primeiraLinha", "G7 MENSAGEM", "cb_camposDois", "Nome Cliente");
        salvar(cadastro);
        // This is an exact match, including the two spaces after the tag name and the empty
        // prefixo, sufixo, condicao and formato attributes, so any change in how the tag is built
        // fails here.
        assertEquals("<nome_cliente  prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">",
                valor("SELECT ctx2mensagem FROM tmensagens WHERE ctx1mensagem = 'G7 MENSAGEM'"));
    }
}
