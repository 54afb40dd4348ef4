/*
 * Runs the Nota Fiscal screen through a cash sale. Before each test, dados seeds the fiscal data,
 * points the company folder at a temporary directory and sets the operator's series, operation and
 * seller; afterwards restaura puts the old folder and the globals back. lancarProduto opens the
 * screen for a client and enters product 3000, and pagar walks the payment dialogs to Continuar;
 * vender chains the two. Tests then answer the dialogs that follow and check asaidas,
 * asaidas_canc, ahistorico, xmlnfe and the saved XML, finding the note through NUMERO.
 */
package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * NOTA_FISCAL: an NF-e (model 55) of one product paid in cash, sent to the SEFAZ stand-in.
 */
class NotaFiscalControllerTest extends TesteTela {

    /** The number the screen just gave in series 3000. */
    private static final String NUMERO = "(SELECT max(sequencia) FROM anosequencia WHERE serie = 3000)";

    /**
     * JUnit creates a new empty directory for each test, so the authorised XML is looked for in a
     * folder no other test wrote to.
     */
    @TempDir
    Path pastas;
    /**
     * Holds the value pastaEmpresa returns when the folder is changed, which restaura writes back.
     */
    private Object pastasEmpresa;

    @BeforeEach
    void dados() throws Exception {
        NotaFiscalDados.criar();
        // the company's folder, where the authorised XML is saved
        pastasEmpresa = NotaFiscalDados.pastaEmpresa("s_tem_caminho_pastas", pastas.toString());
        NotaFiscalDados.sefazOnline(true);
        // the operator's defaults for this screen: NF-e series, operation and seller
        Globais.set(Glo.cseruusario, 3000);
        Globais.set(Glo.Nat_Padrao, 3000);
        Globais.set(Glo.VEN_PADRA, 1);
    }

    @AfterEach
    void restaura() throws Exception {
        // The folder is restored because JUnit deletes the temporary directory after the test, and
        // the company row would otherwise still point at it.
        NotaFiscalDados.pastaEmpresa("s_tem_caminho_pastas", pastasEmpresa);
        Globais.reset();
    }

    /** Opens Nota Fiscal for the client and enters product 3000. */
    private NotaFiscalController lancarProduto(int cliente) throws Exception {
        // Set before abrir so the screen opens with this client.
        Globais.set(Glo.CLI_PADRA, cliente);
        NotaFiscalController tela = abrir(EMenuItemPadrao.NOTA_FISCAL);
        TextFieldValor<String> tf_produto = no(tela, "tf_produto");
        noFx(() -> {
            tf_produto.setText("3000");
            // Firing an ActionEvent on the field, as Enter would, makes the screen look up and add
            // product 3000.
            tf_produto.fireEvent(new ActionEvent());
            return null;
        });
        return tela;
    }

    /** Sells product 3000 to the client in cash, up to the payment screen's Continuar. */
    private NotaFiscalController vender(int cliente) throws Exception {
        return pagar(lancarProduto(cliente));
    }

