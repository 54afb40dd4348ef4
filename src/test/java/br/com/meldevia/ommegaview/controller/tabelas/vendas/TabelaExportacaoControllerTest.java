/*
 * Saves an export record with a boarding place and a state chosen in the combo, then checks that
 * this state is stored. The boarding place 'G7 PORTO' identifies the row and is deleted first, so
 * the lookup finds only this run's record.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaExportacaoControllerTest extends TesteTabela {

    @Test
    void incluiExportacao() throws Exception {
        sql("DELETE FROM nfe_exportacao WHERE s_nfs_local_embarque = 'G7 PORTO'");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_EXPORTACAO, "btn_incluir", "Cadastro de Exportação");
        preencher(cadastro, "tf_localEmbarque", "G7 PORTO", "cb_ufEmbarque", "RS");
        salvar(cadastro);
        assertEquals("RS", valor("SELECT s_nfs_uf_embarque FROM nfe_exportacao WHERE s_nfs_local_embarque = 'G7 PORTO'"));
    }
}
