/*
 * A JavaFX screen that lists pre-sale records, filtered by a date range, cancellation status,
 * client, seller and user, and can hand the chosen record codes back to a caller. getQuery
 * supplies one shared FROM/JOIN/WHERE tail, and getStatement binds its thirteen placeholders in
 * the same order, so the page query, the totals query and the select-all query all apply the same
 * filter. Any filter change runs atualizarTela, which checks the dates, resets the table (whose
 * loader is atualizarTabela) and recomputes the totals. The show variants decide whether the
 * screen only browses or acts as a picker whose result comes back as codRetorno or arrayAux.
 */
package br.com.meldevia.ommegaview.controller.consultas;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_numeros_cartoes;
import br.com.meldevia.mkcode.models.Mdl_Col_pre_vendas;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menucontexto.MenuDeContextoPaf;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.ComboBoxValor;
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

public class ConsultaPreVendaController extends Controller implements Listavel {

    @FXML private CustomDatePicker dp_dataDe;
    @FXML private CustomDatePicker dp_dataAte;
    @FXML private ComboBoxValor<String, Integer> cb_situacao;
    @FXML private TextFieldValor<Integer> tf_cliente;
    @FXML private MaterialButton btn_cliente;
    @FXML private LabelValor<String> lb_cliente;
    @FXML private TextFieldValor<Integer> tf_vendedor;
    @FXML private MaterialButton btn_vendedor;
    @FXML private LabelValor<String> lb_vendedor;
    @FXML private TextFieldValor<Integer> tf_usuario;
    @FXML private MaterialButton btn_usuario;
    @FXML private LabelValor<String> lb_usuario;
    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private MaterialButton btn_menuFiscal;
    @FXML private CustomTableView<Model> tb_preVendas;
    @FXML private TableColumn<Model, Boolean> tb_preVendas_col_itensSelecionados;
    @FXML private TableColumn<Model, String> tb_preVendas_col_numero;
    @FXML private TableColumn<Model, String> tb_preVendas_col_numeroCartao;
    @FXML private TableColumn<Model, String> tb_preVendas_col_ep;
    @FXML private TableColumn<Model, String> tb_preVendas_col_em;
    @FXML private TableColumn<Model, String> tb_preVendas_col_data;
    @FXML private TableColumn<Model, String> tb_preVendas_col_cliente;
    @FXML private TableColumn<Model, String> tb_preVendas_col_nomeCliente;
    @FXML private TableColumn<Model, String> tb_preVendas_col_valorTotal;
    @FXML private TableColumn<Model, String> tb_preVendas_col_desconto;
    @FXML private TableColumn<Model, String> tb_preVendas_col_acrescSubtotal;
    @FXML private TableColumn<Model, String> tb_preVendas_col_juros;
    @FXML private TableColumn<Model, String> tb_preVendas_col_vendedor;
    @FXML private TableColumn<Model, String> tb_preVendas_col_nomeVendedor;
    @FXML private TableColumn<Model, String> tb_preVendas_col_condPagto;
    @FXML private TableColumn<Model, String> tb_preVendas_col_cooPv;
    @FXML private TableColumn<Model, String> tb_preVendas_col_subtotal;
    @FXML private TableColumn<Model, String> tb_preVendas_col_acrescTotal;
    @FXML private TableColumn<Model, String> tb_preVendas_col_canc;
    @FXML private TableColumn<Model, String> tb_preVendas_col_idePv;
    @FXML private TableColumn<Model, String> tb_preVendas_col_ideSaida;
    @FXML private LabelValor<Integer> lb_numeroPreVendas;
    @FXML private LabelValor<Double> lb_valorTotal;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_detalhes;
    @FXML private MaterialButton btn_liberarCartao;
    @FXML private MaterialButton btn_sair;

