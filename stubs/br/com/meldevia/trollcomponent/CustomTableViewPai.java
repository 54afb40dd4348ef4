// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Col_Auxiliar;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.trollcomponent.tableview.FormatacoesTableView;
import br.com.meldevia.trollcomponent.util.AcaoExecutavel;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Common part of CustomTableView (pages read from the database) and CustomTableViewOffline (rows
 * kept in memory).
 * <ul>
 * <li>Columns: setCol(column, Mdl_Col[, Formatacao]) shows that column of each Model row (numbers
 * "1.234,56", dates dd/MM/yyyy) and names the SQL column used to sort and search.</li>
 * <li>Filling: set(function, searchLabel, searchField) keeps the caller's function, which fills the
 * rows (clear/add or getItems()) using addWhere, addOrderBy, getLimit and getOffset; set(table, ...)
 * does it itself with a Dao_Select. set loads at once (unless the 4th argument is false), a paged
 * table not yet on a showing window when its window opens (callers set what the query binds,
 * e.g. the record shown, between set and show); reset()
 * reloads from the first page, atualizar() reloads the current page.</li>
 * <li>Sort and search: clicking a header makes that column the sort column (CustomTableView reloads
 * with ORDER BY, CustomTableViewOffline sorts its rows), the column's title goes to the search
 * label and the text typed in the search field filters on it through addWhere (numbers from the
 * typed value on, in the sort direction; dates equal to it; other columns containing the text, only
 * its digits on CPF, CNPJ and CEP columns); the search reloads on each key.</li>
 * <li>Pages (CustomTableView only): a page is as many rows as the table shows; the down arrow on
 * the last row, Page Down or the mouse wheel go to the next page, and back.</li>
 * <li>Multiple selection: setCol(checkColumn, codeColumn, function) puts a check box on each row and
 * a "select all" box in the header; checked codes are in getListaItensSelecionados(), kept across
 * pages; "select all" takes the codes the function returns.</li>
 * </ul>
 */
public class CustomTableViewPai<T> extends TableView<T> {

    /** Column property holding the Mdl_Col given to setCol. */
    public static final String PROP_COLUNA = "trollcomponent.coluna";
    /** Column property holding the Formatacao given to setCol. */
    public static final String PROP_FORMATACAO = "trollcomponent.formatacao";

    private static final double ALTURA_LINHA = 24;
    private static final double ALTURA_CABECALHO = 26;

    /** Fills the table; given to set(...). */
    @FunctionalInterface
    public interface _CustomTableViewFuncao {
        void executar();
    }

    /** A plain action (also used by notifications). */
    @FunctionalInterface
    public interface Funcao {
        void executar();
    }

    /** Multiple selection: attLista() gives every code "select all" checks. */
    @FunctionalInterface
    public interface _CustomTableViewSelecaoMultipla1 {
        List<Integer> attLista();
    }

    /** Multiple selection that can refuse a single check or uncheck by returning false. */
    public interface _CustomTableViewSelecaoMultipla2<M> extends _CustomTableViewSelecaoMultipla1 {
        default boolean selecaoSimples(Model item, boolean selecionado) {
            return true;
        }
    }

    /** Multiple selection told when "select all" is unchecked. */
    public interface _CustomTableViewSelecaoMultipla3 extends _CustomTableViewSelecaoMultipla2<Model> {
        default void quandoDesmarcar() {
        }
    }

    /** Row flag shown as checked in the selection column. */
    public enum Mdl_Col_CheckBox implements Mdl_Col, Mdl_Col_Auxiliar {
        SELECIONAVEL;

        @Override
        public Tipo_Coluna getTipo() {
            return Tipo_Coluna.BOOLEAN;
        }

        @Override
        public Mdl_Table getTable() {
            return null;
        }
    }

