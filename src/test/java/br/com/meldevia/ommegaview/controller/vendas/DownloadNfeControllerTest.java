/*
 * Exercises the NF-e download screen on a single note. It seeds sale 3060 and its NF-e with
 * NotaFiscalDados, filters the list by client 3000 and selects the row whose key matches. It then
 * prints that note's DANFE and the period list and cancels the note. The cancellation is started
 * through a reason dialog; its result is polled from asaidas_canc before the cancellation protocol
 * and event XML in xmlnfe are checked.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_xmlnfe;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DOWNLOAD_NFE: the month's authorised NF-e, their DANFE and the cancellation of one at the SEFAZ stand-in.
 */
class DownloadNfeControllerTest extends TesteTela {

    @Test
    void listaImprimeDanfeECancelaNota() throws Exception {
        NotaFiscalDados.venda(3060, 3000, 3000, 3560);
        String chave = NotaFiscalDados.nfe(3060).getChave();

        DownloadNfeController tela = abrir(EMenuItemPadrao.DOWNLOAD_NFE);
        // the page holds as many notes as the table shows: only this client's, so other tests' notes don't push it off
        DadosVenda.digitar(no(tela, "tf_cliente"), "3000");
        CustomTableView<Model> tb_xml_nfe = no(tela, "tb_xml_nfe");
        // Selecting by key rather than by position keeps the right note however the list is
        // ordered.
        Model nota = noFx(() -> {
            tb_xml_nfe.getItems().stream().filter(m -> chave.equals(m.get(Mdl_Col_xmlnfe.s_nfe_chave))).findFirst()
                    .ifPresent(m -> tb_xml_nfe.getSelectionModel().select(m));
            return tb_xml_nfe.getItem();
        });
        assertEquals(3560, nota.getInteger(Mdl_Col_xmlnfe.i_nfe_numero_nf));
        assertEquals("CLIENTE NF TESTE", nota.get(Mdl_Col_xmlnfe.s_nfe_nome_cli));

        clicarEsperando(no(tela, "btn_imprimeDanfe"));
        assertTrue(NotaFiscalDados.janela("DANFE-NFE"));
        clicar(no(tela, "btn_imprimeLista"));
        assertTrue(NotaFiscalDados.janela("NOT-Lista-Notas-Fiscais-Periodo"), "list of the period printed");

        clicar(no(tela, "btn_cancelaNfe"));
        Stage motivo = esperarJanela("Motivo Estorno");
        noFx(() -> {
            ((TextArea) motivo.getScene().lookup("#ta_par_motivo")).setText("Cliente desistiu da compra");
            return null;
        });
        clicar((ButtonBase) motivo.getScene().lookup("#btn_ok"));
        // The cancellation finishes after the dialog closes, so this polls up to 50 times at 100
        // ms, five seconds in all, until the asaidas_canc row appears.
        for (int i = 0; i < 50 && valor("SELECT cidesaidas FROM asaidas_canc WHERE cidesaidas = 3060") == null; i++) Thread.sleep(100);
        assertEquals("C", valor("SELECT s_asa_status_nf FROM asaidas_canc WHERE cidesaidas = 3060"));
        assertNotNull(valor("SELECT s_nfe_protocolo_cancelamento FROM xmlnfe WHERE s_nfe_chave = ?", chave));
        // The event XML is stored as bytes and decoded with the platform's default charset before
        // the text checks.
        String evento = new String((byte[]) valor("SELECT b_nfe_xml_cancelamento FROM xmlnfe WHERE s_nfe_chave = ?", chave));
        assertTrue(evento.startsWith("<procEventoNFe") && evento.contains("<tpEvento>110111</tpEvento>"), evento);
    }
}