    /**
     * Code returned by the single-result showAndWaitRetorno; setCodRetorno sets it, and it stays 0
     * if nothing does.
     */
    private int codRetorno = 0;
    /**
     * Codes returned by the boolean showAndWaitRetorno; setCodRetorno appends to this list.
     */
    private final ArrayList<Integer> arrayAux = new ArrayList<>();
    /**
     * True only after showAndWaitRetorno(true); atualizarTela uses it to decide whether the
     * checkbox column may appear.
     */
    private boolean permiteSelecaoMultipla = false;

    @Override
    public void init() {
        setTitulo("Consulta de Pré-Vendas");
    }

    @Override
    public void setTitulo(String p_titulo) {
        setTituloSimples(p_titulo);
    }

    @Override
    protected void iniciarBotoes() {
        addButtonMenuContextoPaf(btn_menuFiscal);
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_preVendas, Mdl_Col_pre_vendas.i_pvd_codigo), KeyCode.F2);
        addButton(btn_detalhes, this::detalhes, KeyCode.F7);
        addButton(btn_liberarCartao, this::liberarCartao, KeyCode.F8);
        addButtonSair(btn_sair);
        
        // The fiscal menu button is shown only when a global context menu exists.
        btn_menuFiscal.setVisible(MenuDeContextoPaf.getMenu() != null);
        btn_liberarCartao.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        tf_cliente.setValor(0);
        tf_vendedor.setValor(0);
        tf_usuario.setValor(0);
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarComponentes() {
        // Both dates default to the current date, so the first listing covers a single day.
        dp_dataDe.setValue(DataWrapper.get().dataAtual);
        dp_dataAte.setValue(DataWrapper.get().dataAtual);
        dp_dataDe.setAction(this::atualizarTela);
        dp_dataAte.setAction(this::atualizarTela);
        
        // The values 1, 0 and 99 go into the last two placeholders of getQuery, where 99 switches
        // the cancellation test off.
        cb_situacao.add("Canceladas", 1);
        cb_situacao.add("Não Canceladas", 0);
        cb_situacao.add("Todas", 99);
        // Index 1 is "Não Canceladas" (value 0), so by default cancelled pre-sales are hidden.
        cb_situacao.getSelectionModel().select(1);
        cb_situacao.setAction(this::atualizarTela);
        
        // Each handle links a code field, its lookup button and its name label, and reruns
        // atualizarTela when the code changes.
        TipoHandle.CLIENTE.set(this::atualizarTela, this, tf_cliente, btn_cliente, lb_cliente);
        TipoHandle.VENDEDOR.set(this::atualizarTela, this, tf_vendedor, btn_vendedor, lb_vendedor);
        TipoHandle.USUARIO.set(this::atualizarTela, this, tf_usuario, btn_usuario, lb_usuario);
        
        lb_valorTotal.setFormatacao(Formatacao.REAIS);
    }

    @Override
    protected void iniciarTabelas() {
        // The checkbox column is keyed by pre-sale code, and selecionarTudo supplies the codes for
        // select-all.
        tb_preVendas.setCol(tb_preVendas_col_itensSelecionados, Mdl_Col_pre_vendas.i_pvd_codigo, this::selecionarTudo);
        CustomTableView.setCol(tb_preVendas_col_numero,           Mdl_Col_pre_vendas.s_pvd_numero);
        CustomTableView.setCol(tb_preVendas_col_numeroCartao,     Mdl_Col_numeros_cartoes.s_ncp_numero);
        CustomTableView.setCol(tb_preVendas_col_ep,               Mdl_Col_pre_vendas.i_pvd_codigo_tem);
        CustomTableView.setCol(tb_preVendas_col_em,               Mdl_Col_pre_vendas.i_pvd_codigo_tse);
        CustomTableView.setCol(tb_preVendas_col_data,             Mdl_Col_pre_vendas.d_pvd_data,              Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_preVendas_col_cliente,          Mdl_Col_pre_vendas.i_pvd_codigo_acl);
        CustomTableView.setCol(tb_preVendas_col_nomeCliente,      Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_preVendas_col_valorTotal,       Mdl_Col_pre_vendas.n_pvd_valor_total,       Formatacao.REAIS);
        CustomTableView.setCol(tb_preVendas_col_desconto,         Mdl_Col_pre_vendas.n_pvd_desconto,          Formatacao.REAIS);
        CustomTableView.setCol(tb_preVendas_col_acrescSubtotal,   Mdl_Col_pre_vendas.n_pvd_acrescimo_subtotal,Formatacao.REAIS);
        CustomTableView.setCol(tb_preVendas_col_juros,            Mdl_Col_pre_vendas.n_pvd_juros,             Formatacao.REAIS);
        CustomTableView.setCol(tb_preVendas_col_vendedor,         Mdl_Col_pre_vendas.i_pvd_codigo_tve);
        CustomTableView.setCol(tb_preVendas_col_nomeVendedor,     Mdl_Col_tvendedores.cnomvendedor);
        CustomTableView.setCol(tb_preVendas_col_condPagto,        Mdl_Col_pre_vendas.i_pvd_codigo_tfo);
        CustomTableView.setCol(tb_preVendas_col_cooPv,            Mdl_Col_pre_vendas.i_pvd_coo);
        CustomTableView.setCol(tb_preVendas_col_subtotal,         Mdl_Col_pre_vendas.n_pvd_sub_total,         Formatacao.REAIS);
        CustomTableView.setCol(tb_preVendas_col_acrescTotal,      Mdl_Col_pre_vendas.n_pvd_acrescimo,         Formatacao.REAIS);
        CustomTableView.setCol(tb_preVendas_col_canc,             Mdl_Col_pre_vendas.i_pvd_cancelado);
        CustomTableView.setCol(tb_preVendas_col_idePv,            Mdl_Col_pre_vendas.i_pvd_codigo);
        CustomTableView.setCol(tb_preVendas_col_ideSaida,         Mdl_Col_pre_vendas.i_pvd_codigo_asa);
        CustomTableView.setOrdenacaoData(tb_preVendas_col_data);
        // Shows "Sim" when the stored value is "1" and "Não" for any other value.
        CustomTableView.substituirTextoColuna(tb_preVendas_col_canc, "1", "Sim", "Não");
        tb_preVendas_col_itensSelecionados.setSortable(false);
        
        // Registers atualizarTabela as the table's loader, together with the search label and
        // field.
        tb_preVendas.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        Listavel.iniciarDoisCliquesTabelaSelecionar(tb_preVendas, btn_selecionar);
        
        // Totals come from a separate query, not from the loader, so they are computed once here
        // and again on each filter change.
        calcularTotais();
    }

    /**
     * Returns the code of every pre-sale that matches the filters and the table's search
     * condition, with no LIMIT or OFFSET, so select-all also covers rows on other pages. On an SQL
     * error it shows a message and returns what it has collected, which may be empty.
     */
    private List<Integer> selecionarTudo() {
        final List<Integer> listaPvs = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.i_pvd_codigo ");
        query.append(getQuery());
        // Appends the table's own search condition after the shared filter, as atualizarTabela
        // does.
        tb_preVendas.addWhere(query);
        try (PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) listaPvs.add(resultSet.getInt(1));
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        return listaPvs;
    }

    /**
     * Returns the query tail from FROM onward, and callers prepend their own SELECT. Each optional
     * filter has the form "? = 0 OR column = ?", so binding 0 disables it. For example, client 0
     * binds 0,0 and matches every client, while client 42 binds 42,42 and keeps only rows with
     * i_pvd_codigo_acl = 42. Each date uses a 0/1 flag followed by the date string cast to date.
     */
    private StringBuilder getQuery() {
        StringBuilder query = new StringBuilder();
        query.append("FROM pre_vendas A                                                                                                          ");
        query.append("LEFT OUTER JOIN numeros_cartoes B  ON A.i_pvd_codigo_ncp = B.i_ncp_codigo                                                 ");
        query.append("LEFT OUTER JOIN tvendedores C      ON A.i_pvd_codigo_tve = C.ccodvendedor                                                  ");
        query.append("LEFT OUTER JOIN aclientes D        ON A.i_pvd_codigo_acl = D.ccodigo                                                       ");
        query.append("WHERE (? = 0 OR (A.i_pvd_codigo_acl = ?))                                                                                  ");
        query.append("AND (? = 0 OR (A.i_pvd_codigo_tve = ?))                                                                                    ");
        query.append("AND (? = 0 OR (A.i_pvd_codigo_usu = ?))                                                                                    ");
        query.append("AND (? = 0 OR (A.d_pvd_data >= ?::date))                                                                                   ");
        query.append("AND (? = 0 OR (A.d_pvd_data <= ?::date))                                                                                   ");
        // This condition has no bypass, so rows must match the value that getStatement binds from
        // Glo.COD_EMPR.
        query.append("AND (? = i_pvd_codigo_tem)                                                                                                 ");
        query.append("AND (? = 99 OR (i_pvd_cancelado = ?))                                                                                      ");
        // A NULL i_pvd_faturada counts as 0, so rows with NULL or 0 pass and every other value is
        // excluded.
        query.append("AND (coalesce(i_pvd_faturada, 0) = 0)                                                                                      ");
        return query;
    }

    /**
     * Binds the thirteen placeholders in the order they appear in getQuery, and each
     * two-placeholder filter gets the same value twice. Any change to the WHERE clause must be
     * mirrored here, or values will shift onto the wrong conditions. A date that is not set
     * produces flag 0 and an empty string, so that bound is skipped.
     */
    private void getStatement(PreparedStatement statement) throws SQLException {
        final String dataDe  = dp_dataDe.getValue()  == null ? "" : dp_dataDe.getValue().toString();
        final String dataAte = dp_dataAte.getValue() == null ? "" : dp_dataAte.getValue().toString();
        int i = 1;
        statement.setInt(i++,     tf_cliente.getValor());
        statement.setInt(i++,     tf_cliente.getValor());
        statement.setInt(i++,     tf_vendedor.getValor());
        statement.setInt(i++,     tf_vendedor.getValor());
        statement.setInt(i++,     tf_usuario.getValor());
        statement.setInt(i++,     tf_usuario.getValor());
        statement.setInt(i++,     dataDe.isEmpty()  ? 0 : 1);
        statement.setString(i++,  dataDe);
        statement.setInt(i++,     dataAte.isEmpty() ? 0 : 1);
        statement.setString(i++,  dataAte);
        // The company code is the only value bound without a way to switch it off.
        statement.setInt(i++,     Globais.getInteger(Glo.COD_EMPR));
        statement.setInt(i++,     cb_situacao.getSelectedValue());
        statement.setInt(i++,     cb_situacao.getSelectedValue());
    }

    /**
     * Rejects the filter only when both dates are set and the start is after the end. Equal dates
     * pass, and a missing date passes because the query then skips that bound.
     */
    private boolean verificarFiltros() {
        if (dp_dataDe.getValue() != null && dp_dataAte.getValue() != null) {
            if (dp_dataDe.getValue().isAfter(dp_dataAte.getValue())) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Data inicial deve ser menor ou igual a data final.");
                return false;
            }
        }
        return true;
    }

    private void atualizarTela() {
        // In multi-select mode the checkbox column appears only while a client filter is set, so
        // every row that can be ticked belongs to that one client.
        if (permiteSelecaoMultipla) tb_preVendas_col_itensSelecionados.setVisible(tf_cliente.getValor() != 0);
        if (verificarFiltros()) {
            // If the dates are invalid, neither the table nor the totals refresh, and the earlier
            // results stay on screen.
            tb_preVendas.reset();
            calcularTotais();
        }
    }

    /**
     * Loads one page of rows. The SELECT list and the Mdl_Col array below both name the same 20
     * columns in the same order, so keep them in step when adding or removing a column.
     */
    private void atualizarTabela() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.s_pvd_numero, B.s_ncp_numero, A.i_pvd_codigo_tem, A.i_pvd_codigo_tse, A.d_pvd_data, A.i_pvd_codigo_acl, D.cnomecliente, ");
        query.append("A.n_pvd_valor_total, A.n_pvd_desconto, A.n_pvd_acrescimo_subtotal, A.n_pvd_juros, A.i_pvd_codigo_tve, C.cnomvendedor, ");
        query.append("A.i_pvd_codigo_tfo, A.i_pvd_coo, A.n_pvd_sub_total, A.n_pvd_acrescimo, A.i_pvd_cancelado, A.i_pvd_codigo, A.i_pvd_codigo_asa ");
        query.append(getQuery());
        tb_preVendas.addWhere(query);
        // The table appends its sort order and then its LIMIT/OFFSET for the current page.
        tb_preVendas.addOrderBy(query);
        tb_preVendas.getLimit(query);
        tb_preVendas.getOffset(query);
        query.append(";");
        // The table is cleared before the query runs, so a failed query leaves it empty instead of
        // showing stale rows.
        tb_preVendas.clear();
        try (PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final Model model = new Model(Mdl_Tables.pre_vendas);
                    model.put(resultSet, new Mdl_Col[] {
                        Mdl_Col_pre_vendas.s_pvd_numero,
                        Mdl_Col_numeros_cartoes.s_ncp_numero,
                        Mdl_Col_pre_vendas.i_pvd_codigo_tem,
                        Mdl_Col_pre_vendas.i_pvd_codigo_tse,
                        Mdl_Col_pre_vendas.d_pvd_data,
                        Mdl_Col_pre_vendas.i_pvd_codigo_acl,
                        Mdl_Col_aclientes.cnomecliente,
                        Mdl_Col_pre_vendas.n_pvd_valor_total,
                        Mdl_Col_pre_vendas.n_pvd_desconto,
                        Mdl_Col_pre_vendas.n_pvd_acrescimo_subtotal,
                        Mdl_Col_pre_vendas.n_pvd_juros,
                        Mdl_Col_pre_vendas.i_pvd_codigo_tve,
                        Mdl_Col_tvendedores.cnomvendedor,
                        Mdl_Col_pre_vendas.i_pvd_codigo_tfo,
                        Mdl_Col_pre_vendas.i_pvd_coo,
                        Mdl_Col_pre_vendas.n_pvd_sub_total,
                        Mdl_Col_pre_vendas.n_pvd_acrescimo,
                        Mdl_Col_pre_vendas.i_pvd_cancelado,
                        Mdl_Col_pre_vendas.i_pvd_codigo,
                        Mdl_Col_pre_vendas.i_pvd_codigo_asa,
                    });
                    tb_preVendas.add(model);
                }
            }
            // Selecting the first row lets detalhes and the Select button act without a click.
            tb_preVendas.getSelectionModel().selectFirst();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        // In checkbox mode, Select is enabled only when more than one row is ticked. Otherwise it
        // is disabled while no row is selected.
        if (tb_preVendas_col_itensSelecionados.isVisible()) {
            btn_selecionar.setEnable(tb_preVendas.getListaItensSelecionados().size() > 1);
        } else {
            btn_selecionar.setDisable(tb_preVendas.getItem() == null);
        }
    }

    /**
     * Counts and sums every row that matches the filters, not only the current page, and leaves
     * out the table's search condition because addWhere is not called. With no matching rows the
     * count is 0, and the SQL NULL sum is read by getDouble as 0.
     */
    private void calcularTotais() {
        StringBuilder query = new StringBuilder();
        // In the SELECT below, count and sum are aliased as numero and total so the ResultSet can
        // read them by name.
        query.append("SELECT count(A.i_pvd_codigo) AS numero, sum(A.n_pvd_valor_total) AS total ");
        query.append(getQuery());
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    lb_numeroPreVendas.setValor(resultSet.getInt("numero"));
                    lb_valorTotal.setValor(resultSet.getDouble("total"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Opens the detail screen for the selected pre-sale code, or shows a "nothing selected"
     * message when no row is selected.
     */
    private void detalhes() {
        if (tb_preVendas.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        setTela(DetalhePreVendaController.class, stage).showAndWait(tb_preVendas.getItem().getInteger(Mdl_Col_pre_vendas.i_pvd_codigo));
    }

    private void liberarCartao() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    /**
     * Browse mode: the Select button is hidden, multi-select is switched off and the checkbox
     * column is hidden.
     */
    @Override
    public void show() {
        btn_selecionar.setVisible(false);
        tb_preVendas_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        super.show();
    }

    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false);
        tb_preVendas_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        super.showAndWait();
    }

    /**
     * Single-pick mode: detalhes and the card button are hidden, and the status combo is locked at
     * its current value. After the dialog closes it returns codRetorno.
     */
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        btn_detalhes.setVisible(false);
        btn_liberarCartao.setVisible(false);
        tb_preVendas_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        cb_situacao.setDisable(true);
        super.showAndWait();
        return codRetorno;
    }

    /**
     * Multi-pick mode: the setup matches the single-pick mode, but multi-select follows the
     * argument. The checkbox column starts hidden until atualizarTela sees a client filter. It
     * returns this instance's arrayAux list.
     */
    public ArrayList<Integer> showAndWaitRetorno(boolean carga_multipla) {
        btn_selecionar.setVisible(true);
        btn_detalhes.setVisible(false);
        btn_liberarCartao.setVisible(false);
        tb_preVendas_col_itensSelecionados.setVisible(false);
        permiteSelecaoMultipla = carga_multipla;
        cb_situacao.setDisable(true);
        super.showAndWait();
        return arrayAux;
    }

    /**
     * Always stores the code first. When the checkbox column is visible and some rows are ticked,
     * it checks how many distinct clients those rows have. With one client, all ticked codes are
     * appended to arrayAux. With more than one, it shows a message and appends nothing. In every
     * other case, only the single code is appended.
     */
    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
        if (!tb_preVendas.getListaItensSelecionados().isEmpty() && tb_preVendas_col_itensSelecionados.isVisible()) {
            String codigos = "";
            // Builds a quoted, comma-separated list. For example, ticked codes 10 and 11 give
            // "'10','11',".
            for (int aux : (List<Integer>) (List) tb_preVendas.getListaItensSelecionados()) codigos += "'" + aux + "',";
            // Drops the trailing comma, so "'10','11'," becomes "'10','11'" for the IN clause.
            codigos = codigos.substring(0, codigos.length()-1);
            
            // Only allows merging when all selected pre-sales belong to the same client
            StringBuilder query = new StringBuilder();
            // Counts the distinct client codes among the ticked rows, and a result above 1 means
            // the rows belong to more than one client.
            query.append("SELECT count(*) FROM (");
            query.append("SELECT DISTINCT i_pvd_codigo_acl FROM pre_vendas LEFT JOIN aclientes ON i_pvd_codigo_acl = ccodigo WHERE i_pvd_codigo ");
            query.append("IN (").append(codigos).append(")) AS a;");
            
            try (PreparedStatement statement = Conexao.get(query)) {
                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        if (resultSet.getInt(1) > 1) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível mesclar Pré-Vendas de clientes diferentes.");
                        } else {
                            arrayAux.addAll(tb_preVendas.getListaItensSelecionados());
                        }
                    }
                }
            } catch (SQLException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
        } else {
            arrayAux.add(codRetorno);
        }
    }
}