    private _CustomTableViewFuncao funcao;
    private Label lbPesquisa;
    private TextField tfPesquisa;
    private TextField tfComPesquisa;
    private int offset = 0;
    private int limit = 20;
    private TableColumn<T, ?> colunaOrdem;
    private TableColumn.SortType tipoOrdem = TableColumn.SortType.ASCENDING;
    private boolean carregando = false;
    private boolean bloquearAttTabela = false;
    private boolean cargaPendente = false;

    private final ObservableList<T> listaAuxiliar = FXCollections.observableArrayList();
    private final List<Integer> listaItensSelecionados = new ArrayList<>();
    private _CustomTableViewSelecaoMultipla1 selecaoMultipla;
    private Mdl_Col colSelecao;
    private CheckBox checkSelecionarTudo;
    private boolean revertendo = false;

    private AcaoExecutavel acaoSelecionarItem;
    private AcaoExecutavel funcaoMarcarItem;
    private AcaoExecutavel funcaoResetTabela;

    public CustomTableViewPai() {
        FormatacoesTableView.getListFormatacaoTableViews().add(this);
        setSortPolicy(tabela -> {
            if (funcao != null && paginado()) {
                ordenacaoMudou();
                return true;
            }
            acompanharOrdem();
            return TableView.DEFAULT_SORT_POLICY.call(tabela);
        });
        getSelectionModel().selectedItemProperty().addListener((obs, antes, depois) -> {
            if (depois != null && acaoSelecionarItem != null) {
                acaoSelecionarItem.executar();
            }
        });
        heightProperty().addListener((obs, antes, altura) -> {
            int novo = Math.max(1, (int) ((altura.doubleValue() - ALTURA_CABECALHO) / (getFixedCellSize() > 0 ? getFixedCellSize() : ALTURA_LINHA)));
            if (altura.doubleValue() > 0 && novo != limit) {
                limit = novo;
                if (paginado()) {
                    atualizar();
                }
            }
        });
        addEventFilter(KeyEvent.KEY_PRESSED, this::teclaPaginacao);
        addEventFilter(ScrollEvent.SCROLL, event -> {
            if (paginado() && funcao != null && event.getDeltaY() != 0) {
                if (event.getDeltaY() < 0) {
                    proximaPagina(false);
                } else {
                    paginaAnterior(false);
                }
                event.consume();
            }
        });
    }

    /** Whether the table shows one page at a time (CustomTableView). */
    protected boolean paginado() {
        return false;
    }

    // ---------------------------------------------------------------- columns

    public static void setCol(TableColumn<?, ?> coluna, Mdl_Col col) {
        setCol(coluna, col, null);
    }

    @SuppressWarnings("unchecked")
    public static void setCol(TableColumn<?, ?> coluna, Mdl_Col col, Formatacao formatacao) {
        String formato = formatacao == null ? null : formatacao.name();
        coluna.getProperties().put(PROP_COLUNA, col);
        coluna.getProperties().put(PROP_FORMATACAO, formatacao);
        ((TableColumn<Object, Object>) coluna).setCellValueFactory(dados -> new SimpleObjectProperty<>(
                dados.getValue() instanceof Model model ? textoCelula(model, col, formato) : ""));
        if (col.getTable() == null || col instanceof Mdl_Col_Auxiliar) {
            coluna.setSortable(false);
        }
        if (coluna.getStyle() == null || coluna.getStyle().isEmpty()) {
            alinhar(coluna, col.getTipo());
        }
        ((TableColumn<Object, Object>) coluna).setComparator(comparador(col.getTipo()));
    }

