package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaConsultaCFOPControllerTest extends TesteTabela {

    /** Include a CFOP listed in the CFOP file, then delete it from the list (its own code). */
    @Test
    void incluiEExcluiCfop() throws Exception {
        sql("DELETE FROM cfop WHERE s_cfo_codigo = '7.949'");
        Controller tela = abrir(EMenuItemPadrao.TABELA_CFOP);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro de CFOP");
        preencher(cadastro, "tf_cfop", "7.949", "tf_descricao", "G7 OUTRA SAIDA");
        clicar(cadastro, "btn_salvar");
        esperarFechar(cadastro);
        assertEquals("G7 OUTRA SAIDA", valor("SELECT s_cfo_descricao FROM cfop WHERE s_cfo_codigo = '7.949'"));

        pesquisar(tela, "7.949");
        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir"), "OK");
        assertNull(valor("SELECT 1 FROM cfop WHERE s_cfo_codigo = '7.949'"));
    }
}
