/*
 * Shows one product's stock history as a paged, filterable table, with totals of entries and
 * exits, the product's current stock balance, a printed report, and links to the purchase or sales
 * note behind a row. A caller passes the product code to showAndWait, which stores it in
 * produto_selecionado, reads the stock balance and only then opens the window. Every query here
 * reads that field, so it must be set first. The date, checkbox and operation controls change
 * filter state and call reset on the table, which iniciarTabelas gave atualizarTabela as its
 * loader. atualizarTabela and calcularTotais both get their WHERE from setWhere, so the listed
 * rows and the sums use the same conditions.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_aentradas;
import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.clientes.ConsultaNFSaidaController;
import br.com.meldevia.ommegaview.controller.fornecedores.DetalhesNotaEntradaController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.produtos.estoqueminimo.EstoqueMinimo;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Screen controller; the base Controller calls the iniciar* hooks and init. Fields filled by FXML
 * must not be renamed without changing the FXML file.
 */
public class ExtratoManipulacaoProdutoController extends Controller {

    // ==========================================
    // 1. INJEÇÃO DE COMPONENTES FXML
    // ==========================================

    // --- Cabeçalho e Filtros Principais ---
    @FXML private Label lb_produto;
    @FXML private CustomDatePicker dp_dataDe;
    @FXML private CustomDatePicker dp_dataAte;

    @FXML private TextFieldValor<Integer> tf_codOperacao;
    @FXML private MaterialButton btn_seleciona_operacao;
    @FXML private Label lb_descOperacao;

    // --- Filtros Laterais (Checkboxes) ---
    @FXML private CheckBox cb_vendas;
    @FXML private CheckBox cb_devolucaoCliente;
    @FXML private CheckBox cb_outrasSaidas;
    @FXML private CheckBox cb_compras;
    @FXML private CheckBox cb_devolucaoFornecedor;
    @FXML private CheckBox cb_outrasEntradas;
    @FXML private CheckBox cb_alteracoes;
    /**
     * Unlike the other checkboxes, this one adds no history type to listaFiltroTipoHistorico.
     * setWhere and the report read its checked state directly and switch on nature 'I' of the
     * operation.
     */
    @FXML private CheckBox cb_transferencias;

    // Botões de Ação Superior
    @FXML private MaterialButton btn_imprimeDetalhado;
    @FXML private MaterialButton btn_notaCompra;
    @FXML private MaterialButton btn_notaVenda;

    // --- Tabela de Histórico ---
    @FXML private Label lb_pesquisa;
    @FXML private TextField tf_pesquisa;

    @FXML private CustomTableView<Model> tb_ahistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cemihistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cemphistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_ctiphistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_ccfohistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cvbrhistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_csaihisotorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_centhistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_clienteFornecedor;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cmothistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cnotsaidas;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_csrisaidas;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cnfientradas;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cvlqhistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cvcuhistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cvcohistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cdtcahistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cdeshistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_chocahistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_copcadhistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cuscadhistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cbaiesthistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cienhistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cisahistorico;
    @FXML private TableColumn<Model, String> tb_ahistorico_col_cidehistorico;

    // --- Rodapé Inferior (Totalizadores e Ações) ---
    @FXML private MaterialButton btn_manipulacao;
    /**
     * The three totals are String labels holding text already formatted by calcularTotais with
     * four decimals, while lb_saldoProduto takes a Double.
     */
    @FXML private LabelValor<String> lb_totEntradas;
    @FXML private LabelValor<String> lb_saldoHistorico;
    @FXML private LabelValor<String> lb_totSaidas;
    @FXML private LabelValor<Double> lb_saldoProduto;
    @FXML private MaterialButton btn_sair;

    // ==========================================
    // 2. VARIÁVEIS DE ESTADO
    // ==========================================
    private int produto_selecionado;
    /**
     * Holds the history type codes already wrapped in single quotes, such as "'S'", in the order
     * the boxes were checked. setWhere pastes them into an SQL IN list, so only the fixed literals
     * from iniciarComponentes may go in.
     */
    private List<String> listaFiltroTipoHistorico;

