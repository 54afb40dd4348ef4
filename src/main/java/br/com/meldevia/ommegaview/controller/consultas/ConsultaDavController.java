/*
 * Lists rows of the davs table for the current company in a JavaFX screen, filtered by date range,
 * conference status, client, seller and user, and shows their count and value total. getQuery
 * supplies one FROM/WHERE text with thirteen placeholders, and getStatement binds them in the same
 * order. The table loader, the totals query and the select-all query all combine the two, so both
 * must change together. Any filter change goes through atualizarTela, which checks the dates,
 * resets the table and recomputes the totals. Besides printing, showing details and marking a row
 * as conferred, the screen can run as a picker whose chosen codes reach callers through
 * setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.consultas;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_davs;
import br.com.meldevia.mkcode.models.Mdl_Col_numeros_cartoes;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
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
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menucontexto.MenuDeContextoPaf;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

import static br.com.meldevia.ommegaview.util.TipoHandle.CLIENTE;
import static br.com.meldevia.ommegaview.util.TipoHandle.VENDEDOR;
import static br.com.meldevia.ommegaview.util.TipoHandle.USUARIO;
import static br.com.meldevia.utilformatavalida.Formatacao.REAIS;
import static br.com.meldevia.utilformatavalida.Formatacao.DATA_PARA_DD_MM_AAAA;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.ERRO_ACESSAR_RECURSO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.ERRO_ATUALIZAR_RECURSO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.ERRO_GERAR_RELATORIO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.NADA_SELECIONADO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.NAO_IMPLEMENTADO;

public class ConsultaDavController extends Controller implements Listavel {
    @FXML private CustomDatePicker dp_dataDe;
    @FXML private CustomDatePicker dp_dataAte;
    @FXML private ComboBoxValor<String, Integer> cb_conferida;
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
    @FXML private CustomTableView<Model> tb_dav;
    @FXML private TableColumn<Model, Boolean> tb_dav_col_itensSelecionados;
    @FXML private TableColumn<Model, String> tb_dav_col_numero;
    @FXML private TableColumn<Model, String> tb_dav_col_numeroCartao;
    @FXML private TableColumn<Model, String> tb_dav_col_ep;
    @FXML private TableColumn<Model, String> tb_dav_col_em;
    @FXML private TableColumn<Model, String> tb_dav_col_data;
    @FXML private TableColumn<Model, String> tb_dav_col_cliente;
    @FXML private TableColumn<Model, String> tb_dav_col_nomeCliente;
    @FXML private TableColumn<Model, String> tb_dav_col_valorTotal;
    @FXML private TableColumn<Model, String> tb_dav_col_conferido;
    @FXML private TableColumn<Model, String> tb_dav_col_desconto;
    @FXML private TableColumn<Model, String> tb_dav_col_acrescimo;
    @FXML private TableColumn<Model, String> tb_dav_col_juros;
    @FXML private TableColumn<Model, String> tb_dav_col_vendedor;
    @FXML private TableColumn<Model, String> tb_dav_col_nomeVendedor;
    @FXML private TableColumn<Model, String> tb_dav_col_condPagto;
    @FXML private TableColumn<Model, String> tb_dav_col_cooDav;
    @FXML private TableColumn<Model, String> tb_dav_col_subtotal;
    @FXML private TableColumn<Model, String> tb_dav_col_acrescTotal;
    @FXML private TableColumn<Model, String> tb_dav_col_ideDav;
    @FXML private LabelValor<Integer> lb_numeroDav;
    @FXML private LabelValor<Double> lb_valorTotal;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_imprimir;
    @FXML private MaterialButton btn_detalhes;
    @FXML private MaterialButton btn_liberarCartao;
    @FXML private MaterialButton btn_conferirDav;
    @FXML private MaterialButton btn_sair;

    /**
     * Code handed back by showAndWaitRetorno(Object...). It is written only by setCodRetorno, so
     * it keeps its last value between openings and is 0 on the first opening if nothing was
     * chosen.
     */
    private int codRetorno = 0;
    /**
     * Codes collected by setCodRetorno and returned by showAndWaitRetorno(boolean). It is the
     * field itself, not a copy, and the code shown here only ever adds to it.
     */
    private final ArrayList<Integer> arrayAux = new ArrayList<>();
    /**
     * True only after showAndWaitRetorno(boolean) is called with true. When it is set,
     * atualizarTela shows the checkbox column whenever a client filter is chosen.
     */
    private boolean permiteSelecaoMultipla = false;
    
    @Override
    public void init() {
        setTitulo("Consulta de Documentos Auxiliares de Venda");                
    }  

    @Override
    public void setTitulo(String p_titulo) {
        setTituloSimples(p_titulo);
    }

    @Override
    protected void iniciarBotoes() {
        addButtonMenuContextoPaf(btn_menuFiscal);
        // The select action hands the table and its i_dve_codigo column to
        // Listavel.handleSelecionar, which is the path by which a picked code reaches
        // setCodRetorno.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_dav, Mdl_Col_davs.i_dve_codigo), new KeyCode[] { KeyCode.F2 });
        addButton(btn_imprimir, this::imprimir, new KeyCode[] { KeyCode.F5 });
        addButton(btn_detalhes, this::detalhes, new KeyCode[] { KeyCode.F7 });
        addButton(btn_liberarCartao, this::liberarCartao, new KeyCode[] { KeyCode.F8 });
        addButton(btn_conferirDav, this::conferirDav, new KeyCode[] { KeyCode.F9 });
        addButtonSair(btn_sair);
        
        // The fiscal menu button is shown only when MenuDeContextoPaf.getMenu() returns a menu.
        // The card release button starts hidden because its action only reports that it is not
        // implemented.
        btn_menuFiscal.setVisible(MenuDeContextoPaf.getMenu() != null);
        btn_liberarCartao.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        // Zero in these fields means "no filter", because each matching WHERE clause in getQuery
        // is written as "? = 0 OR column = ?".
        tf_cliente.setValor(0);
        tf_vendedor.setValor(0);
        tf_usuario.setValor(0);
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarComponentes() {
        // Both pickers start on the current date from DataWrapper, so the first listing covers a
        // single day. Picking either date reruns atualizarTela.
        dp_dataDe.setValue(DataWrapper.get().dataAtual);
        dp_dataAte.setValue(DataWrapper.get().dataAtual);
        dp_dataDe.setAction(this::atualizarTela);
        dp_dataAte.setAction(this::atualizarTela);
        
        cb_conferida.add("Sim", 1);
        cb_conferida.add("Não", 0);
        cb_conferida.add("Todos", 2);
        cb_conferida.getSelectionModel().selectLast();
        cb_conferida.setAction(this::atualizarTela);
        
        // Each lookup is wired to its text field, search button and name label, and atualizarTela
        // is the refresh callback, so choosing a client, seller or user requeries the table.
        CLIENTE.set(this::atualizarTela, this, tf_cliente, btn_cliente, lb_cliente);
        VENDEDOR.set(this::atualizarTela, this, tf_vendedor, btn_vendedor, lb_vendedor);
        USUARIO.set(this::atualizarTela, this, tf_usuario, btn_usuario, lb_usuario);
        
        lb_valorTotal.setFormatacao(REAIS);
    }

    @Override
    protected void iniciarTabelas() {
        // The checkbox column is keyed by the row code. Its callback is selecionarTudo, which
        // returns every code matching the current filters, not just the rows on the current page.
        tb_dav.setCol(tb_dav_col_itensSelecionados, Mdl_Col_davs.i_dve_codigo,
                (CustomTableViewPai._CustomTableViewSelecaoMultipla1) () -> selecionarTudo());
        CustomTableView.setCol(tb_dav_col_numero, Mdl_Col_davs.s_dve_numero);
        CustomTableView.setCol(tb_dav_col_numeroCartao, Mdl_Col_numeros_cartoes.s_ncp_numero);
        CustomTableView.setCol(tb_dav_col_ep, Mdl_Col_davs.i_dve_codigo_tem);
        CustomTableView.setCol(tb_dav_col_em, Mdl_Col_davs.i_dve_codigo_tse);
        CustomTableView.setCol(tb_dav_col_data, Mdl_Col_davs.d_dve_data, DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_dav_col_cliente, Mdl_Col_davs.i_dve_codigo_acl);
        CustomTableView.setCol(tb_dav_col_nomeCliente, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_dav_col_valorTotal, Mdl_Col_davs.n_dve_valor_total, REAIS);
        CustomTableView.setCol(tb_dav_col_conferido, Mdl_Col_davs.i_dve_conferido);
        CustomTableView.setCol(tb_dav_col_desconto, Mdl_Col_davs.n_dve_desconto, REAIS);
        CustomTableView.setCol(tb_dav_col_acrescimo, Mdl_Col_davs.n_dve_acrescimo_subtotal, REAIS);
        CustomTableView.setCol(tb_dav_col_juros, Mdl_Col_davs.n_dve_juros, REAIS);
        CustomTableView.setCol(tb_dav_col_vendedor, Mdl_Col_davs.i_dve_codigo_tve);
        CustomTableView.setCol(tb_dav_col_nomeVendedor, Mdl_Col_tvendedores.cnomvendedor);
        CustomTableView.setCol(tb_dav_col_condPagto, Mdl_Col_davs.i_dve_codigo_tfo);
        CustomTableView.setCol(tb_dav_col_cooDav, Mdl_Col_davs.i_dve_coo_dav);
        CustomTableView.setCol(tb_dav_col_subtotal, Mdl_Col_davs.n_dve_sub_total, REAIS);
        CustomTableView.setCol(tb_dav_col_acrescTotal, Mdl_Col_davs.n_dve_acrescimo, REAIS);
        CustomTableView.setCol(tb_dav_col_ideDav, Mdl_Col_davs.i_dve_codigo);
        CustomTableView.setOrdenacaoData(tb_dav_col_data);
        // i_dve_conferido is stored as an integer flag (conferirDav writes 1), so the column text
        // is substituted with "Sim"/"Não" instead of showing the number.
        CustomTableView.substituirTextoColuna(tb_dav_col_conferido, "1", "Sim", "Não");
        
        tb_dav_col_itensSelecionados.setSortable(false);
        
        // The conferir button is enabled only when the selected row's flag is exactly 0. Any other
        // value disables it, which keeps a document from being conferred twice.
        tb_dav.setAcaoSelecionarItem(() -> {
            if(tb_dav.getItem().getInteger(Mdl_Col_davs.i_dve_conferido) == 0) 
                btn_conferirDav.setDisable(false);
            else
               btn_conferirDav.setDisable(true);
        });
        
        // atualizarTabela is registered here as the table's loader, together with the search label
        // and field, and tb_dav.reset in atualizarTela relies on this registration.
        tb_dav.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);
        
        Listavel.iniciarDoisCliquesTabelaSelecionar(tb_dav, btn_selecionar);
        
        // The totals are computed once at start-up. Afterwards, only atualizarTela recomputes
        // them.
        calcularTotais();
    }
    
    /**
     * Uses the same filters as the table plus the table's own conditions, but with no order, limit
     * or offset, so it returns all matching codes. On an SQL error it shows the message and
     * returns whatever was read before the failure, possibly an empty list.
     */
    private List<Integer> selecionarTudo(){
        List<Integer> listaDavs = new ArrayList<>();
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.i_dve_codigo ");
        query.append(getQuery());
        // The table's conditions are appended after the shared WHERE, so the thirteen positions
        // bound by getStatement keep their places.
        tb_dav.addWhere(query);
        
        try(PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try(ResultSet resultSet = statement.executeQuery()) {
                while(resultSet.next())
                    listaDavs.add(resultSet.getInt(1));
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ACESSAR_RECURSO, ex);
        }
        return listaDavs;
    }

    /**
     * The LEFT OUTER JOINs keep documents that have no card, seller, client or user row; their
     * columns come back null. Each optional filter takes its value twice: once as an on/off test
     * against 0 (or 2 for the conference flag) and once for the comparison.
     */
    private StringBuilder getQuery(){
        StringBuilder query = new StringBuilder();
        query.append("FROM davs A ");
        query.append("LEFT OUTER JOIN numeros_cartoes B ON A.i_dve_codigo_ncp = B.i_ncp_codigo ");
        query.append("LEFT OUTER JOIN tvendedores C ON A.i_dve_codigo_tve = C.ccodvendedor ");
        query.append("LEFT OUTER JOIN aclientes D ON A.i_dve_codigo_acl = D.ccodigo ");
        query.append("LEFT OUTER JOIN parametros E ON A.i_dve_codigo_usu = E.cusuariocod ");
        query.append("WHERE (? = 0 OR (A.i_dve_codigo_acl = ?)) ");
        query.append("AND (? = 0 OR (A.i_dve_codigo_tve = ?)) ");
        query.append("AND (? = 0 OR (A.i_dve_codigo_usu = ?)) ");
        // ?::date is a PostgreSQL cast from the bound text to a date. The date is compared only
        // when the flag placed before it is non-zero.
        query.append("AND (? = 0 OR (A.d_dve_data >= ?::date)) ");
        query.append("AND (? = 0 OR (A.d_dve_data <= ?::date)) ");
        // Rows are limited to those whose i_dve_codigo_tem equals the company code that
        // getStatement binds at position 11.
        query.append("AND (? = i_dve_codigo_tem) ");
        query.append("AND (? = 2 OR (A.i_dve_conferido = ?)) ");
        query.append("AND (coalesce(i_dve_faturada, 0) = 0) "); // Não traz Dav faturada
        query.append("AND (coalesce(i_dve_codigo_dve, 0) = 0) "); // Não traz Dav vinculada a outra Dav
        return query;
    }
    
    /**
     * Binds parameters 1 to 13 in the exact order of the placeholders in getQuery. Every id filter
     * is bound twice with the same value, for example client 15 gives 15 at positions 1 and 2, and
     * only rows with i_dve_codigo_acl 15 match.
     */
    private void getStatement(PreparedStatement statement) throws SQLException {
        // LocalDate.toString gives ISO year-month-day text, which the ::date cast in the query
        // accepts.
        String dataDe = dp_dataDe.getValue() == null ? "" : dp_dataDe.getValue().toString();
        String dataAte = dp_dataAte.getValue() == null ? "" : dp_dataAte.getValue().toString();
        
        int i = 1;
        statement.setInt(i++, tf_cliente.getValor()); 
        statement.setInt(i++, tf_cliente.getValor()); 
        statement.setInt(i++, tf_vendedor.getValor()); 
        statement.setInt(i++, tf_vendedor.getValor());
        statement.setInt(i++, tf_usuario.getValor()); 
        statement.setInt(i++, tf_usuario.getValor()); 
        // An empty date gets flag 0, which disables its range check. A null is bound for the
        // cast in that case, since an empty string cannot be cast to a date.
        statement.setInt(i++, dataDe.isEmpty() ? 0 : 1); 
        statement.setString(i++, dataDe.isEmpty() ? null : dataDe);
        statement.setInt(i++, dataAte.isEmpty() ? 0 : 1);
        statement.setString(i++, dataAte.isEmpty() ? null : dataAte); 
        // The company code comes from the Globais store rather than from any screen field, so the
        // user cannot change it here.
        statement.setInt(i++, Globais.getInteger(Glo.COD_EMPR)); 
        statement.setInt(i++, cb_conferida.getSelectedValue()); 
        statement.setInt(i++, cb_conferida.getSelectedValue());
    }
    
    /**
     * Rejects the filters only when both dates are set and the start date is after the end date. A
     * missing date passes, because getStatement then switches that range check off.
     */
    private boolean verificarFiltros() {        
        if((dp_dataDe.getValue() != null && dp_dataAte.getValue() != null) 
                && dp_dataDe.getValue().isAfter(dp_dataAte.getValue())) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Data inicial deve ser menor ou igual a data final.");            
            return false;
        }
        
        return true;
    }
    
    /**
     * In multi-selection mode the checkbox column appears only when a client is chosen, which
     * keeps checked rows tied to a single client. If the dates fail validation, the current rows
     * and totals are left unchanged.
     */
    private void atualizarTela() {
        if(permiteSelecaoMultipla)
            tb_dav_col_itensSelecionados.setVisible(tf_cliente.getValor() != 0);
        
        if (verificarFiltros()) {
            tb_dav.reset();
            calcularTotais();
        }
    }
    
    /**
     * The columns after SELECT and the keys passed to model.put are listed in the same order. Keep
     * the two lists aligned when adding or removing a column.
     */
    private void atualizarTabela() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.s_dve_numero, B.s_ncp_numero, A.i_dve_codigo_tem, A.i_dve_codigo_tse, A.d_dve_data, A.i_dve_codigo_acl, D.cnomecliente, ");
        query.append("A.n_dve_valor_total, A.i_dve_conferido, A.n_dve_desconto, A.n_dve_acrescimo_subtotal, A.n_dve_juros, A.i_dve_codigo_tve, C.cnomvendedor, ");
        query.append("A.i_dve_codigo_tfo, A.i_dve_coo_dav, A.n_dve_sub_total, A.n_dve_acrescimo, A.i_dve_codigo ");
        query.append(getQuery());
        
        // The table's clauses are appended in SQL order (WHERE conditions, ORDER BY, LIMIT,
        // OFFSET), and the semicolon goes last.
        tb_dav.addWhere(query);
        tb_dav.addOrderBy(query);
        tb_dav.getLimit(query);
        tb_dav.getOffset(query);
        query.append(";");
        // The table is cleared before the query runs, so a failed query leaves it empty rather
        // than showing stale rows.
        tb_dav.clear();
        try(PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try(ResultSet resultSet = statement.executeQuery()) {
                while(resultSet.next()) {
                    Model model = new Model(Mdl_Tables.davs);
                    model.put(resultSet, 
                            Mdl_Col_davs.s_dve_numero,
                            Mdl_Col_numeros_cartoes.s_ncp_numero,
                            Mdl_Col_davs.i_dve_codigo_tem,
                            Mdl_Col_davs.i_dve_codigo_tse,
                            Mdl_Col_davs.d_dve_data,
                            Mdl_Col_davs.i_dve_codigo_acl,
                            Mdl_Col_aclientes.cnomecliente,
                            Mdl_Col_davs.n_dve_valor_total,
                            Mdl_Col_davs.i_dve_conferido,
                            Mdl_Col_davs.n_dve_desconto,
                            Mdl_Col_davs.n_dve_acrescimo_subtotal,
                            Mdl_Col_davs.n_dve_juros,
                            Mdl_Col_davs.i_dve_codigo_tve,
                            Mdl_Col_tvendedores.cnomvendedor,
                            Mdl_Col_davs.i_dve_codigo_tfo,
                            Mdl_Col_davs.i_dve_coo_dav,
                            Mdl_Col_davs.n_dve_sub_total,
                            Mdl_Col_davs.n_dve_acrescimo,
                            Mdl_Col_davs.i_dve_codigo
                    );
                    
                    tb_dav.add(model);
                }
            }

            tb_dav.getSelectionModel().selectFirst();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ACESSAR_RECURSO, ex);
        }
        // With the checkbox column visible, the select button is enabled only when more than one
        // row is checked, so 0 or 1 checked rows keep it disabled. Otherwise it depends only on a
        // row being selected.
        if (tb_dav_col_itensSelecionados.isVisible())
            btn_selecionar.setEnable(tb_dav.getListaItensSelecionados().size() > 1);
        else btn_selecionar.setDisable(tb_dav.getItem() == null);
    }
    
    /**
     * Counts and sums every row matching the screen filters. It does not append tb_dav's
     * conditions, so the search text and paging do not affect these totals. With no matching rows,
     * sum is SQL NULL and ResultSet.getDouble reads it as 0, so the labels show 0 and 0.
     */
    private void calcularTotais() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT count(A.i_dve_codigo) AS numero, sum(A.n_dve_valor_total) AS total ");
        query.append(getQuery());
        query.append(";");
        
        try(PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try(ResultSet resultSet = statement.executeQuery()) {
                if(resultSet.next()) {                    
                    lb_numeroDav.setValor(resultSet.getInt("numero"));
                    lb_valorTotal.setValor(resultSet.getDouble("total"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void imprimir() {
        String dataDe = dp_dataDe.getValue() == null ? "" : dp_dataDe.getValue().toString();
        String dataAte = dp_dataAte.getValue() == null ? "" : dp_dataAte.getValue().toString();
        
        Map<String, Object> parametros = new HashMap<>();
        // Both the GCEMP value and COD_EMPR are sent to the report, under different parameter
        // names.
        parametros.put("gcemp", Globais.getInteger(Glo.GCEMP));
        parametros.put("codCliente", tf_cliente.getValor());
        parametros.put("codVendedor", tf_vendedor.getValor());
        parametros.put("codUsuario", tf_usuario.getValor());
        // An empty date is sent as 0 and a set date as DATA_JASPER text, which follows the same "0
        // disables the filter" convention as the SQL.
        parametros.put("dataDe", dataDe.isEmpty() ? 0 : Formatacao.DATA_JASPER.formata(dp_dataDe));
        parametros.put("dataAte", dataAte.isEmpty() ? 0 : Formatacao.DATA_JASPER.formata(dp_dataAte));
        parametros.put("dataDeShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataDe.getValue()));
        parametros.put("dataAteShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataAte.getValue()));
        parametros.put("codEmpresa", Globais.getInteger(Glo.COD_EMPR));
        parametros.put("conferencia", cb_conferida.getSelectedValue());
        OmmegaLog.debug(parametros);
        
        String relatorio = "";
        
        // TipoBotao is an enum, so these texts are set on constants shared across the whole
        // program and stay changed after this dialog closes.
        TipoBotao.CUSTOM_1.setTexto("Jato de Tinta");
        TipoBotao.CUSTOM_2.setTexto("Não Fiscal");
        
        switch(MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Escolha um relatório:", TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2)) {
            case CUSTOM_1:
                relatorio = "REC-DAVs-Emitidas";
                break;
            case CUSTOM_2:
                relatorio = "REC-DAVs-Emitidas-Nao-Fiscal";
                break;
            // Any other answer leaves relatorio as the empty string it started with.
            default: break;
        }
        
        // Report errors of any kind are caught and shown as a report generation error instead of
        // being passed up.
        try {
            FuncaoRelatorio.visualizarPDF(getStage(), relatorio, parametros);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_GERAR_RELATORIO, ex);
        }
    }
    
    /**
     * Opens DetalheDavController modally with the selected row's i_dve_codigo. Without a selected
     * row, it only shows a message.
     */
    private void detalhes() {
        if (tb_dav.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(NADA_SELECIONADO);
            return;
        }
        
        setTela(DetalheDavController.class, stage).showAndWait(
        tb_dav.getItem().getInteger(Mdl_Col_davs.i_dve_codigo));
    }
    
    /**
     * Asks for confirmation, then sets i_dve_conferido to 1 for the selected row's code. On
     * success it updates that row's model in memory and disables the button, so the table shows
     * the change without a requery. The totals are not recomputed.
     */
    private void conferirDav(){
        if (tb_dav.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(NADA_SELECIONADO);
            return;
        }
        
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja conferir a DAV " + tb_dav.getItem().getInteger(Mdl_Col_davs.s_dve_numero) + "?",
                TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM)
            return;
        
        String query = ("UPDATE davs SET i_dve_conferido = 1 WHERE i_dve_codigo = ?;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, tb_dav.getItem().getInteger(Mdl_Col_davs.i_dve_codigo));
            OmmegaLog.sql(statement);
            
            statement.execute();
            
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO)
                    .showAndWait("DAV conferida com sucesso.");
            
            // The in-memory model is updated to match the UPDATE, so that reselecting this row
            // keeps the conferir button disabled through the handler in iniciarTabelas.
            tb_dav.getItem().put(Mdl_Col_davs.i_dve_conferido, 1);
            btn_conferirDav.setDisable(true);
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ATUALIZAR_RECURSO, ex);
        }
    }

    /**
     * Only shows the not-implemented message; iniciarBotoes also keeps this button hidden.
     */
    private void liberarCartao() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(NAO_IMPLEMENTADO);
    }
    
    /**
     * The plain opening hides the select button and turns multi-selection off. The assignment
     * inside the call both clears the flag and passes false.
     */
    @Override
    public void show() {
        btn_selecionar.setVisible(false);
        tb_dav_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        super.show();
    }
    
    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false); 
        tb_dav_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        super.showAndWait();
    }
    
    /**
     * Picker mode for a single code: only the select button stays among the actions. The method
     * blocks until the window closes and then returns codRetorno as left by setCodRetorno.
     */
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        btn_imprimir.setVisible(false);
        btn_detalhes.setVisible(false);
        btn_liberarCartao.setVisible(false);
        btn_conferirDav.setVisible(false);
        tb_dav_col_itensSelecionados.setVisible(permiteSelecaoMultipla = false);
        super.showAndWait();
        return codRetorno;
    }
    
    /**
     * Picker mode for one or many codes. The checkbox column starts hidden even when
     * carga_multipla is true; atualizarTela shows it once a client filter is set. The method
     * returns arrayAux after the window closes.
     */
    public ArrayList<Integer> showAndWaitRetorno(boolean carga_multipla) {
        btn_selecionar.setVisible(true);
        btn_imprimir.setVisible(false);
        btn_detalhes.setVisible(false);
        btn_liberarCartao.setVisible(false);
        btn_conferirDav.setVisible(false);
        tb_dav_col_itensSelecionados.setVisible(false);
        
        permiteSelecaoMultipla = carga_multipla;
        super.showAndWait();
        
        return this.arrayAux;
    }
  
    /**
     * Stores the code and fills arrayAux. If no rows are checked or the checkbox column is hidden,
     * only this single code is added. Otherwise the checked codes are added only when they all
     * share one client, and on an SQL error nothing is added.
     */
    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
        
        if(tb_dav.getListaItensSelecionados().isEmpty() || !tb_dav_col_itensSelecionados.isVisible()) {
            this.arrayAux.add(codRetorno);
            return;
        }
        else{
            String codigos = "";
            // Builds a quoted IN list; for example, checked codes 5 and 9 become "'5','9'," and
            // then "'5','9'" once the next line removes the trailing comma. The list is known to
            // be non-empty at this point, so the substring cannot go negative.
            for(int aux : (List<Integer>) (List) tb_dav.getListaItensSelecionados())
                codigos = codigos + "\'" + aux + "\'" + ",";
            codigos = codigos.substring(0, codigos.length()-1);

            StringBuilder query = new StringBuilder();
            // Counts the distinct client codes among the checked documents. A count above 1 means
            // they belong to different clients.
            query.append("SELECT Count(*) FROM (");
            query.append("SELECT DISTINCT i_dve_codigo_acl FROM davs LEFT JOIN aclientes ON i_dve_codigo_acl = ccodigo ");
            query.append("WHERE i_dve_codigo IN (").append(codigos).append(")) AS a;");
            
            try(PreparedStatement statement = Conexao.get(query)) {
                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        // When the count is more than 1, only the warning is shown and arrayAux is
                        // left unchanged. A count of 1, or 0 when no rows match, adds every
                        // checked code.
                        if (resultSet.getInt(1) > 1)
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível mesclar DAVs de clientes diferentes.");
                        else
                            this.arrayAux.addAll(tb_dav.getListaItensSelecionados());
                    }
                }
            } catch(SQLException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ACESSAR_RECURSO, ex);
            }
        }
    }
}
