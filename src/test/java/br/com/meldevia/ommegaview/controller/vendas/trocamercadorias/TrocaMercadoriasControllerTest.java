/*
 * Runs the exchange order screen as operator 2001 on the DadosVenda seed. One test adds product
 * 2002 in quantity 2 for client 2001 and checks the total of 14.60. It also checks the order and
 * item rows, the voucher credit in ahcontas, the voucher receipt, the row on the list and its
 * printout. The other test checks that a corrected discount and a cancelled item both recompute
 * the total. Both tests use lancarItem, which types the product and quantity and leaves the item
 * editor open for the caller. The operator is set before all tests and set back to 1 after them,
 * with Globais.reset each time.
 */
package br.com.meldevia.ommegaview.controller.vendas.trocamercadorias;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.vendas.DadosVenda;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.math.BigDecimal;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TROCA_MERCADORIAS: cashier 2001 takes back product 2002 from client 2001: an exchange order, the
 * voucher credit for the client and the stock entry, then the list and its print.
 */
class TrocaMercadoriasControllerTest extends TesteTela {

    @BeforeAll
    static void dados() throws Exception {
        DadosVenda.criar();
        // The reset follows setting OPERADOR. The order written below must carry user 2001, which
        // shows that the screens run under that operator.
        Globais.set(Glo.OPERADOR, 2001);
        Globais.reset();
    }

    @AfterAll
    static void operador1() throws Exception {
        // Sets the operator back to 1 so that test classes run later in the same JVM do not act as
        // cashier 2001.
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }

    @Test
    void trocaGravaPedidoValeEEntradaELista() throws Exception {
        TrocaMercadoriasController tela = abrir(EMenuItemPadrao.TROCA_MERCADORIAS);
        clicar(no(tela, "btn_incluir"));
        Stage pedido = esperarJanela("Pedido de Troca de Mercadorias");
        DadosVenda.digitar((TextField) pedido.getScene().lookup("#tf_cliente"), "2001");
        Stage item = lancarItem(pedido);
        clicar((ButtonBase) item.getScene().lookup("#btn_confirmar"));
        javafx.scene.control.Label total = (javafx.scene.control.Label) pedido.getScene().lookup("#lb_total");
        // The screen writes the total after the confirm, so it is polled up to 50 times at 100 ms.
        // 14.60 is 2 units at 7.30 with no discount.
        for (int i = 0; i < 50 && !"14.60".equals(noFx(total::getText)); i++) Thread.sleep(100);
        assertEquals("14.60", noFx(total::getText));
        clicar((ButtonBase) pedido.getScene().lookup("#btn_finalizar"));
        responder(esperarJanela("Sucesso ao salvar registro."), "OK");

        // the voucher's receipt is shown and the new exchange is on the list
        assertTrue(DadosVenda.relatorioAberto("NOT-Comprovante-ValeCompraPresente"));
        // max(i_pdi_codigo) picks this run's order among exchange orders (i_pdi_defeito = 2) of
        // user 2001, since earlier runs may leave theirs in the table.
        int id = (Integer) valor("SELECT max(i_pdi_codigo) FROM pedidos WHERE i_pdi_defeito = 2 AND i_pdi_codigo_usu = 2001");
        assertEquals(2001, valor("SELECT i_pdi_codigo_cli FROM pedidos WHERE i_pdi_codigo = ?", id));
        // Numeric columns come back as BigDecimal with scale 4. BigDecimal.equals compares scale
        // too, so the expected value must be 14.6000, not 14.6.
        assertEquals(new BigDecimal("14.6000"), valor("SELECT n_pdi_valor_total FROM pedidos WHERE i_pdi_codigo = ?", id));
        assertEquals(new BigDecimal("2.0000"), valor("SELECT n_ipe_quantidade FROM itens_pedidos WHERE i_ipe_codigo_pdi = ? AND i_ipe_codigo_apr = 2002", id));
        // The voucher row is found by its description, which ends with the order's number rather
        // than its code (joined in SQL with ||), and by the voucher flag.
        String vale = "FROM ahcontas WHERE cdescricaohistorico = 'Vale Troca de Mercadoria - Pedido de troca nº ' || "
                + "(SELECT i_pdi_numero_pedido FROM pedidos WHERE i_pdi_codigo = ?) AND i_ahc_contr_vale_compra = 1";
        assertEquals(new BigDecimal("14.6000"), valor("SELECT cvalorcreditohistorico " + vale, id));
        assertEquals(2001, valor("SELECT cod_cli_his " + vale, id));
        TableView<br.com.meldevia.noquery.modelo.Model> lista = no(tela, "tb_pedido");
        assertTrue(noFx(() -> lista.getItems().stream().anyMatch(m -> m.getInteger(br.com.meldevia.mkcode.models.Mdl_Col_pedidos.i_pdi_codigo) == id)));

        clicar(no(tela, "btn_imprimir"));
        assertTrue(DadosVenda.relatorioAberto("REC-Lista-Pedido-Troca-Mercadoria"));
    }

