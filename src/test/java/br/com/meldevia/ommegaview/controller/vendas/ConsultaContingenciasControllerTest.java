/*
 * Checks the contingency query. Sale note 3530, issued as NFC-e, comes back in contingency. After
 * a query the screen lists a contingency entry for today, and that note appears in it with its
 * number and the nature 'NFC-e'.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_xmlnfe;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CONSULTA_CONTINGENCIAS: today's contingency period at the transmitter and the NFC-e issued offline in it.
 */
class ConsultaContingenciasControllerTest extends TesteTela {

    @Test
    void listaContingenciaDoDiaESuasNotas() throws Exception {
        NotaFiscalDados.venda(3030, 3000, 3001, 3530);
        RetornoJson retorno = NotaFiscalDados.nfce(3030, false);
        // A getContingencia of 1 confirms the note was issued in contingency, which the listing
        // below relies on.
        assertEquals(1, retorno.getContingencia());

        ConsultaContingenciasController tela = abrir(EMenuItemPadrao.CONSULTA_CONTINGENCIAS);
        clicarEsperando(no(tela, "btn_consultarContingêcias"));
        CustomTableViewOffline<Model> tb_contingencias = no(tela, "tb_contingencias");
        CustomTableViewOffline<Model> tb_notasContingencia = no(tela, "tb_notasContingencia");
        // Today's date as a yyyyMMdd number read as a long, matched against i_nfe_codigo of the
        // contingency rows.
        long hoje = Long.parseLong(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        // Selects today's contingency row, then, in the same call on the FX thread, looks for the
        // note by its access key in the notes table; if no row for today exists, nothing is
        // selected and nota is null.
        Model nota = noFx(() -> {
            tb_contingencias.getItems().stream().filter(m -> m.getLong(Mdl_Col_xmlnfe.i_nfe_codigo) == hoje).findFirst()
                    .ifPresent(m -> tb_contingencias.getSelectionModel().select(m));
            return tb_notasContingencia.getItems().stream()
                    .filter(m -> retorno.getChave().equals(m.get(Mdl_Col_asaidas.s_asa_chave_nfe))).findFirst().orElse(null);
        });
        assertNotNull(nota, "offline NFC-e listed in today's contingency");
        assertEquals("3530", nota.get(Mdl_Col_asaidas.cnotsaidas));
        assertEquals("NFC-e", nota.get(Mdl_Col_asaidas.cnatsaidas));
    }
}