    /**
     * Check-box column for multiple selection: codigo is the column whose Integer code is kept in
     * getListaItensSelecionados(); funcao may also be a _CustomTableViewSelecaoMultipla2 or 3.
     */
    @SuppressWarnings("unchecked")
    public void setCol(TableColumn<T, ?> coluna, Mdl_Col codigo, _CustomTableViewSelecaoMultipla1 funcao) {
        selecaoMultipla = funcao;
        colSelecao = codigo;
        checkSelecionarTudo = new CheckBox();
        checkSelecionarTudo.setOnAction(event -> selecionarTudo(checkSelecionarTudo.isSelected()));
        TableColumn<T, Boolean> colunaCheck = (TableColumn<T, Boolean>) coluna;
        colunaCheck.setGraphic(checkSelecionarTudo);
        colunaCheck.setSortable(false);
        colunaCheck.setEditable(true);
        colunaCheck.setStyle("-fx-alignment: CENTER;");
        colunaCheck.setCellFactory(CheckBoxTableCell.forTableColumn(colunaCheck));
        colunaCheck.setCellValueFactory(dados -> {
            if (!(dados.getValue() instanceof Model model)) {
                return new SimpleBooleanProperty(false);
            }
            SimpleBooleanProperty marcado = new SimpleBooleanProperty(
                    model.getBoolean(Mdl_Col_CheckBox.SELECIONAVEL) || listaItensSelecionados.contains(model.getInteger(codigo)));
            marcado.addListener((obs, antes, depois) -> marcar(model, depois, marcado));
            return marcado;
        });
        setEditable(true);
    }

    private void marcar(Model model, boolean marcado, SimpleBooleanProperty propriedade) {
        if (revertendo) {
            return;
        }
        if (selecaoMultipla instanceof _CustomTableViewSelecaoMultipla2<?> selecao && !selecao.selecaoSimples(model, marcado)) {
            revertendo = true;
            propriedade.set(!marcado);
            revertendo = false;
            refresh();
            return;
        }
        if (!marcado) {
            model.put(Mdl_Col_CheckBox.SELECIONAVEL, false);
        }
        Integer codigo = model.getInteger(colSelecao);
        listaItensSelecionados.remove(codigo);
        if (marcado) {
            listaItensSelecionados.add(codigo);
        }
        if (funcaoMarcarItem != null) {
            funcaoMarcarItem.executar();
        }
    }

    private void selecionarTudo(boolean marcar) {
        listaItensSelecionados.clear();
        if (marcar && selecaoMultipla != null) {
            List<Integer> codigos = selecaoMultipla.attLista();
            if (codigos != null) {
                listaItensSelecionados.addAll(codigos);
            }
        }
        if (!marcar) {
            for (T item : getItems()) {
                if (item instanceof Model model) {
                    model.put(Mdl_Col_CheckBox.SELECIONAVEL, false);
                }
            }
            if (selecaoMultipla instanceof _CustomTableViewSelecaoMultipla3 selecao) {
                selecao.quandoDesmarcar();
            }
        }
        refresh();
        if (funcaoMarcarItem != null) {
            funcaoMarcarItem.executar();
        }
    }

    public List<Integer> getListaItensSelecionados() {
        return listaItensSelecionados;
    }

    public CheckBox getCheckSelecionarTudo() {
        return checkSelecionarTudo;
    }

    public void setFuncaoMarcarItem(AcaoExecutavel funcaoMarcarItem) {
        this.funcaoMarcarItem = funcaoMarcarItem;
    }

