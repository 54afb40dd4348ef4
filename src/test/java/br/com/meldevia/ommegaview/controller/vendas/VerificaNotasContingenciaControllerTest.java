/*
 * Drives VERIFICA_CONTINGENCIA from start to finish. Two sales with contingency NFC-e notes are
 * seeded for emitter 3003, and the number of the second note is voided. The screen's correction
 * must save the first note: its contingency flag is cleared, it gets a protocol, its XML is stored
 * and a file is written to the company's NFC-e folder. It must also move the second note to
 * asaidas_canc with status I. During the test the company folder points at a JUnit temp directory,
 * and it is put back afterwards.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * VERIFICA_CONTINGENCIA: NFC-e issued offline are transmitted; an authorised one is saved, one whose
 * number was voided meanwhile is reversed.
 */
class VerificaNotasContingenciaControllerTest extends TesteTela {

    @TempDir
    Path pasta;
    /**
     * Holds the value pastaEmpresa returned when the test set the folder. restaura passes it back
     * so that later tests see that value again; it stays null when no test set the folder.
     */
    private Object pastaEmpresa;

    @AfterEach
    void restaura() throws Exception {
        NotaFiscalDados.pastaEmpresa("s_tem_caminho_pasta_nfce", pastaEmpresa);
    }

    @Test
    void transmiteNotasDaContingencia() throws Exception {
        pastaEmpresa = NotaFiscalDados.pastaEmpresa("s_tem_caminho_pasta_nfce", pasta.toString());
        NotaFiscalDados.venda(3040, 3000, 3003, 3540);
        NotaFiscalDados.venda(3041, 3000, 3003, 3541);
        String chave = NotaFiscalDados.nfce(3040, false).getChave();
        NotaFiscalDados.nfce(3041, false);
        // Voids number 3541 of model 65 for series 3003, the last argument given to the second
        // venda call. Transmitting that note must therefore end in a reversal, not an
        // authorisation.
        NotaFiscalDados.inutilizar("65", 3003, 3541);

        VerificaNotasContingenciaController tela = abrir(EMenuItemPadrao.VERIFICA_CONTINGENCIA);
        TextFieldValor<Integer> tf_emissor = no(tela, "tf_emissor");
        noFx(() -> {
            tf_emissor.setValor(3003);
            return null;
        });
        clicarEsperando(no(tela, "btn_atualizar"));
        CustomTableView<?> tb_asaidas = no(tela, "tb_asaidas");
        assertEquals(2, noFx(() -> tb_asaidas.getItems().size()));

        clicar(no(tela, "btn_corrigir"));
        // The message counts both notes as successes: one saved (3040) and one voided (3041).
        responder(esperarJanela("SUCESSOS: 2; Notas Salvas: 1, Notas Inutilizadas: 1; ERROS: 0"), "OK");
        assertEquals(0, valor("SELECT i_asa_contigencia FROM asaidas WHERE cidesaidas = 3040"));
        assertFalse(((String) valor("SELECT s_asa_protocolo_nfe FROM asaidas WHERE cidesaidas = 3040")).isBlank());
        assertEquals(chave, valor("SELECT s_nfe_chave FROM xmlnfe WHERE i_nfe_codigo_asa = 3040"));
        assertTrue(Files.exists(pasta.resolve("Downloads_Devok").resolve(chave + "-nfce.xml")));
        assertEquals("I", valor("SELECT s_asa_status_nf FROM asaidas_canc WHERE cidesaidas = 3041"));
        assertNull(valor("SELECT cidesaidas FROM asaidas WHERE cidesaidas = 3041"));
    }
}
