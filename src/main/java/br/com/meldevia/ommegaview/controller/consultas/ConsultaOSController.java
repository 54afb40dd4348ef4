/*
 * Lists service orders with status 2 from aordens joined to aclientes, filtered by company,
 * emission date range, client and seller, and lets a caller pick one or several order ids.
 * getQuery builds the shared FROM/WHERE text and getStatement binds its ten parameters in matching
 * order. The paged table load, the totals query and the select-all checkbox all reuse both
 * methods. Changing any filter runs atualizarTela, which checks the date range, resets the table
 * and recomputes the totals. The show variants decide which buttons and which selection column are
 * visible. Picked ids reach the caller through setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.consultas;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_aordens;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * Tela de exibição das Ordens de Serviço.
 *
 */
public class ConsultaOSController extends Controller implements Listavel {

    @FXML
    private CustomDatePicker dp_dataDe;
    @FXML
    private CustomDatePicker dp_dataAte;
    @FXML
    private TextFieldValor<Integer> tf_cliente;
    @FXML
    private MaterialButton btn_cliente;
    @FXML
    private LabelValor<String> lb_cliente;
    @FXML
    private TextFieldValor<Integer> tf_vendedor;
    @FXML
    private MaterialButton btn_vendedor;
    @FXML
    private LabelValor<String> lb_vendedor;
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_os;
    @FXML
    private TableColumn<Model, Boolean> tb_os_col_itensSelecionados;
    @FXML
    private TableColumn<Model, String> tb_os_col_ep;
    @FXML
    private TableColumn<Model, String> tb_os_col_emissao;
    @FXML
    private TableColumn<Model, String> tb_os_col_cliente;
    @FXML
    private TableColumn<Model, String> tb_os_col_nomeCliente;
    @FXML
    private TableColumn<Model, String> tb_os_col_status;
    @FXML
    private TableColumn<Model, String> tb_os_col_nOrdem;
    @FXML
    private TableColumn<Model, String> tb_os_col_idOrdem;
    @FXML
    private TableColumn<Model, String> tb_os_col_valorOS;
    @FXML
    private TableColumn<Model, String> tb_os_col_aprovacao;
    @FXML
    private TableColumn<Model, String> tb_os_col_execucao;
    @FXML
    private TableColumn<Model, String> tb_os_col_previsao;
    @FXML
    private TableColumn<Model, String> tb_os_col_observacao;
    @FXML
    private LabelValor<Integer> lb_numeroOrdens;
    @FXML
    private LabelValor<Double> lb_valorTotal;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_imprimir;
    @FXML
    private MaterialButton btn_detalhes;
    @FXML
    private MaterialButton btn_duplicarOS;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Holds the last id given to setCodRetorno and is returned by showAndWaitRetorno(Object...).
     * It stays 0 if setCodRetorno never runs.
     */
    private int codRetorno = 0;
    /**
     * Ids gathered by setCodRetorno, returned as the same list object by
     * showAndWaitRetorno(boolean).
     */
    private final ArrayList<Integer> arrayAux = new ArrayList<>();
    /**
     * Set to true only through showAndWaitRetorno(boolean). While true, atualizarTela shows the
     * checkbox column only when a client filter is set.
     */
    private boolean permiteSelecaoMultipla = false;

    /**
     * Returns true only when PERMITE_FATURAR_OS is exactly 1. Otherwise it shows a blocking
     * message and returns false.
     */
    protected boolean verificacao() {
        if (Globais.getInteger(Glo.PERMITE_FATURAR_OS) == 1) {
            return true;
        }
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário sem permissão para faturar Ordem de Serviço.");
        return false;
    }

    @Override
    public void init() {
        setTitulo("Consulta de Ordem de Serviço");
    }