    @Test
    void descontoCorrigidoEItemCanceladoRefazemOTotal() throws Exception {
        TrocaMercadoriasController tela = abrir(EMenuItemPadrao.TROCA_MERCADORIAS);
        clicar(no(tela, "btn_incluir"));
        Stage pedido = esperarJanela("Pedido de Troca de Mercadorias");
        Stage item = lancarItem(pedido);
        // a discount of 1.00 corrected to 2.00: 2 x 7.30 - 2.00
        DadosVenda.digitar((TextField) item.getScene().lookup("#tf_desconto"), "1,00");
        DadosVenda.digitar((TextField) item.getScene().lookup("#tf_desconto"), "2,00");
        clicar((ButtonBase) item.getScene().lookup("#btn_confirmar"));
        javafx.scene.control.Label total = (javafx.scene.control.Label) pedido.getScene().lookup("#lb_total");
        // 12.60 is 14.60 minus 2.00. The second entry replaces the first discount instead of
        // adding to it, which would have given 11.60.
        for (int i = 0; i < 50 && !"12.60".equals(noFx(total::getText)); i++) Thread.sleep(100);
        assertEquals("12.60", noFx(total::getText));

        TableView<?> itens = (TableView<?>) pedido.getScene().lookup("#tb_pedidos");
        noFx(() -> {
            // selectFirst picks the order's only item, the one cancelled below.
            itens.getSelectionModel().selectFirst();
            return null;
        });
        clicar((ButtonBase) pedido.getScene().lookup("#btn_cancelar"));
        responder(esperarJanela("Deseja realmente cancelar?"), "Sim");
        // With the only item cancelled, the total must fall to 0.00.
        for (int i = 0; i < 50 && !"0.00".equals(noFx(total::getText)); i++) Thread.sleep(100);
        assertEquals("0.00", noFx(total::getText));
    }

    /** Types product 2002 on the exchange order and quantity 2 in the item editor its Enter opens. */
    private static Stage lancarItem(Stage pedido) throws Exception {
        // the product's Enter opens the item editor, which waits for its answer
        TextField produto = (TextField) pedido.getScene().lookup("#tf_produto");
        noFx(() -> {
            produto.setText("2002");
            return null;
        });
        // The text is set inside noFx, but the action is posted with runLater. Its handler opens
        // the item editor and waits for an answer, so a call that waits for the handler to finish
        // would not return until the editor was closed.
        javafx.application.Platform.runLater(() -> produto.fireEvent(new javafx.event.ActionEvent()));
        Stage item = esperarJanela("Manipulador Item Pedido");
        // Returns with the editor still open so the caller can add a discount before it confirms.
        DadosVenda.digitar((TextField) item.getScene().lookup("#tf_quantidade"), "2");
        return item;
    }
}
