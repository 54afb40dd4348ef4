package br.com.meldevia.ommegaview.controller.tabelas.contador;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaContadorControllerTest extends TesteTabela {

    /** The typed CEP fills street and district from tcep; the creation audit goes in. */
    @Test
    void incluiContador() throws Exception {
        // Cleans up by name, since the code is generated on insert.
        sql("DELETE FROM tcontador WHERE s_tcon_nome = 'G7 CONTADOR'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_CONTADOR, "btn_incluir", "Cadastro de Contador");
        // Street and district are never typed. They come from CEP 88010000, which this test does
        // not insert.
        preencher(cadastro, "tf_nomeContador", "G7 CONTADOR", "tf_cpfContador", "52998224725", "tf_cepContador", "88010000");
        salvar(cadastro);
        // The trailing 1 is the creation audit column i_tcon_cad_usuario, set by the save.
        assertEquals("52998224725 RUA FELIPE SCHMIDT CENTRO 1", valor("SELECT s_tcon_cpf || ' ' || s_tcon_endereco || ' ' || s_tcon_bairro"
                + " || ' ' || i_tcon_cad_usuario FROM tcontador WHERE s_tcon_nome = 'G7 CONTADOR'"));
    }
}
