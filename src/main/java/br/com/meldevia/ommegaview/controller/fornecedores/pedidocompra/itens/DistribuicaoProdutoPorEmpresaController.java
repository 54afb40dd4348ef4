/*
 * Lets the user split one purchase-order item across destination companies in a modal window.
 * showAndWait loads the company list and the grade or product choices, fills the upper table with
 * each grade's quantities and the lower table with new row objects built from the item's current
 * distribution entries, then blocks. The lower table's cells edit those row objects in place
 * through two abstract cell classes. Added and removed rows stay local until handleSalvar writes
 * them back to the item; for a parent item it does so by matching each row's product code to a
 * child. Closing any other way asks for confirmation and writes nothing back to the item.
 */
package br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.itens;

import br.com.meldevia.mkcode.models.Mdl_Col_aphiscompra;
import br.com.meldevia.mkcode.models.Mdl_Col_distrib_ped_compra;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemDistribuicao;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedido;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoFilho;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoPai;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ManipuladorPedido;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * init must run before showAndWait, because for a child item setDistribuicaoProdutoPorEmpresa adds
 * to the listaGrade that iniciaTabela creates.
 */
public class DistribuicaoProdutoPorEmpresaController extends Controller {

    //GUI
    //Distribuição Produtos Por Empresa
    @FXML
    private CustomTableView<ItemPrimeiraTabela> tb_quantidadeItensPorGrade;
    @FXML
    private TableColumn<ItemPrimeiraTabela, String> tb_quantidadeItensPorGrade_col_grade;
    @FXML
    private TableColumn<ItemPrimeiraTabela, String> tb_quantidadeItensPorGrade_col_quantidadeTotal;
    @FXML
    private TableColumn<ItemPrimeiraTabela, String> tb_quantidadeItensPorGrade_col_quantidadeDisponivel;

    @FXML
    private CustomTableView<ItemDistribuicao> tb_distribuicaoProdutoPorEmpresa;
    /**
     * Every column of the lower table has the whole ItemDistribuicao as its value, so each cell
     * reads and writes its own field through getValor and setValor.
     */
    @FXML
    private TableColumn<ItemDistribuicao, ItemDistribuicao> tb_distribuicaoProdutoPorEmpresa_col_empresaDestino;
    @FXML
    private TableColumn<ItemDistribuicao, ItemDistribuicao> tb_distribuicaoProdutoPorEmpresa_col_grade;
    @FXML
    private TableColumn<ItemDistribuicao, ItemDistribuicao> tb_distribuicaoProdutoPorEmpresa_col_quantidade;
    @FXML
    private TableColumn<ItemDistribuicao, ItemDistribuicao> tb_distribuicaoProdutoPorEmpresa_col_porcentagem;

    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_remover;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_voltar;

    //INSTÂNCIA
    private ItemPedido ITEM_PEDIDO;
    //DISTRIBUIÇÂO PROD. POR EMPRESA
    private ObservableList<String[]> listaGrade;
    /**
     * Companies loaded in showAndWait, each giving a code and a fantasy name to the destination
     * combo; handleIncluir uses the first one as the default.
     */
    private ObservableList<Model> lista_empresa;
    //VARIÁVEIS AUXILIÁRES
    private boolean isGrade = false;
    // Rows removed in this window; they reach the order item only when handleSalvar runs.
    private final ObservableList<ItemDistribuicao> listaRemover = FXCollections.observableArrayList();

    @Override
    public void init() {
        setTitulo("Distribuição Produto Por Empresa");
        // F6, F8 and F5 are the keyboard shortcuts of add, remove and save.
        addButton(btn_incluir, () -> handleIncluir(), KeyCode.F6);
        addButton(btn_remover, () -> handleRemover(), KeyCode.F8);
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButtonSair(btn_voltar);
        iniciaTabela();
    }

