/*
 * Tests the correction letter screen on NF-e 3510 of series 3000. The sale is sent first and must
 * come back authorised, and the note is then picked through the list window. Three corrections
 * follow: the first and the third must be registered with sequences 1 and 2, and the short one
 * must be refused without writing a row. corrigir fills emitter, note and text, then presses send.
 */
package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.TextFieldValor;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.trollcomponent.CustomTableView;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CARTA_CORRECAO_ELETRONICA: a correction letter for an authorised NF-e, registered at the SEFAZ stand-in.
 */
class CartaCorrecaoEletronicaTest extends TesteTela {

    /**
     * Sets the fields directly rather than through the list window, since the note was already
     * picked once; only the text changes between calls.
     */
    private void corrigir(CartaCorrecaoEletronica tela, String correcao) throws Exception {
        TextFieldValor<Integer> tf_emissor = no(tela, "tf_emissor");
        TextFieldValor<Integer> tf_nota = no(tela, "tf_nota");
        TextArea ta_correcao = no(tela, "ta_correcao");
        noFx(() -> {
            tf_emissor.setValor(3000);
            tf_nota.setValor(3510);
            ta_correcao.setText(correcao);
            return null;
        });
        clicar(no(tela, "btn_enviar"));
    }

    @Test
    void registraCartaEmSequenciaERecusaTextoCurto() throws Exception {
        // Sale id 3010 for client 3000, series 3000, number 3510; nfe stores its key, protocol and
        // XML only when the status is 100.
        NotaFiscalDados.venda(3010, 3000, 3000, 3510);
        assertEquals("100", NotaFiscalDados.nfe(3010).getStatus());
        CartaCorrecaoEletronica tela = abrir(EMenuItemPadrao.CARTA_CORRECAO_ELETRONICA);

        // the note is picked in the list of the series' electronic notes
        TextFieldValor<Integer> tf_emissor = no(tela, "tf_emissor");
        noFx(() -> {
            tf_emissor.setValor(3000);
            return null;
        });
        clicar(no(tela, "btn_nota"));
        Stage lista = esperarJanela("Lista Nota Eletrônica");
        noFx(() -> {
            CustomTableView<Model> tb_notas = (CustomTableView<Model>) lista.getScene().lookup("#tb_notas");
            // Selects the row of note 3510 when present; if it is missing, nothing is selected and
            // the tf_nota check below fails.
            tb_notas.getItems().stream().filter(m -> m.getInteger(Mdl_Col_asaidas.cnotsaidas) == 3510).findFirst()
                    .ifPresent(m -> tb_notas.getSelectionModel().select(m));
            return null;
        });
        clicarEsperando((ButtonBase) lista.getScene().lookup("#btn_selecionar"));
        assertEquals(3510, ((TextFieldValor<Integer>) no(tela, "tf_nota")).getValor());

        corrigir(tela, "Endereco do destinatario: RUA FELIPE SCHMIDT, 10");
        responder(esperarJanela("Sucesso"), "OK");
        assertEquals(1, valor("SELECT i_cce_sequencia_carta FROM carta_correcao WHERE i_cce_codigo_asa = 3010"));
        // The protocol the letter was registered with must be stored and not blank.
        assertFalse(((String) valor("SELECT s_cce_protocolo_carta FROM carta_correcao WHERE i_cce_codigo_asa = 3010")).isBlank());

        corrigir(tela, "Curta");
        responder(esperarJanela("Erro ao corrigir nota. Rejeição: Texto da correção deve ter de 15 a 1000 caracteres"), "OK");
        // A refused letter writes no row, so the count stays at 1 and the next accepted letter
        // takes sequence 2.
        assertEquals(1L, valor("SELECT count(*) FROM carta_correcao WHERE i_cce_codigo_asa = 3010"));

        corrigir(tela, "Bairro do destinatario: CENTRO");
        responder(esperarJanela("Sucesso"), "OK");
        assertEquals(2, valor("SELECT max(i_cce_sequencia_carta) FROM carta_correcao WHERE i_cce_codigo_asa = 3010"));
    }
}
