/*
 * Sells a gift voucher on TABELA_VALE_COMPRA_PRESENTE as operator 2001. A value of 50,00 and a
 * marked observation are typed, and payment 2001 is chosen from the other payment forms. Saving
 * must write a 50.0000 credit on payee 2003, plus a 50.0000 payment row on payee 2001 linked to it
 * through i_ahc_codigo_ahc_original. The voucher is then found on the list, printed and reversed,
 * and the reversal must delete both rows. The operator is set before the class and set back to 1
 * after it, each time with Globais.reset.
 */
package br.com.meldevia.ommegaview.controller.vendas.valecomprapresente;

import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.vendas.DadosVenda;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.math.BigDecimal;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_VALE_COMPRA_PRESENTE: cashier 2001 sells a 50.00 voucher paid in cash, prints it and
 * reverses it.
 */
class TabelaValeCompraPresenteControllerTest extends TesteTela {

    @BeforeAll
    static void dados() throws Exception {
        DadosVenda.criar();
        Globais.set(Glo.OPERADOR, 2001);
        Globais.reset();
    }

    @AfterAll
    static void operador1() throws Exception {
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }

    /**
     * Finds a button by its id in another window's scene. lookup returns null when no node has
     * that id, and the cast then passes the null on.
     */
    private static ButtonBase botao(Stage janela, String id) {
        return (ButtonBase) janela.getScene().lookup("#" + id);
    }

    @Test
    void valePagoEmDinheiroGravaCreditoEPagamentoImprimeEEstorna() throws Exception {
        TabelaValeCompraPresenteController tela = abrir(EMenuItemPadrao.TABELA_VALE_COMPRA_PRESENTE);
        clicar(no(tela, "btn_incluir"));
        Stage gerar = esperarJanela("Gerar Vale Compra/Vale Presente");
        // Amounts are typed with a decimal comma.
        DadosVenda.digitar((TextField) gerar.getScene().lookup("#tf_valor"), "50,00");
        noFx(() -> {
            ((TextArea) gerar.getScene().lookup("#ta_observacao")).setText("VALE TESTE 2001");
            botao(gerar, "btn_igual").fire();
            return null;
        });
        clicar(botao(gerar, "btn_formasPagamento"));
        Stage formas = esperarJanela("Outras Formas de Pagamento");
        TableView<Model> lista = (TableView<Model>) formas.getScene().lookup("#tb_List2");
        noFx(() -> {
            // The payment form is picked by payee code 2001; if that code is not listed, nothing
            // is selected.
            lista.getItems().stream().filter(f -> f.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido) == 2001).findFirst()
                    .ifPresent(f -> lista.getSelectionModel().select(f));
            return null;
        });
        clicar(botao(formas, "btn_Select_2"));
        TextField falta = (TextField) gerar.getScene().lookup("#tf_falta");
        // Waits for the remaining amount to reach zero, written with either a comma or a point.
        // The loop has no assert, so after about 5 seconds the save is clicked anyway.
        for (int i = 0; i < 50 && !"0,00".equals(noFx(falta::getText)) && !"0.00".equals(noFx(falta::getText)); i++) Thread.sleep(100);
        clicar(botao(gerar, "btn_salvar"));
        responder(esperarJanela("Sucesso ao salvar registro."), "OK");

        // max(idhistorico), together with the observation text, picks this run's voucher among
        // rows left by earlier runs.
        int id = (Integer) valor("SELECT max(idhistorico) FROM ahcontas WHERE cobservacaohistorico = 'VALE TESTE 2001' "
                + "AND cdescricaohistorico = 'Vale Compra/Vale Presente'");
        assertEquals(new BigDecimal("50.0000"), valor("SELECT cvalorcreditohistorico FROM ahcontas WHERE idhistorico = ?", id));
        assertEquals(2003, valor("SELECT ccodigofavorecidohistorico FROM ahcontas WHERE idhistorico = ?", id));
        assertEquals(new BigDecimal("50.0000"), valor("SELECT cvalorcreditohistorico FROM ahcontas WHERE i_ahc_codigo_ahc_original = ? "
                + "AND ccodigofavorecidohistorico = 2001", id));

        // the voucher is on the list; it is printed and then reversed with its payment
        TableView<Model> vales = no(tela, "tb_valeCompraPresente");
        // The list changes after saving, so it is polled until the new id shows, for up to about 5
        // seconds.
        for (int i = 0; i < 50 && noFx(() -> vales.getItems().stream().noneMatch(m -> m.getInteger(Mdl_Col_ahcontas.idhistorico) == id)); i++) {
            Thread.sleep(100);
        }
        noFx(() -> {
            vales.getItems().stream().filter(m -> m.getInteger(Mdl_Col_ahcontas.idhistorico) == id).findFirst()
                    .ifPresent(m -> vales.getSelectionModel().select(m));
            return null;
        });
        // Confirms that the selection took, so the print and the reversal act on this voucher and
        // not on a row selected earlier.
        assertEquals(id, (int) noFx(() -> vales.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_ahcontas.idhistorico)));
        clicar(no(tela, "btn_imprimirVale"));
        assertTrue(DadosVenda.relatorioAberto("NOT-Comprovante-ValeCompraPresente"));
        clicar(no(tela, "btn_estornar"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        // count(*) comes back as a Long, hence 0L. Both the voucher and its linked payment row
        // must be gone.
        assertEquals(0L, valor("SELECT count(*) FROM ahcontas WHERE idhistorico = ? OR i_ahc_codigo_ahc_original = ?", id, id));
    }
}