    @Override
    public void close() {
        // Only a SIM answer closes the window; handleSalvar calls super.close directly, so saving
        // skips this prompt.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    /**
     * The first loader must run before the window shows: it fills lista_empresa and listaGrade,
     * which the combo cells read when they are built during rendering, and sets the grade column
     * heading.
     */
    public void showAndWait(ItemPedido itemPedido) {
        ITEM_PEDIDO = itemPedido;
        setDistribuicaoProdutoPorEmpresa(ITEM_PEDIDO);
        setGrade(ITEM_PEDIDO);
        setListaDistribuicao(ITEM_PEDIDO);
        super.showAndWait();
    }

    private void iniciaTabela() {
        // Only the lower table is editable; the upper one is a read-only summary.
        tb_distribuicaoProdutoPorEmpresa.setEditable(true);
        tb_quantidadeItensPorGrade.setAjusteAutomatico();
        tb_distribuicaoProdutoPorEmpresa.setAjusteAutomatico();
        // Placeholders so both lists exist; setDistribuicaoProdutoPorEmpresa replaces
        // lista_empresa and, for a parent item, listaGrade.
        listaGrade = FXCollections.observableArrayList();
        lista_empresa = FXCollections.observableArrayList();

        tb_distribuicaoProdutoPorEmpresa_col_empresaDestino.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue()));
        tb_distribuicaoProdutoPorEmpresa_col_empresaDestino.setCellFactory(coluna -> new ComboBoxCell() {
            //INICIALIZA COM OS VALORES DA LISTA DE EMPRESAS
            {
                // The initializer reads lista_empresa through the outer instance when a cell is
                // built, so it sees the list loaded in showAndWait rather than the empty
                // placeholder; each entry maps the fantasy name shown to the company code.
                lista_empresa.forEach(empresa -> getComboBox().add(empresa.get(Mdl_Col_tempresa.cfanempresa), empresa.getInteger(Mdl_Col_tempresa.ccodempresa)));
            }

            @Override
            public String getValor() {
                return getItem().getNomeEmpresa();
            }

            @Override
            public void setValor(String valor) {
                getItem().setNomeEmpresa(valor);
                // The shown name and the stored destination code are written together, so both
                // follow the combo's selection.
                getItem().put(Mdl_Col_distrib_ped_compra.i_dpc_emp_destino, getComboBox().getSelectedValue());
            }

        });