    @Override
    protected void iniciarBotoes() {
        // The Select button and F2 pass the table and the cideord column to
        // Listavel.handleSelecionar. A double click on a row is routed to the same button at
        // setup.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_os, Mdl_Col_aordens.cideord), KeyCode.F2);
        addButton(btn_imprimir, this::imprimir, KeyCode.F5);
        addButton(btn_detalhes, this::detalhes, KeyCode.F7);
        addButton(btn_duplicarOS, this::duplicarOS, KeyCode.F4);
        addButtonSair(btn_sair);

        // The print, details and duplicate buttons start hidden. None of the show methods below
        // makes them visible.
        btn_imprimir.setVisible(false);
        btn_detalhes.setVisible(false);
        btn_duplicarOS.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        // A value of 0 for client or seller means no filter, because getStatement binds these
        // values into the "? = 0 OR" checks.
        tf_cliente.setValor(0);
        tf_vendedor.setValor(0);
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarComponentes() {
        /* Filtros */
        dp_dataDe.setValue(DataWrapper.get().dataAtual);
        // Both dates start at the current date from DataWrapper, so the first load lists only that
        // day's orders.
        dp_dataAte.setValue(DataWrapper.get().dataAtual);
        dp_dataDe.setAction(this::atualizarTela);
        dp_dataAte.setAction(this::atualizarTela);
        // The client and seller inputs, lookup buttons and name labels are wired through
        // TipoHandle, with atualizarTela as the callback.
        TipoHandle.CLIENTE.set(this::atualizarTela, this, tf_cliente, btn_cliente, lb_cliente);
        TipoHandle.VENDEDOR.set(this::atualizarTela, this, tf_vendedor, btn_vendedor, lb_vendedor);

        /* Resultados */
        lb_valorTotal.setFormatacao(Formatacao.REAIS);
    }

    @Override
    protected void iniciarTabelas() {
        // The checkbox column is keyed by cideord, and selecionarTudo supplies the ids used for
        // select-all.
        tb_os.setCol(tb_os_col_itensSelecionados, Mdl_Col_aordens.cideord, this::selecionarTudo);
        CustomTableView.setCol(tb_os_col_ep, Mdl_Col_aordens.emp_ordem);
        CustomTableView.setCol(tb_os_col_emissao, Mdl_Col_aordens.cemiord, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_os_col_cliente, Mdl_Col_aordens.cclienord);
        CustomTableView.setCol(tb_os_col_nomeCliente, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_os_col_status, Mdl_Col_aordens.i_aor_status);
        CustomTableView.setCol(tb_os_col_nOrdem, Mdl_Col_aordens.cnumord);
        CustomTableView.setCol(tb_os_col_idOrdem, Mdl_Col_aordens.cideord);
        CustomTableView.setCol(tb_os_col_valorOS, Mdl_Col_aordens.cvalorord);
        CustomTableView.setCol(tb_os_col_aprovacao, Mdl_Col_aordens.d_aor_aprovacao, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_os_col_execucao, Mdl_Col_aordens.cdbaiord, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_os_col_previsao, Mdl_Col_aordens.cdpreord, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_os_col_observacao, Mdl_Col_aordens.cobs1ord);
        // These columns show dd/mm/yyyy text, which would not sort chronologically as plain
        // strings, so they get date ordering.
        CustomTableView.setOrdenacaoData(tb_os_col_emissao);
        CustomTableView.setOrdenacaoData(tb_os_col_aprovacao);
        CustomTableView.setOrdenacaoData(tb_os_col_execucao);
        CustomTableView.setOrdenacaoData(tb_os_col_previsao);
        tb_os_col_itensSelecionados.setSortable(false);
        // Registers atualizarTabela as the table's loader, together with the search label and text
        // field.
        tb_os.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);
        Listavel.iniciarDoisCliquesTabelaSelecionar(tb_os, btn_selecionar);
        // Totals are computed once at setup. After that, only atualizarTela recomputes them.
        calcularTotais();
    }