    // ==========================================
    // 3. MÉTODOS DE INICIALIZAÇÃO
    // ==========================================

    @Override
    public void init() {
        // A zero parameter value turns off the month limit and uses a fixed wide date range. Any
        // other value limits the first view to the current month.
        setTitulo("Extrato / Manipulação do Produto");

        // Configuração Inicial de Datas
        if (Globais.getInteger(Glo.i_par_extrato_produto_mes) == 0) {
            dp_dataDe.setValue(LocalDate.of(2000, 1, 1));
            dp_dataAte.setValue(LocalDate.of(2050, 12, 31));
        } else {
            dp_dataDe.setValue(DataWrapper.getInicioDoMes());
            dp_dataAte.setValue(DataWrapper.getFimDoMes());
        }

        // Permissão por Perfil
        if (Globais.getInteger(Glo.PER_MAN) == 0) {
            // Without the manipulation permission, the button is disabled. Its F7 shortcut is
            // registered on the same button in iniciarBotoes.
            btn_manipulacao.setDisable(true);
        }

        // Foco Inicial
        Platform.runLater(dp_dataDe::requestFocus);
    }

    public void showAndWait(int codigo, String descricao) {
        // Must run before setSaldoProduto and before any table load, because setWhere and
        // setSaldoProduto bind this code as the product parameter.
        this.produto_selecionado = codigo;
        lb_produto.setText("Produto:  " + codigo + "  -  " + descricao);

        // Atualiza componentes que dependem de dados específicos
        setSaldoProduto();

        // Verifica Estoque Mínimo
        EstoqueMinimo.verificar(stage, codigo);

        // The window is shown only after the product label, balance and minimum-stock check are in
        // place.
        super.showAndWait();
    }

    @Override
    protected void iniciarTextFields() {
        // Zero is the "no operation" value: setWhere's "0 = ? OR i_asa_codigo_tna = ?" is then
        // true for every row.
        tf_codOperacao.setValor(0);
    }

