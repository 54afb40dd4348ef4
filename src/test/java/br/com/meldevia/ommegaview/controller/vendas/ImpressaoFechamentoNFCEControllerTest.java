/*
 * Authorises an NFC-e on series 3005 and makes that series the default and company 1 current
 * through Globais. It then prints the day's closing from one open screen in both layouts. imprimir
 * presses the closing button, answers the layout question with the given option, and asserts that
 * a window titled with the report name opens.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * IMPRESSAO_FECHAMENTO_NFCE: the day's NFC-e closing of the default NFC-e series, in both layouts.
 */
class ImpressaoFechamentoNFCEControllerTest extends TesteTela {

    @AfterEach
    void restaura() throws Exception {
        // Runs after each test because the test changes the default NFC-e series and the company
        // through Globais.set.
        Globais.reset();
    }

    private void imprimir(ImpressaoFechamentoNFCEController tela, String tipo, String relatorio) throws Exception {
        clicar(no(tela, "btn_fechamentoNfce"));
        responder(esperarJanela("Qual tipo de relatório deseja imprimir?"), tipo);
        // The report name doubles as the failure message.
        assertTrue(NotaFiscalDados.janela(relatorio), relatorio);
    }

    @Test
    void imprimeFechamentoDoDia() throws Exception {
        NotaFiscalDados.venda(3080, 3000, 3005, 3580);
        assertEquals("100", NotaFiscalDados.nfce(3080, true).getStatus());
        // Sets 3005, the series passed to venda above, so the closing covers that note.
        Globais.set(Glo.i_par_emissor_padrao_nfce, 3005);
        // the closing is of the company in view; the seed's operator views all of them
        Globais.set(Glo.GCEMP, 1);

        ImpressaoFechamentoNFCEController tela = abrir(EMenuItemPadrao.IMPRESSAO_FECHAMENTO_NFCE);
        imprimir(tela, "Jato de tinta", "NOT-Fechamento-NFCE");
        imprimir(tela, "Não fiscal", "NOT-Fechamento-NFCE-Nao-Fiscal");
    }
}