        tb_distribuicaoProdutoPorEmpresa_col_grade.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue()));
        tb_distribuicaoProdutoPorEmpresa_col_grade.setCellFactory(coluna -> new ComboBoxCell() {
            //INICIALIZA COM OS VALORES DA LISTA DE GRADES
            {
                // Each listaGrade entry is a pair of product code and description; the code text
                // is parsed to an Integer here, so a non-numeric code throws NumberFormatException
                // when the cell is built.
                listaGrade.forEach(produto -> getComboBox().add(produto[1], Integer.parseInt(produto[0])));
            }

            @Override
            public String getValor() {
                return getItem().getDescricaoProduto();
            }

            @Override
            public void setValor(String valor) {
                getItem().setDescricaoProduto(valor);
                // As with the company column, the description and the product code are set
                // together; handleSalvar later reads this code to route the row to a child item.
                getItem().put(Mdl_Col_distrib_ped_compra.i_dpc_cod_prod, getComboBox().getSelectedValue());
            }
        });

        tb_distribuicaoProdutoPorEmpresa_col_quantidade.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue()));
        // Quantity and percentage use the numeric cell; each writes only its own field, so editing
        // one does not change the other in this class.
        tb_distribuicaoProdutoPorEmpresa_col_quantidade.setCellFactory(coluna -> new EditingCell() {
            @Override
            public double getValor() {
                return getItem().getQuantidade();
            }

            @Override
            public void setValor(double valor) {
                getItem().setQuantidade(valor);
            }
        });

        tb_distribuicaoProdutoPorEmpresa_col_porcentagem.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue()));
        tb_distribuicaoProdutoPorEmpresa_col_porcentagem.setCellFactory(coluna -> new EditingCell() {
            @Override
            public double getValor() {
                return getItem().getPorcentagem();
            }

            @Override
            public void setValor(double valor) {
                getItem().setPorcentagem(valor);
            }

        });
    }

    /**
     * A new row takes the first company and the first grade or product as defaults, with zero
     * quantity, zero percentage and zero codes; both lists must be non-empty, or get(0) throws
     * IndexOutOfBoundsException.
     */
    private void handleIncluir() {
        ItemDistribuicao itemDistribuicao = new ItemDistribuicao();
        itemDistribuicao.put(Mdl_Col_distrib_ped_compra.i_dpc_codigo, 0);
        itemDistribuicao.put(Mdl_Col_distrib_ped_compra.i_dpc_emp_destino, lista_empresa.get(0).getInteger(Mdl_Col_tempresa.ccodempresa));
        itemDistribuicao.setNomeEmpresa(lista_empresa.get(0).get(Mdl_Col_tempresa.cfanempresa));
        itemDistribuicao.put(Mdl_Col_distrib_ped_compra.i_dpc_cod_prod, listaGrade.get(0)[0]);
        itemDistribuicao.setDescricaoProduto(listaGrade.get(0)[1]);
        itemDistribuicao.put(Mdl_Col_distrib_ped_compra.n_dpc_qtde_distrib, 0.0d);
        itemDistribuicao.put(Mdl_Col_distrib_ped_compra.n_dpc_perc_distrib, 0.0d);
        itemDistribuicao.put(Mdl_Col_distrib_ped_compra.i_dpc_cod_ped_compra, 0);
        itemDistribuicao.put(Mdl_Col_distrib_ped_compra.i_dpc_cod_aphis, 0);
        tb_distribuicaoProdutoPorEmpresa.getItems().add(itemDistribuicao);
    }

    private void handleRemover() {
        ItemDistribuicao item = tb_distribuicaoProdutoPorEmpresa.getItem();
        // When the table gives no current row, only a nothing-selected message is shown.
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        } else {
            //ADICIONA O ITEM A LISTA DE REMOÇÃO
            listaRemover.add(item);
            tb_distribuicaoProdutoPorEmpresa.getItems().remove(item);
            // Cells keep their row when the next row is of equal values; they must edit the rows left.
            tb_distribuicaoProdutoPorEmpresa.refresh();
        }
    }

    /**
     * Replaces the item's distribution with the table rows and appends the removed rows to its
     * removal list, then closes without the confirmation prompt.
     */
    private void handleSalvar() {
        ITEM_PEDIDO.getListaItemDistribuicao().clear();
        ITEM_PEDIDO.getListaItemDistribuicaoRemover().addAll(listaRemover);
        // A child item takes every row as it stands.
        if (ITEM_PEDIDO instanceof ItemPedidoFilho) {
            ItemPedidoFilho itemPedidoFilho = (ItemPedidoFilho) ITEM_PEDIDO;
            itemPedidoFilho.getListaItemDistribuicao().clear();
            itemPedidoFilho.getListaItemDistribuicao().addAll(tb_distribuicaoProdutoPorEmpresa.getItems());
        } else if (ITEM_PEDIDO instanceof ItemPedidoPai) {
            ItemPedidoPai itemPedidoPai = (ItemPedidoPai) ITEM_PEDIDO;
            // For a parent, each child's list is rebuilt from the rows whose product code equals
            // the child's code; for example, a row with code 12 goes only to the child whose
            // getCodProduto is 12, and a row matching no child is stored in no list.
            for (ItemPedidoFilho itemPedidoFilho : itemPedidoPai.getListaFilhos()) {
                itemPedidoFilho.getListaItemDistribuicao().clear();
                for (ItemDistribuicao itemDistribuicao : tb_distribuicaoProdutoPorEmpresa.getItems()) {
                    if (itemPedidoFilho.getCodProduto() == itemDistribuicao.getInteger(Mdl_Col_distrib_ped_compra.i_dpc_cod_prod)) {
                        itemPedidoFilho.getListaItemDistribuicao().add(itemDistribuicao);
                    }
                }
            }
        } else {
            // Only parent and child items are handled; any other ItemPedido type throws before the
            // window closes.
            throw new RuntimeException("Não deve passar aqui!");
        }
        super.close();
    }

    /**
     * Rebuilds the upper table with one row per child for a parent item, or one row for a child
     * item, and sets isGrade; iniciarTabelaQuantidadePorGrade reads that flag, so it must be set
     * before that call.
     */
    private void setGrade(ItemPedido itemPedido) {
        tb_quantidadeItensPorGrade.getItems().clear();
        if (itemPedido instanceof ItemPedidoPai) {
            ItemPedidoPai itemPedidoPai = (ItemPedidoPai) itemPedido;
            isGrade = true;
            for (ItemPedidoFilho itemPedidoFilho : itemPedidoPai.getListaFilhos()) {
                // Total and available both start from n_aph_qtd, so before any distribution the
                // available amount equals the total, for example 50 and 50.
                double qtd = itemPedidoFilho.getDouble(Mdl_Col_aphiscompra.n_aph_qtd);
                double qtdDsp = itemPedidoFilho.getDouble(Mdl_Col_aphiscompra.n_aph_qtd);
                tb_quantidadeItensPorGrade.getItems().add(new ItemPrimeiraTabela(itemPedidoFilho, qtd, qtdDsp));
            }
        } else if (itemPedido instanceof ItemPedidoFilho) {
            ItemPedidoFilho itemPedidoFilho = (ItemPedidoFilho) itemPedido;
            isGrade = false;
            double qtd = itemPedidoFilho.getDouble(Mdl_Col_aphiscompra.n_aph_qtd);
            double qtdDsp = itemPedidoFilho.getDouble(Mdl_Col_aphiscompra.n_aph_qtd);
            tb_quantidadeItensPorGrade.getItems().add(new ItemPrimeiraTabela(itemPedidoFilho, qtd, qtdDsp));
        }
        iniciarTabelaQuantidadePorGrade();
    }

    /**
     * Loads the companies and the grade or product choices; a null item only logs a message and
     * leaves both lists as they were.
     */
    private void setDistribuicaoProdutoPorEmpresa(ItemPedido itemPedido) {
        if (itemPedido == null) {
            System.err.println("SEM PRODUTO");
        } else {
            try {
                // Only the company code and fantasy name columns are read; a NoQueryException is
                // rethrown unchecked, so showAndWait fails before the window opens.
                lista_empresa = new Dao_Select(Mdl_Tables.tempresa).selectObservableList(Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cfanempresa);
            } catch (NoQueryException ex) {
                throw new RuntimeException(ex);
            }
            if (itemPedido instanceof ItemPedidoPai) {
                ItemPedidoPai item_pai = (ItemPedidoPai) itemPedido;
                // The second column heading tells the user whether rows choose a grade of a parent
                // item or the single product of a child.
                tb_distribuicaoProdutoPorEmpresa_col_grade.setText("Grade");
                //ADICIONA A LISTA DE GRADE
                listaGrade = FXCollections.observableArrayList();
                item_pai.getListaFilhos().forEach(itemGrade -> {
                    // Each child contributes one pair: its product code as text and the grade
                    // description looked up from that code.
                    listaGrade.add(new String[]{
                        itemGrade.get(Mdl_Col_aphiscompra.i_aph_cod_produto),
                        ManipuladorPedido.getDescricaoGrade(itemGrade.getInteger(Mdl_Col_aphiscompra.i_aph_cod_produto))
                    });
                });
            } else if (itemPedido instanceof ItemPedidoFilho) {
                ItemPedidoFilho item_filho = (ItemPedidoFilho) itemPedido;
                // A child item has only its own product to choose, with its stored description;
                // this adds to the list iniciaTabela created.
                tb_distribuicaoProdutoPorEmpresa_col_grade.setText("Produto");
                //ADICIONA A LISTA DE GRADE
                listaGrade.add(new String[]{
                    item_filho.get(Mdl_Col_aphiscompra.i_aph_cod_produto),
                    item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao)
                });
            }
        }
    }

    private void iniciarTabelaQuantidadePorGrade() {
        if (isGrade) {
            // In grade mode the cell parses i_aph_cod_produto and looks up the grade description;
            // otherwise it shows the stored product description.
            tb_quantidadeItensPorGrade_col_grade.setCellValueFactory(cellData -> new SimpleObjectProperty<>(ManipuladorPedido.getDescricaoGrade(Integer.parseInt(cellData.getValue().getGrade().get(Mdl_Col_aphiscompra.i_aph_cod_produto)))));
        } else {
            tb_quantidadeItensPorGrade_col_grade.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getGrade().get(Mdl_Col_aphiscompra.s_apd_descricao)));
        }
        // Both quantity columns show text formatted by Formatacao.VALOR and are display-only.
        tb_quantidadeItensPorGrade_col_quantidadeTotal.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Formatacao.VALOR.formata(cellData.getValue().getQuantidade())));
        tb_quantidadeItensPorGrade_col_quantidadeDisponivel.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Formatacao.VALOR.formata(cellData.getValue().getQuantidadeDisponivel())));
    }

    private void setListaDistribuicao(ItemPedido itemPedido) {
        // The table is cleared first, so a second call does not duplicate rows.
        tb_distribuicaoProdutoPorEmpresa.getItems().clear();
        if (itemPedido instanceof ItemPedidoFilho) {
            ItemPedidoFilho itemPedidoFilho = (ItemPedidoFilho) itemPedido;
            for (ItemDistribuicao itemDistribuicao : itemPedidoFilho.getListaItemDistribuicao()) {
                // Each stored entry is wrapped in a new ItemDistribuicao, so the table holds its
                // own row objects, and the item's lists keep their entries until handleSalvar
                // replaces them.
                tb_distribuicaoProdutoPorEmpresa.getItems().add(new ItemDistribuicao(itemDistribuicao));
            }
        } else if (itemPedido instanceof ItemPedidoPai) {
            ItemPedidoPai itemPedidoPai = (ItemPedidoPai) itemPedido;
            // For a parent, the rows of all children are shown together in one table, child by
            // child.
            for (ItemPedidoFilho itemPedidoFilho : itemPedidoPai.getListaFilhos()) {
                for (ItemDistribuicao itemDistribuicao : itemPedidoFilho.getListaItemDistribuicao()) {
                    tb_distribuicaoProdutoPorEmpresa.getItems().add(new ItemDistribuicao(itemDistribuicao));
                }
            }
        } else {
            throw new RuntimeException("Não deve passar aqui!");
        }
    }

    /**
     * Resets each upper row's available amount to its total, re-enables the back button and
     * redraws both tables so their cells re-read their values.
     */
    private void atualizar(int valor) {
        btn_voltar.setDisable(false);
        tb_quantidadeItensPorGrade.getItems().forEach(itemPrimeiraTabela -> {
            itemPrimeiraTabela.setQuantidadeDisponivel(itemPrimeiraTabela.getQuantidade());
        });
        tb_distribuicaoProdutoPorEmpresa.refresh();
        tb_quantidadeItensPorGrade.refresh();
    }

    /**
     * Abstração do celula de edição da tebala.
     */
    public abstract class ComboBoxCell extends TableCell<ItemDistribuicao, ItemDistribuicao> {

        /**
         * ComboBoxValor pairs a shown text key with an Integer value; each cell has one combo,
         * reused for every edit. Subclasses supply getValor for the text shown and setValor to
         * store a chosen key.
         */
        private final ComboBoxValor<String, Integer> comboBox = new ComboBoxValor<>();
        public abstract void setValor(String valor);
        public abstract String getValor();

        public ComboBoxCell() {
            comboBox.setMaxHeight(5d);
            comboBox.focusedProperty().addListener((ov, oldValue, newValue) -> {
                // When focus leaves the combo (the old value was true) during an edit, the edit is
                // committed, so clicking away saves the choice; a cancelled edit is not written.
                if (oldValue && isEditing()) {
                    commitEdit(getItem());
                }
            });
        }

        public ComboBoxValor<String, Integer> getComboBox() {
            return comboBox;
        }

        @Override
        protected void updateItem(ItemDistribuicao item, boolean empty) {
            // Text comes from getValor, so a refresh redraws the row's current name or
            // description.
            super.updateItem(item, empty);
            if (!empty) {
                setText(getValor());
            }
        }

        @Override
        public void startEdit() {
            super.startEdit();
            setText(null);
            // The combo is preselected by the shown text, so committing without a change writes
            // the current choice back.
            comboBox.selectKey(getValor());
            setGraphic(comboBox);
            comboBox.requestFocus();
        }

        @Override
        public void commitEdit(ItemDistribuicao item) {
            super.commitEdit(item);
            setGraphic(null);
            // super.commitEdit runs first; setValor then stores the selected key and, through the
            // subclass, its Integer value before the text is redrawn.
            setValor(comboBox.getSelectedKey());
            setText(getValor());
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setGraphic(null);
            setText(getValor());
        }
    }

    /**
     * Abstração do celula de edição da tebala.
     */
    public abstract class EditingCell extends TableCell<ItemDistribuicao, ItemDistribuicao> {

        /**
         * TextFieldValor formats its content with Formatacao.VALOR and returns it as a Number,
         * converted to double on commit.
         */
        private final TextFieldValor<Number> textfield = new TextFieldValor<>();
        public abstract double getValor();
        public abstract void setValor(double valor);

        public EditingCell() {
            textfield.setMaxHeight(5);
            textfield.setFormatacao(Formatacao.VALOR);
            textfield.addEventHandler(KeyEvent.KEY_RELEASED, evento -> {
                KeyEvent t = (KeyEvent) (Object) evento;
                if (t.getCode().equals(KeyCode.BACK_SPACE)) {// APAGA O CARACTER ANTES DO CURSOR
                    textfield.deletePreviousChar();
                }
                if (t.getCode().equals(KeyCode.DELETE)) {// APAGA O CARACTER APOS O CURSOR
                    textfield.deleteNextChar();
                }
                if (t.getCode().equals(KeyCode.LEFT)) {// DESLOCA UMA POSICAO A ESQUERDA
                    textfield.backward();
                }
                if (t.getCode().equals(KeyCode.RIGHT)) {// DESLOCA UMA POSICAO A DIREITA
                    textfield.forward();
                }
            });
            textfield.focusedProperty().addListener((ov, oldValue, newValue) -> {
                // As in ComboBoxCell, losing focus during an edit commits the typed value.
                if (oldValue && isEditing()) {
                    commitEdit(getItem());
                }
            });
        }

        @Override
        protected void updateItem(ItemDistribuicao item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // The shown text is the stored double formatted with Formatacao.VALOR.
                setText(Formatacao.VALOR.formata(getValor()));
            }
        }

        @Override
        public void startEdit() {
            super.startEdit();
            setText(null);
            setGraphic(textfield);
            // The field starts from the stored value with all of it selected, so typing replaces
            // it.
            textfield.setValor(getValor());
            textfield.requestFocus();
            textfield.selectAll();
        }

        @Override
        public void commitEdit(ItemDistribuicao item) {
            super.commitEdit(item);
            // The typed number is stored before the text is taken from the field, so the cell
            // shows what was typed.
            setValor(textfield.getValor().doubleValue());
            setGraphic(null);
            setText(textfield.getText());
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setGraphic(null);
            // Cancel shows the item's stored value, as updateItem does, not the uncommitted text.
            setText(Formatacao.VALOR.formata(getValor()));
        }
    }

    /**
     * Row of the upper table: the order item of one grade or product with its total and available
     * quantities; the cell value factories read it and atualizar resets it.
     */
    public class ItemPrimeiraTabela {

        private Model grade;
        private double quantidade;
        private double quantidadeDisponivel;

        public ItemPrimeiraTabela(Model grade, double quantidade, double quantidadeDisponivel) {
            this.grade = grade;
            this.quantidade = quantidade;
            this.quantidadeDisponivel = quantidadeDisponivel;
        }

        public Model getGrade() {
            return grade;
        }

        public void setGrade(Model grade) {
            this.grade = grade;
        }

        public double getQuantidade() {
            return quantidade;
        }

        public void setQuantidade(double quantidade) {
            this.quantidade = quantidade;
        }

        public double getQuantidadeDisponivel() {
            return quantidadeDisponivel;
        }

        public void setQuantidadeDisponivel(double quantidadeDisponivel) {
            this.quantidadeDisponivel = quantidadeDisponivel;
        }

        /**
         * Subtracts valor from the available amount: with 10 available, passing 3 leaves 7.
         */
        public void addQuantidadeDisponivel(double valor) {
            this.quantidadeDisponivel -= valor;
        }
    }

}
