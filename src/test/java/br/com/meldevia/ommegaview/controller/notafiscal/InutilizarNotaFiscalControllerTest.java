/*
 * Drives the number-voiding screen from start to finish. Each test seeds fiscal data with
 * NotaFiscalDados, puts SEFAZ online and sets the company's NF-e software global. It then opens
 * the screen and calls inutilizar to fill model, emitter, number and reason and press the button.
 * The test answers the dialog the screen raises and checks the asaidas_canc and anosequencia rows.
 * Since each test sets i_tem_software_nfe to its own value, restaura resets the globals after
 * every test.
 */
package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.TextFieldValor;

import com.fincatto.documentofiscal.DFModelo;

import javafx.scene.control.TextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * INUTILIZAR_NOTA_FISCAL: voids an NF-e number at the SEFAZ stand-in and keeps it from being used again.
 */
class InutilizarNotaFiscalControllerTest extends TesteTela {

    @AfterEach
    void restaura() throws Exception {
        Globais.reset();
    }

    /**
     * Fills all four inputs in a single FX-thread block so every value is in place before the
     * button is clicked. The reason text is fixed, so callers vary only model, emitter and number.
     */
    private void inutilizar(InutilizarNotaFiscalController tela, DFModelo modelo, int emissor, int numero) throws Exception {
        ComboBoxValor<String, DFModelo> cb_modelo = no(tela, "cb_modelo");
        TextFieldValor<Integer> tf_emissor = no(tela, "tf_emissor");
        TextFieldValor<Integer> tf_numeracao = no(tela, "tf_numeracao");
        TextArea ta_motivo = no(tela, "ta_motivo");
        noFx(() -> {
            cb_modelo.selectValue(modelo);
            tf_emissor.setValor(emissor);
            tf_numeracao.setValor(numero);
            ta_motivo.setText("Numeracao pulada por falha no sistema");
            return null;
        });
        clicar(no(tela, "btn_inutilizar"));
    }

    @Test
    void inutilizaNumeroUmaVez() throws Exception {
        NotaFiscalDados.criar();
        NotaFiscalDados.sefazOnline(true);
        // Removes any voiding left for emitter 3002 by an earlier run, because the first attempt
        // must reach SEFAZ and succeed rather than hit the local duplicate check.
        sql("DELETE FROM asaidas_canc WHERE csrisaidas = 3002");
        // the company's NF-e software: the transmitter the SEFAZ stand-in answers (2)
        Globais.set(Glo.i_tem_software_nfe, 2);
        InutilizarNotaFiscalController tela = abrir(EMenuItemPadrao.INUTILIZAR_NOTA_FISCAL);

        inutilizar(tela, DFModelo.NFE, 3002, 3900);
        responder(esperarJanela("Sucesso"), "OK");
        assertEquals("I", valor("SELECT s_asa_status_nf FROM asaidas_canc WHERE csrisaidas = 3002 AND cnotsaidas = 3900"));
        assertEquals(1L, valor("SELECT count(*) FROM anosequencia WHERE serie = 3002 AND sequencia = 3900"));

        // The same model, emitter and number a second time must be refused locally, and the count
        // of 1 proves no second asaidas_canc row was written.
        inutilizar(tela, DFModelo.NFE, 3002, 3900);
        responder(esperarJanela("Numeração já utilizada."), "OK");
        assertEquals(1L, valor("SELECT count(*) FROM asaidas_canc WHERE csrisaidas = 3002 AND cnotsaidas = 3900"));
    }

    @Test
    void inutilizaNumeroDeNfcePeloClienteNfce() throws Exception {
        NotaFiscalDados.criar();
        NotaFiscalDados.sefazOnline(true);
        // Only this one number is deleted, so the first attempt goes through while other rows for
        // emitter 3001 stay.
        sql("DELETE FROM asaidas_canc WHERE csrisaidas = 3001 AND cnotsaidas = 3905");
        // the seed company's NF-e software (not 2): the number is voided through the NFC-e client
        Globais.set(Glo.i_tem_software_nfe, 0);
        InutilizarNotaFiscalController tela = abrir(EMenuItemPadrao.INUTILIZAR_NOTA_FISCAL);

        inutilizar(tela, DFModelo.NFCE, 3001, 3905);
        responder(esperarJanela("Sucesso"), "OK");
        assertEquals("I", valor("SELECT s_asa_status_nf FROM asaidas_canc WHERE csrisaidas = 3001 AND cnotsaidas = 3905"));

        // without the local record the number reaches SEFAZ again, which refuses it
        sql("DELETE FROM asaidas_canc WHERE csrisaidas = 3001 AND cnotsaidas = 3905");
        inutilizar(tela, DFModelo.NFCE, 3001, 3905);
        responder(esperarJanela("Já existe pedido de inutilização para essa numeração."), "OK");

        // a number SEFAZ holds as used (series 1 of the seed's NFC-e emitter): the screen shows the authority's reason
        NotaFiscalDados.venda(3066, 3000, 1, 3906);
        NotaFiscalDados.nfce(3066, true);
        // Removing the local xmlnfe and asaidas rows keeps the screen's own check from stopping
        // the request, so the rejection below has to come from SEFAZ.
        sql("DELETE FROM xmlnfe WHERE i_nfe_codigo_asa = 3066");
        sql("DELETE FROM asaidas WHERE cidesaidas = 3066");
        inutilizar(tela, DFModelo.NFCE, 1, 3906);
        responder(esperarJanela("Erro ao inutilizar numeração. Rejeição: Um número da faixa já foi utilizado"), "OK");
    }

    @Test
    void falhaAoGravarDesfazAGravacao() throws Exception {
        NotaFiscalDados.criar();
        NotaFiscalDados.sefazOnline(true);
        Globais.set(Glo.i_tem_software_nfe, 2);
        // the cancelled-note row is refused by the database, after the sequence mark was written
        sql("ALTER TABLE asaidas_canc ADD CONSTRAINT recusa_3910 CHECK (cnotsaidas <> 3910) NOT VALID");
        try {
            InutilizarNotaFiscalController tela = abrir(EMenuItemPadrao.INUTILIZAR_NOTA_FISCAL);
            inutilizar(tela, DFModelo.NFE, 3002, 3910);
            responder(esperarJanela("Erro ao inutilizar a numeração."), "OK");
            // Zero rows for 3910 shows that the sequence mark, written before the refused insert,
            // was undone together with it.
            assertEquals(0L, valor("SELECT count(*) FROM anosequencia WHERE serie = 3002 AND sequencia = 3910"));
        } finally {
            // Dropped in finally so that a failed assertion does not leave the constraint refusing
            // 3910 in later runs.
            sql("ALTER TABLE asaidas_canc DROP CONSTRAINT recusa_3910");
        }
    }
}
