/*
 * Checks the XML export screen end to end. It authorises an NFC-e through NotaFiscalDados and
 * opens the screen on the FX thread. It then dismisses the message saying no export requests
 * exist, presses export, and waits for the first row of the list. Last, it opens the ZIP that the
 * row's third column names and looks for an entry named after the note's key.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;

import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * EXPORTACAO_ARQUIVOS_XML: asks the NFC-e service for the month's XMLs and lists the ZIP it prepared.
 */
class ExportacaoArquivosXMLControllerTest extends TesteTela {

    @Test
    void solicitaExportacaoDoMes() throws Exception {
        NotaFiscalDados.venda(3090, 3000, 3001, 3590);
        String chave = NotaFiscalDados.nfce(3090, true).getChave();

        // the screen asks the service at opening, before it shows: no request yet
        ExportacaoArquivosXMLController[] tela = new ExportacaoArquivosXMLController[1];
        // Uses runLater instead of noFx, so this thread stays free to answer the message shown
        // while the screen opens. The one-element array carries the controller out of the lambda.
        Platform.runLater(() -> {
            tela[0] = Controller.setTela((Class<ExportacaoArquivosXMLController>) EMenuItemPadrao.EXPORTACAO_ARQUIVOS_XML.getController(),
                    null, null);
            tela[0].show();
        });
        responder(esperarJanela("Não existem solicitações de exportação."), "OK");
        esperarJanela("Exportação de Arquivos XML");

        clicar(no(tela[0], "btn_exportar"));
        CustomTableViewOffline<Object[]> tb = no(tela[0], "tb_listaArquivos");
        // Waits up to 100 × 100 ms for the request row to appear.
        for (int i = 0; i < 100 && noFx(() -> tb.getItems().isEmpty()); i++) Thread.sleep(100);
        Object[] pedido = noFx(() -> tb.getItems().get(0));
        LocalDate hoje = LocalDate.now();
        // Columns 0 and 1 hold the month and year of the request, for example 3/2025 compared as
        // "3/2025".
        assertEquals(hoje.getMonthValue() + "/" + hoje.getYear(), pedido[0] + "/" + pedido[1]);
        // Column 2 holds a file URI, which is turned into a path before the ZIP is opened.
        try (ZipFile zip = new ZipFile(Path.of(URI.create(pedido[2].toString())).toFile())) {
            assertNotNull(zip.getEntry(chave + "-nfce.xml"));
        }
    }
}