    /**
     * Returns every cideord matching the filters and the table's search clause, with no limit or
     * offset, so select-all covers rows beyond the current page. On a SQL error it shows a message
     * and returns whatever ids were read so far, possibly none.
     */
    private List<Integer> selecionarTudo() {
        List<Integer> listaOS = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT cideord ");
        query.append(getQuery());
        tb_os.addWhere(query);
        try (PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    listaOS.add(resultSet.getInt(1));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        return listaOS;
    }

    /**
     * Each "? = 0 OR" pair lets the first bound value switch its filter off: 0 ignores it,
     * anything else applies the second value. Status is always fixed at 2. The text ends without a
     * semicolon so callers can still append a WHERE extension, ordering and paging.
     */
    private StringBuilder getQuery() {
        StringBuilder query = new StringBuilder();
        query.append("FROM aordens ");
        query.append("LEFT JOIN aclientes ON cclienord = ccodigo ");
        query.append("WHERE (? = 0 OR (emp_ordem = ?)) ");
        query.append("AND (? = 0 OR (cemiord >= ?::date)) ");
        query.append("AND (? = 0 OR (cemiord <= ?::date)) ");
        query.append("AND (2 = i_aor_status) ");
        query.append("AND (? = 0 OR (cclienord = ?)) ");
        query.append("AND (? = 0 OR (ven_ordem = ?)) ");
        // When the delivery setting is 1, orders whose i_aor_cod_usu is 0 are left out as well.
        if (Globais.getInteger(Glo.i_tem_utiliza_entrega_os) == 1) {
            query.append("AND i_aor_cod_usu <> 0 ");
        }
        return query;
    }

    /**
     * Binds the ten placeholders of getQuery in order. For example, company 3, no start date,
     * client 0 and seller 7 bind 3,3,0,"",…,0,0,7,7, so the start-date and client filters are off
     * and the seller filter is on.
     */
    private void getStatement(PreparedStatement statement) throws SQLException {
        String dataDe = dp_dataDe.getValue() == null ? "" : dp_dataDe.getValue().toString();
        String dataAte = dp_dataAte.getValue() == null ? "" : dp_dataAte.getValue().toString();
        int i = 1;
        // The company code is bound both as the flag and as the value, so a company code of 0
        // lists orders of all companies.
        statement.setInt(i++, Globais.getInteger(Glo.COD_EMPR));
        statement.setInt(i++, Globais.getInteger(Glo.COD_EMPR));
        statement.setInt(i++, dataDe.isEmpty() ? 0 : 1);
        statement.setString(i++, dataDe);
        statement.setInt(i++, dataAte.isEmpty() ? 0 : 1);
        statement.setString(i++, dataAte);
        statement.setInt(i++, tf_cliente.getValor());
        statement.setInt(i++, tf_cliente.getValor());
        statement.setInt(i++, tf_vendedor.getValor());
        statement.setInt(i++, tf_vendedor.getValor());
    }

    /**
     * Rejects the filters only when both dates are set and the start is after the end. A missing
     * date always passes.
     */
    private boolean verificarFiltros() {
        if (dp_dataDe.getValue() != null && dp_dataAte.getValue() != null
                && dp_dataDe.getValue().isAfter(dp_dataAte.getValue())) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Data inicial deve ser menor ou igual a data final.");
            return false;
        }
        return true;
    }

    private void atualizarTela() {
        // Column visibility is updated before the reload, so the button rule at the end of
        // atualizarTabela sees the new state.
        if (permiteSelecaoMultipla) {
            tb_os_col_itensSelecionados.setVisible(tf_cliente.getValor() != 0);
        }
        // If the date range is invalid, nothing reloads and the table keeps its previous rows and
        // totals.
        if (verificarFiltros()) {
            tb_os.reset();
            calcularTotais();
        }
    }

    private void atualizarTabela() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT cideord, emp_ordem, cemiord, cclienord, cnomecliente, i_aor_status, cnumord, ");
        query.append("cideord, cvalorord, d_aor_aprovacao, cdbaiord, cdpreord, cobs1ord ");
        query.append(getQuery());
        // The table appends its search condition, ordering, limit and offset from its own state,
        // which gives paging and sorting on the server side.
        tb_os.addWhere(query);
        tb_os.addOrderBy(query);
        tb_os.getLimit(query);
        tb_os.getOffset(query);
        query.append(";");

