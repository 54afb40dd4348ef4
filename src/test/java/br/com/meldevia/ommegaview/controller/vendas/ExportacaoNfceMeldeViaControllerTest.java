/*
 * Authorises two notes through NotaFiscalDados, number 3570 as an NFC-e and number 3571 as an
 * NF-e, and checks both reach status "100". It then opens the export screen. The NFC-e must be in
 * its table, matched by number and series 3001, and the NF-e must be absent.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_xmlnfe;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * EXPORTACAO_NFCE_OMMEGA_DATA: the month's authorised NFC-e XMLs to export; NF-e stay out.
 */
class ExportacaoNfceMeldeViaControllerTest extends TesteTela {

    @Test
    void listaNfceDoMes() throws Exception {
        NotaFiscalDados.venda(3070, 3000, 3001, 3570);
        NotaFiscalDados.venda(3071, 3000, 3000, 3571);
        assertEquals("100", NotaFiscalDados.nfce(3070, true).getStatus());
        assertEquals("100", NotaFiscalDados.nfe(3071).getStatus());

        ExportacaoNfceMeldeViaController tela = abrir(EMenuItemPadrao.EXPORTACAO_NFCE_OMMEGA_DATA);
        CustomTableView<Model> tb_xml_nfe = no(tela, "tb_xml_nfe");
        assertTrue(noFx(() -> tb_xml_nfe.getItems().stream().anyMatch(m -> m.getInteger(Mdl_Col_xmlnfe.i_nfe_numero_nf) == 3570
                && m.getInteger(Mdl_Col_xmlnfe.i_nfe_serie_nf) == 3001)), "NFC-e listed");
        // Matches on the number alone, so the NF-e must be missing whatever series it carries.
        assertFalse(noFx(() -> tb_xml_nfe.getItems().stream().anyMatch(m -> m.getInteger(Mdl_Col_xmlnfe.i_nfe_numero_nf) == 3571)),
                "NF-e left out");
    }
}
