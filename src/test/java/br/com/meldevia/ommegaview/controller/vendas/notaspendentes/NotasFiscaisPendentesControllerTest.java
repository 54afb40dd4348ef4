/*
 * Covers NOTAS_FISCAIS_PENDENTES in two ways. With NF-e software 2, a contingency note of series
 * 3004 is listed (total 1, its key in the table). Resolving all of them then authorises it, stores
 * its XML and brings the total down to 0. With software 0, the same resolution ends with a plain
 * completion message and must still write a protocol. Each test points the company's NFC-e folder
 * at a temp directory and sets globals, and restaura undoes both.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaspendentes;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * NOTAS_FISCAIS_PENDENTES: the default NFC-e series' notes left in contingency, resolved at the SEFAZ stand-in.
 */
class NotasFiscaisPendentesControllerTest extends TesteTela {

    @TempDir
    Path pasta;
    private Object pastaEmpresa;

    @AfterEach
    void restaura() throws Exception {
        NotaFiscalDados.pastaEmpresa("s_tem_caminho_pasta_nfce", pastaEmpresa);
        // Runs after each test because the two tests set i_tem_software_nfe to different values, 2
        // and 0.
        Globais.reset();
    }

    @Test
    void listaEResolveNotaPendente() throws Exception {
        pastaEmpresa = NotaFiscalDados.pastaEmpresa("s_tem_caminho_pasta_nfce", pasta.toString());
        NotaFiscalDados.venda(3050, 3000, 3004, 3550);
        String chave = NotaFiscalDados.nfce(3050, false).getChave();
        // the company's NF-e software (2: the transmitter the SEFAZ stand-in answers) and default NFC-e series
        Globais.set(Glo.i_tem_software_nfe, 2);
        // 3004 is the series given to venda above, so the seeded note falls in the default series
        // that the screen lists.
        Globais.set(Glo.i_par_emissor_padrao_nfce, 3004);

        NotasFiscaisPendentesController tela = abrir(EMenuItemPadrao.NOTAS_FISCAIS_PENDENTES);
        LabelValor<Integer> lb_total = no(tela, "lb_total");
        CustomTableView<Model> tb = no(tela, "tb_notasPendentes");
        assertEquals("1", noFx(lb_total::getText));
        assertEquals(chave, noFx(() -> tb.getItems().get(0).get(Mdl_Col_asaidas.s_asa_chave_nfe)));

        clicar(no(tela, "btn_resolverTudo"));
        // Only one note existed and it was authorised, so every count other than OK must be 0.
        responder(esperarJanela("OK: 1; Canceladas: 0; Inutilizadas: 0; Rejeitadas: 0; Pendentes: 0; Erros: 0;"), "OK");
        assertFalse(((String) valor("SELECT s_asa_protocolo_nfe FROM asaidas WHERE cidesaidas = 3050")).isBlank());
        assertEquals(chave, valor("SELECT s_nfe_chave FROM xmlnfe WHERE i_nfe_codigo_asa = 3050"));
        // The label may lag behind the dialog. It is polled every 100 ms up to 50 times, about 5
        // seconds, before the assert.
        for (int i = 0; i < 50 && !"0".equals(noFx(lb_total::getText)); i++) Thread.sleep(100);
        assertEquals("0", noFx(lb_total::getText));
    }

    @Test
    void resolveNotaPendentePeloClienteNfce() throws Exception {
        pastaEmpresa = NotaFiscalDados.pastaEmpresa("s_tem_caminho_pasta_nfce", pasta.toString());
        NotaFiscalDados.venda(3055, 3000, 3004, 3555);
        NotaFiscalDados.nfce(3055, false);
        // the seed company's NF-e software (not 2: the NFC-e client) and default NFC-e series
        Globais.set(Glo.i_tem_software_nfe, 0);
        Globais.set(Glo.i_par_emissor_padrao_nfce, 3004);

        NotasFiscaisPendentesController tela = abrir(EMenuItemPadrao.NOTAS_FISCAIS_PENDENTES);
        clicar(no(tela, "btn_resolverTudo"));
        responder(esperarJanela("Processo finalizado."), "OK");
        assertFalse(((String) valor("SELECT s_asa_protocolo_nfe FROM asaidas WHERE cidesaidas = 3055")).isBlank());
        // the NF-e list of the month (Download Nfe) shows one page: the note leaves it
        sql("DELETE FROM xmlnfe WHERE i_nfe_codigo_asa = 3055");
    }
}