    @Override
    protected void iniciarTabelas() {
        // Mapeamento das Colunas
        CustomTableView.setCol(tb_ahistorico_col_cemihistorico, Mdl_Col_ahistorico.cemihistorico);
        CustomTableView.setCol(tb_ahistorico_col_cemphistorico, Mdl_Col_ahistorico.cemphistorico);
        CustomTableView.setCol(tb_ahistorico_col_ctiphistorico, Mdl_Col_ahistorico.ctiphistorico);
        CustomTableView.setCol(tb_ahistorico_col_ccfohistorico, Mdl_Col_ahistorico.ccfohistorico);
        CustomTableView.setCol(tb_ahistorico_col_cvbrhistorico, Mdl_Col_ahistorico.cvbrhistorico);
        CustomTableView.setCol(tb_ahistorico_col_csaihisotorico, Mdl_Col_ahistorico.csaihisotorico);
        CustomTableView.setCol(tb_ahistorico_col_centhistorico, Mdl_Col_ahistorico.centhistorico);
        CustomTableView.setCol(tb_ahistorico_col_clienteFornecedor, Mdl_Col_auxiliar.clienteFornecedor);
        CustomTableView.setCol(tb_ahistorico_col_cmothistorico, Mdl_Col_ahistorico.cmothistorico);
        CustomTableView.setCol(tb_ahistorico_col_cnotsaidas, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_ahistorico_col_csrisaidas, Mdl_Col_asaidas.csrisaidas);
        CustomTableView.setCol(tb_ahistorico_col_cnfientradas, Mdl_Col_aentradas.cnfientradas);
        CustomTableView.setCol(tb_ahistorico_col_cvlqhistorico, Mdl_Col_ahistorico.cvlqhistorico);
        CustomTableView.setCol(tb_ahistorico_col_cvcuhistorico, Mdl_Col_ahistorico.cvcuhistorico);
        CustomTableView.setCol(tb_ahistorico_col_cvcohistorico, Mdl_Col_ahistorico.cvcohistorico);
        CustomTableView.setCol(tb_ahistorico_col_cdtcahistorico, Mdl_Col_ahistorico.cdtcahistorico);
        CustomTableView.setCol(tb_ahistorico_col_cdeshistorico, Mdl_Col_ahistorico.cdeshistorico);
        CustomTableView.setCol(tb_ahistorico_col_chocahistorico, Mdl_Col_ahistorico.chocahistorico);
        CustomTableView.setCol(tb_ahistorico_col_copcadhistorico, Mdl_Col_ahistorico.copcadhistorico);
        CustomTableView.setCol(tb_ahistorico_col_cuscadhistorico, Mdl_Col_ahistorico.cuscadhistorico);
        CustomTableView.setCol(tb_ahistorico_col_cbaiesthistorico, Mdl_Col_ahistorico.cbaiesthistorico);
        CustomTableView.setCol(tb_ahistorico_col_cienhistorico, Mdl_Col_ahistorico.cienhistorico);
        CustomTableView.setCol(tb_ahistorico_col_cisahistorico, Mdl_Col_ahistorico.cisahistorico);
        CustomTableView.setCol(tb_ahistorico_col_cidehistorico, Mdl_Col_ahistorico.cidehistorico);

        // This column has no database source. atualizarTabela fills it in Java after each row is
        // read, so it is kept out of sorting.
        tb_ahistorico_col_clienteFornecedor.setSortable(false);

        // Habilita/Desabilita botões de nota baseado no item selecionado
        tb_ahistorico.setAcaoSelecionarItem(() -> {
            // Enables a note button only for a row type that has that kind of note. For example,
            // an 'R' row leaves compra disabled and enables venda, and an 'E' row does the
            // reverse.
            String aux = tb_ahistorico.getItem().get(Mdl_Col_ahistorico.ctiphistorico);
            btn_notaCompra.setDisable(!aux.equals("E"));
            btn_notaVenda.setDisable(!aux.equals("S") && !aux.equals("R"));
        });

        // Inicia o componente de tabela (pesquisa e eventos)
        tb_ahistorico.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);
    }

    @Override
    protected void iniciarBotoes() {
        // Ações de Clique
        addButton(btn_imprimeDetalhado, () -> handleImprimirDetalhado());
        // Each note button opens a detail screen for the selected row's note id; see the handlers
        // below.
        addButton(btn_notaCompra, () -> handleNotaCompra());
        addButton(btn_notaVenda, () -> handleNotaVenda());

        // Ação Principal
        addButton(btn_manipulacao, () -> handleManipulacao(), KeyCode.F7);
        // The operation handle gets the table's reset as its action, together with the code field,
        // selector button and description label it drives.
        addButtonSair(btn_sair);

        // Handle de Operação
        TipoHandle.OPERACAO.set(tb_ahistorico::reset, this, tf_codOperacao, btn_seleciona_operacao, lb_descOperacao);

        // Estados Iniciais
        btn_notaCompra.setDisable(true);
        // Both note buttons start disabled until a row selection enables them by its history type.
        btn_notaVenda.setDisable(true);
    }

    @Override
    protected void iniciarComponentes() {
        // Created here so that setWhere always finds a list, even before any checkbox is touched.
        // An empty list means no type filter.
        listaFiltroTipoHistorico = new ArrayList<>();

        // Four decimals match the quantity format used for the totals in calcularTotais.
        lb_saldoProduto.setFormatacao(Formatacao.VALOR, 4);
        lb_saldoProduto.setValor(0.0);

        // --- Listeners dos Checkboxes de Filtro ---

        cb_vendas.setOnAction(event -> {
            // Checking adds the quoted code and unchecking removes it, so no code appears twice.
            // For example, checking vendas and then compras gives ["'S'", "'E'"], which setWhere
            // writes as IN ('S', 'E').
            if (cb_vendas.isSelected()) listaFiltroTipoHistorico.add("'S'");
            else listaFiltroTipoHistorico.remove("'S'");
            tb_ahistorico.reset();
        });

        cb_devolucaoCliente.setOnAction(event -> {
            if (cb_devolucaoCliente.isSelected()) listaFiltroTipoHistorico.add("'R'");
            else listaFiltroTipoHistorico.remove("'R'");
            tb_ahistorico.reset();
        });

        cb_outrasSaidas.setOnAction(event -> {
            if (cb_outrasSaidas.isSelected()) listaFiltroTipoHistorico.add("'O'");
            else listaFiltroTipoHistorico.remove("'O'");
            tb_ahistorico.reset();
        });

        cb_compras.setOnAction(event -> {
            if (cb_compras.isSelected()) listaFiltroTipoHistorico.add("'E'");
            else listaFiltroTipoHistorico.remove("'E'");
            tb_ahistorico.reset();
        });

        cb_devolucaoFornecedor.setOnAction(event -> {
            if (cb_devolucaoFornecedor.isSelected()) listaFiltroTipoHistorico.add("'D'");
            else listaFiltroTipoHistorico.remove("'D'");
            tb_ahistorico.reset();
        });

        cb_outrasEntradas.setOnAction(event -> {
            if (cb_outrasEntradas.isSelected()) listaFiltroTipoHistorico.add("'I'");
            else listaFiltroTipoHistorico.remove("'I'");
            tb_ahistorico.reset();
        });

        cb_alteracoes.setOnAction(event -> {
            if (cb_alteracoes.isSelected()) listaFiltroTipoHistorico.add("'A'");
            else listaFiltroTipoHistorico.remove("'A'");
            tb_ahistorico.reset();
        });

        cb_transferencias.setOnAction(event -> {
            // Only a reload is needed, because setWhere reads cb_transferencias.isSelected() each
            // time it builds the query.
            tb_ahistorico.reset();
        });

        // Listeners de Data
        dp_dataDe.setAction(this::handleData);
        // Both pickers share one handler, so the range is checked whichever end changes.
        dp_dataAte.setAction(this::handleData);
    }

    // --- Handlers ---

    private void handleData() {
        // The dates are compared only when both pickers hold a value; an empty picker drops the
        // date filter. The table reloads only when the range is valid, and an invalid range
        // leaves the old rows shown.
        if (dp_dataDe.getValue() != null && dp_dataAte.getValue() != null
                && dp_dataDe.getValue().isAfter(dp_dataAte.getValue())) {
            Efeito.validaCampo(dp_dataDe, "Data inicial deve ser menor que data final");
            Efeito.validaCampo(dp_dataAte, "Data final deve ser maior que data inicial");
        } else {
            Efeito.validaCampo(dp_dataDe, null);
            Efeito.validaCampo(dp_dataAte, null);
            tb_ahistorico.reset();
        }
    }

    private void handleImprimirDetalhado() {
        // The report needs both dates, unlike the screen, where setWhere simply drops the date
        // condition if a picker is empty.
        if (dp_dataDe.getValue() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Informe a data inicial.");
            return;
        }
        if (dp_dataAte.getValue() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Informe a data final.");
            return;
        }

        Map<String, Object> parametros = new HashMap<>();
        // The report query receives the same product, operation and company values that setWhere
        // binds for the screen.
        parametros.put("codProduto", this.produto_selecionado);
        parametros.put("codOperacao", tf_codOperacao.getValor());
        parametros.put("gcemp", Globais.getInteger(Glo.GCEMP));
        // Each date is sent twice: in the report's query format for filtering, and as
        // day/month/year text for display in the report.
        parametros.put("dataDe", Formatacao.DATA_JASPER.formata(dp_dataDe));
        parametros.put("dataAte", Formatacao.DATA_JASPER.formata(dp_dataAte));
        parametros.put("dataDeShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataDe.getValue().toString()));
        parametros.put("dataAteShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataAte.getValue().toString()));

        // Filtro por tipo de histórico e transferências
        if (listaFiltroTipoHistorico.size() > 0) {
            if (cb_transferencias.isSelected()) {
                parametros.put("filtroTipo", " AND ( CTPVNatureza = 'I' or ctiphistorico in (" + Utilitarios.transformaArrayEmIn((ArrayList) listaFiltroTipoHistorico, false) + "))");
            } else {
                parametros.put("filtroTipo", " AND ( CTPVNatureza <> 'I' and ctiphistorico in (" + Utilitarios.transformaArrayEmIn((ArrayList) listaFiltroTipoHistorico, false) + "))");
            }
        } else {
            if (cb_transferencias.isSelected()) {
                parametros.put("filtroTipo", " AND CTPVNatureza = 'I' ");
            } else {
                // An empty fragment means the report applies no type or nature condition.
                parametros.put("filtroTipo", "");
            }
        }

        try {
            // Failures while building or showing the report are caught and shown in a message box,
            // leaving the screen open.
            FuncaoRelatorio.visualizarPDF(getStage(), "PRO-Extrato-Produto", parametros);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleNotaCompra() {
        if (tb_ahistorico.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // cienhistorico is passed as the entry note id. The button is only enabled for 'E' rows,
        // so that link is expected to be filled.
        setTela(DetalhesNotaEntradaController.class, stage).showAndWait(tb_ahistorico.getItem().getInteger(Mdl_Col_ahistorico.cienhistorico));
    }

    private void handleNotaVenda() {
        Model item = tb_ahistorico.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // cisahistorico is passed as the exit note id. The button is only enabled for 'S' and 'R'
        // rows.
        setTela(ConsultaNFSaidaController.class, stage).showAndWait(item.getInteger(Mdl_Col_ahistorico.cisahistorico));
    }

    private void handleManipulacao() {
        // After the manipulation screen returns, the table and the stock balance are both read
        // again, so changes made there show up here.
        setTela(ManipulacaoEstoqueController.class, stage).showAndWait(this.produto_selecionado, 0);
        atualizarTabela();
        setSaldoProduto();
    }

    // ==========================================
    // 4. LÓGICA DE BANCO DE DADOS
    // ==========================================

    private void atualizarTabela() {
        // Clears the current rows first, so a failed query leaves an empty table and not a mix of
        // old and new rows.
        tb_ahistorico.clear();
        List<Object> prepared = new ArrayList<>();
        // cemphistorico appears twice in the column list, and both the SQL and the Model.put call
        // below repeat it in the same position.
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("cemphistorico, cemihistorico, ctiphistorico, ccfohistorico, cvbrhistorico, csaihisotorico, ");
        query.append("centhistorico, cmothistorico, cvlqhistorico, cvcuhistorico, cvcohistorico, cdtcahistorico, ");
        query.append("cdeshistorico, chocahistorico, copcadhistorico, cuscadhistorico, cbaiesthistorico, ");
        query.append("cienhistorico, cisahistorico, cidehistorico, cprohistorico, cemphistorico, ");
        query.append("cidesaidas, cnotsaidas, csrisaidas, cclisaidas, i_asa_codigo_tna, ");
        query.append("csidentradas, cnfientradas, cforentradas, ");
        query.append("ccodigo, cnomecliente, ");
        query.append("ccodfornecedor, cnomfornecedor ");
        query.append("FROM ahistorico ");
        // LEFT joins keep history rows that have no exit or entry note, no client or supplier, or
        // no operation nature; those joined columns come back NULL.
        query.append("LEFT OUTER JOIN asaidas ON cisahistorico = cidesaidas ");
        query.append("LEFT OUTER JOIN aentradas ON cienhistorico = csidentradas ");
        query.append("LEFT OUTER JOIN aclientes ON cclisaidas = ccodigo ");
        query.append("LEFT OUTER JOIN afornecedor ON cforentradas = ccodfornecedor ");
        query.append("LEFT OUTER JOIN tnaturezaoperacao ON i_tna_codigo_operacao = i_asa_codigo_tna ");

        // setWhere adds placeholders to the query and their values to prepared in the same order.
        // For example, with both dates set it binds 7 values: the product, two dates, company
        // twice and operation twice.
        setWhere(query, prepared);

        // The order is fixed: the WHERE from setWhere first, then ORDER BY, LIMIT, OFFSET. The
        // table's paging state decides the page.
        tb_ahistorico.addOrderBy(query);
        tb_ahistorico.getLimit(query);
        tb_ahistorico.getOffset(query);
        query.append(";");

        // Values are bound by position starting at 1, in the order setWhere added them. The type
        // codes are not parameters; they are already part of the SQL text.
        try (PreparedStatement preparedStatement = Conexao.get(query)) {
            int i = 1;
            for (Object object : prepared) {
                preparedStatement.setObject(i++, object);
            }

            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    Model item = new Model();
                    item.put(resultSet,
                            Mdl_Col_ahistorico.cemphistorico, Mdl_Col_ahistorico.cemihistorico, Mdl_Col_ahistorico.ctiphistorico,
                            Mdl_Col_ahistorico.ccfohistorico, Mdl_Col_ahistorico.cvbrhistorico, Mdl_Col_ahistorico.csaihisotorico,
                            Mdl_Col_ahistorico.centhistorico, Mdl_Col_ahistorico.cmothistorico, Mdl_Col_ahistorico.cvlqhistorico,
                            Mdl_Col_ahistorico.cvcuhistorico, Mdl_Col_ahistorico.cvcohistorico, Mdl_Col_ahistorico.cdtcahistorico,
                            Mdl_Col_ahistorico.cdeshistorico, Mdl_Col_ahistorico.chocahistorico, Mdl_Col_ahistorico.copcadhistorico,
                            Mdl_Col_ahistorico.cuscadhistorico, Mdl_Col_ahistorico.cbaiesthistorico, Mdl_Col_ahistorico.cienhistorico,
                            Mdl_Col_ahistorico.cisahistorico, Mdl_Col_ahistorico.cidehistorico, Mdl_Col_ahistorico.cprohistorico,
                            Mdl_Col_ahistorico.cemphistorico, Mdl_Col_asaidas.cidesaidas, Mdl_Col_asaidas.cnotsaidas, Mdl_Col_asaidas.csrisaidas,
                            Mdl_Col_asaidas.cclisaidas, Mdl_Col_asaidas.i_asa_codigo_tna,
                            Mdl_Col_aentradas.csidentradas, Mdl_Col_aentradas.cnfientradas, Mdl_Col_aentradas.cforentradas,
                            Mdl_Col_aclientes.ccodigo, Mdl_Col_aclientes.cnomecliente,
                            Mdl_Col_afornecedor.ccodfornecedor, Mdl_Col_afornecedor.cnomfornecedor
                    );

                    // Lógica para exibir Cliente ou Fornecedor na coluna auxiliar
                    if (item.getInteger(Mdl_Col_ahistorico.cisahistorico) != 0) { // Saída
                        // A row linked to an exit note shows the client's name. For example,
                        // cisahistorico 120 with cienhistorico 0 shows the client joined through
                        // cclisaidas.
                        item.put(Mdl_Col_auxiliar.clienteFornecedor, item.get(Mdl_Col_aclientes.cnomecliente));
                    } else if (item.getInteger(Mdl_Col_ahistorico.cienhistorico) != 0) { // Entrada
                        item.put(Mdl_Col_auxiliar.clienteFornecedor, item.get(Mdl_Col_afornecedor.cnomfornecedor));
                    } else {
                        // Rows linked to neither kind of note get an empty string, so the column
                        // always has a value.
                        item.put(Mdl_Col_auxiliar.clienteFornecedor, "");
                    }

                    tb_ahistorico.add(item);
                }
            }
        } catch (SQLException ex) {
            // A database error is shown to the user, and the method still goes on to the totals
            // check below.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // Totals are recomputed only when the first page is loaded, not when later pages are
        // appended, since calcularTotais sums every matching row regardless of the page.
        if (tb_ahistorico.getOffset() == 0) {
            calcularTotais();
        }
    }

    /**
     * Sums the exit and entry quantities of all rows that match the current filters, using the
     * same joins and setWhere as atualizarTabela but without ORDER BY, LIMIT or OFFSET. The sums
     * therefore cover every page.
     */
    private void calcularTotais() {
        List<Object> prepared = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT SUM(csaihisotorico) AS totalSaidas, SUM(centhistorico) AS totalEntradas ");
        query.append("FROM ahistorico ");
        query.append("LEFT OUTER JOIN asaidas ON cisahistorico = cidesaidas ");
        query.append("LEFT OUTER JOIN aentradas ON cienhistorico = csidentradas ");
        query.append("LEFT OUTER JOIN aclientes ON cclisaidas = ccodigo ");
        query.append("LEFT OUTER JOIN afornecedor ON cforentradas = ccodfornecedor ");
        query.append("LEFT OUTER JOIN tnaturezaoperacao ON i_tna_codigo_operacao = i_asa_codigo_tna ");

        // Because setWhere also calls addWhere, the totals follow the same table conditions as the
        // listed rows.
        setWhere(query, prepared);

        // Start at zero so that a query error or a missing result row leaves the labels at 0.0000.
        double totalSaidas = 0.0;
        double totalEntradas = 0.0;

        try (PreparedStatement preparedStatement = Conexao.get(query)) {
            int i = 1;
            for (Object object : prepared) {
                preparedStatement.setObject(i++, object);
            }

            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // When no rows match, SUM returns NULL, and JDBC getDouble returns 0 for SQL
                    // NULL, so the totals show zero.
                    totalSaidas = resultSet.getDouble("totalSaidas");
                    totalEntradas = resultSet.getDouble("totalEntradas");
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_CALCULAR_TOTAIS, ex);
        }

        // String.format uses the default locale, so the decimal separator follows the machine's
        // locale setting.
        lb_totSaidas.setValor(String.format("%.4f", totalSaidas));
        lb_totEntradas.setValor(String.format("%.4f", totalEntradas));

        // The balance is entries minus exits. For example, entries 150.5 and exits 40.25 give
        // 110.25, shown as 110.2500 with a dot separator.
        double saldoHistorico = totalEntradas - totalSaidas;
        lb_saldoHistorico.setValor(String.format("%.4f", saldoHistorico));
    }

    private void setWhere(StringBuilder query, List<Object> prepared) {
        // Always the first condition and the first bound value, matching the positional binding
        // loops in both callers.
        query.append("WHERE cprohistorico = ? ");
        prepared.add(this.produto_selecionado);

        // Both ends are inclusive, and the condition is added only when both pickers hold a value.
        if (dp_dataDe.getValue() != null && dp_dataAte.getValue() != null) {
            query.append("AND (cemihistorico >= ? AND cemihistorico <= ?) ");
            prepared.add(dp_dataDe.getValue());
            prepared.add(dp_dataAte.getValue());
        }

        // A zero company code makes "0 = 0" true and lists every company. Any other code, such as
        // 3, keeps only rows with cemphistorico 3. The value is added twice because the
        // placeholder appears twice.
        query.append("AND (0 = ? OR cemphistorico = ?) ");
        prepared.add(Globais.getInteger(Glo.GCEMP));
        prepared.add(Globais.getInteger(Glo.GCEMP));

        // Same zero-means-all pattern for the operation. A nonzero code compares against the
        // joined exit's i_asa_codigo_tna, so rows without a matching exit (NULL) do not pass.
        query.append("AND (0 = ? OR i_asa_codigo_tna = ?) ");
        prepared.add(tf_codOperacao.getValor());
        prepared.add(tf_codOperacao.getValor());

        // Every page, first or later, also lets in type 'S' rows with cbaiesthistorico = 1, so
        // all pages read the same row set. calcularTotais runs only at offset 0, and its sums
        // include those 'S' rows.
        query.append("AND (0 = cbaiesthistorico OR (ctiphistorico  = 'S' AND cbaiesthistorico = 1)) ");

        // Checked transferências widens the filter: rows of nature 'I' OR of a listed type.
        // Unchecked, it narrows the filter: rows not of nature 'I' AND of a listed type.
        if (listaFiltroTipoHistorico.size() > 0) {
            if (cb_transferencias.isSelected()) {
                // coalesce turns a missing nature into an empty string, so rows without an
                // operation nature are treated as "not 'I'".
                query.append("AND ( coalesce(CTPVNatureza,'') = 'I' or ctiphistorico IN (");
            } else {
                query.append("AND ( coalesce(CTPVNatureza,'') <> 'I' and ctiphistorico IN (");
            }

            // Joins the quoted codes with ", ". For example, ["'S'", "'E'"] with transferências
            // checked adds "AND ( coalesce(CTPVNatureza,'') = 'I' or ctiphistorico IN ('S', 'E') )
            // ".
            for (int i = 0; i < listaFiltroTipoHistorico.size(); i++) {
                query.append(listaFiltroTipoHistorico.get(i));
                if (i < listaFiltroTipoHistorico.size() - 1) query.append(", ");
            }
            query.append(") ) ");
        } else {
            if (cb_transferencias.isSelected()) {
                // With no type checked but transferências checked, only rows of nature 'I' remain.
                // With neither checked, no type or nature condition is added.
                query.append("AND CTPVNatureza = 'I'  ");
            }
        }

        // Called last and without the prepared list, so anything it appends adds no bound values
        // and leaves the positions above unchanged.
        tb_ahistorico.addWhere(query);
    }

    private void setSaldoProduto() {
        // The stock column depends on the company code: 0 reads cqtdproduto, 1 to 30 read
        // cqtde<n>produto (for example, 7 gives cqtde7produto), and 31 and up read
        // n_apr_qtde_<n>_estoque (for example, 42 gives n_apr_qtde_42_estoque).
        final int codEmpresa = Globais.getInteger(Glo.GCEMP);
        String campoEstoque = "";

        if (codEmpresa == 0) {
            campoEstoque = "cqtdproduto";
        } else if (codEmpresa >= 1 && codEmpresa <= 30) {
            campoEstoque = "cqtde" + codEmpresa + "produto";
        } else if (codEmpresa >= 31) {
            campoEstoque = "n_apr_qtde_"+codEmpresa+"_estoque";
        }

        // The column name is written into the SQL text and reused as the alias, so getDouble can
        // read the result by the same name. Coalesce makes a NULL stock read as zero.
        String query = "SELECT Coalesce(" + campoEstoque + ", 0.0000) AS " + campoEstoque + " FROM aprodutos WHERE ccodproduto = ?;";

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, this.produto_selecionado);
            try (ResultSet resultSet = statement.executeQuery()) {
                // If no product row matches, the label keeps its previous value, which starts at
                // 0.0.
                if (resultSet.next()) {
                    lb_saldoProduto.setValor(resultSet.getDouble(campoEstoque));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    // ==========================================
    // 5. MODELOS AUXILIARES (LOCAL SCOPE)
    // ==========================================
    private enum Mdl_Col_auxiliar implements Mdl_Col {
        /**
         * The only constant is the computed client/supplier name column, which atualizarTabela
         * fills per row and iniciarTabelas binds to the table.
         */
        clienteFornecedor(Tipo_Coluna.STRING);

        private final Tipo_Coluna tipoColuna;

        Mdl_Col_auxiliar(final Tipo_Coluna tipoColuna) {
            this.tipoColuna = tipoColuna;
        }

        @Override
        public Tipo_Coluna getTipo() { return tipoColuna; }

        /**
         * Returns null because this column belongs to no database table; it exists only in the
         * Model rows built here.
         */
        @Override
        public Mdl_Table getTable() { return null; }
    }
}
