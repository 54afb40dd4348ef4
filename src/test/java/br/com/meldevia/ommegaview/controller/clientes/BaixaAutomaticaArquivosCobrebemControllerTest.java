package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.event.ActionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BAIXA_AUTOMATICA_ARQUIVOS_COBREBEM: the bank's CNAB 400 return file of a cedente is loaded and
 * its paid slips settle their instalments.
 */
class BaixaAutomaticaArquivosCobrebemControllerTest extends TesteTela {

    /**
     * JUnit gives each test a fresh folder for the return file.
     */
    @TempDir
    Path pasta;

    @AfterEach
    void limpar() throws Exception {
        // The return records and slips are deleted before the configuration and the instalment
        // that the slip row points to through i_bcx_codigo_tco1 and i_bcx_codigo_asd.
        sql("DELETE FROM aregretorno WHERE s_arg_nossonumero = '00000006101'");
        sql("DELETE FROM boletoscobrebem WHERE i_bcx_codigo = 6101");
        sql("DELETE FROM tconfcobrebem WHERE i_tco1_codigo = 6101");
        Dados.limpar(6101, 6101);
    }

    @Test
    void carregaRetornoELiquidaDuplicata() throws Exception {
        Dados.cliente(6101, "G6 CLIENTE BOLETO");
        Dados.duplicata(6101, 6101, 6101, 1, LocalDate.now().minusDays(3), 150);
        sql("INSERT INTO tconfcobrebem (i_tco1_codigo, i_tco1_banco_cobranca, s_tco1_cedente, s_tco1_agencia, s_tco1_cco,"
                + " s_tco1_carteira) VALUES (6101, 1, '610100', '1234', '99999', '17')");
        // The slip number '00000006101' is the same text placed at column 63 of the detail line,
        // which ties the file record to this slip. It starts with status 3.
        sql("INSERT INTO boletoscobrebem (i_bcx_codigo, i_bcx_codigo_asd, i_bcx_codigo_tco1, i_bcx_codigo_tem, s_bcx_numero_boleto,"
                + " n_bcx_valor_boleto, i_bcx_status_boleto) VALUES (6101, 6101, 6101, 1, '00000006101', 150, 3)");
        LocalDate pago = LocalDate.now().minusDays(1);
        Path arquivo = pasta.resolve("RET6101.RET");
        // The lines are a header whose field at column 27 ends in cedente 610100, one detail line
        // and a trailer starting with "9". The file is written in ISO-8859-1.
        Files.write(arquivo, List.of(linha(1, "02RETORNO", 27, "00000000000000610100"),
                linha(1, "1", 63, "00000006101", 109, "06", 111, pago.format(DateTimeFormatter.ofPattern("ddMMyy")),
                        117, "6101-1", 176, "0000000000250", 254, "0000000015300"),
                linha(1, "9")), StandardCharsets.ISO_8859_1);

        BaixaAutomaticaArquivosCobrebemController tela = abrir(EMenuItemPadrao.BAIXA_AUTOMATICA_ARQUIVOS_COBREBEM);
        TextFieldValor<Integer> cedente = no(tela, "tf_cedente");
        TextFieldValor<String> caminho = no(tela, "tf_arquivo");
        noFx(() -> {
            cedente.setText("6101");
            // Firing the action as Enter would makes the screen take up cedente 6101 before the
            // file path is filled in.
            cedente.fireEvent(new ActionEvent());
            caminho.setText(arquivo.toString());
            return null;
        });
        clicarEsperando(no(tela, "btn_carregarArquivoRetorno"));
        assertEquals(1, noFx(((LabelValor<Integer>) no(tela, "lb_numeroRegistros"))::getValor));
        assertEquals(153.0, noFx(((LabelValor<Double>) no(tela, "lb_valorTotal"))::getValor), 0.001);

        // This click is not waited on because processing ends in a "Sucesso." dialog that must be
        // answered.
        clicar(no(tela, "btn_processarRegistros"));
        responder(esperarJanela("Sucesso."), "OK");
        Thread.sleep(300);
        assertEquals(pago.toString(), String.valueOf(valor("SELECT cdpadupli FROM asduplicatas WHERE cidedupli = 6101")));
        assertEquals(153.0, ((Number) valor("SELECT cvpadupli FROM asduplicatas WHERE cidedupli = 6101")).doubleValue(), 0.001);
        // After processing, the slip's status has moved from 3 to 4.
        assertEquals(4, valor("SELECT i_bcx_status_boleto FROM boletoscobrebem WHERE i_bcx_codigo = 6101"));
    }

    /** A 400-column CNAB line with the fields at their 1-based positions. */
    private static String linha(Object... campos) {
        // It starts from 400 spaces. Each replace keeps the same length, so the line stays 400
        // columns unless a field runs past the end. For example, linha(1, "9") gives "9" followed
        // by 399 spaces.
        StringBuilder linha = new StringBuilder(" ".repeat(400));
        for (int i = 0; i < campos.length; i += 2) {
            String valor = (String) campos[i + 1];
            // Positions are 1-based, so column 63 begins at index 62.
            int inicio = (Integer) campos[i] - 1;
            linha.replace(inicio, inicio + valor.length(), valor);
        }
        return linha.toString();
    }
}
