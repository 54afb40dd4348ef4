/*
 * Lets the user enter quantity, purchase price and sale price for every grid variation of a
 * product on a purchase order. showAndWait resolves the parent product through getPai, loads the
 * parent and all rows pointing at it, adds rows for variations missing from a clone of the given
 * ItemPedidoPai, and shows the clone's children in an editable table. Edits in the three value
 * columns go through EditingCell, update the child row and refresh the footer totals through
 * attValor. Confirm replaces the returned item with the clone only when the total quantity is
 * above zero; cancel returns the object that was passed in.
 */
package br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.itens;

import br.com.meldevia.classevenda.exception.TipoException;
import br.com.meldevia.classevenda.exception.TrollRuntimeException;
import br.com.meldevia.mkcode.models.Mdl_Col_aphiscompra;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade_produto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedido;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoFilho;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoPai;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class CadastroEntradaGradeController extends Controller {

    @FXML
    private TextFieldValor<Double> tf_preco;
    @FXML
    private MaterialButton btn_aplicarPreco;
    @FXML
    private CustomTableView<ItemPedidoFilho> tb_produto;
    @FXML
    private TableColumn<ItemPedidoFilho, Integer> col_codigo;
    @FXML
    private TableColumn<ItemPedidoFilho, String> col_descricao;
    @FXML
    private TableColumn<ItemPedidoFilho, ItemPedidoFilho> col_quantidade;
    @FXML
    private TableColumn<ItemPedidoFilho, ItemPedidoFilho> col_valorCompra;
    @FXML
    private TableColumn<ItemPedidoFilho, ItemPedidoFilho> col_valorVenda;
    @FXML
    private MaterialButton btn_confirmar;
    @FXML
    private MaterialButton btn_cancelar;
    @FXML
    private LabelValor<Double> lb_quantidade_nota;
    @FXML
    private LabelValor<Double> lb_custo;
    @FXML
    private LabelValor<Double> lb_lucro;

    /**
     * Working copy bound to the table; every edit and price application changes only this object.
     */
    private ItemPedidoPai itemPai;
    /**
     * Value returned by showAndWait; it becomes the working copy only in handleConfirmar.
     */
    private ItemPedidoPai itemPaiOriginal;

    @Override
    public void init() {
        setTitulo("Cadastro Entrada Grade");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_aplicarPreco, () -> handleAplicaPreco());
        addButton(btn_confirmar, () -> handleConfirmar(), KeyCode.F2);
        // Cancel leaves itemPaiOriginal as passed in, so the caller gets its own object back with
        // no edits applied.
        addButton(btn_cancelar, () -> close(), KeyCode.F12);
    }

    @Override
    protected void iniciarTextFields() {
        tf_preco.setValor(0d);

        tf_preco.setFormatacao(Formatacao.REAIS);
        lb_quantidade_nota.setFormatacao(Formatacao.VALOR);
        lb_custo.setFormatacao(Formatacao.REAIS);
        lb_lucro.setFormatacao(Formatacao.REAIS);
    }

    public ItemPedidoPai showAndWait(int cod_produto, ItemPedidoPai par_item_pai) {
        // With a code of zero or less nothing is loaded and neither field is assigned before the
        // window is shown.
        if (cod_produto > 0) {
            itemPaiOriginal = par_item_pai;
            // Editing a clone is what lets cancel discard changes without undoing them.
            itemPai = par_item_pai.clonar();
            tb_produto.setItems(itemPai.getListaFilhos());

            try {
                // A TrollRuntimeException from getPai, such as a product without grid options, is
                // not caught here and leaves before the window opens.
                int codPai = getPai(cod_produto);

                Dao_Select select_produtos = new Dao_Select(Mdl_Tables.aprodutos);
                // Selects the parent row itself plus every variation whose i_apr_codigo_apr points
                // at the parent, ordered by code ascending.
                select_produtos.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codPai);
                select_produtos.addWhere(Tipo_Condicao.OR, Mdl_Col_aprodutos.i_apr_codigo_apr, Tipo_Operacao.IGUAL, codPai);
                select_produtos.addOrderBy(Mdl_Col_aprodutos.ccodproduto, Tipo_Ordem.ORDEM_ASC);
                List<Model> select = select_produtos.select(Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.clucproduto);

                // adiciona as variações da grade que ainda não estão na lista
                for (Model listabanco : select) {
                    boolean contem = false;
                    for (ItemPedido lista : itemPai.getListaFilhos()) {
                        // A variation already in the list, matched by product code, is kept as is,
                        // so quantities and prices entered earlier survive reopening the dialog.
                        if (listabanco.getInteger(Mdl_Col_aprodutos.ccodproduto) == lista.getInteger(Mdl_Col_aphiscompra.i_aph_cod_produto)) {
                            contem = true;
                            break;
                        }
                    }

                    if (!contem) {
                        // New rows start with zero quantity and prices but carry the product's
                        // margin (clucproduto), which handleAplicaPreco uses to derive the sale
                        // price.
                        ItemPedidoFilho item = new ItemPedidoFilho();
                        item.put(Mdl_Col_aphiscompra.i_aph_cod_produto, listabanco.get(Mdl_Col_aprodutos.ccodproduto));
                        item.put(Mdl_Col_aphiscompra.s_apd_descricao, listabanco.get(Mdl_Col_aprodutos.cdesproduto));
                        item.put(Mdl_Col_aphiscompra.n_aph_vlr_unitario, 0);
                        item.put(Mdl_Col_aphiscompra.n_aph_vlr_venda, 0);
                        item.put(Mdl_Col_aphiscompra.n_aph_qtd, 0);
                        item.put(Mdl_Col_aphiscompra.n_aph_margem_lucro, listabanco.get(Mdl_Col_aprodutos.clucproduto));
                        itemPai.getListaFilhos().add(item);
                    }
                }

                lb_quantidade_nota.setText("0");

                itemPai.calcularTotal();
                // attValor overwrites the quantity label set above with the real total.
                attValor();

            } catch (NoQueryException ex) {
                // Database failures surface as an unchecked RuntimeException that carries only the
                // original message.
                throw new RuntimeException(ex.getMessage());
            }
        }

        super.showAndWait();
        return itemPaiOriginal;
    }

    @Override
    protected void iniciarTabelas() {
        tb_produto.setEditable(true);
        tb_produto.setAjusteAutomatico();

        col_codigo.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCodProduto()));
        col_descricao.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getDescricao()));

        // The editable columns use the whole row as their cell value, so each EditingCell reads
        // and writes its own field through getValor and setValor.
        col_quantidade.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue()));
        col_quantidade.setCellFactory(tableColumn -> new EditingCell() {
            @Override
            public double getValor() {
                return getItem().getQuantidade();
            }

            @Override
            public void setValor(double valor) {
                // Each edit recomputes the row total and then refreshes the parent totals and
                // footer labels.
                getItem().setQuantidade(valor);
                getItem().calcularTotal();
                attValor();
            }
        });

        col_valorCompra.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue()));
        col_valorCompra.setCellFactory(tableColumn -> new EditingCell() {
            @Override
            public double getValor() {
                return getItem().getValorUnitario();
            }

            @Override
            public void setValor(double valor) {
                getItem().setValorUnitario(valor);
                getItem().calcularTotal();
                attValor();
            }
        });

        col_valorVenda.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue()));
        col_valorVenda.setCellFactory(tableColumn -> new EditingCell() {
            @Override
            public double getValor() {
                return getItem().getValorVenda();
            }

            @Override
            public void setValor(double valor) {
                getItem().setValorVenda(valor);
                getItem().calcularTotal();
                attValor();
            }
        });
    }

    @Override
    public void close() {
        super.close(true);
    }

    private boolean verificar() {
        boolean isValido = true;
        StringJoiner mensagemErro = new StringJoiner("\n");

        // Checks the summed quantity of all variations shown in the label, so confirming with
        // every quantity at zero is refused.
        if (lb_quantidade_nota.getValor() <= 0) {
            mensagemErro.add("Quantidade deve ser maior que zero.");
            isValido = false;
        }

        if (!isValido) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagemErro.toString(), new TipoBotao[0]);
        }

        return isValido;
    }

    private void attValor() {
        // Parent totals are recomputed from the children first, so the labels reflect the latest
        // row edits.
        itemPai.calcularTotal();
        lb_quantidade_nota.setValor(itemPai.getQuantidade());
        lb_custo.setValor(itemPai.getValorTotal());
        lb_lucro.setValor(itemPai.getLucro());
    }

    private void handleAplicaPreco() {
        double valorCompra = tf_preco.getValor();
        int conta_nao_aplicados = 0;

        for (ItemPedidoFilho grade : itemPai.getListaFilhos()) {
            // Rows with quantity above zero get the typed price, and their sale price is price
            // plus margin percent: price 10 with margin 30 gives 10 + 10*30/100 = 13. Rows with
            // zero quantity have both prices reset to 0 and are counted.
            grade.put(Mdl_Col_aphiscompra.n_aph_vlr_unitario, grade.getQuantidade() > 0 ? valorCompra : 0d);
            grade.put(Mdl_Col_aphiscompra.n_aph_vlr_venda, grade.getQuantidade() > 0 ? (valorCompra + ((valorCompra * grade.getDouble(Mdl_Col_aphiscompra.n_aph_margem_lucro)) / 100)) : 0d);
            if (grade.getQuantidade() == 0)
                conta_nao_aplicados++;
        }
        // Values were put straight into the row models, so the table must be refreshed to show
        // them.
        tb_produto.refresh();

        if (conta_nao_aplicados > 0)
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Preço aplicado apenas nos itens com quantidade diferente de 0.", new TipoBotao[0]);

        attValor();
    }

    private String getDescricaoGrade(int codProduto) {
        Dao_Select dao_Select = new Dao_Select(Mdl_Tables.aprodutos);
        dao_Select.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProduto);

        try {
            // Returns the grid description of the first matching row; an empty result throws
            // IndexOutOfBoundsException, which the NoQueryException handler does not catch.
            return dao_Select.select(Mdl_Col_aprodutos.s_apr_descricao_grades).get(0).get(Mdl_Col_aprodutos.s_apr_descricao_grades);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            throw new RuntimeException(ex.getMessage());
        }

    }

    /**
     * Resolves the parent code. For code 120 with i_apr_codigo_apr 100, the first row found is
     * 120, its pointer is non-zero, and 100 is returned. For parent 100 every row found points to
     * 100 or is 100 itself, so the result is also 100.
     */
    private int getPai(int cod_produtos) throws NoQueryException, TrollRuntimeException {
        int codigo = cod_produtos;
        Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
        ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codigo);
        ds.addWhere(Tipo_Condicao.OR, Mdl_Col_aprodutos.i_apr_codigo_apr, Tipo_Operacao.IGUAL, codigo);
        ds.addOrderBy(Mdl_Col_aprodutos.ccodproduto, Tipo_Ordem.ORDEM_ASC);
        // An unknown product gives an empty list, and get(0) then throws IndexOutOfBoundsException
        // to the caller.
        Model produto = ds.select(Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.i_apr_codigo_apr).get(0);

        if (produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr) == 0) {
            codigo = produto.getInteger(Mdl_Col_aprodutos.ccodproduto);
        } else {
            codigo = produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr);
        }

        ds = new Dao_Select(Mdl_Tables.opc_grade_produto);
        ds.addWhere(Tipo_Condicao.AND, Mdl_Col_opc_grade_produto.i_ogp_codigo_apr, Tipo_Operacao.IGUAL, codigo);
        ds.addOrderBy(Mdl_Col_opc_grade_produto.i_ogp_codigo_apr, Tipo_Ordem.ORDEM_ASC);

        // sem registro de grade para o produto pai
        try {
            // Only the existence of a grid-option row for the parent matters; an empty result
            // becomes PRODUTO_NAO_POSSUI_GRADE.
            ds.select(Mdl_Col_opc_grade_produto.i_ogp_codigo).get(0);
        } catch (IndexOutOfBoundsException e) {
            throw new TrollRuntimeException(TipoException.PRODUTO_NAO_POSSUI_GRADE);
        }

        return codigo;

    }

    private void handleConfirmar() {
        if (verificar()) {
            // The working copy becomes the result, and super.close() is called instead of this
            // class's close(true).
            itemPaiOriginal = itemPai;
            super.close();
        }
    }

    /**
     * Table cell that shows the row's value formatted and, while editing, a numeric text field;
     * each column's subclass chooses which field of the row is read and written.
     */
    public abstract class EditingCell extends TableCell<ItemPedidoFilho, ItemPedidoFilho> {

        public abstract double getValor();

        public abstract void setValor(double valor);

        private final TextFieldValor<Number> textfield = new TextFieldValor<Number>() {
        };

        public EditingCell() {
            textfield.setMaxHeight(5);
            textfield.setFormatacao(Formatacao.VALOR);
            textfield.addEventHandler(KeyEvent.KEY_RELEASED, t -> {

                // Backspace, Delete and the arrow keys are applied to the field explicitly on key
                // release.
                if (t.getCode().equals(KeyCode.BACK_SPACE)) {
                    textfield.deletePreviousChar();
                }
                if (t.getCode().equals(KeyCode.DELETE)) {
                    textfield.deleteNextChar();
                }
                if (t.getCode().equals(KeyCode.LEFT)) {
                    textfield.backward();
                }
                if (t.getCode().equals(KeyCode.RIGHT)) {
                    textfield.forward();
                }
                if (t.getCode().equals(KeyCode.ENTER)) {
                    // Inside the lambda, super refers to TableCell, so Enter ends editing without
                    // running this class's cancelEdit override.
                    super.cancelEdit();
                }
            });

            textfield.addEventFilter(KeyEvent.KEY_RELEASED, t -> {

            });

            textfield.focusedProperty().addListener((observable, oldValue, newValue) -> {
                // Losing focus (old value true) commits the edit, which is how a typed value
                // reaches the row.
                if (oldValue) {
                    commitEdit(getItem());
                }
            });
        }

        @Override
        protected void updateItem(ItemPedidoFilho item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Empty cells are not given new text here.
                setText(Formatacao.VALOR.formata(getValor()));
            }
        }

        @Override
        public void startEdit() {
            super.startEdit();

            setText(null);
            setGraphic(textfield);
            // The field is preloaded with the current value and fully selected, so typing replaces
            // it.
            textfield.setValor(getValor());
            textfield.requestFocus();
            textfield.selectAll();

        }

        @Override
        public void commitEdit(ItemPedidoFilho item) {
            super.commitEdit(item);
            // setValor is the column-specific write that updates the row and the totals.
            setValor(textfield.getValor().doubleValue());
            setGraphic(null);
            setText(textfield.getText());
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();

            setGraphic(null);
            // The field's text is shown as is, whether or not its value was written to the row.
            setText(textfield.getText());
        }

    }

}