        // Rows are cleared before the query runs, so after a SQL error the table stays empty.
        tb_os.clear();
        try (PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.aordens);
                    model.put(resultSet, Mdl_Col_aordens.cideord, Mdl_Col_aordens.emp_ordem, Mdl_Col_aordens.cemiord,
                            Mdl_Col_aordens.cclienord, Mdl_Col_aclientes.cnomecliente, Mdl_Col_aordens.i_aor_status,
                            Mdl_Col_aordens.cnumord, Mdl_Col_aordens.cideord, Mdl_Col_aordens.cvalorord,
                            Mdl_Col_aordens.d_aor_aprovacao, Mdl_Col_aordens.cdbaiord, Mdl_Col_aordens.cdpreord,
                            Mdl_Col_aordens.cobs1ord);
                    tb_os.add(model);
                }
            }
            // Selecting the first row lets Select work at once without a click.
            tb_os.getSelectionModel().selectFirst();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        // When the checkbox column is hidden, Select is disabled if no row is loaded. With
        // checkboxes shown, it keeps its current state.
        if (!tb_os_col_itensSelecionados.isVisible()) {
            btn_selecionar.setDisable(tb_os.getItem() == null);
        }
    }

    /**
     * No search clause is appended, so the count and sum reflect only the filters and not the
     * search text. With no rows, Sum is NULL, and JDBC getDouble returns 0 for NULL.
     */
    private void calcularTotais() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT Count(cideord) AS numero, Sum(cvalorord) AS total ");
        query.append(getQuery());
        query.append(";");
        try (PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    lb_numeroOrdens.setValor(resultSet.getInt("numero"));
                    lb_valorTotal.setValor(resultSet.getDouble("total"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void imprimir() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void detalhes() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void duplicarOS() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    @Override
    public void show() {
        // Plain browsing mode: Select is hidden and multiple selection is turned off.
        btn_selecionar.setVisible(false);
        tb_os_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        super.show();
    }

    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false);
        tb_os_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        btn_imprimir.setVisible(false);
        btn_detalhes.setVisible(false);
        btn_duplicarOS.setVisible(false);
        tb_os_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        super.showAndWait();
        return codRetorno;
    }

    /**
     * In multiple mode the checkbox column starts hidden, and atualizarTela reveals it once a
     * non-zero client filter is set. The caller receives arrayAux itself.
     */
    public ArrayList<Integer> showAndWaitRetorno(boolean carga_multipla) {
        btn_selecionar.setVisible(true);
        btn_imprimir.setVisible(false);
        btn_detalhes.setVisible(false);
        btn_duplicarOS.setVisible(false);
        tb_os_col_itensSelecionados.setVisible(false);
        permiteSelecaoMultipla = carga_multipla;
        super.showAndWait();
        return arrayAux;
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
        // With no boxes checked or the column hidden, only the single given code is appended.
        if (tb_os.getListaItensSelecionados().isEmpty() || !tb_os_col_itensSelecionados.isVisible()) {
            arrayAux.add(codRetorno);
            return;
        }

        String codigos = "";
        for (int aux : tb_os.getListaItensSelecionados()) {
            // Builds a quoted list, so checked ids 10, 11 and 15 become '10','11','15', with the
            // trailing comma cut just below. The list is never empty here because of the check
            // above.
            codigos += "'" + aux + "',";
        }
        codigos = codigos.substring(0, codigos.length() - 1);
        StringBuilder query = new StringBuilder();
        query.append("SELECT Count(*) FROM (");
        query.append("SELECT DISTINCT cclienord FROM aordens LEFT JOIN aclientes ON cclienord = ccodigo "
                + "WHERE cideord IN (");
        query.append(codigos);
        query.append(")) AS a;");
        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // More than one distinct client among the checked orders blocks the merge and
                    // adds nothing. Otherwise all checked ids are added, rather than the code
                    // passed in.
                    if (resultSet.getInt(1) > 1) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível mesclar OS "
                                + "de clientes diferentes.");
                    } else {
                        arrayAux.addAll(tb_os.getListaItensSelecionados());
                    }
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
}
