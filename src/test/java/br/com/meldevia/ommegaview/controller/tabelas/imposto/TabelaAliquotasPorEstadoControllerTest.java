/*
 * A UI test of the state ICMS rate table. It seeds rate 8001 for RR to AP, alters it, includes a
 * second pair and then deletes the seeded row through the list's buttons. limpar removes the seed
 * and any RR rows to AP or TO both before and after the test, so reruns start clean.
 */
package br.com.meldevia.ommegaview.controller.tabelas.imposto;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_ALIQUOTA_ESTADO: alters, includes (refusing a repeated pair of states) and deletes rates.
 */
class TabelaAliquotasPorEstadoControllerTest extends TesteTela {

    @Test
    void alteraIncluiERecusaParRepetidoEExclui() throws Exception {
        limpar();
        sql("INSERT INTO aliquotasestado (i_ale_codigo, s_ale_uf_origem, s_ale_uf_destino, n_ale_percentual_icms) VALUES (8001, 'RR', 'AP', 7)");
        Controller tela = abrir(EMenuItemPadrao.TABELA_ALIQUOTA_ESTADO);
        pesquisar(tela, "tb_aliquotaPorEstado", "tf_pesquisa", "8001");
        clicar(no(tela, "btn_alterar"));
        Stage cadastro = esperarJanela("Cadastro de Alíquotas por Estado");
        digitar(cadastro, "tf_icms", "12,00");
        clicarEm(cadastro, "btn_salvar");
        responder(esperarJanela("Sucesso ao alterar"), "OK");
        // The ::text cast shows the stored scale, so the 12,00 typed comes back as 12.0000.
        assertEquals("12.0000", valor("SELECT n_ale_percentual_icms::text FROM aliquotasestado WHERE i_ale_codigo = 8001"));

        clicar(no(tela, "btn_incluir"));
        Stage novo = esperarJanela("Cadastro de Alíquotas por Estado");
        // RR to AP is the pair row 8001 already holds, so the first save of the new form must be
        // refused with the repeated-pair message.
        noFx(() -> { uf(novo, "cb_ufOrigem", ItemComboboxUF.RR); uf(novo, "cb_ufDestino", ItemComboboxUF.AP); return null; });
        digitar(novo, "tf_icms", "4,00");
        clicarEm(novo, "btn_salvar");
        responder(esperarJanela("Alíquota já cadastrada para este estado."), "OK");
        // Changing only the destination to TO makes the pair new, and the same window then saves.
        noFx(() -> { uf(novo, "cb_ufDestino", ItemComboboxUF.TO); return null; });
        clicarEm(novo, "btn_salvar");
        responder(esperarJanela("Sucesso ao salvar"), "OK");
        assertEquals("4.0000", valor("SELECT n_ale_percentual_icms::text FROM aliquotasestado WHERE s_ale_uf_origem = 'RR' AND s_ale_uf_destino = 'TO'"));

        pesquisar(tela, "tb_aliquotaPorEstado", "tf_pesquisa", "8001");
        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir"), "OK");
        // Pauses briefly after the success message before the database is read for the deleted
        // row.
        Thread.sleep(300);
        assertNull(valor("SELECT 1 FROM aliquotasestado WHERE i_ale_codigo = 8001"));
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM aliquotasestado WHERE i_ale_codigo = 8001 OR (s_ale_uf_origem = 'RR' AND s_ale_uf_destino IN ('AP', 'TO'))");
    }

    /**
     * Sets the ComboBoxValor found by id to a UF item; the callers run it inside noFx.
     */
    private static void uf(Stage janela, String id, ItemComboboxUF uf) {
        ((ComboBoxValor) em(janela, id)).setValue(uf);
    }
}