    /** Pays the note in cash, up to the payment screen's Continuar. */
    private NotaFiscalController pagar(NotaFiscalController tela) throws Exception {
        clicar(no(tela, "btn_formasPagto"));
        // The condition dialog comes first, and its Continuar opens the cash payment window.
        responder(esperarJanela("A VISTA NF"), "Continuar");
        Stage pagamento = esperarJanela("DINHEIRO NF");
        TableView<?> formas = (TableView<?>) pagamento.getScene().lookup("#tb_formasPagamento");
        noFx(() -> {
            formas.getSelectionModel().selectFirst();
            // A primary-button event with click count 2 on the selected first row is what picks
            // the payment form in this table.
            formas.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        clicar((ButtonBase) pagamento.getScene().lookup("#btn_continuar"));
        return tela;
    }

    @Test
    void emiteNotaAutorizadaEImprimeDanfe() throws Exception {
        NotaFiscalController tela = vender(3000);
        responder(esperarJanela("Sucesso"), "OK");
        // Answering Não to the e-mail question lets the flow go on to show the DANFE.
        responder(esperarJanela("Deseja enviar um email"), "Não");
        assertTrue(NotaFiscalDados.janela("DANFE-NFE"), "DANFE shown");
        // the screen starts the next invoice
        Labeled lb_subtotal = no(tela, "lb_subtotal");
        // A subtotal of 0.00 after the 25.00 item shows that the screen was cleared for a new
        // note.
        assertEquals("0.00", noFx(lb_subtotal::getText));

        Object id = valor("SELECT cidesaidas FROM asaidas WHERE csrisaidas = 3000 AND cnotsaidas = " + NUMERO);
        assertNotNull(id);
        assertEquals(25.0, ((Number) valor("SELECT ctotsaidas FROM asaidas WHERE cidesaidas = ?", id)).doubleValue(), 0.001);
        String chave = (String) valor("SELECT s_asa_chave_nfe FROM asaidas WHERE cidesaidas = ?", id);
        // Characters 20–21 of the 44-digit access key hold the document model, which must be 55
        // for an NF-e.
        assertTrue(chave.matches("\\d{44}") && chave.substring(20, 22).equals("55"), chave);
        assertFalse(((String) valor("SELECT s_asa_protocolo_nfe FROM asaidas WHERE cidesaidas = ?", id)).isBlank());
        assertEquals("5102", valor("SELECT ccfohistorico FROM ahistorico WHERE cisahistorico = ?", id));
        assertEquals(chave, valor("SELECT s_nfe_chave FROM xmlnfe WHERE i_nfe_codigo_asa = ?", id));
        // The authorised XML is saved under Downloads_Devok in the company folder and named by its
        // key; <nProt> shows the protocol was attached.
        assertTrue(Files.readString(pastas.resolve("Downloads_Devok").resolve(chave + "-nfe.xml")).contains("<nProt>"));
    }

    /** Item 1 typed in Cancela Item, then Sair: the item stays in the note. */
    @Test
    void sairDoCancelaItemMantemOItem() throws Exception {
        NotaFiscalController tela = lancarProduto(3000);
        clicar(no(tela, "btn_opcoes"));
        responder(esperarJanela("Cancela Item (F2)"), "Cancela Item (F2)");
        Stage cancela = esperarJanela("Numero item");
        TextFieldValor<Integer> numero = (TextFieldValor<Integer>) cancela.getScene().lookup("#tf_numeroItem");
        noFx(() -> {
            numero.setValor(1);
            return null;
        });
        clicarEsperando((ButtonBase) cancela.getScene().lookup("#btn_sair"));
        Labeled lb_subtotal = no(tela, "lb_subtotal");
        // 25.00 is the price of item 1, so this value shows that Sair cancelled nothing.
        assertEquals("25.00", noFx(lb_subtotal::getText));
    }

    @Test
    void notaRejeitadaPelaSefazEEstornada() throws Exception {
        vender(3001);
        // Client 3001 makes SEFAZ reject the note, and the message is matched whole, three line
        // breaks included.
        responder(esperarJanela("A nota fiscal foi estornada.\n\n\nRejeição: CPF do destinatário inválido"), "OK");
        // An empty noFx call returns only after the FX work queued before it has run, so the
        // reversal is done before the database is read.
        noFx(() -> null);
        // Status R in asaidas_canc together with no row in asaidas shows that the rejected note
        // was moved out rather than kept.
        assertEquals("R", valor("SELECT s_asa_status_nf FROM asaidas_canc WHERE cclisaidas = 3001 AND cnotsaidas = " + NUMERO));
        assertNull(valor("SELECT cidesaidas FROM asaidas WHERE csrisaidas = 3000 AND cnotsaidas = " + NUMERO));
    }

    /** A note with an import record: the clearance place and exporter come from that record. */
    @Test
    void notaComImportacaoTrazODesembaraco() throws Exception {
        // ON CONFLICT DO NOTHING lets the record survive from an earlier run without making the
        // insert fail.
        sql("INSERT INTO nfe_importacao (i_nfi_codigo, s_nfi_codigo_exportador, s_nfi_local_desembaraco, s_nfi_uf_desembaraco) "
                + "VALUES (3000, 'EXP3000', 'PORTO DE ITAJAI', 'SC') ON CONFLICT DO NOTHING");
        NotaFiscalController tela = lancarProduto(3000);
        TextFieldValor<Integer> tf_importacao = no(tela, "tf_importacao");
        noFx(() -> {
            // The import record is set before payment, because the note is sent as soon as payment
            // ends.
            tf_importacao.setValor(3000);
            return null;
        });
        pagar(tela);
        responder(esperarJanela("Sucesso"), "OK");
        responder(esperarJanela("Deseja enviar um email"), "Não");
        assertEquals("PORTO DE ITAJAI", valor("SELECT s_asa_local_desembaraco FROM asaidas WHERE csrisaidas = 3000 AND cnotsaidas = " + NUMERO));
    }
}
