/*
 * Tests of purchase orders, partly through the screens and partly on the order classes alone. The
 * UI flows seed a supplier and product, then create or open an order. Items are typed through
 * lancarItem, optionally given a company distribution through distribuir, and then the order is
 * saved and its apedcompra, aphiscompra, apdupcompra and distrib_ped_compra rows are checked. Each
 * test has its own codes (4001, 4003 to 4011) and clears leftovers of those codes first, so a
 * failed run does not break the next. The distribution tests open
 * DistribuicaoProdutoPorEmpresaController directly with an item built in memory and check what the
 * window leaves in that item.
 */
package br.com.meldevia.ommegaview.controller.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_apedcompra;
import br.com.meldevia.mkcode.models.Mdl_Col_distrib_ped_compra;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.itens.DistribuicaoProdutoPorEmpresaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemDistribuicao;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedido;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoFilho;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoPai;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ManipuladorPedido;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.digitar;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.em;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.escolher;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.esperarRelatorio;
import static org.junit.jupiter.api.Assertions.*;

/**
 * PEDIDOS_COMPRAS: a purchase order with an item paid in cash, then altered to instalments with the
 * item distributed to a company, listed and deleted.
 */
class ListaPedidoCompraControllerTest extends TesteTela {

    /** The order's row once the list has reloaded, selected. */
    private static Model pedido(CustomTableView<Model> tb, int codigo) throws Exception {
        // Polls up to 30 times, 100 ms apart (about 3 s), because the list reloads after a save.
        // It selects the first row with that order code and returns null if it never appears.
        for (int i = 0; i < 30; i++) {
            Model linha = noFx(() -> {
                for (Model m : tb.getItems()) {
                    if (m.getInteger(Mdl_Col_apedcompra.i_ape_cod_ide) == codigo) {
                        tb.getSelectionModel().select(m);
                        return m;
                    }
                }
                return null;
            });
            if (linha != null) return linha;
            Thread.sleep(100);
        }
        return null;
    }

    /** Supplier and product of that code made anew, and a new order for the supplier, numbered. */
    private static Stage novoPedido(int codigo) throws Exception {
        // Dependent rows (distribution and item history) are deleted before the order, supplier
        // and product they refer to. The supplier and product then get this same code.
        sql("DELETE FROM distrib_ped_compra WHERE i_dpc_cod_prod = ?", codigo);
        sql("DELETE FROM aphiscompra WHERE i_aph_cod_produto = ?", codigo);
        sql("DELETE FROM apedcompra WHERE i_ape_cod_fornecedor = ?", codigo);
        sql("DELETE FROM afornecedor WHERE ccodfornecedor = ?", codigo);
        sql("DELETE FROM aprodutos WHERE ccodproduto = ?", codigo);
        sql("INSERT INTO afornecedor (ccodfornecedor, cnomfornecedor) VALUES (?, ?)", codigo, "FORNECEDOR " + codigo);
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto) VALUES (?, ?, 'UN')", codigo, "PRODUTO " + codigo);

