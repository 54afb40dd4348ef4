/*
 * Lists outgoing notes from asaidas joined to tnaturezaoperacao, filtered by date range, emitter,
 * client, seller, the current company, payment condition, operation type and billing validity, and
 * shows aggregate totals for the same filter. getWhere builds one WHERE clause and
 * setParametrosWhere binds its placeholders. Three queries share that pair, so the two must stay
 * in step: selecionarTudo returns every matching id, atualizarTabela loads one page of rows, and
 * calcularTotais sums all matching rows. The date, combo and lookup filters go through
 * resetTabela, which validates the dates, reloads the table behind a wait dialog and then
 * recomputes totals. From the listing the user can open one note, print a report, renegotiate one
 * note's installments, or send two or more marked notes of one client to invoice generation.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.clientes.faturas.GeracaoFaturaController;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxCondicaoPagto;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoOperacao;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class NotasVendasController extends Controller {
    @FXML
    private CustomDatePicker dp_dataDe;
    @FXML
    private CustomDatePicker dp_dataAte;
    @FXML
    private ComboBoxValor<String, Integer> cb_condicao;
    @FXML
    private ComboBoxValor<String, String> cb_operacao;
    @FXML
    private TextFieldValor<Integer> tf_codCliente;
    @FXML
    private MaterialButton btn_selecionaCliente;
    @FXML
    private LabelValor<String> lb_descCliente;
    @FXML
    private TextFieldValor<Integer> tf_emissor;
    @FXML
    private MaterialButton btn_emissor;
    @FXML
    private LabelValor<String> lb_emissor;
    @FXML
    private ComboBoxValor<String, String> cb_validaFaturamento;
    @FXML
    private TextFieldValor<Integer> tf_codVendedor;
    @FXML
    private MaterialButton btn_selecionaVendedor;
    @FXML
    private LabelValor<String> lb_descVendedor;
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;

    /**
     * Paged grid of notes. Rows are filled by atualizarTabela, and marked rows are tracked by
     * their cidesaidas id.
     */
    @FXML
    private CustomTableView<Model> tb_asaidas;

    @FXML
    private TableColumn<Model, Boolean> tb_asaidas_col_selecionada;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cemisaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cnotsaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cempresasaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cclisaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_nome_saidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_ctotsaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cdessaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_centsaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_caviaprsaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_csrisaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cidesaidas;

    /**
     * Summary labels written by calcularTotais. They cover every row matching the filters, not
     * just the loaded page.
     */
    @FXML
    private LabelValor<Integer> lb_totTransacoes;
    @FXML
    private LabelValor<Double> lb_valorDescontos;
    @FXML
    private LabelValor<Double> lb_valorTotal;
    @FXML
    private LabelValor<Double> lb_valorAcrescimos;
    @FXML
    private LabelValor<Double> lb_totalEntrada;
    @FXML
    private LabelValor<Double> lb_totalSaida;
    @FXML
    private LabelValor<Double> lb_ticketMedio;

    @FXML
    private MaterialButton btn_reparcelamento;
    @FXML
    private MaterialButton btn_gerarFatura;
    @FXML
    private MaterialButton btn_detalhes;
    @FXML
    private MaterialButton btn_imprimir;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Blocks the screen when the global parameter i_par_acessa_notas_pre_ret equals 1: it shows a
     * message and returns false. Any other value lets the screen open.
     */
    protected boolean verificacao() {
        if (Globais.getInteger(Glo.i_par_acessa_notas_pre_ret) == 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O usuário não tem permissão para acessar Notas Vendas.");
            return false;
        }

        return true;
    }

    @Override
    public void init() {
        setTitulo("Notas Vendas");

        // Ticket médio is only computed when the operation combo holds "S", as checked in
        // calcularTotais; otherwise the label shows zero.
        Utilitarios.setTooltip("Ticket Médio só pode ser calculado com tipo de operação 'Venda'", lb_ticketMedio);

        // The focus request is queued on the FX thread, so it runs after init has returned.
        Platform.runLater(dp_dataDe::requestFocus);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_reparcelamento, this::handleReparcelamento);
        addButton(btn_gerarFatura, this::handleGerarFatura);
        addButton(btn_detalhes, this::handleDetalheNF, KeyCode.F2);
        addButton(btn_imprimir, this::handleImprimir);
        addButtonSair(btn_sair);

        // Invoice generation stays hidden until a client code above zero is entered (see the
        // action at 172), because an invoice is built for one client.
        btn_gerarFatura.setVisible(false);

        // Both buttons start disabled. The table callbacks registered at 242-243 enable them once
        // the selection matches their rules.
        btn_reparcelamento.setDisable(true);
        btn_gerarFatura.setDisable(true);
    }

    @Override
    protected void iniciarTextFields() {
        // Zero means "no filter" for these codes: getWhere guards each with "0 = ? OR ...", so a 0
        // value disables that condition.
        tf_codCliente.setValor(0);
        tf_codVendedor.setValor(0);
        tf_emissor.setValor(0);
        tf_pesquisa.setValor("");

        // Example: entering client 15 makes the invoice button visible, and clearing back to 0
        // hides it again.
        tf_codCliente.setAction(() -> btn_gerarFatura.setVisible(tf_codCliente.getValor() > 0));
    }

    @Override
    protected void iniciarComponentes() {
        // The default range is the current month, which keeps the first load and totals at init
        // small and valid.
        dp_dataDe.setValue(DataWrapper.getInicioDoMes());
        dp_dataAte.setValue(DataWrapper.getFimDoMes());

        dp_dataDe.setAction(this::resetTabela);
        dp_dataAte.setAction(this::resetTabela);

        cb_condicao.getItems().addAll(ItemComboboxCondicaoPagto.values());
        cb_condicao.setValue(ItemComboboxCondicaoPagto.Todas);

        cb_operacao.getItems().addAll(ItemComboboxTipoOperacao.values());
        cb_operacao.setValue(ItemComboboxTipoOperacao.TODAS);

        // "0" is the "all" value matched by the "'0' = ?" guard in getWhere. "SIM" and "NAO" are
        // compared against ctranatureza.
        cb_validaFaturamento.add("Todos", "0");
        cb_validaFaturamento.add("Válidos", "SIM");
        cb_validaFaturamento.add("Inválidos", "NAO");
        cb_validaFaturamento.selectValue("0");

        cb_condicao.setAction(this::resetTabela);
        cb_operacao.setAction(this::resetTabela);
        cb_validaFaturamento.setAction(this::resetTabela);

        // Each lookup ties a code field, a search button and a description label together, with
        // resetTabela passed as the callback to run on change.
        TipoHandle.VENDEDOR.set(this::resetTabela, this, tf_codVendedor, btn_selecionaVendedor, lb_descVendedor);
        TipoHandle.CLIENTE.set(this::resetTabela, this, tf_codCliente, btn_selecionaCliente, lb_descCliente);
        TipoHandle.EMISSOR.set(this::resetTabela, this, tf_emissor, btn_emissor, lb_emissor);

        lb_valorDescontos.setFormatacao(Formatacao.REAIS);
        lb_valorTotal.setFormatacao(Formatacao.REAIS);
        lb_valorAcrescimos.setFormatacao(Formatacao.REAIS);
        lb_totalEntrada.setFormatacao(Formatacao.REAIS);
        lb_totalSaida.setFormatacao(Formatacao.REAIS);
        lb_ticketMedio.setFormatacao(Formatacao.REAIS);

        // Labels start at zero, because calcularTotais only overwrites them when the aggregate
        // query returns a row.
        lb_totTransacoes.setValor(0);
        lb_valorDescontos.setValor(0d);
        lb_valorTotal.setValor(0d);
        lb_valorAcrescimos.setValor(0d);
        lb_totalEntrada.setValor(0d);
        lb_totalSaida.setValor(0d);
        lb_ticketMedio.setValor(0d);
    }

    @Override
    protected void iniciarTabelas() {
        // The checkbox column is keyed on cidesaidas. selecionarTudo supplies the ids for
        // mark-all, and since it has no LIMIT/OFFSET it covers rows beyond the loaded page.
        tb_asaidas.setCol(tb_asaidas_col_selecionada, Mdl_Col_asaidas.cidesaidas, this::selecionarTudo);

        CustomTableView.setCol(tb_asaidas_col_cemisaidas, Mdl_Col_asaidas.cemisaidas);
        CustomTableView.setCol(tb_asaidas_col_cnotsaidas, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_asaidas_col_cempresasaidas, Mdl_Col_asaidas.cempresasaidas);
        CustomTableView.setCol(tb_asaidas_col_cclisaidas, Mdl_Col_asaidas.cclisaidas);
        CustomTableView.setCol(tb_asaidas_col_nome_saidas, Mdl_Col_asaidas.nome_saidas);
        CustomTableView.setCol(tb_asaidas_col_ctotsaidas, Mdl_Col_asaidas.ctotsaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_asaidas_col_cdessaidas, Mdl_Col_asaidas.cdessaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_asaidas_col_centsaidas, Mdl_Col_asaidas.centsaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_asaidas_col_caviaprsaidas, Mdl_Col_asaidas.caviaprsaidas);
        CustomTableView.setCol(tb_asaidas_col_csrisaidas, Mdl_Col_asaidas.csrisaidas);
        CustomTableView.setCol(tb_asaidas_col_cidesaidas, Mdl_Col_asaidas.cidesaidas);

        CustomTableView.substituirTextoColuna(tb_asaidas_col_caviaprsaidas, "V", "A Vista", "A Prazo");

        tb_asaidas_col_selecionada.setSortable(false);
        tb_asaidas_col_caviaprsaidas.setSortable(false);

        tb_asaidas.setAlinhamentoManual(tb_asaidas_col_cemisaidas, Pos.CENTER);
        tb_asaidas.setAlinhamentoManual(tb_asaidas_col_caviaprsaidas, Pos.CENTER);

        // Focusing rows drives the renegotiation button, which needs exactly one marked note;
        // marking rows drives the invoice button, which needs at least two.
        tb_asaidas.setAcaoSelecionarItem(this::controleBotaoReparcelamento);
        tb_asaidas.setFuncaoMarcarItem(this::controleBotaoGerarFatura);

        // Registers atualizarTabela as the table's loader, along with the search label and field
        // that feed the table's extra WHERE conditions.
        tb_asaidas.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        // Totals are computed once with the default filters so the labels match the first listing.
        calcularTotais();
    }

    /**
     * Returns an empty list, after the date message, when the filter is invalid. On a SQL error it
     * shows the exception and returns whatever ids were read before the failure.
     */
    private List<Integer> selecionarTudo() {
        List<Integer> lista_codigos = new ArrayList<>();
        
        if (!verificarParametros()) {
            return lista_codigos;
        }

        StringBuilder query = new StringBuilder();

        query.append("SELECT cidesaidas FROM asaidas ");
        query.append("INNER JOIN tnaturezaoperacao ON i_asa_codigo_tna = i_tna_codigo_operacao ");
        query.append(getWhere());

        // The table's own search conditions and ordering are appended after getWhere's clause.
        // Placing them before the final ";" keeps WHERE, then ORDER BY, in valid order.
        tb_asaidas.addWhere(query);
        tb_asaidas.addOrderBy(query);

        query.append(";");

        // Statement and result set are closed by try-with-resources even when binding or reading
        // throws.
        try (PreparedStatement statement = Conexao.get(query)) {
            setParametrosWhere(statement);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    lista_codigos.add(resultSet.getInt(1));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        return lista_codigos;
    }

    /**
     * Reloads one page of rows for the current filters, search text, ordering, limit and offset.
     * An invalid date range leaves the table as it was.
     */
    private void atualizarTabela() {
        if (!verificarParametros()) {
            return;
        }

        // The table is cleared before querying, so a SQL error leaves it empty rather than showing
        // stale rows.
        tb_asaidas.clear();

        StringBuilder query = new StringBuilder();

        query.append("SELECT cemisaidas, cnotsaidas, cempresasaidas, cclisaidas, nome_saidas, ctotsaidas, ");
        query.append("cdessaidas, centsaidas, caviaprsaidas, csrisaidas, cidesaidas ");
        query.append("FROM asaidas ");
        query.append("INNER JOIN tnaturezaoperacao ON i_asa_codigo_tna = i_tna_codigo_operacao ");
        query.append(getWhere());

        tb_asaidas.addWhere(query);
        tb_asaidas.addOrderBy(query);
        tb_asaidas.getLimit(query);
        tb_asaidas.getOffset(query);

        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            setParametrosWhere(statement);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row becomes an asaidas Model holding the eleven selected columns, which
                    // the column bindings in iniciarTabelas read.
                    Model model = new Model(Mdl_Tables.asaidas);
                    model.put(resultSet, Mdl_Col_asaidas.cemisaidas, Mdl_Col_asaidas.cnotsaidas,
                            Mdl_Col_asaidas.cempresasaidas, Mdl_Col_asaidas.cclisaidas, Mdl_Col_asaidas.nome_saidas,
                            Mdl_Col_asaidas.ctotsaidas, Mdl_Col_asaidas.cdessaidas, Mdl_Col_asaidas.centsaidas,
                            Mdl_Col_asaidas.caviaprsaidas, Mdl_Col_asaidas.csrisaidas, Mdl_Col_asaidas.cidesaidas);

                    tb_asaidas.add(model);
                }
            }

            // The first row is selected and details is disabled on an empty result, because
            // handleDetalheNF reads the selected item's id.
            tb_asaidas.getSelectionModel().selectFirst();
            btn_detalhes.setDisable(tb_asaidas.getItems().isEmpty());
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Produces 17 placeholders. Each optional filter is written as "0 = ? OR column = ?" and takes
     * the same value twice, so 0 (or "0" for the string filters) turns it off. The emitter filter
     * compares csrisaidas. The date bounds are inclusive and cast with ::date from ISO strings.
     */
    private StringBuilder getWhere() {
        StringBuilder condicao = new StringBuilder();

        condicao.append("WHERE ");
        condicao.append("(cemisaidas >= ?::date AND cemisaidas <= ?::date) ");
        condicao.append("AND (0 = ? OR csrisaidas = ?) ");
        condicao.append("AND (0 = ? OR cclisaidas = ?) ");
        condicao.append("AND (0 = ? OR cvensaidas = ?) ");
        condicao.append("AND (0 = ? OR cempresasaidas = ?) ");
        // Payment condition uses three placeholders bound to the same value. With 2: "0 = 2" is
        // false and "1 = 2" is false, while "2 = 2 AND caviaprsaidas = 'P'" keeps only 'P' notes.
        // With 1 only 'V' notes remain, and 0 keeps all.
        condicao.append("AND (0 = ? OR (1 = ? AND caviaprsaidas = 'V') OR (2 = ? AND caviaprsaidas = 'P')) ");
        condicao.append("AND ('0' = ? OR ctpvnatureza = ?) ");
        condicao.append("AND ('0' = ? OR ctranatureza = ?) ");

        return condicao;
    }

    /**
     * Binding order must match getWhere exactly: dates, emitter, client, seller, company, three
     * condition slots, operation, then validity. That is indexes 1 to 17. Both date pickers must
     * be non-null, because toString is called on them.
     */
    private void setParametrosWhere(PreparedStatement statement) throws SQLException {
        int i = 1;

        statement.setString(i++, dp_dataDe.getValue().toString());
        statement.setString(i++, dp_dataAte.getValue().toString());
        statement.setInt(i++, tf_emissor.getValor());
        statement.setInt(i++, tf_emissor.getValor());
        statement.setInt(i++, tf_codCliente.getValor());
        statement.setInt(i++, tf_codCliente.getValor());
        statement.setInt(i++, tf_codVendedor.getValor());
        statement.setInt(i++, tf_codVendedor.getValor());
        // The company comes from the global GCEMP value, not from a screen field; a value of 0
        // would drop the company filter.
        statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
        statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
        statement.setInt(i++, cb_condicao.getSelectedValue());
        statement.setInt(i++, cb_condicao.getSelectedValue());
        statement.setInt(i++, cb_condicao.getSelectedValue());
        statement.setString(i++, cb_operacao.getSelectedValue());
        statement.setString(i++, cb_operacao.getSelectedValue());
        statement.setString(i++, cb_validaFaturamento.getSelectedValue());
        statement.setString(i++, cb_validaFaturamento.getSelectedValue());
    }

    private void resetTabela() {
        if (verificarParametros()) {
            // tb_asaidas.reset runs inside a modal wait dialog. showAndWait blocks here until it
            // finishes, so refresh and totals see the reloaded data.
            ExecutaMetodoThreadController executaMetodoThreadController = setTela(ExecutaMetodoThreadController.class, stage);
            executaMetodoThreadController.setMetodo(tb_asaidas::reset, "Aguarde");
            executaMetodoThreadController.showAndWait();

            tb_asaidas.refresh();

            calcularTotais();
        }
    }

    /**
     * The null check comes first so that isAfter is never called on a missing date. Equal start
     * and end dates are accepted.
     */
    private boolean verificarParametros() {
        if (dp_dataDe.getValue() == null || dp_dataAte.getValue() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("As datas devem estar preenchidas.");
            return false;
        }

        if (dp_dataDe.getValue().isAfter(dp_dataAte.getValue())) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Data inicial deve ser menor ou igual a data final.");
            return false;
        }

        return true;
    }

    /**
     * Aggregates every matching row, with no limit, including the table's search conditions. No
     * ORDER BY is added because a single aggregate row needs none.
     */
    private void calcularTotais() {
        StringBuilder query = new StringBuilder();

        query.append("SELECT Count(*) AS totTransacoes, ");
        query.append("Sum(ctotsaidas) AS totalVendas, ");
        query.append("Sum(cdessaidas) AS totalDescontos, ");
        query.append("Sum(cacrsaidas + cacesosaidas) AS totalAcrescimos, ");
        // CASE without ELSE yields NULL for other ctessaidas values, and Sum ignores NULLs. So
        // entries and exits each total only their own 'E' or 'S' rows.
        query.append("Sum(CASE WHEN ctessaidas = 'E' THEN ctotsaidas END) AS totalEntradas, ");
        query.append("Sum(CASE WHEN ctessaidas = 'S' THEN ctotsaidas END) AS totalSaidas ");
        query.append("FROM asaidas ");
        query.append("INNER JOIN tnaturezaoperacao ON i_asa_codigo_tna = i_tna_codigo_operacao ");
        query.append(getWhere());

        tb_asaidas.addWhere(query);

        try (PreparedStatement statement = Conexao.get(query)) {
            setParametrosWhere(statement);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                // An aggregate without GROUP BY returns one row even when nothing matches. The
                // sums are then NULL, which getDouble reads as 0, and the count is 0.
                if (resultSet.next()) {
                    lb_totTransacoes.setValor(resultSet.getInt("totTransacoes"));
                    lb_valorTotal.setValor(resultSet.getDouble("totalVendas"));
                    lb_valorDescontos.setValor(resultSet.getDouble("totalDescontos"));
                    lb_valorAcrescimos.setValor(resultSet.getDouble("totalAcrescimos"));
                    lb_totalEntrada.setValor(resultSet.getDouble("totalEntradas"));
                    lb_totalSaida.setValor(resultSet.getDouble("totalSaidas"));

                    // Example: totalVendas 1500.00 over 3 transactions with operation "S" gives a
                    // ticket of 500.00. Any other operation, or a zero total or count, shows 0.
                    if (resultSet.getDouble("totalVendas") > 0 && resultSet.getDouble("totTransacoes") > 0
                            && cb_operacao.getSelectedValue().equals("S")) {
                        lb_ticketMedio.setValor(resultSet.getDouble("totalVendas") / resultSet.getDouble("totTransacoes"));
                    } else {
                        lb_ticketMedio.setValor(0d);
                    }
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Uses the first marked id; the button is only enabled with exactly one marked note. It first
     * counts installments still unpaid (CDpaDupli 0 or NULL) and not linked to an invoice. Only if
     * some exist does it check for earlier renegotiation and open the renegotiation screen.
     */
    private void handleReparcelamento() {
        int cidesaidas = tb_asaidas.getListaItensSelecionados().get(0);

        StringBuilder query = new StringBuilder();

        query.append("SELECT Count(*) AS n_duplicatas FROM asduplicatas ");
        query.append("WHERE (CDpaDupli = 0 OR CDpaDupli IS NULL) AND i_asd_codigo_afat IS NULL AND CIsaDupli = ");
        query.append(cidesaidas);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next() && resultSet.getInt("n_duplicatas") > 0) {
                    // The same builder is emptied and reused for the second query.
                    query.delete(0, query.length());

                    query.append("SELECT Count(*) AS reparceladas FROM asduplicatas ");
                    query.append("WHERE i_asd_repacelamento = 1 AND CIsaDupli = ");
                    query.append(cidesaidas);
                    query.append(";");
                    
                    try (PreparedStatement statement2 = Conexao.get(query)) {
                        OmmegaLog.sql(statement2);
                        
                        try (ResultSet resultSet2 = statement2.executeQuery()) {
                            boolean executar = true;

                            // Notes already having installments flagged i_asd_repacelamento = 1
                            // need an explicit "Sim" from the user. Any other answer cancels
                            // without opening the screen.
                            if (resultSet2.next() && resultSet2.getInt("reparceladas") > 0) {
                                executar = MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Esta nota já possui reparcelamento. Deseja continuar?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM;
                            }

                            if (executar) {
                                ListaDuplicatasReparcelamentoController ldrController = setTela(ListaDuplicatasReparcelamentoController.class, stage);
                                ldrController.setSaida(cidesaidas);
                                ldrController.showAndWait();
                            }
                        }
                    }
                } else {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Não existe valor a ser reparcelado ou já existe fatura destas duplicatas.");
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Passes the client code and every marked id to the invoice screen. Does nothing when nothing
     * is marked.
     */
    private void handleGerarFatura() {
        if (!tb_asaidas.getListaItensSelecionados().isEmpty()) {
            setTela(GeracaoFaturaController.class, stage)
                    .showAndWait(tf_codCliente.getValor(), tb_asaidas.getListaItensSelecionados());
        }
    }

    /**
     * Opens the focused row's note, not the marked ones, using its cidesaidas id.
     */
    private void handleDetalheNF() {
        setTela(ConsultaNFSaidaController.class, stage)
                .showAndWait(tb_asaidas.getItem().getInteger(Mdl_Col_asaidas.cidesaidas));
    }

    /**
     * Builds report parameters from the same filter controls as the SQL, using the combo items'
     * underlying codes. The table's search text is not among them.
     */
    private void handleImprimir() {
        if (tb_asaidas.getItems() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        Map<String, Object> parametros = new HashMap<>();

        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        // Dates are sent twice: once in the report's query format from the picker, and once as
        // dd/MM/yyyy text for display.
        parametros.put("dataDe", Formatacao.DATA_JASPER.formata(dp_dataDe));
        parametros.put("dataAte", Formatacao.DATA_JASPER.formata(dp_dataAte));
        parametros.put("dataDeShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataDe.getValue()));
        parametros.put("dataAteShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataAte.getValue()));
        parametros.put("codEmissor", tf_emissor.getValor());
        parametros.put("codVendedor", tf_codVendedor.getValor());
        parametros.put("codCliente", tf_codCliente.getValor());
        parametros.put("tipoOperacao", cb_operacao.getValue().getValue());
        parametros.put("condPagto", cb_condicao.getValue().getValue());
        parametros.put("tranValidaFaturamento", cb_validaFaturamento.getValue().getValue());

        try {
            FuncaoRelatorio.visualizarPDF(stage, "CLI-Notas-Vendas", parametros);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Enabled only when exactly one note is marked, since renegotiation works on a single note's
     * installments.
     */
    private void controleBotaoReparcelamento() {
        btn_reparcelamento.setDisable(tb_asaidas.getListaItensSelecionados().size() != 1);
    }

    /**
     * Enabled only when two or more notes are marked. With 0 or 1 marked it stays disabled.
     */
    private void controleBotaoGerarFatura() {
        btn_gerarFatura.setDisable(tb_asaidas.getListaItensSelecionados().size() < 2);
    }
}
