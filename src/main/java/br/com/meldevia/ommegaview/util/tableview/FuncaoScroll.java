/*
 * Pages the rows of a JavaFX TableView through the subclass's attList(), keeping a page-relative
 * selected-row index and an offset/limit window in place of native scrolling.
 * construirFuncaoScroll picks the first visible, sortable column as the sort column. It then
 * builds the handlers in setEvent, attaches them in putEvent, and installs comparators and
 * alignment in iniciarSort, and only then sets pronto, which lets reloads reach attList(). Arrow
 * keys, the mouse wheel and resizing drive scroll(), which moves linhaSelecionada and shifts
 * offset by limit at the page edges. Sort events switch sort_col and sort_order and restart
 * paging. The subclass builds its queries with addWhere and addOrderBy, which read the same
 * column's PROPERTIE_NOME and PROPERTIE_TIPO, and an optional checkbox column collects selected
 * ids.
 */
package br.com.meldevia.ommegaview.util.tableview;

import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.comunicacao.Value;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.tableview.FormatacoesTableView;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 *
 * NÃO UTILIZAR ESSA CLASSE NOS NOVOS/FUTUROS RECURSOS DO SISTEMA!!!
 *
 * Controla a rolagem paginada de uma TableView, acompanhando a variável
 * linhaSelecionada e refletindo a linha na tabela.
 *
 * Requisitos:
 * - implementar attList() e doubleClick()
 * - sobrescrever getQuerySeleciona() ao usar a coluna de seleção
 * - as colunas devem ter as propriedades PROPERTIE_NOME e PROPERTIE_TIPO
 *
 * @param <T>
 */
@Deprecated
public abstract class FuncaoScroll<T> {

    /**
     * Keys into each column's properties map: the column name written into SQL, the Tipo_Coluna
     * name that chooses parsing, comparator and alignment, and an optional alignment override of
     * which only the value CENTER is checked.
     */
    public static final String PROPERTIE_NOME = "PROPERTIE_NOME";
    public static final String PROPERTIE_TIPO = "PROPERTIE_TIPO";
    public static final String PROPERTIE_ALIGN = "PROPERTIE_ALIGN";

    /**
     * Gate read by attListImpl; it stays false until construirFuncaoScroll has finished, so
     * attList() is never called during setup.
     */
    private boolean pronto = false;

    private Label lb_pesquisa;
    private TextField tf_pesquisa;
    private TableView<T> tb_tableView;
    private TableColumn<T, ?> sort_col;
    private Tipo_Ordem sort_order;

    /**
     * When true, getItemRetorno hands back the selected row; set through setReturn.
     */
    private boolean itemReturn = false;
    /**
     * Last value pushed to the horizontal scroll bar by the right and left arrow keys, kept
     * between 0 and the bar's max; it is not read back from the bar.
     */
    private double hScrollValue = 0;
    /**
     * Index of the first row of the current page, exposed through getOffset() for the subclass's
     * query together with getLimit().
     */
    private int offset = 0;
    /**
     * Offset left by the previous scroll() call; scrolling up compares against it to tell whether
     * the page really moved.
     */
    private int offsetLast = 0;
    /**
     * -1 means the last page is unknown; otherwise scrolling down stops advancing once offset
     * reaches it.
     */
    private int offsetMax = -1;
    /**
     * Rows per page, computed as (table height - 24) / 24, one 24-pixel header plus 24-pixel rows;
     * e.g. a height of 264 gives 10.0. It is kept as a Double and truncated with intValue()
     * wherever it is used.
     */
    private Double limit = 10d;

    /**
     * Handlers are kept in fields so removeFuncaoScroll can detach the same instances that
     * putEvent attached.
     */
    private ChangeListener<Number> tb_tableView_heightProperty;
    private EventHandler<MouseEvent> tb_tableView_mouse_clicked;
    private EventHandler<KeyEvent> tb_tableView_key_pressed;
    private EventHandler<ScrollEvent> tb_tableView_scroll_event;
    private EventHandler<SortEvent> tb_tableView_sortevent;

    /**
     * Values of the id column for ticked rows; null until adicionaCheckBoxColuna or
     * setItensSelecionados creates it.
     */
    private ArrayList<Integer> itensSelecionados;
    /**
     * Row count of getQuerySeleciona(), -1 until verificaQtdeItensSelecionados counts it; the
     * header checkbox is ticked when this equals the selection size.
     */
    private int totalItensSelect = -1;
    private CheckBox checkSelecionarTudo;

    /**
     * Index of the selected row within the current page, not within the whole result; a listener
     * added in construirFuncaoScroll copies every change into the table's selection model.
     */
    private SimpleIntegerProperty linhaSelecionada = new SimpleIntegerProperty();