        // Opens the order list and clicks its Incluir. The list screen itself is not kept.
        clicar(no(abrir(EMenuItemPadrao.PEDIDOS_COMPRAS), "btn_incluir"));
        Stage pedido = esperarJanela("Pedido de Compra");
        // Asks for an order number before the supplier is typed.
        clicarEsperando(em(pedido, "btn_n_pedido"));
        digitar(em(pedido, "tf_fornecedor"), String.valueOf(codigo));
        return pedido;
    }

    /** Incluir on the order, with the product, quantity and unit price typed in the item window, not yet saved. */
    private static Stage lancarItem(Stage pedido, int produto, String quantidade, String valorUnitario) throws Exception {
        clicar(em(pedido, "btn_incluir"));
        Stage item = esperarJanela("Produtos Pedido de Compra");
        digitar(em(item, "tf_cod_produto_i_aph_cod_produto"), String.valueOf(produto));
        digitar(em(item, "tf_qtde_n_aph_qtd"), quantidade);
        // Amounts are typed with a decimal comma, as the screen expects (2,50 means 2.50).
        digitar(em(item, "tf_valor_unitario_n_aph_vlr_unitario"), valorUnitario);
        return item;
    }

    @Test
    void incluiAlteraComDuplicatasEDistribuicaoEExclui() throws Exception {
        // An order left by an earlier run is found by supplier 4001 and removed with its
        // distribution, items and duplicatas.
        Object antigo = valor("SELECT i_ape_cod_ide FROM apedcompra WHERE i_ape_cod_fornecedor = 4001");
        if (antigo != null) {
            sql("DELETE FROM distrib_ped_compra WHERE i_dpc_cod_ped_compra = ?", antigo);
            sql("DELETE FROM aphiscompra WHERE i_aph_ide_pedido = ?", antigo);
            sql("DELETE FROM apdupcompra WHERE i_apd_ide_pedido = ?", antigo);
            sql("DELETE FROM apedcompra WHERE i_ape_cod_ide = ?", antigo);
        }
        sql("DELETE FROM distrib_ped_compra WHERE i_dpc_cod_prod = 4001");
        sql("DELETE FROM aphiscompra WHERE i_aph_cod_produto = 4001");
        sql("DELETE FROM afornecedor WHERE ccodfornecedor = 4001");
        sql("DELETE FROM aprodutos WHERE ccodproduto = 4001");
        sql("INSERT INTO afornecedor (ccodfornecedor, cnomfornecedor) VALUES (4001, 'FORNECEDOR 4001')");
        // clucproduto 40 is the product's margin, which the item window applies to the sale price
        // below.
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, clucproduto) VALUES (4001, 'PRODUTO 4001', 'UN', 40)");

        ListaPedidoCompraController tela = abrir(EMenuItemPadrao.PEDIDOS_COMPRAS);
        clicar(no(tela, "btn_incluir"));
        Stage pedido = esperarJanela("Pedido de Compra");
        clicarEsperando(em(pedido, "btn_n_pedido"));
        // btn_n_pedido must have filled a positive order number.
        assertTrue(((TextFieldValor<Integer>) em(pedido, "tf_n_pedido")).getValor() > 0);
        digitar(em(pedido, "tf_fornecedor"), "4001");
        CustomDatePicker pagamento = em(pedido, "dp_data_pagamento");
        noFx(() -> {
            // Ten days ahead. This becomes the due date of the single duplicata checked below.
            pagamento.setValue(LocalDate.now().plusDays(10));
            return null;
        });

        Stage item = lancarItem(pedido, 4001, "10", "2,50");
        // sale price raised to the product's 40% margin
        assertEquals(3.5, ((TextFieldValor<Double>) em(item, "tf_valor_venda_n_aph_vlr_venda")).getValor(), 0.001);
        clicarEsperando(em(item, "btn_salvar"));
        // 10 units × 2.50 = 25.00, shown on the order once the item is saved.
        assertEquals(25.0, ((TextFieldValor<Double>) em(pedido, "tf_valor_total")).getValor(), 0.001);
        clicarEsperando(em(pedido, "btn_salvar"));

        // Saved with tipo nota 'V', status 'P' and company 1. These are the values an order gets
        // without choosing them.
        Object codigo = valor("SELECT i_ape_cod_ide FROM apedcompra WHERE i_ape_cod_fornecedor = 4001 AND n_ape_valor = 25 "
                + "AND s_ape_tipo_nota = 'V' AND s_ape_status_pedido = 'P' AND i_ape_empresa = 1");
        assertNotNull(codigo, "order saved");
        assertEquals(1L, valor("SELECT count(*) FROM aphiscompra WHERE i_aph_ide_pedido = ? AND i_aph_cod_produto = 4001 "
                + "AND n_aph_qtd = 10 AND n_aph_vlr_unitario = 2.5 AND i_aph_cod_ref_grade IS NULL", codigo));
        assertEquals(LocalDate.now().plusDays(10), ((java.sql.Date) valor("SELECT d_apd_vencto_duplicata FROM apdupcompra "
                + "WHERE i_apd_ide_pedido = ? AND n_apd_valor_duplicata = 25 AND i_apd_num_parcela = 1", codigo)).toLocalDate());

        // altered: two instalments, the item distributed to company 1
        CustomTableView<Model> tb = no(tela, "tb_lista_pedido_compra_apedcompra");
        assertNotNull(pedido(tb, ((Number) codigo).intValue()), "listed");
        clicar(no(tela, "btn_alterar"));
        pedido = esperarJanela("Pedido de Compra");
        // Index 1 of the tipo nota combo is the choice saved as 'P', as the assertion below
        // checks.
        escolher(em(pedido, "cb_tipo_nota"), 1);
        distribuirPrimeiroItem(pedido, 4);

        clicar(em(pedido, "btn_duplicatas"));
        Stage duplicatas = esperarJanela("Cadastro Duplicatas");
        // 2 parcels of the 25.00 total give 12.50 each, as checked below.
        digitar(em(duplicatas, "tf_parcelas"), "2");
        clicarEsperando(em(duplicatas, "btn_continuar"));
        clicarEsperando(em(pedido, "btn_salvar"));

        assertEquals("P", valor("SELECT s_ape_tipo_nota FROM apedcompra WHERE i_ape_cod_ide = ?", codigo));
        assertEquals(2L, valor("SELECT count(*) FROM apdupcompra WHERE i_apd_ide_pedido = ? AND n_apd_valor_duplicata = 12.5", codigo));
        // BigDecimal.compareTo ignores scale, so a stored 4.000 still equals 4.
        assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) valor("SELECT n_dpc_qtde_distrib FROM distrib_ped_compra "
                + "WHERE i_dpc_cod_ped_compra = ? AND i_dpc_cod_prod = 4001 AND i_dpc_emp_destino = 1", codigo)));

        // The list reloaded after saving, so the order row is selected again. Print and delete
        // both act on this selection.
        assertNotNull(pedido(tb, ((Number) codigo).intValue()));
        clicar(no(tela, "btn_imprimir"));
        responder(esperarJanela("Deseja gerar o relatório?"), "Sim");
        // Waits until the report named APD-pedido is produced.
        esperarRelatorio("APD-pedido");

        clicar(no(tela, "btn_excluir"));
        responder(esperarJanela("Deseja realmente excluir?"), "Sim");
        responder(esperarJanela("Sucesso ao excluir registro."), "OK");
        assertNull(valor("SELECT i_ape_cod_ide FROM apedcompra WHERE i_ape_cod_ide = ?", codigo));
    }

    /** A new order's item distributed to company 1, quantity 6: F5 writes the row tied to the item. */
    @Test
    void incluiComDistribuicao() throws Exception {
        // Supplier and product 4004, paid today.
        Stage pedido = novoPedido(4004);
        CustomDatePicker pagamento = em(pedido, "dp_data_pagamento");
        noFx(() -> {
            pagamento.setValue(LocalDate.now());
            return null;
        });
        Stage item = lancarItem(pedido, 4004, "10", "2,50");
        // distributed before the item is saved
        distribuir(item, 6);
        clicarEsperando(em(pedido, "btn_salvar"));

        // The join on i_dpc_cod_aphis and the order code proves the distribution row points at the
        // saved item, not just at the product.
        assertEquals(1L, valor("SELECT count(*) FROM distrib_ped_compra JOIN aphiscompra ON i_aph_ide = i_dpc_cod_aphis "
                + "AND i_aph_ide_pedido = i_dpc_cod_ped_compra WHERE i_aph_cod_produto = 4004 AND i_dpc_cod_prod = 4004 "
                + "AND i_dpc_emp_destino = 1 AND n_dpc_qtde_distrib = 6"));
    }

    /** An instalment order of 25,30: entry 5,10 and two instalments of 10,10 save. */
    @Test
    void incluiAPrazoComEntrada() throws Exception {
        // Index 1 is the instalment type. 10 × 2.53 = 25.30; an entry of 5.10 leaves 20.20, split
        // into two parcels of 10.10.
        Stage pedido = novoPedido(4009);
        escolher(em(pedido, "cb_tipo_nota"), 1);
        clicarEsperando(em(lancarItem(pedido, 4009, "10", "2,53"), "btn_salvar"));
        clicar(em(pedido, "btn_duplicatas"));
        Stage duplicatas = esperarJanela("Cadastro Duplicatas");
        digitar(em(duplicatas, "tf_entrada"), "5,10");
        digitar(em(duplicatas, "tf_parcelas"), "2");
        clicarEsperando(em(duplicatas, "btn_continuar"));
        clicarEsperando(em(pedido, "btn_salvar"));

        // Exactly two duplicatas of 10.10 under an order of 25.30. The entry of 5.10 does not
        // match that value, so it is not counted.
        assertEquals(2L, valor("SELECT count(*) FROM apdupcompra JOIN apedcompra ON i_apd_ide_pedido = i_ape_cod_ide "
                + "WHERE i_ape_cod_fornecedor = 4009 AND n_ape_valor = 25.3 AND n_apd_valor_duplicata = 10.1"));
    }

    /** A stored order with a graded item: an item added and removed before saving leaves the grade's rows. */
    @Test
    void excluiItemNovoMantemGrade() throws Exception {
        // Removes the order left by an earlier run and its rows before the supplier and products
        // are made again.
        Object antigo = valor("SELECT i_ape_cod_ide FROM apedcompra WHERE i_ape_cod_fornecedor = 4010");
        if (antigo != null) {
            sql("DELETE FROM aphiscompra WHERE i_aph_ide_pedido = ?", antigo);
            sql("DELETE FROM apdupcompra WHERE i_apd_ide_pedido = ?", antigo);
            sql("DELETE FROM apedcompra WHERE i_ape_cod_ide = ?", antigo);
        }
        sql("DELETE FROM afornecedor WHERE ccodfornecedor = 4010");
        sql("DELETE FROM aprodutos WHERE ccodproduto IN (4010, 4011)");
        sql("INSERT INTO afornecedor (ccodfornecedor, cnomfornecedor) VALUES (4010, 'FORNECEDOR 4010')");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto) VALUES (4010, 'GRADE 4010', 'UN'), (4011, 'PRODUTO 4011', 'UN')");
        // RETURNING gives back the generated order code, which is used by every row below.
        int codigo = ((Number) valor("INSERT INTO apedcompra (i_ape_cod_fornecedor, s_ape_num_pedido, s_ape_tipo_nota, d_ape_emissao, n_ape_valor, "
                + "i_ape_empresa) VALUES (4010, '4010', 'V', CURRENT_DATE, 10, 1) RETURNING i_ape_cod_ide")).intValue();
        sql("INSERT INTO apdupcompra (i_apd_ide_pedido, i_apd_num_parcela, n_apd_valor_duplicata, d_apd_vencto_duplicata) VALUES (?, 1, 10, CURRENT_DATE)", codigo);
        // The grade parent row is stored with ref grade 0, and its id is returned so the next row
        // can point at it as its child.
        Object pai = valor("INSERT INTO aphiscompra (i_aph_ide_pedido, i_aph_cod_produto, n_aph_qtd, n_aph_vlr_unitario, n_aph_valor_total, "
                + "s_apd_descricao, i_aph_cod_ref_grade) VALUES (?, 4010, 4, 2.5, 10, 'GRADE 4010', 0) RETURNING i_aph_ide", codigo);
        sql("INSERT INTO aphiscompra (i_aph_ide_pedido, i_aph_cod_produto, n_aph_qtd, n_aph_vlr_unitario, n_aph_valor_total, s_apd_descricao, "
                + "i_aph_cod_ref_grade) VALUES (?, 4010, 4, 2.5, 10, 'GRADE 4010', ?)", codigo, pai);

        ListaPedidoCompraController tela = abrir(EMenuItemPadrao.PEDIDOS_COMPRAS);
        assertNotNull(pedido(no(tela, "tb_lista_pedido_compra_apedcompra"), codigo));
        clicar(no(tela, "btn_alterar"));
        Stage pedido = esperarJanela("Pedido de Compra");
        // A plain item 4011 is added and saved in the item window, which appends it to the order's
        // items.
        clicarEsperando(em(lancarItem(pedido, 4011, "1", "2,50"), "btn_salvar"));
        TableView<?> itens = em(pedido, "tb_itens_pedido");
        noFx(() -> {
            // The last row is the item just added, so the stored grade rows stay.
            itens.getSelectionModel().selectLast();
            return null;
        });
        clicarEsperando(em(pedido, "btn_excluir"));
        clicarEsperando(em(pedido, "btn_salvar"));

        // Only the two stored grade rows remain. The added item was removed before the order was
        // saved.
        assertEquals(2L, valor("SELECT count(*) FROM aphiscompra WHERE i_aph_ide_pedido = ?", codigo));
    }

    /** Of two items of equal values, deleting the second leaves the first with its own distribution. */
    @Test
    void excluiOItemEscolhidoEntreIguais() {
        // Runs on the order classes alone, with no window and no database.
        ManipuladorPedido pedido = new ManipuladorPedido();
        ItemPedido primeiro = new ItemPedido(4001, 10, 2.5, 3.5, 25, "PRODUTO 4001");
        ItemPedido segundo = new ItemPedido(4001, 10, 2.5, 3.5, 25, "PRODUTO 4001");
        // The two items have equal values and differ only in that the first has a distribution.
        // assertSame checks by identity that the first object is the one kept.
        primeiro.getListaItemDistribuicao().add(new ItemDistribuicao());
        pedido.add(primeiro);
        pedido.add(segundo);
        pedido.excluirItem(segundo);
        assertSame(primeiro, pedido.getListaItens().get(0));
    }

    /** A stored order loads with the total of its two instalments. */
    @Test
    void carregaPedidoComTotalDasDuplicatas() throws Exception {
        sql("DELETE FROM apdupcompra WHERE i_apd_ide_pedido = 4008");
        sql("DELETE FROM apedcompra WHERE i_ape_cod_ide = 4008");
        // Order 4008 is stored as tipo 'P' with two duplicatas of 12.50.
        sql("INSERT INTO apedcompra (i_ape_cod_ide, s_ape_tipo_nota, n_ape_valor) VALUES (4008, 'P', 25)");
        sql("INSERT INTO apdupcompra (i_apd_ide_pedido, i_apd_num_parcela, n_apd_valor_duplicata) VALUES (4008, 1, 12.5), (4008, 2, 12.5)");
        ManipuladorPedido pedido = new ManipuladorPedido();
        pedido.carregarPedido(4008);
        // The loaded duplicatas add up to 12.50 + 12.50 = 25.
        assertEquals(25, pedido.propertyvalorTotalDuplicatas().get(), 0.001);
    }

    /** Two equal distribution rows, one removed: the quantity typed in the row left is kept. */
    @Test
    void distribuicaoEditaALinhaQueFica() throws Exception {
        sql("DELETE FROM aprodutos WHERE ccodproduto = 4003");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto) VALUES (4003, 'PRODUTO 4003', 'UN')");
        ItemPedidoFilho item = new ItemPedidoFilho(new ItemPedido(4003, 10, 2.5, 3.5, 25, "PRODUTO 4003"));
        // showAndWait blocks, so it runs on the JavaFX thread through runLater, and the test
        // thread waits for the window by title.
        Platform.runLater(() -> Controller.setTela(DistribuicaoProdutoPorEmpresaController.class, null).showAndWait(item));
        Stage distribuicao = esperarJanela("Distribui\u00e7\u00e3o Produto Por Empresa");
        clicarEsperando(em(distribuicao, "btn_incluir"));
        // Two new rows with equal values. The second one (index 1) is removed, which leaves row 0.
        clicarEsperando(em(distribuicao, "btn_incluir"));
        TableView<?> linhas = em(distribuicao, "tb_distribuicaoProdutoPorEmpresa");
        noFx(() -> {
            linhas.getSelectionModel().select(1);
            return null;
        });
        clicarEsperando(em(distribuicao, "btn_remover"));
        // typed into the quantity cell of the row left
        noFx(() -> {
            // layout builds the table's cells so that lookupAll can find them. The quantity cell
            // of row 0 is found by a column id ending in quantidade.
            linhas.layout();
            linhas.lookupAll(".table-cell").stream().filter(DistribuicaoProdutoPorEmpresaController.EditingCell.class::isInstance)
                    .map(DistribuicaoProdutoPorEmpresaController.EditingCell.class::cast)
                    .filter(c -> c.getIndex() == 0 && c.getTableColumn().getId().endsWith("quantidade")).forEach(c -> c.setValor(4));
            return null;
        });
        clicarEsperando(em(distribuicao, "btn_salvar"));
        // The 4 typed into the row that stayed reaches the item's first distribution.
        assertEquals(4, item.getListaItemDistribuicao().get(0).getQuantidade(), 0.001);
    }

    /** A quantity typed in the row and the edit cancelled, as Escape does: the row keeps its quantity. */
    @Test
    void distribuicaoDescartaQuantidadeCancelada() throws Exception {
        sql("DELETE FROM aprodutos WHERE ccodproduto = 4003");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto) VALUES (4003, 'PRODUTO 4003', 'UN')");
        ItemPedidoFilho item = new ItemPedidoFilho(new ItemPedido(4003, 10, 2.5, 3.5, 25, "PRODUTO 4003"));
        Platform.runLater(() -> Controller.setTela(DistribuicaoProdutoPorEmpresaController.class, null).showAndWait(item));
        Stage distribuicao = esperarJanela("Distribui\u00e7\u00e3o Produto Por Empresa");
        clicarEsperando(em(distribuicao, "btn_incluir"));
        TableView<ItemDistribuicao> linhas = em(distribuicao, "tb_distribuicaoProdutoPorEmpresa");
        noFx(() -> {
            ((TextField) editar(linhas, "quantidade").getGraphic()).setText("7");
            // edit(-1, null) ends the edit without committing it. The new row's quantity stays 0.
            linhas.edit(-1, null);
            return null;
        });
        assertEquals(0, linhas.getItems().get(0).getQuantidade(), 0.001);
    }

    /** Another grade picked in the row and the edit cancelled: the row keeps its grade. */
    @Test
    void distribuicaoDescartaGradeCancelada() throws Exception {
        sql("DELETE FROM aprodutos WHERE ccodproduto IN (4005, 4006)");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto) VALUES (4005, 'GRADE 4005', 'UN'), (4006, 'GRADE 4006', 'UN')");
        // A grade parent with two children, GRADE 4005 and GRADE 4006. The new row starts on GRADE
        // 4005, as asserted below.
        ItemPedidoPai item = new ItemPedidoPai(4005, 2, 2.5, 3.5, 5, "GRADES");
        item.getListaFilhos().add(new ItemPedidoFilho(new ItemPedido(4005, 1, 2.5, 3.5, 2.5, "GRADE 4005")));
        item.getListaFilhos().add(new ItemPedidoFilho(new ItemPedido(4006, 1, 2.5, 3.5, 2.5, "GRADE 4006")));
        Platform.runLater(() -> Controller.setTela(DistribuicaoProdutoPorEmpresaController.class, null).showAndWait(item));
        Stage distribuicao = esperarJanela("Distribui\u00e7\u00e3o Produto Por Empresa");
        clicarEsperando(em(distribuicao, "btn_incluir"));
        TableView<ItemDistribuicao> linhas = em(distribuicao, "tb_distribuicaoProdutoPorEmpresa");
        noFx(() -> {
            ((ComboBox<?>) editar(linhas, "grade").getGraphic()).getSelectionModel().select(1);
            linhas.edit(-1, null);
            return null;
        });
        assertEquals("GRADE 4005", linhas.getItems().get(0).getDescricaoProduto());
    }

    /** A stored distribution row removed and the window left with Voltar: the row is not deleted on saving. */
    @Test
    void distribuicaoVoltarMantemLinhaRemovida() throws Exception {
        sql("DELETE FROM aprodutos WHERE ccodproduto = 4003");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto) VALUES (4003, 'PRODUTO 4003', 'UN')");
        ItemPedidoFilho item = new ItemPedidoFilho(new ItemPedido(4003, 10, 2.5, 3.5, 25, "PRODUTO 4003"));
        // A distribution with stored code 77 stands for a row loaded from the database.
        ItemDistribuicao guardada = new ItemDistribuicao();
        guardada.put(Mdl_Col_distrib_ped_compra.i_dpc_codigo, 77);
        item.getListaItemDistribuicao().add(guardada);
        Platform.runLater(() -> Controller.setTela(DistribuicaoProdutoPorEmpresaController.class, null).showAndWait(item));
        Stage distribuicao = esperarJanela("Distribui\u00e7\u00e3o Produto Por Empresa");
        TableView<?> linhas = em(distribuicao, "tb_distribuicaoProdutoPorEmpresa");
        noFx(() -> {
            linhas.getSelectionModel().select(0);
            return null;
        });
        clicarEsperando(em(distribuicao, "btn_remover"));
        // Removing the row and then leaving with Voltar, confirmed with Sim, must leave the item's
        // removal list empty.
        clicar(em(distribuicao, "btn_voltar"));
        responder(esperarJanela("Deseja realmente cancelar?"), "Sim");
        assertTrue(item.getListaItemDistribuicaoRemover().isEmpty());
    }

    /** The first row's cell of the column whose id ends with coluna, being edited. */
    private static TableCell<?, ?> editar(TableView<ItemDistribuicao> linhas, String coluna) {
        // layout builds the cells first. It throws if no column id ends with coluna or no cell is
        // editing.
        linhas.layout();
        linhas.edit(0, linhas.getColumns().stream().filter(c -> c.getId().endsWith(coluna)).findFirst().orElseThrow());
        return linhas.lookupAll(".table-cell").stream().map(TableCell.class::cast).filter(TableCell::isEditing).findFirst().orElseThrow();
    }

    /** Alterar on the order's first item, then {@link #distribuir}. */
    private static void distribuirPrimeiroItem(Stage pedido, int quantidade) throws Exception {
        // Selects the order's first item, opens it with Alterar, and distributes it from that item
        // window.
        TableView<?> itens = em(pedido, "tb_itens_pedido");
        noFx(() -> {
            itens.getSelectionModel().selectFirst();
            return null;
        });
        clicar(em(pedido, "btn_alterar"));
        distribuir(esperarJanela("Produtos Pedido de Compra"), quantidade);
    }

    /** The item window's Distribuição: company 1 with that quantity, saved with the item. */
    private static void distribuir(Stage item, int quantidade) throws Exception {
        // Adds one distribution row, sets its quantity and saves it. It then saves the item window
        // as well, so a caller does not save it again.
        clicar(em(item, "btn_dist"));
        Stage distribuicao = esperarJanela("Distribuição Produto Por Empresa");
        clicarEsperando(em(distribuicao, "btn_incluir"));
        TableView<ItemDistribuicao> linhas = em(distribuicao, "tb_distribuicaoProdutoPorEmpresa");
        noFx(() -> {
            // the row's cells built as on screen, where the product combo reads the item's code
            linhas.layout();
            // The quantity is set on the row's model directly, not typed into a cell.
            linhas.getItems().get(0).setQuantidade(quantidade);
            return null;
        });
        clicarEsperando(em(distribuicao, "btn_salvar"));
        clicarEsperando(em(item, "btn_salvar"));
    }
}
