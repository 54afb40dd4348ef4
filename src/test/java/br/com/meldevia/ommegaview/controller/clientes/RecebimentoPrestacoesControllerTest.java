/*
 * Covers receiving a client's instalments: listing the open ones, paying one in full or in part,
 * paying early with a discount, booking the payment in an automatic account, and opening the audit
 * window. Each test seeds client 6031, a sale and a favorecido through clienteEFavorecido, then
 * adds its own duplicatas. It opens the screen through abrirCliente and receives an instalment
 * through the Baixa Prestações window, using pagarComFavorecido. The asserts read asduplicatas and
 * ahcontas directly. Tests that change Globais restore the old values in a finally block, so later
 * tests see the settings as they were.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RECEBIMENTO_PRESTACOES: a client's open instalments, and receiving one through Baixa Prestações
 * paid with a receipt form (favorecido) of the company.
 */
class RecebimentoPrestacoesControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // Deletes in the reverse of the insert order in clienteEFavorecido: the history first,
        // then the company link, then the favorecido, then the category it refers to, and
        // Dados.limpar last.
        sql("DELETE FROM ahcontas WHERE cod_cli_his = 6031");
        sql("DELETE FROM tabempfavorecido WHERE i_tmf_codigo = 6031");
        sql("DELETE FROM afavorecidos WHERE ccodigofavorecido = 6031");
        sql("DELETE FROM acategoria WHERE ccodigocategoria = 6031");
        Dados.limpar(6031, 6039);
    }

    @Test
    void listaAbertasERecebePrestacao() throws Exception {
        LocalDate vencimento = LocalDate.now().plusDays(10);
        clienteEFavorecido();
        // Two open instalments of client 6031: number 1 for 150 due in 10 days, and number 2 for
        // 100 due a month later.
        Dados.duplicata(6031, 6031, 6031, 1, vencimento, 150);
        Dados.duplicata(6032, 6031, 6031, 2, vencimento.plusMonths(1), 100);

        RecebimentoPrestacoesController tela = abrirCliente();
        CustomTableView<Model> duplicatas = no(tela, "tb_duplicatas");
        // Both instalments are open, so both are listed, in the order 6031, 6032.
        assertEquals(List.of(6031, 6032), Janela.codigos(duplicatas, Mdl_Col_asduplicatas.cidedupli));

        // receive instalment 1 (selected first): Gravar it, then pay it with G6 DINHEIRO
        clicar(no(tela, "btn_baixa_pg"));
        Janela baixa = Janela.esperar("Baixa Prestações");
        // The first save records the instalment; payment follows in pagarComFavorecido.
        clicar(baixa.no("btn_salvar"));
        pagarComFavorecido(baixa);

        // The payment date stored in cdpadupli must be today, compared as ISO text, e.g.
        // 2026-01-10.
        assertEquals(LocalDate.now().toString(), String.valueOf(valor("SELECT cdpadupli FROM asduplicatas WHERE cidedupli = 6031")));
        assertEquals(150.0, ((Number) valor("SELECT cvpadupli FROM asduplicatas WHERE cidedupli = 6031")).doubleValue(), 0.001);
        // A non-zero i_asd_ide_trans_fin shows that the payment was tied to a financial
        // transaction.
        assertNotEquals(0, valor("SELECT i_asd_ide_trans_fin FROM asduplicatas WHERE cidedupli = 6031"));
        assertNull(valor("SELECT cdpadupli FROM asduplicatas WHERE cidedupli = 6032"));
        // After the receipt, the open list holds only the second instalment.
        assertEquals(List.of(6032), Janela.codigos(duplicatas, Mdl_Col_asduplicatas.cidedupli));

        // the paid filter shows the instalment just received
        clicarEsperando(no(tela, "rb_pagas"));
        assertEquals(List.of(6031), Janela.codigos(duplicatas, Mdl_Col_asduplicatas.cidedupli));
    }

    @Test
    void recebimentoParcialDeixaORestanteEmAberto() throws Exception {
        clienteEFavorecido();
        Dados.duplicata(6033, 6031, 6031, 1, LocalDate.now().plusDays(10), 100);

        RecebimentoPrestacoesController tela = abrirCliente();
        clicar(no(tela, "btn_baixa_pg"));
        Janela baixa = Janela.esperar("Baixa Prestações");
        // Parcial, 40,00 of the 100,00, then Gravar and pay the 40,00
        ComboBox<?> tipo = baixa.no("cb_ASD_CTpgDupli");
        TextFieldValor<Double> valor = baixa.no("tf_loc_val_pag");
        noFx(() -> {
            // Index 1 of the payment-type combo is the one the test takes as Parcial.
            tipo.getSelectionModel().select(1);
            // The amount is typed with a decimal comma.
            valor.setText("40,00");
            return null;
        });
        clicar(baixa.no("btn_salvar"));
        pagarComFavorecido(baixa);

        assertEquals(40.0, ((Number) valor("SELECT cvpadupli FROM asduplicatas WHERE cidedupli = 6033")).doubleValue(), 0.001);
        // 100 - 40 = 60 stays open on a row other than 6033 that has no payment date.
        assertEquals(60.0, ((Number) valor("SELECT cvprdupli FROM asduplicatas WHERE cclidupli = 6031 AND cidedupli <> 6033"
                + " AND cdpadupli IS NULL")).doubleValue(), 0.001);
        // Exactly two instalments for the client: the one partly paid and the one with the 60
        // still owed.
        assertEquals(2L, valor("SELECT count(*) FROM asduplicatas WHERE cclidupli = 6031"));
    }

    /** Paid 30 days early with the early-payment discount of 3% a month: 300,00 is received as 291,00. */
    @Test
    void recebimentoAntecipadoDescontaOValor() throws Exception {
        clienteEFavorecido();
        Dados.duplicata(6035, 6031, 6031, 1, LocalDate.now().plusDays(30), 300);
        // The current settings are kept so the finally block can put them back even if the receipt
        // fails.
        Object utiliza = Globais.get(Glo.i_tem_utiliza_desconto_antecipado);
        Object desconto = Globais.get(Glo.d_tem_desconto_antecipado);
        Globais.set(Glo.i_tem_utiliza_desconto_antecipado, 1);
        Globais.set(Glo.d_tem_desconto_antecipado, 3.0);
        try {
            receberPrimeira();
        } finally {
            Globais.set(Glo.i_tem_utiliza_desconto_antecipado, utiliza);
            Globais.set(Glo.d_tem_desconto_antecipado, desconto);
        }
        // 3% of 300 for the one month early is 9, stored as the discount, and 300 - 9 = 291 is
        // stored as paid.
        assertEquals(9.0, ((Number) valor("SELECT cdesdupli FROM asduplicatas WHERE cidedupli = 6035")).doubleValue(), 0.001);
        assertEquals(291.0, ((Number) valor("SELECT cvpadupli FROM asduplicatas WHERE cidedupli = 6035")).doubleValue(), 0.001);
    }

    /** With the automatic account of receipts set, the instalment received is booked in that account. */
    @Test
    void recebimentoLancaNaContaAutomatica() throws Exception {
        clienteEFavorecido();
        Dados.duplicata(6036, 6031, 6031, 1, LocalDate.now().plusDays(10), 150);
        // All four settings point to 6031, so the booking is checked in account 6031.
        List<Glo> contas = List.of(Glo.CTA_SAIDA, Glo.FAV_SAIDU, Glo.FAV_SAIJU, Glo.FAV_SAIDE);
        List<Object> antes = new ArrayList<>();
        contas.forEach(glo -> {
            // Old values are added in the same order as contas, so the restore loop below can
            // match them by index.
            antes.add(Globais.get(glo));
            Globais.set(glo, 6031);
        });
        try {
            receberPrimeira();
        } finally {
            for (int i = 0; i < contas.size(); i++) {
                Globais.set(contas.get(i), antes.get(i));
            }
        }
        // The credit of 150 must be found in ahcontas, linked to duplicata 6036 and booked in
        // account 6031.
        assertEquals(150.0, ((Number) valor("SELECT cvalorcreditohistorico FROM ahcontas WHERE cidedupvenhist = 6036"
                + " AND ccodigocontahistorico = 6031")).doubleValue(), 0.001);
    }

    @Test
    void auditoriaMostraDuplicataEOperadores() throws Exception {
        clienteEFavorecido();
        Dados.duplicata(6034, 6031, 6031, 1, LocalDate.now().plusDays(10), 80);
        // Fills the audit columns with known values so that each field of the audit window can be
        // compared.
        sql("UPDATE asduplicatas SET copcdupli = 1, cuscdupli = 'ADMIN', copadupli = 2, cusadupli = 'G6 CAIXA',"
                + " log_permissoes = 'G6 LIBERADO' WHERE cidedupli = 6034");

        // F2 (Auditoria) pressed on the duplicata table, which has its own F2, for the instalment selected first
        CustomTableView<Model> duplicatas = no(abrirCliente(), "tb_duplicatas");
        // runLater returns without waiting for the F2 handler, so the test goes on to wait for the
        // audit window by its title.
        Platform.runLater(() -> {
            duplicatas.requestFocus();
            Event.fireEvent(duplicatas, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F2, false, false, false, false));
        });
        Janela auditoria = Janela.esperar("Auditoria Prestação");
        List<String> textos = new ArrayList<>();
        for (String id : List.of("lb_CLI", "tf_ASD_CNotDupli", "tf_ASD_COpcDupli", "tf_ASD_CUscDupli", "tf_ASD_COpaDupli",
                "tf_ASD_CUsaDupli", "lb_ASD_log_permissoes")) {
            Node no = auditoria.no(id);
            // The ids mix Label and TextField controls, so each one is read according to its type.
            textos.add(noFx(() -> no instanceof Label l ? l.getText() : ((TextField) no).getText()));
        }
        // The expected texts follow the order of the ids above: client name, note 6031, the codes
        // 1 and 2, the two users, and the permission log.
        assertEquals(List.of("G6 CLIENTE PRESTACOES", "6031", "1", "ADMIN", "2", "G6 CAIXA", "G6 LIBERADO"), textos);
    }

    /** Client 6031 with a sale, and a receipt form (favorecido) of company 1 in a credit category. */
    private static void clienteEFavorecido() throws Exception {
        Dados.cliente(6031, "G6 CLIENTE PRESTACOES");
        Dados.saida(6031, 6031, LocalDate.now(), 250, "P");
        // Category type 'C' is the credit category that the doc comment mentions.
        sql("INSERT INTO acategoria (ccodigocategoria, cnomecategoria, ctipocategoria) VALUES (6031, 'G6 RECEITAS', 'C')");
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido, ccodcatefavo, cbrorece) VALUES (6031, 'G6 DINHEIRO', 6031, 1)");
        // Links favorecido 6031 to company 1 under the link code 6031.
        sql("INSERT INTO tabempfavorecido (i_tmf_codigo, i_tmf_codigo_emp, i_tmf_codigo_favo) VALUES (6031, 1, 6031)");
    }

    private static RecebimentoPrestacoesController abrirCliente() throws Exception {
        RecebimentoPrestacoesController tela = abrir(EMenuItemPadrao.RECEBIMENTO_PRESTACOES);
        // Searches tb_cliente by its code column, so client 6031 is the one selected when the
        // screen is returned.
        Janela.pesquisar(no(tela, "tb_cliente"), no(tela, "tf_pesquisa"), "tb_cliente_col_codigo", "6031");
        return tela;
    }

    /** Receives the instalment selected first in full, paid with G6 DINHEIRO. */
    private static void receberPrimeira() throws Exception {
        clicar(no(abrirCliente(), "btn_baixa_pg"));
        Janela baixa = Janela.esperar("Baixa Prestações");
        clicar(baixa.no("btn_salvar"));
        pagarComFavorecido(baixa);
    }

    /** After Gravar: the amount owed paid with G6 DINHEIRO, saved, and the receipt printed after the commit. */
    private static void pagarComFavorecido(Janela baixa) throws Exception {
        // Waits for the window to settle after the first save before the payment buttons are used.
        Thread.sleep(500);
        clicarEsperando(baixa.no("btn_Button11"));
        clicar(baixa.no("btn_Button12"));
        Janela formas = Janela.esperar("Outras Formas de Pagamento");
        // Picks the payment form from the Outras Formas de Pagamento window.
        clicar(formas.no("btn_Select_2"));
        Thread.sleep(500);
        // A second save, now with payment attached, completes the receipt.
        clicar(baixa.no("btn_salvar"));
        responder(esperarJanela("Escolha um relatório:"), "Jato de Tinta");
        // The printer-type question must be answered before the receipt window opens.
        Janela.esperar("PRE-ReciboPrestacao");
    }
}