    /**
     * Binds a Model column to cell text through formataModel and records the name and type
     * properties that sorting, searching and alignment rely on.
     */
    public static void setCol(TableColumn<Model, String> col, Mdl_Col mdl_col) {
        col.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty(formataModel(cellData.getValue(), mdl_col));
        });

        col.getProperties().put(PROPERTIE_NOME, mdl_col.toString());
        col.getProperties().put(PROPERTIE_TIPO, mdl_col.getTipo().name());
    }

    /**
     * Same as the other setCol, but the cell text comes from the given Formatacao applied to the
     * raw column value instead of formataModel.
     */
    public static void setCol(TableColumn<Model, String> col, Mdl_Col mdl_col, Formatacao formatacao) {
        col.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty(formatacao.formata(cellData.getValue().get(mdl_col)));
        });

        col.getProperties().put(PROPERTIE_NOME, mdl_col.toString());
        col.getProperties().put(PROPERTIE_TIPO, mdl_col.getTipo().name());
    }

    /**
     * Turns one Model value into cell text by column type; a null model or column gives an empty
     * string, and a type not handled below shows the type's own name.
     */
    public static String formataModel(Model model, Mdl_Col col) {
        if (model == null || col == null) {
            return "";
        }
        switch (col.getTipo()) {
            case INTEGER:
                return String.valueOf(model.getInteger(col));
            case NUMERIC:
                // Rounded to two decimals and padded to width 10, e.g. 3.14159 becomes six spaces
                // followed by 3.14; the decimal separator follows the default locale.
                return String.format("%10.2f", Utilitarios.round(model.getDouble(col), 2));
            case STRING:
                return Formata.retiraQuebraLinha(model.get(col));
            case DATE:
                // An empty raw value returns an empty cell before any date conversion is
                // attempted.
                if (model.get(col).isEmpty()) {
                    return "";
                }
                return model.getLocalDate(col).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            case TIME:
                if (model.get(col).isEmpty()) {
                    return "";
                }
                // Time values are shown as stored, without reformatting.
                return model.get(col);
            default:
                return col.getTipo().name();
        }
    }

    /**
     * Delegates all setup to construirFuncaoScroll.
     */
    @Deprecated
    public FuncaoScroll(TableView<T> tb_tableView, Label lb_pesquisa, TextField tf_pesquisa) {
        construirFuncaoScroll(tb_tableView, lb_pesquisa, tf_pesquisa);
    }

    public FuncaoScroll(TableView<T> tb_tableView, Label lb_pesquisa, TextField tf_pesquisa, Controller controller) {
        construirFuncaoScroll(tb_tableView, lb_pesquisa, tf_pesquisa);
    }

    public FuncaoScroll(TableView<T> tb_tableView, Label lb_pesquisa, TextField tf_pesquisa, Controller controller, TableView<?>... tabelas) {
        construirFuncaoScroll(tb_tableView, lb_pesquisa, tf_pesquisa);
    }

    /**
     * Detaches the height listener and the key, scroll and sort handlers that putEvent registered,
     * using the stored instances.
     */
    public void removeFuncaoScroll() {
        tb_tableView.heightProperty().removeListener(tb_tableView_heightProperty);
        tb_tableView.removeEventHandler(KeyEvent.KEY_PRESSED, tb_tableView_key_pressed);
        tb_tableView.removeEventHandler(ScrollEvent.SCROLL, tb_tableView_scroll_event);
        tb_tableView.removeEventHandler(SortEvent.ANY, tb_tableView_sortevent);
        ((TableRow) tb_tableView.getRowFactory().call(tb_tableView)).removeEventHandler(MouseEvent.MOUSE_CLICKED, tb_tableView_mouse_clicked);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Lets the subclass record the offset of the last page so scrolling down stops there; -1
     * clears the limit.
     */
    public void setOffsetMax(int offsetMax) {
        this.offsetMax = offsetMax;
    }

    /**
     * Page size truncated to an int, e.g. 10.83 becomes 10.
     */
    public int getLimit() {
        return limit.intValue();
    }

    /**
     * Subclass reloads the table items for the current offset, limit, search and sort; it is
     * reached only through attListImpl.
     */
    public abstract void attList();

    private void attListImpl() {
        if (pronto) {
            attList();
        }
    }

    /**
     * Called for a two-click mouse event on a row.
     */
    public abstract void doubleClick();

    /**
     * Returns to the first page and its first row, then reloads; an exception from attList() is
     * swallowed, so a failed reload leaves the earlier items in the table.
     */
    public void reset() {
        linhaSelecionada.setValue(0);
        offset = 0;

        try {
            attListImpl();
        } catch (Exception e) {

        }
    }

    /**
     * Orders by the current sort column's PROPERTIE_NOME and direction; sort_col must carry that
     * property.
     */
    public void addOrderBy(Dao_Select select) {
        select.addOrderBy(sort_col.getProperties().get(PROPERTIE_NOME), sort_order);
    }

    /**
     * Appends ORDER BY, the column name and the direction with a trailing space so further text
     * can follow directly; nothing is appended when the order has no SQL value.
     */
    public void addOrderBy(StringBuilder query) {
        if (sort_order.getValue() == null) {
            return;
        }
        query.append("ORDER BY ").append(sort_col.getProperties().get(PROPERTIE_NOME));
        query.append(" ");
        query.append(sort_order.getValue());
        query.append(" ");
    }

    /**
     * Adds a filter on the sort column built from the search field text and typed by the column's
     * PROPERTIE_TIPO. Strings use LIKE. Other types use greater-or-equal when ascending and
     * less-or-equal otherwise, so the page starts at the typed value in sort order. Text that does
     * not parse as the column's number type adds no condition.
     */
    public void addWhere(Dao_Select ds) {
        if (tf_pesquisa != null) {
            String texto = tf_pesquisa.getText().trim();
            // Collapses runs of spaces one pair at a time until none remain, e.g. four spaces
            // become two and then one.
            while (texto.contains("  ")) {
                texto = texto.replace("  ", " ");
            }
            if (!texto.isEmpty()) {
                Object pesquisa = texto;
                String PROP_NOME = sort_col.getProperties().get(PROPERTIE_NOME).toString();
                Tipo_Coluna PROP_TIPO = Tipo_Coluna.valueOf(sort_col.getProperties().get(PROPERTIE_TIPO).toString());
                switch (PROP_TIPO) {
                    case INTEGER:
                        try {
                            pesquisa = Integer.parseInt(texto);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        break;
                    case NUMERIC:
                        try {
                            pesquisa = Double.parseDouble(texto);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        break;
                    case STRING:
                        pesquisa = texto;
                        break;
                    // Other types, such as DATE, keep the text as is and still get the range
                    // comparison.
                    default:
                        System.out.println("PROP_TIPO " + PROP_TIPO);
                        break;
                }
                ds.addWhere(Tipo_Condicao.AND,
                        new Value(PROP_NOME),
                        (PROP_TIPO.equals(Tipo_Coluna.STRING) ? Tipo_Operacao.LIKE : (sort_order == Tipo_Ordem.ORDEM_ASC ? Tipo_Operacao.MAIOR_IGUAL : Tipo_Operacao.MENOR_IGUAL)),
                        pesquisa);
            }
        }
    }

    /**
     * Raw-SQL form of the search filter. For STRING column nome and text ab it appends WHERE
     * LOWER(nome) LIKE LOWER('%ab%') with a trailing space. For INTEGER column cod, text 15 and
     * ascending order it appends WHERE cod >= 15 with a trailing space.
     */
    public void addWhere(StringBuilder query) {
        if (tf_pesquisa != null) {
            String texto = tf_pesquisa.getText().trim();
            while (texto.contains("  ")) {
                texto = texto.replace("  ", " ");
            }
            if (!texto.isEmpty()) {
                Object pesquisa = texto;
                String PROP_NOME = sort_col.getProperties().get(PROPERTIE_NOME).toString();
                Tipo_Coluna PROP_TIPO = Tipo_Coluna.valueOf(sort_col.getProperties().get(PROPERTIE_TIPO).toString());
                switch (PROP_TIPO) {
                    case INTEGER:
                        try {
                            pesquisa = Integer.parseInt(texto);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        break;
                    case NUMERIC:
                        try {
                            pesquisa = Double.parseDouble(texto);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        break;
                    case STRING:
                        pesquisa = texto;
                        break;
                    case DATE:
                        pesquisa = texto;
                        break;
                    default:
                        System.out.println("PROP_TIPO " + PROP_TIPO);
                        break;
                }

                // The check is a plain substring search over the whole query text, so any earlier
                // WHERE makes this clause an AND.
                if (query.toString().contains("WHERE")) {
                    query.append("AND ");
                } else {
                    query.append("WHERE ");
                }

                switch (PROP_TIPO) {
                    case STRING:
                        query.append("LOWER(").append(PROP_NOME).append(")");
                        query.append(" LIKE ");
                        // aspas simples duplicadas para não quebrar o literal SQL
                        query.append("LOWER('%").append(pesquisa.toString().replace("'", "''")).append("%')");
                        break;
                    // Keeps only the digits of the typed date, formats them with
                    // Formata.formataData and compares for equality, not as a range.
                    case DATE:
                        query.append(PROP_NOME);
                        query.append(" = ");
                        query.append("'").append(Formata.formataData(Formata.somenteDigitos(pesquisa.toString()))).append("'");
                        break;

                    default:
                        query.append(PROP_NOME);
                        // The direction follows the sort order, so rows start at the typed value
                        // in the order the table is sorted.
                        switch (sort_order) {
                            case ORDEM_ASC:
                                query.append(" >= ");
                                break;
                            case ORDEM_DESC:
                                query.append(" <= ");
                                break;
                            default:
                                query.append(" == ");
                                break;
                        }
                        // Parsed INTEGER and NUMERIC values are written unquoted; any other value
                        // is quoted with single quotes doubled, as for strings.
                        if (pesquisa instanceof Number) {
                            query.append(pesquisa);
                        } else {
                            query.append("'").append(pesquisa.toString().replace("'", "''")).append("'");
                        }
                        break;
                }

                // The trailing space lets the next clause be appended directly.
                query.append(" ");
            }

        }
    }

    /**
     * Returns the row at linhaSelecionada, or null when the index is -1 or the page is empty.
     */
    public T getItem() {
        if ((linhaSelecionada.getValue() != -1) && !tb_tableView.getItems().isEmpty()) {
            return tb_tableView.getItems().get(linhaSelecionada.getValue());
        } else {
            return null;
        }
    }

    /**
     * Returns the selected row only after setReturn(true); otherwise null.
     */
    public T getItemRetorno() {
        if (itemReturn) {
            return tb_tableView.getItems().get(linhaSelecionada.getValue());
        }
        return null;
    }

    public int getRow() {
        return linhaSelecionada.getValue();
    }

    public void setReturn(boolean itemReturn) {
        this.itemReturn = itemReturn;
    }

    /**
     * Clamps linhaSelecionada into the page before selecting: an index one past the end moves to
     * the last row, e.g. 10 on a 10-row page becomes 9, and -1 becomes 0.
     */
    public void select() {
        if (linhaSelecionada.getValue() == tb_tableView.getItems().size()) {
            linhaSelecionada.setValue(linhaSelecionada.getValue() - 1);
        }
        if (linhaSelecionada.getValue() == -1) {
            linhaSelecionada.setValue(0);
        }
        tb_tableView.getSelectionModel().select(linhaSelecionada.getValue());
    }

    /**
     * Turns a Boolean column into a selection column backed by the Mdl_Col_Alteracao.alterado flag
     * of each Model. It collects the colInformacao values of ticked rows in itensSelecionados and
     * places a select-all checkbox in the column header. The table is made editable so the check
     * box cells can be toggled.
     */
    public void adicionaCheckBoxColuna(TableView<Model> tabela, TableColumn<Model, Boolean> coluna, Mdl_Col colInformacao) {
        itensSelecionados = new ArrayList<>();
        checkSelecionarTudo = new CheckBox();
        coluna.setSortable(false);
        tabela.setEditable(true);
        coluna.setCellFactory(column -> {
            CheckBoxTableCell<Model, Boolean> cell = new CheckBoxTableCell<>();
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        // A fresh property is built each time the cell value is requested, starting from the
        // alterado flag, so ticks carry across reloads only through that flag on the Model.
        coluna.setCellValueFactory(cellData -> {
            Model item = cellData.getValue();
            Boolean selecionado = item.getInteger(Mdl_Col_Alteracao.alterado) != 0;
            SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(selecionado);
            // Listen for changes in the selection of the checkbox
            booleanProp.addListener((observable, oldValue, newValue) -> {
                // Ticking stores 1 on the model and adds its id. Unticking stores 0 and removes
                // the id by value; the Integer cast picks remove(Object) rather than remove(int
                // index).
                if (newValue) {
                    item.put(Mdl_Col_Alteracao.alterado, 1);
                    itensSelecionados.add(item.getInteger(colInformacao));
                } else {
                    item.put(Mdl_Col_Alteracao.alterado, 0);
                    if (itensSelecionados.contains(item.getInteger(colInformacao))) {
                        itensSelecionados.remove((Integer) item.getInteger(colInformacao));
                    }
                }
                // The header checkbox shows whether every row counted in totalItensSelect is now
                // selected.
                checkSelecionarTudo.setSelected((totalItensSelect == itensSelecionados.size()));

            });
            return booleanProp;
        });

        // Select-all first clears the list. When the box is ticked, it fills the list with the
        // first column of every row from getQuerySeleciona() and shows SQL errors in a message
        // dialog. In both cases the page is then reloaded.
        checkSelecionarTudo.addEventHandler(ActionEvent.ACTION, (event) -> {
            itensSelecionados.clear();
            if (checkSelecionarTudo.isSelected()) {

                try {
                    String query = getQuerySeleciona();
                    Conexao.conectar();
                    try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query)) {
                        OmmegaLog.sql(statement);
                        try (ResultSet resultSet = statement.executeQuery()) {
                            while (resultSet.next()) {
                                itensSelecionados.add(resultSet.getInt(1));
                            }
                        }
                    }
                } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(null).showAndWait(ex);
                }
                attListImpl();
            } else {//Deselecionou todos OS ITENS
                attListImpl();
            }
        });
        coluna.setGraphic(checkSelecionarTudo);
    }

    /**
     * Returns the live list held by this object, so changes made by the caller affect the
     * selection.
     */
    public ArrayList<Integer> getItensSelecionados() {
        return itensSelecionados;
    }

    /**
     * Copies the given values into a new list, then counts the getQuerySeleciona() rows, only on
     * the first call, to set the header checkbox; adicionaCheckBoxColuna must already have created
     * that checkbox.
     */
    public void setItensSelecionados(ArrayList<Integer> itensSelecionados) {
        this.itensSelecionados = new ArrayList<>();
        itensSelecionados.forEach((valor) -> {
            this.itensSelecionados.add(valor);
        });
        verificaQtdeItensSelecionados();
    }

    /**
     * Sets alterado to 1 on every table row whose colInformacao value is in itensSelecionados;
     * rows not in the list keep their current flag.
     */
    public void selecionaItensListaCheckBox(TableView<Model> tabela, Mdl_Col colInformacao) {
        for (Model model : tabela.getItems()) {
            for (Integer inteiro : itensSelecionados) {
                if (model.getInteger(colInformacao) == (int) inteiro) {
                    model.put(Mdl_Col_Alteracao.alterado, 1);
                }
            }
        }
    }

    /**
     * Its row count becomes totalItensSelect, and its first column supplies the ids for
     * select-all.
     */
    public String getQuerySeleciona() {
        return "";
    }

    /**
     * Replaces the column used by search and ORDER BY; sort_order and the table's own sort order
     * stay unchanged.
     */
    public void setSort(TableColumn<T, ?> tb_tcep_col_ccodcep) {
        this.sort_col = tb_tcep_col_ccodcep;
    }

    /**
     * Attaches the handlers built in setEvent, so setEvent must run first. Row clicks are hooked
     * through a row factory that is installed only when the table has none, so a table with its
     * own factory gets no click handling from here.
     */
    private void putEvent() {
        tb_tableView.heightProperty().addListener(tb_tableView_heightProperty);
        tb_tableView.addEventHandler(KeyEvent.KEY_PRESSED, tb_tableView_key_pressed);
        tb_tableView.addEventHandler(ScrollEvent.SCROLL, tb_tableView_scroll_event);
        tb_tableView.addEventHandler(SortEvent.ANY, tb_tableView_sortevent);

        if (tb_tableView.getRowFactory() == null) {
            tb_tableView.setRowFactory(tv -> {
                TableRow<T> row = new TableRow<>();
                row.addEventHandler(MouseEvent.MOUSE_CLICKED, tb_tableView_mouse_clicked);
                return row;
            });
        }
    }

    private void setEvent() {
        // On resize, recomputes the page size from the new height, reloads, and calls scroll(0),
        // which only reselects the current row.
        tb_tableView_heightProperty = (observable, oldValue, newValue) -> {
            limit = ((tb_tableView.getHeight() - 24) / 24d);
            attListImpl();
            scroll(0);
        };

        // A single click copies the row selected by JavaFX into linhaSelecionada; a double click
        // calls doubleClick().
        tb_tableView_mouse_clicked = (MouseEvent mouseEvent) -> {
            if (mouseEvent.getClickCount() == 1) {
                linhaSelecionada.setValue(tb_tableView.getSelectionModel().getSelectedIndex());
            } else if (mouseEvent.getClickCount() == 2) {
                doubleClick();
            }
        };

        // Arrow keys map to scroll codes 1 up, 2 down, 3 right and 4 left; every key press is
        // consumed, so the table's own key navigation never runs.
        tb_tableView_key_pressed = (event) -> {
            switch (event.getCode()) {
                case UP:
                    scroll(1);
                    break;
                case DOWN:
                    scroll(2);
                    break;
                case RIGHT:
                    scroll(3);
                    break;
                case LEFT:
                    scroll(4);
                    break;
            }
            event.consume();
        };

        tb_tableView_scroll_event = (event) -> {
            // Only wheel steps of exactly plus or minus 40 move a row; other deltas are consumed
            // without moving.
            if (event.getDeltaY() == 40) {
                scroll(1);
            } else if (event.getDeltaY() == -40) {
                scroll(2);
            }
            event.consume();
        };

        // Keeps at least one sort column: when the user clears sorting, the previous column is put
        // back as ascending. The first sort column becomes the search column, the search field is
        // cleared and relabelled, the last-page limit is dropped, and paging restarts at offset 0.
        tb_tableView_sortevent = (event) -> {
            if (tb_tableView.getSortOrder().isEmpty()) {
                tb_tableView.getSortOrder().add(sort_col);
                sort_col.setSortType(TableColumn.SortType.ASCENDING);
            }
            sort_col = (TableColumn<T, ?>) tb_tableView.getSortOrder().get(0);
            sort_order = sort_col.getSortType() == TableColumn.SortType.ASCENDING ? Tipo_Ordem.ORDEM_ASC : Tipo_Ordem.ORDEM_DESC;
            if (tf_pesquisa != null) {
                tf_pesquisa.clear();
            }
            if (lb_pesquisa != null) {
                lb_pesquisa.setText(sort_col.getText());
            }
            setOffsetMax(-1);
            reset();
            // Selects the first row of the reloaded page and puts the focus on the search field
            // for typing against the new column.
            if (!tb_tableView.getItems().isEmpty()) {
                tb_tableView.getSelectionModel().select(0);
            }
            if (tf_pesquisa != null) {
                tf_pesquisa.clear();
                tf_pesquisa.requestFocus();
                tf_pesquisa.selectAll();
            }
        };
    }

    /**
     * Moves the selection inside the current page and switches pages at its edges, reloading
     * through attList(). Codes 3 and 4 move the horizontal scroll bar by 100, and any other code
     * only reselects the current row. offsetLast is updated at the end of every call.
     */
    private void scroll(int funcao) {
        ScrollBar vs;
        switch (funcao) {
            case 1://up
                // Moving up past the first row goes back one page; e.g. with limit 10 and offset
                // 20 the offset becomes 10 and the last row is selected. At offset 0 the result
                // clamps to 0, offsetLast still equals offset, and row 0 stays selected without a
                // reload.
                linhaSelecionada.setValue(linhaSelecionada.getValue() - 1);
                if (linhaSelecionada.getValue() < 0) {
                    offset -= limit.intValue();
                    if (offset < 0) {
                        offset = 0;
                    }
                    if (offsetLast == offset) {
                        linhaSelecionada.setValue(0);
                    } else {
                        attListImpl();
                        linhaSelecionada.setValue(tb_tableView.getItems().size() - 1);
                    }
                }
                break;
            case 2://down
                // Moving down past the last row goes forward a page while the last page is unknown
                // or not yet reached. If the new page is empty, it steps back, clears offsetMax,
                // reloads and selects the last row; e.g. offset 30 with limit 10 tries 40, gets
                // nothing, and returns to 30.
                linhaSelecionada.setValue(linhaSelecionada.getValue() + 1);
                if (linhaSelecionada.getValue() > tb_tableView.getItems().size() - 1) {
                    linhaSelecionada.setValue(0);
                    if (offsetMax == -1 || offset < offsetMax) {
                        offset += limit.intValue();
                        attListImpl();
                        if (tb_tableView.getItems().isEmpty()) {
                            offset -= limit.intValue();
                            offsetMax = -1;
                            attListImpl();
                            linhaSelecionada.setValue(tb_tableView.getItems().size() - 1);
                        }
                    } else {
                        linhaSelecionada.setValue(tb_tableView.getItems().size() - 1);
                    }
                }
                break;
            case 3://right
                // Takes the fourth child of the table's second child node as the horizontal scroll
                // bar, relying on the skin's node layout.
                vs = (ScrollBar) ((Parent) tb_tableView.getChildrenUnmodifiable().get(1)).getChildrenUnmodifiable().get(3);
                hScrollValue += 100;
                if (hScrollValue > vs.getMax()) {
                    hScrollValue = vs.getMax();
                }
                vs.setValue(hScrollValue);
                break;
            case 4://left
                vs = (ScrollBar) ((Parent) tb_tableView.getChildrenUnmodifiable().get(1)).getChildrenUnmodifiable().get(3);
                hScrollValue -= 100;
                if (hScrollValue < 0) {
                    hScrollValue = 0;
                }
                vs.setValue(hScrollValue);
                break;
        }
        // Pushes the final index to the selection model.
        tb_tableView.getSelectionModel().select(linhaSelecionada.getValue());
        offsetLast = offset;
    }

    /**
     * For each top-level column that has PROPERTIE_TIPO, installs a comparator that matches the
     * formatted cell text and sets an alignment style. Columns without the property are only
     * logged and keep their style.
     */
    private void iniciarSort() {
        if (lb_pesquisa != null) {
            lb_pesquisa.setText(sort_col.getText());
        }
        if (sort_col.getProperties().get(PROPERTIE_NOME) == null) {
            System.out.println(sort_col.getText() + " | " + sort_col.getId() + " | " + PROPERTIE_NOME + " null");
        }
        for (int i = 0; i < tb_tableView.getColumns().size(); i++) {
            TableColumn<?, ?> col = tb_tableView.getColumns().get(i);
            if (col.getProperties().get(PROPERTIE_TIPO) == null) {
                System.out.println(col.getText() + " | " + col.getId() + " | " + PROPERTIE_TIPO + " null");
                continue;
            }
            String style = null;
            switch (Tipo_Coluna.valueOf(col.getProperties().get(PROPERTIE_TIPO).toString())) {
                case INTEGER:
                    style = "-fx-alignment: CENTER;";
                    ((TableColumn) tb_tableView.getColumns().get(i)).setComparator((Object o1, Object o2) -> {
                        // Null or empty integer cells sort as 0.
                        Integer x1 = (o1 != null && !o1.toString().isEmpty()) ? Integer.valueOf(o1.toString()) : 0;
                        Integer x2 = (o2 != null && !o2.toString().isEmpty()) ? Integer.valueOf(o2.toString()) : 0;
                        return x1.compareTo(x2);
                    });
                    break;
                case NUMERIC:
                    style = "-fx-alignment: CENTER-RIGHT;";
                    ((TableColumn) tb_tableView.getColumns().get(i)).setComparator((o1, o2) -> {
                        // Drops dots and turns the comma into a decimal point, e.g. the text
                        // 1.234,56 compares as 1234.56; a null cell counts as 0.
                        Double x1 = (o1 == null) ? 0 : Double.valueOf(o1.toString().replace(".", "").replace(",", "."));
                        Double x2 = (o2 == null) ? 0 : Double.valueOf(o2.toString().replace(".", "").replace(",", "."));
                        return x1.compareTo(x2);
                    });
                    break;
                case STRING:
                    style = "-fx-alignment: CENTER-LEFT;";
                    ((TableColumn) tb_tableView.getColumns().get(i)).setComparator((o1, o2) -> {
                        // Compared in lower case after trimming; null sorts as an empty string.
                        String x1 = (o1 == null) ? "" : o1.toString().toLowerCase().trim();
                        String x2 = (o2 == null) ? "" : o2.toString().toLowerCase().trim();
                        return x1.compareTo(x2);
                    });
                    break;
                case DATE:
                    style = "-fx-alignment: CENTER-LEFT;";
                    ((TableColumn) tb_tableView.getColumns().get(i)).setComparator((o1, o2) -> {
                        // Cells are read as dd/MM/yyyy; empty or null dates sort as 2900-01-01,
                        // after ordinary dates.
                        LocalDate x1 = (o1 != null && !o1.toString().isEmpty()) ? LocalDate.parse(o1.toString(), DateTimeFormatter.ofPattern("dd/MM/yyyy")) : LocalDate.parse("2900-01-01");
                        LocalDate x2 = (o2 != null && !o2.toString().isEmpty()) ? LocalDate.parse(o2.toString(), DateTimeFormatter.ofPattern("dd/MM/yyyy")) : LocalDate.parse("2900-01-01");
                        return x1.compareTo(x2);
                    });
                    break;
                case TIME:
                    style = "-fx-alignment: CENTER-LEFT;";
                    ((TableColumn) tb_tableView.getColumns().get(i)).setComparator((o1, o2) -> {
                        // Cells are read as HH:mm:ss; empty or null times sort as midnight, ahead
                        // of all others.
                        LocalTime x1 = (o1 != null && !o1.toString().isEmpty()) ? LocalTime.parse(o1.toString(), DateTimeFormatter.ofPattern("HH:mm:ss")) : LocalTime.parse("00:00:00");
                        LocalTime x2 = (o2 != null && !o2.toString().isEmpty()) ? LocalTime.parse(o2.toString(), DateTimeFormatter.ofPattern("HH:mm:ss")) : LocalTime.parse("00:00:00");
                        return x1.compareTo(x2);
                    });
                    break;
                default:
                    System.out.println("PROPERTIE TIPO INVALIDA: '" + col.getProperties().get(PROPERTIE_TIPO) + "'");
                    break;
            }
            // A PROPERTIE_ALIGN of CENTER overrides the type's alignment; any other value is
            // ignored.
            if (col.getProperties().containsKey(PROPERTIE_ALIGN)) {
                if (col.getProperties().get(PROPERTIE_ALIGN).equals("CENTER")) {
                    style = "-fx-alignment: CENTER;";
                }
            }
            col.setStyle(style);
        }
    }

    /**
     * Counts the getQuerySeleciona() rows only while totalItensSelect is -1, caches the count, and
     * updates the header checkbox; SQL errors are rethrown as a RuntimeException carrying their
     * message.
     */
    private void verificaQtdeItensSelecionados() {
        try {
            if (totalItensSelect == -1) {
                String query = getQuerySeleciona();
                Conexao.conectar();
                PreparedStatement statement = Conexao.getConnection().prepareStatement(query);
                OmmegaLog.sql(statement);
                ResultSet resultSet = statement.executeQuery();
                totalItensSelect = 0;
                while (resultSet.next()) {
                    totalItensSelect++;
                }
                checkSelecionarTudo.setSelected((totalItensSelect == itensSelecionados.size()));
            }
        } catch (NoQueryException | SQLException ex) {
            throw new RuntimeException("br.com.meldevia.ommegaview.core.tableview.FuncaoScroll.verificaQtdeItensSelecionados()." + ex.getMessage());
        }

    }

    /**
     * Returns the first top-level column that is both visible and sortable, or the first column
     * when none is; the table must have at least one column.
     */
    private TableColumn<T, ?> buscaColunaVisivel() {
        for (int i = 0; i < tb_tableView.getColumns().size(); i++) {
            if (tb_tableView.getColumns().get(i).isVisible() && tb_tableView.getColumns().get(i).isSortable()) {
                return tb_tableView.getColumns().get(i);
            }
        }
        return tb_tableView.getColumns().get(0);
    }

    /**
     * Order matters here. The sort column is chosen before iniciarSort and the search handlers
     * read it, setEvent precedes putEvent, and pronto is set last so nothing reloads during setup.
     */
    private void construirFuncaoScroll(TableView<T> tb_tableView, Label lb_pesquisa, TextField tf_pesquisa) {
        this.tb_tableView = tb_tableView;
        this.lb_pesquisa = lb_pesquisa;
        this.tf_pesquisa = tf_pesquisa;
        if (tf_pesquisa instanceof TextFieldValor) {
            ((TextFieldValor) tf_pesquisa).setValor("");
        }
        // The page size is taken from the height only when the table is already laid out;
        // otherwise the default of 10 holds until the height listener fires.
        if (this.tb_tableView.getHeight() > 0) {
            limit = (this.tb_tableView.getHeight() - 24) / 24d;
        }
        this.sort_col = buscaColunaVisivel();
        this.sort_order = Tipo_Ordem.ORDEM_ASC;
        // Adds the chosen column to the sort order so the table shows it as the active sort.
        this.tb_tableView.getSortOrder().add(sort_col);
        this.tb_tableView.sort();
        linhaSelecionada.addListener((observable, oldValue, newValue) -> {
            tb_tableView.getSelectionModel().select(linhaSelecionada.getValue());
        });

        // Registers the table in the shared FormatacoesTableView list and asks whether incremental
        // search is enabled for this table and caller.
        FormatacoesTableView formatacoes = new FormatacoesTableView();
        FormatacoesTableView.getListFormatacaoTableViews().add(tb_tableView);
        String controller = "";
        // nome do primeiro arquivo fora do pacote util na pilha de chamadas
        for (StackTraceElement stackTraceElement : new Throwable().getStackTrace()) {
            if (!stackTraceElement.toString().contains("br.com.meldevia.ommegaview.util.")) {
                // The caller is identified by its file name without .java, e.g. a frame from
                // Exemplo.java gives Exemplo.
                controller = stackTraceElement.getFileName().replace(".java", "");
                break;
            }
        }
        boolean pesquisaIncremental = formatacoes.buscaPesquisaIncremental(tb_tableView, controller);
        if (tf_pesquisa != null) {
            // With incremental search the page reloads on key release; otherwise it reloads only
            // on the field's action event.
            if (pesquisaIncremental) {
                tf_pesquisa.addEventFilter(KeyEvent.KEY_RELEASED, (event) -> {
                    handleTextFieldEvent(event);
                });
            } else {
                tf_pesquisa.addEventFilter(ActionEvent.ACTION, (event) -> {
                    handleTextFieldEvent(null);
                });
            }

        }
        setEvent();
        putEvent();
        iniciarSort();
        pronto = true;

        // Runs after the current UI pulse. If the table ended up with a second sort column, that
        // column becomes the search and ORDER BY column with its own direction, the first entry is
        // removed, and the table is re-sorted.
        Platform.runLater(() -> {
            if (tb_tableView.getSortOrder().size() > 1) {
                sort_col = (TableColumn<T, ?>) this.tb_tableView.getSortOrder().get(1);
                sort_order = sort_col.getSortType() == TableColumn.SortType.ASCENDING ? Tipo_Ordem.ORDEM_ASC : Tipo_Ordem.ORDEM_DESC;
                this.tb_tableView.getSortOrder().remove(0);
                this.tb_tableView.getSortOrder().add(sort_col);
                this.tb_tableView.sort();
            }
        });
    }

    /**
     * Restarts at the first page for an action event (null), for keys that produce text, and for
     * Enter or Backspace; arrows and other non-text keys do nothing.
     */
    private void handleTextFieldEvent(KeyEvent event) {
        if (event == null || !event.getText().isEmpty() || event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.BACK_SPACE) {
            reset();
        }
    }
}