    /** Shows funcao(cell value) instead of the value. */
    @SuppressWarnings("unchecked")
    public static void substituirTextoColuna(TableColumn<?, ?> coluna, Function<Object, String> funcao) {
        ((TableColumn<Object, Object>) coluna).setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(Object item, boolean vazio) {
                super.updateItem(item, vazio);
                setText(vazio || item == null ? null : funcao.apply(item));
            }
        });
    }

    /** Shows seIgual where the cell value is valor, seDiferente elsewhere. */
    public static void substituirTextoColuna(TableColumn<?, ?> coluna, String valor, String seIgual, String seDiferente) {
        substituirTextoColuna(coluna, item -> valor.equals(String.valueOf(item).trim()) ? seIgual : seDiferente);
    }

    /** Sorts a column of dd/MM/yyyy texts as dates, empty ones last. */
    @SuppressWarnings("unchecked")
    public static void setOrdenacaoData(TableColumn<?, ?> coluna) {
        ((TableColumn<Object, Object>) coluna).setComparator(comparador(Tipo_Coluna.DATE));
    }

    /** Two lines in one cell. */
    public static ObservableValue<String> formatarLinhaDuplaTableCell(String linha1, String linha2) {
        return new SimpleStringProperty((linha1 == null ? "" : linha1) + "\n" + (linha2 == null ? "" : linha2));
    }

    public void setAlinhamentoManual(TableColumn<?, ?> coluna, Pos posicao) {
        coluna.setStyle("-fx-alignment: " + posicao.name().replace('_', '-') + ";");
    }

    public void setAlign(TableColumn<?, ?> coluna, Tipo_Coluna tipo) {
        alinhar(coluna, tipo);
    }

    private static void alinhar(TableColumn<?, ?> coluna, Tipo_Coluna tipo) {
        String alinhamento = tipo == Tipo_Coluna.INTEGER ? "CENTER" : tipo == Tipo_Coluna.NUMERIC ? "CENTER-RIGHT" : "CENTER-LEFT";
        coluna.setStyle("-fx-alignment: " + alinhamento + ";");
    }

    private static String textoCelula(Model model, Mdl_Col col, String formato) {
        String texto = model.get(col);
        if (texto == null || texto.isBlank()) {
            return "";
        }
        Tipo_Coluna tipo = col.getTipo() == null ? Tipo_Coluna.STRING : col.getTipo();
        if (Valores.numerico(formato) || (formato == null && tipo == Tipo_Coluna.NUMERIC)) {
            return Valores.formatarNumero(model.getDouble(col), formato == null ? "REAIS" : formato, -1);
        }
        if (tipo == Tipo_Coluna.DATE) {
            LocalDate data = model.getLocalDate(col);
            return data == null ? texto : data.format(Valores.DD_MM_AAAA);
        }
        if (tipo == Tipo_Coluna.INTEGER && formato == null) {
            return String.valueOf(model.getInteger(col));
        }
        return Valores.formatarTexto(texto.replace("\r", "").replace('\n', ' '), formato, -1);
    }

    private static Comparator<Object> comparador(Tipo_Coluna tipo) {
        Function<Object, Comparable<?>> chave;
        if (tipo == Tipo_Coluna.INTEGER || tipo == Tipo_Coluna.NUMERIC) {
            chave = o -> Valores.lerNumero(o == null ? "" : o.toString());
        } else if (tipo == Tipo_Coluna.DATE) {
            chave = o -> {
                LocalDate data = o == null ? null : CustomDatePicker.converter(o.toString());
                return data == null ? LocalDate.MAX : data;
            };
        } else {
            chave = o -> o == null ? "" : o.toString().trim().toLowerCase();
        }
        return (a, b) -> compara(chave.apply(a), chave.apply(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compara(Comparable a, Comparable b) {
        return a.compareTo(b);
    }

    // ---------------------------------------------------------------- filling

    public void set(_CustomTableViewFuncao funcao) {
        set(funcao, null, null, true);
    }

    public void set(_CustomTableViewFuncao funcao, Label lbPesquisa, TextField tfPesquisa) {
        set(funcao, lbPesquisa, tfPesquisa, true);
    }

    /**
     * carregar false leaves the first load to the caller (reset()).
     */
    public void set(_CustomTableViewFuncao funcao, Label lbPesquisa, TextField tfPesquisa, boolean carregar) {
        this.funcao = funcao;
        this.lbPesquisa = lbPesquisa;
        this.tfPesquisa = tfPesquisa;
        if (colunaOrdem == null) {
            colunaOrdem = getColumns().stream().filter(c -> c.isVisible() && c.isSortable() && c.getProperties().get(PROP_COLUNA) != null).findFirst()
                    .orElse(getColumns().isEmpty() ? null : getColumns().get(0));
        }
        mostrarOrdem();
        if (tfPesquisa != null && tfPesquisa != tfComPesquisa) {
            tfComPesquisa = tfPesquisa;
            tfPesquisa.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
                if (this.tfPesquisa == tfPesquisa && (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.BACK_SPACE
                        || event.getCode() == KeyCode.DELETE || !event.getText().isEmpty())) {
                    reset();
                }
            });
        }
        if (carregar && paginado() && !naJanelaVisivel()) {
            carregarAoMostrar();
        } else if (carregar) {
            reset();
        }
    }

    private boolean naJanelaVisivel() {
        return getScene() != null && getScene().getWindow() != null && getScene().getWindow().isShowing();
    }

    private void carregarAoMostrar() {
        if (!cargaPendente) {
            sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty).addListener((obs, antes, mostrando) -> {
                if (Boolean.TRUE.equals(mostrando) && cargaPendente) {
                    reset();
                }
            });
        }
        cargaPendente = true;
    }

    /** Rows come from a Dao_Select on the table, with the search, order and page applied. */
    public void set(Mdl_Table tabela, Label lbPesquisa, TextField tfPesquisa) {
        set(() -> atualizarItems(new Dao_Select(tabela)), lbPesquisa, tfPesquisa, true);
    }

    /** Adds the search, order and page to ds, runs it and shows its rows. */
    @SuppressWarnings("unchecked")
    public void atualizarItems(Dao_Select ds) {
        addWhere(ds);
        addOrderBy(ds);
        if (paginado()) {
            ds.setLimit(getLimit());
            ds.setOffset(getOffset());
        }
        try {
            List<Model> linhas = ds.select();
            getItems().setAll((Collection<? extends T>) linhas);
        } catch (Exception ex) {
            OmmegaLog.exception("Consulta da tabela " + getId(), ex);
        }
    }

    /** Reloads from the first page. */
    public void reset() {
        offset = 0;
        if (funcaoResetTabela != null && !bloquearAttTabela) {
            funcaoResetTabela.executar();
        }
        atualizar();
    }

    /** Reloads the current page. */
    public void atualizar() {
        if (funcao == null || bloquearAttTabela || carregando) {
            return;
        }
        carregando = true;
        cargaPendente = false;
        try {
            funcao.executar();
        } catch (RuntimeException ex) {
            OmmegaLog.exception("Carga da tabela " + getId(), ex);
        } finally {
            carregando = false;
        }
        if (getSelectionModel().getSelectedItem() == null && !getItems().isEmpty()) {
            getSelectionModel().selectFirst();
        }
    }

    public void setBloquearAttTabela(boolean bloquear) {
        this.bloquearAttTabela = bloquear;
    }

    public void setFuncaoResetTabela(AcaoExecutavel funcaoResetTabela) {
        this.funcaoResetTabela = funcaoResetTabela;
    }

    public void setAcaoSelecionarItem(AcaoExecutavel acaoSelecionarItem) {
        this.acaoSelecionarItem = acaoSelecionarItem;
    }

    public T getItem() {
        return getSelectionModel().getSelectedItem();
    }

    // ---------------------------------------------------------------- rows

    /**
     * Adds a row, also to getListaAuxiliar(); safe from a background thread. After getItems() was
     * emptied by the caller, the first add starts getListaAuxiliar() again too.
     */
    public void add(T item) {
        addAll(List.of(item));
    }

    public void addAll(Collection<? extends T> itens) {
        List<T> copia = new ArrayList<>(itens);
        if (Platform.isFxApplicationThread() && getItems().isEmpty()) {
            listaAuxiliar.clear();
        }
        listaAuxiliar.addAll(copia);
        naTela(() -> getItems().addAll(copia));
    }

    public void remove(T item) {
        listaAuxiliar.remove(item);
        getItems().remove(item);
    }

    public void clear() {
        listaAuxiliar.clear();
        getItems().clear();
    }

    /** Every row added with add/addAll since the last clear. */
    public ObservableList<T> getListaAuxiliar() {
        return listaAuxiliar;
    }

    /** Shows exactly the rows of getListaAuxiliar(), keeping the selected row when it is still there. */
    public void setItemsTabela() {
        if (!Platform.isFxApplicationThread()) {
            // runs after the rows add/addAll queued for the screen from another thread
            Platform.runLater(this::setItemsTabela);
            return;
        }
        T selecionado = getItem();
        getItems().setAll(listaAuxiliar);
        if (selecionado != null && getItems().contains(selecionado)) {
            getSelectionModel().select(selecionado);
        } else if (!getItems().isEmpty()) {
            getSelectionModel().selectFirst();
        }
    }

    /** Sum of a numeric column over the rows shown. */
    public double calcularTotal(Mdl_Col col) {
        double total = 0;
        for (T item : getItems()) {
            if (item instanceof Model model) {
                total += model.getDouble(col);
            }
        }
        return total;
    }

    private static void naTela(Runnable acao) {
        if (Platform.isFxApplicationThread()) {
            acao.run();
        } else {
            Platform.runLater(acao);
        }
    }

    // ---------------------------------------------------------------- search, order, page

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = Math.max(0, offset);
    }

    /** Rows per page: as many as the table shows (20 before it is laid out). */
    public int getLimit() {
        return limit;
    }

    public void getLimit(StringBuilder query) {
        if (getLimit() > 0) {
            query.append(" LIMIT ").append(getLimit()).append(" ");
        }
    }

    public void getOffset(StringBuilder query) {
        if (getOffset() > 0) {
            query.append(" OFFSET ").append(getOffset()).append(" ");
        }
    }

    /** Makes coluna the sort (and search) column. */
    public void setSort(TableColumn<T, ?> coluna) {
        colunaOrdem = coluna;
        tipoOrdem = TableColumn.SortType.ASCENDING;
        mostrarOrdem();
    }

    public void addOrderBy(StringBuilder query) {
        Mdl_Col col = colunaOrdem();
        if (col != null) {
            query.append(" ORDER BY ").append(col.name()).append(" ").append(ordem().getValue()).append(" ");
        }
    }

    public void addOrderBy(Dao_Select ds) {
        Mdl_Col col = colunaOrdem();
        if (col != null) {
            ds.addOrderBy(col, ordem());
        }
    }

    /**
     * Adds the search condition, with WHERE or AND as the query needs. The typed text is checked
     * against the column type and written as a literal (numbers and dates parsed, quotes doubled),
     * since the caller prepares the finished text.
     */
    public void addWhere(StringBuilder query) {
        String condicao = condicaoPesquisa();
        if (condicao != null) {
            boolean temWhere = query.toString().toUpperCase().matches("(?s).*\\bWHERE\\b.*");
            query.append(temWhere ? " AND " : " WHERE ").append(condicao).append(" ");
        }
    }

    public void addWhere(Dao_Select ds) {
        Mdl_Col col = colunaOrdem();
        String texto = textoPesquisa();
        if (col == null || texto.isEmpty()) {
            return;
        }
        Tipo_Operacao desde = tipoOrdem == TableColumn.SortType.ASCENDING ? Tipo_Operacao.MAIOR_IGUAL : Tipo_Operacao.MENOR_IGUAL;
        switch (tipo(col)) {
            case INTEGER -> {
                Long numero = inteiro(texto);
                if (numero != null) {
                    ds.addWhere(Tipo_Condicao.AND, col, desde, numero);
                }
            }
            case NUMERIC -> ds.addWhere(Tipo_Condicao.AND, col, desde, Valores.lerNumero(texto));
            case DATE -> {
                LocalDate data = CustomDatePicker.converter(texto);
                if (data != null) {
                    ds.addWhere(Tipo_Condicao.AND, col, Tipo_Operacao.IGUAL, data);
                }
            }
            default -> ds.addWhere(Tipo_Condicao.AND, col, Tipo_Operacao.LIKE, texto);
        }
    }

    private String condicaoPesquisa() {
        Mdl_Col col = colunaOrdem();
        String texto = textoPesquisa();
        if (col == null || texto.isEmpty()) {
            return null;
        }
        String nome = col.name();
        String desde = tipoOrdem == TableColumn.SortType.ASCENDING ? " >= " : " <= ";
        switch (tipo(col)) {
            case INTEGER: {
                Long numero = inteiro(texto);
                return numero == null ? null : nome + desde + numero;
            }
            case NUMERIC:
                return nome + desde + Valores.lerNumero(texto);
            case DATE: {
                LocalDate data = CustomDatePicker.converter(texto);
                return data == null ? null : nome + " = '" + data + "'";
            }
            default:
                return "LOWER(CAST(" + nome + " AS TEXT)) LIKE '%" + texto.toLowerCase().replace("'", "''") + "%'";
        }
    }

    private String textoPesquisa() {
        String texto = tfPesquisa == null || tfPesquisa.getText() == null ? "" : tfPesquisa.getText().trim();
        // CPF, CNPJ and CEP are kept as digits and shown masked: masked or plain, search the digits
        String digitos = Formatacao.somenteDigitos(texto);
        if (colunaOrdem != null && !digitos.isEmpty() && colunaOrdem.getProperties().get(PROP_FORMATACAO) instanceof Formatacao f
                && (f == Formatacao.CPF || f == Formatacao.CNPJ || f == Formatacao.CEP)) {
            return digitos;
        }
        return texto.replaceAll("\\s+", " ");
    }

    private static Long inteiro(String texto) {
        try {
            return Long.parseLong(texto.replaceAll("[^\\d-]", ""));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Tipo_Coluna tipo(Mdl_Col col) {
        return col.getTipo() == null ? Tipo_Coluna.STRING : col.getTipo();
    }

    private Mdl_Col colunaOrdem() {
        return colunaOrdem == null ? null : (Mdl_Col) colunaOrdem.getProperties().get(PROP_COLUNA);
    }

    private Tipo_Ordem ordem() {
        return tipoOrdem == TableColumn.SortType.DESCENDING ? Tipo_Ordem.ORDEM_DESC : Tipo_Ordem.ORDEM_ASC;
    }

    private void mostrarOrdem() {
        if (colunaOrdem == null) {
            return;
        }
        if (paginado()) {
            colunaOrdem.setSortType(tipoOrdem);
            if (getSortOrder().size() != 1 || getSortOrder().get(0) != colunaOrdem) {
                getSortOrder().setAll(List.of(colunaOrdem));
            }
        }
        if (lbPesquisa != null) {
            lbPesquisa.setText(colunaOrdem.getText());
        }
    }

    /** Follows a header click; true when the sort column or direction changed. */
    @SuppressWarnings("unchecked")
    private boolean acompanharOrdem() {
        if (getSortOrder().isEmpty()) {
            return false;
        }
        TableColumn<T, ?> coluna = (TableColumn<T, ?>) getSortOrder().get(0);
        if (coluna == colunaOrdem && coluna.getSortType() == tipoOrdem) {
            return false;
        }
        colunaOrdem = coluna;
        tipoOrdem = coluna.getSortType();
        if (lbPesquisa != null) {
            lbPesquisa.setText(coluna.getText());
        }
        return true;
    }

    /**
     * A header click on a paged table: the clicked column becomes the sort and search column and
     * the list reloads from the first page (a third click goes back to ascending).
     */
    private void ordenacaoMudou() {
        // A window being closed drops its sort order: nothing to reload then.
        if (!naJanelaVisivel()) {
            return;
        }
        if (getSortOrder().isEmpty() && colunaOrdem != null) {
            tipoOrdem = TableColumn.SortType.ASCENDING;
            Platform.runLater(() -> {
                mostrarOrdem();
                reset();
            });
        } else if (acompanharOrdem()) {
            Platform.runLater(() -> {
                if (tfPesquisa != null) {
                    tfPesquisa.clear();
                }
                reset();
                if (tfPesquisa != null) {
                    tfPesquisa.requestFocus();
                }
            });
        }
    }

    private void teclaPaginacao(KeyEvent event) {
        if (!paginado() || funcao == null) {
            return;
        }
        int linha = getSelectionModel().getSelectedIndex();
        if ((event.getCode() == KeyCode.DOWN && linha == getItems().size() - 1) || event.getCode() == KeyCode.PAGE_DOWN) {
            proximaPagina(event.getCode() == KeyCode.PAGE_DOWN);
            event.consume();
        } else if ((event.getCode() == KeyCode.UP && linha <= 0) || event.getCode() == KeyCode.PAGE_UP) {
            paginaAnterior(true);
            event.consume();
        }
    }

    private void proximaPagina(boolean manterLinha) {
        if (getItems().size() < getLimit()) {
            return;
        }
        int linha = getSelectionModel().getSelectedIndex();
        offset += getLimit();
        atualizar();
        if (getItems().isEmpty()) {
            offset = Math.max(0, offset - getLimit());
            atualizar();
            getSelectionModel().selectLast();
        } else {
            getSelectionModel().select(manterLinha ? Math.min(Math.max(linha, 0), getItems().size() - 1) : 0);
        }
    }

    private void paginaAnterior(boolean ultimaLinha) {
        if (offset == 0) {
            return;
        }
        offset = Math.max(0, offset - getLimit());
        atualizar();
        if (ultimaLinha) {
            getSelectionModel().selectLast();
        } else {
            getSelectionModel().selectFirst();
        }
    }

    // ---------------------------------------------------------------- look

    /** Columns share the table's width. */
    public void setAjusteAutomatico() {
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
    }

    /** Resizes the visible columns, keeping their proportions, to fill the table's width once. */
    public void ajustarTamanhoAlternativo() {
        double disponivel = getWidth() - 20;
        double soma = getVisibleLeafColumns().stream().mapToDouble(TableColumn::getWidth).sum();
        if (disponivel <= 0 || soma <= 0) {
            return;
        }
        for (TableColumn<T, ?> coluna : new ArrayList<>(getVisibleLeafColumns())) {
            coluna.setPrefWidth(coluna.getWidth() * disponivel / soma);
        }
    }

    /** Runs acao whenever the width of the table's parent changes. */
    public void setAcaoAlteracaoDeLargura(AcaoExecutavel acao) {
        if (getParent() instanceof Region pai) {
            pai.widthProperty().addListener((obs, antes, depois) -> acao.executar());
        } else {
            parentProperty().addListener((obs, antes, pai) -> {
                if (pai instanceof Region regiao) {
                    regiao.widthProperty().addListener((o, a, d) -> acao.executar());
                }
            });
        }
    }

    /** Runs acao whenever the table's height changes. */
    public void setAcaoAlteracaoDeAltura(AcaoExecutavel acao) {
        heightProperty().addListener((obs, antes, depois) -> acao.executar());
    }

    /** No border or focus ring around the table. */
    public void semBerolinha() {
        estilo("sem-beirola", ".sem-beirola, .sem-beirola:focused { -fx-background-insets: 0; -fx-padding: 0; -fx-border-width: 0; }");
    }

    /** Hides the column titles. */
    public void semHeader() {
        estilo("sem-header", ".sem-header .column-header-background { -fx-min-height: 0; -fx-pref-height: 0; -fx-max-height: 0; visibility: hidden; }");
    }

    public void setHeaderHeight(double altura) {
        estilo("cabecalho-" + (int) altura, ".cabecalho-" + (int) altura + " .column-header { -fx-pref-height: " + altura + "px; -fx-min-height: " + altura + "px; }");
    }

    public void setRowHeight(double altura) {
        setFixedCellSize(altura);
    }

    private void estilo(String classe, String css) {
        getStyleClass().add(classe);
        getStylesheets().add("data:text/css," + URLEncoder.encode(css, StandardCharsets.UTF_8).replace("+", "%20"));
    }
}
