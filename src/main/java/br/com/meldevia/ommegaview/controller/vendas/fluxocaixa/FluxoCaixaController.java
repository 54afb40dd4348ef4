/*
 * Drives a cash-flow screen that lists account history rows for one date and shows the day's
 * credit, debit and balance totals, with buttons that open add, edit, withdrawal, transfer,
 * summary, audit and receipt screens. Changing the date or the operator runs
 * atualizarTabelaETotais, which resets the main table (its registered loader is atualizarTabela)
 * and then reruns calcularTotais. The main list and the totals share one filter: getWhere writes
 * ten placeholders and getStatement binds ten values in the same order, so the two must change
 * together. Integer settings read from Globais decide what is visible, editable and counted. A
 * second tab lists the lines that share the selected row's transaction id.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_acontas;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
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
import java.time.LocalDate;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Overrides the Controller setup hooks (init, iniciarBotoes, iniciarTextFields,
 * iniciarComponentes, iniciarTabelas) and keeps no state of its own beyond the injected controls.
 * The date picker, the operator field and the selected row of tb_tabela are read by every query
 * and handler.
 */
public class FluxoCaixaController extends Controller {

    @FXML
    private CustomDatePicker dp_data;

    @FXML
    private Label label_saldo_anterior;

    @FXML
    private LabelValor<Double> lb_saldo_anterior;

    /**
     * Shows either "Todas" or the configured account's code and name. Its value is passed on to
     * the summary screens.
     */
    @FXML
    private LabelValor<String> lb_conta;

    /**
     * Operator filter. A value of 0 matches every operator in getWhere, because "? = 0" is then
     * true.
     */
    @FXML
    private TextFieldValor<Integer> tf_operador;

    @FXML
    private MaterialButton btn_operador;

    @FXML
    private Label lb_operador;

    @FXML
    private MaterialButton btn_transferencia;

    @FXML
    private MaterialButton btn_sangria;

    @FXML
    private LabelValor<String> lb_pesquisa;

    @FXML
    private TextFieldValor<String> tf_pesquisa;

    /**
     * Main list. Most handlers act on its selected item and refuse to run when nothing is
     * selected.
     */
    @FXML
    private CustomTableView<Model> tb_tabela;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_n_trans;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_emp;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_op;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_nome_favorecido;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_descricao;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_observacao;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_valor_credito;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_valor_debito;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_nome_categoria;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_codigo_banco;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_hora_cadastro;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_hora_atualizacao;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_documento;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_data_pre;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_nome_conta;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_tipo_lanc;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_tipo_categoria;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_ide_saidas;

    @FXML
    private TableColumn<Model, String> tb_tabela_col_ide_historico_ahcontas;

    @FXML
    private TabPane tabPane;

    @FXML
    private Tab tab1;

    /**
     * Holds the payment-detail tables. iniciarComponentes takes it out of its TabPane, and it is
     * the only tab whose selection loads those tables.
     */
    @FXML
    private Tab tab2;

    @FXML
    private Label lb_pesquisa_forma_pagto_digitado;

    @FXML
    private TextField tf_pesquisa_forma_pagto_digitado;

    /**
     * Shows the transaction id of the selected main row, or "0" when no row is selected.
     */
    @FXML
    private Label lb_transacao;

    @FXML
    private CustomTableView<Model> tb_forma_pagto_digitado;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_digitado_col_emp;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_digitado_col_nome_favorecido;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_digitado_col_descricao;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_digitado_col_observacao;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_digitado_col_credito;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_digitado_col_debito;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_digitado_col_transacao;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_digitado_col_codigo_conta;

    @FXML
    private Label lb_pesquisa_forma_pagto_automatico;

    @FXML
    private TextField tf_pesquisa_forma_pagto_automatico;

    @FXML
    private CustomTableView<Model> tb_forma_pagto_automatico;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_automatico_col_emp;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_automatico_col_nome_favorecido;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_automatico_col_descricao;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_automatico_col_observacao;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_automatico_col_credito;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_automatico_col_debito;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_automatico_col_transacao;

    @FXML
    private TableColumn<Model, String> tb_forma_pagto_automatico_col_codigo_conta;

    @FXML
    private Label label_total_debitos;

    @FXML
    private LabelValor<Double> lb_total_debitos;

    @FXML
    private Label label_total_creditos;

    @FXML
    private LabelValor<Double> lb_total_creditos;

    @FXML
    private Label label_saldo_atual;

    @FXML
    private LabelValor<Double> lb_saldo_atual;

    @FXML
    private MaterialButton btn_auditoria;

    @FXML
    private MaterialButton btn_incluir;

    @FXML
    private MaterialButton btn_alterar;

    @FXML
    private MaterialButton btn_excluir;

    @FXML
    private MaterialButton btn_fluxo;

    @FXML
    private MaterialButton btn_resumo;

    @FXML
    private MaterialButton btn_resumo_det;

    @FXML
    private MaterialButton btn_imprime_recibo;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Starts the screen on the date held by DataWrapper. That date then feeds every query through
     * getStatement.
     */
    @Override
    public void init() {
        setTitulo("Fluxo de Caixa");
        dp_data.setValue(DataWrapper.get().dataAtual);
    }

    /**
     * Access is refused when ACE_FLUX is 0 or vis_movi_front is 2. With ACE_FLUX 0, getWhere's
     * access clause would match no row anyway, because only 1, 2 and 3 pass it.
     */
    protected boolean verificacao() {
        if (Globais.getInteger(Glo.ACE_FLUX) == 0 || Globais.getInteger(Glo.vis_movi_front) == 2) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Sem permissão para acessar o Fluxo Caixa.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Binds each button to its handler and function key. F12 and ESC both close the screen.
     */
    @Override
    protected void iniciarBotoes() {
        addButton(btn_sangria, () -> handleSangria(), KeyCode.F2);
        // The flow button only shows a "not implemented" message and is hidden below. The enable
        // and disable calls elsewhere still change its state.
        addButton(btn_fluxo, () -> MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO), KeyCode.F3);
        addButton(btn_resumo, () -> handleResumo(), KeyCode.F4);
        addButton(btn_resumo_det, () -> handleResumoDetalhado(), KeyCode.F5);
        addButton(btn_incluir, () -> handleIncluir(), KeyCode.F6);
        addButton(btn_alterar, () -> handleAlterar(), KeyCode.F7);
        addButton(btn_excluir, () -> handleExcluir(), KeyCode.F8);
        addButton(btn_transferencia, () -> handleTransferencia(), KeyCode.F9);
        addButton(btn_imprime_recibo, () -> handleImprimeRecibo(), KeyCode.F10);
        addButton(btn_auditoria, () -> handleAuditoria(), KeyCode.F11);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        btn_fluxo.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        // Wires the operator field, its search button and its name label to the USUARIO handle,
        // with atualizarTabelaETotais as the callback that refreshes the list and totals.
        TipoHandle.USUARIO.set(this::atualizarTabelaETotais, this, tf_operador, btn_operador, lb_operador);
        tf_pesquisa.setValor("");
        // Starts at 0, meaning all operators, unless the ver_flu block below replaces it.
        tf_operador.setValor(0);
        // When ver_flu is 0, the field's action turns an empty (0) operator into the logged-in
        // OPERADOR and looks it up. The action is run once right away, so the screen opens
        // filtered to that operator. For example, OPERADOR 12 turns 0 into 12.
        if (Globais.getInteger(Glo.ver_flu) == 0) {
            tf_operador.setAction(() -> {
                if (tf_operador.getValor() == 0) {
                    tf_operador.setValor(Globais.getInteger(Glo.OPERADOR));
                    tf_operador.getChamaBanco();
                }
            });
            tf_operador.getAction().executar();
        }

        // Choosing another operator is allowed only when the setting is exactly 1. Any other value
        // locks the field and its button.
        if (Globais.getInteger(Glo.i_par_permite_selec_usu_flu) == 1) {
            tf_operador.setDisable(false);
            btn_operador.setDisable(false);
        } else {
            tf_operador.setDisable(true);
            btn_operador.setDisable(true);
        }

    }

    @Override
    protected void iniciarComponentes() {
        // The listener fires when tab2 is selected and again when it is deselected. Both times it
        // reloads the detail tables for the current main row.
        tab2.setOnSelectionChanged(event -> attFormaPagto());
        tab2.getTabPane().getTabs().remove(tab2);
        dp_data.setAction(this::atualizarTabelaETotais);
        // The date can be changed only when the setting is 1. Otherwise the screen stays on the
        // date set in init.
        dp_data.setDisable(Globais.getInteger(Glo.i_par_permite_acessar_fluxo_outras_datas) == 1 ? false : true);
        lb_total_debitos.setFormatacao(Formatacao.REAIS);
        lb_total_creditos.setFormatacao(Formatacao.REAIS);
        lb_saldo_atual.setFormatacao(Formatacao.REAIS);
        lb_saldo_anterior.setFormatacao(Formatacao.REAIS);
        // carregaNomeConta runs only when not every account is visible. In that case getWhere also
        // limits rows to the default account through cta_padrao_front.
        lb_conta.setText(Globais.getInteger(Glo.i_par_permite_ver_todas_contas) == 1 ? "Todas" : carregaNomeConta());
        tab1.setText(Globais.getInteger(Glo.i_par_cta_visualiza_front) == 0 ? "Forma Pagto" : "Automático");

        // Hiding the previous-balance label also makes calcularTotais skip the previous-balance
        // query, because that query requires SAL_ANT 0 and a visible label.
        if (Globais.getInteger(Glo.SAL_ANT) == 1) {
            label_saldo_anterior.setVisible(false);
            lb_saldo_anterior.setVisible(false);
        }

        // Access levels 2 and 3 hide every balance and total and disable the category summary.
        // Hiding lb_saldo_anterior here also stops calcularTotais from querying the previous
        // balance.
        if (Globais.getInteger(Glo.ACE_FLUX) == 2 || Globais.getInteger(Glo.ACE_FLUX) == 3) {
            label_saldo_anterior.setVisible(false);
            lb_saldo_anterior.setVisible(false);
            label_saldo_atual.setVisible(false);
            lb_saldo_atual.setVisible(false);
            label_total_creditos.setVisible(false);
            lb_total_creditos.setVisible(false);
            label_total_debitos.setVisible(false);
            lb_total_debitos.setVisible(false);
            btn_resumo.setDisable(true);
        }

        // vis_movi_front 1 keeps only the first tab and 2 keeps only the second. verificacao
        // refuses the screen for 2.
        if (Globais.getInteger(Glo.vis_movi_front) == 1) {
            tabPane.getTabs().remove(tab2);
        }
        if (Globais.getInteger(Glo.vis_movi_front) == 2) {
            tabPane.getTabs().remove(tab1);
        }
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_tabela_col_n_trans, Mdl_Col_ahcontas.i_ahc_ide_transacao_fin);
        CustomTableView.setCol(tb_tabela_col_emp, Mdl_Col_ahcontas.ccodigoemprehistorico);
        CustomTableView.setCol(tb_tabela_col_op, Mdl_Col_ahcontas.copcahis);
        CustomTableView.setCol(tb_tabela_col_nome_favorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_tabela_col_descricao, Mdl_Col_ahcontas.cdescricaohistorico);
        CustomTableView.setCol(tb_tabela_col_observacao, Mdl_Col_ahcontas.cobservacaohistorico);
        CustomTableView.setCol(tb_tabela_col_valor_credito, Mdl_Col_ahcontas.cvalorcreditohistorico);
        CustomTableView.setCol(tb_tabela_col_valor_debito, Mdl_Col_ahcontas.cvalordebitohistorico);
        CustomTableView.setCol(tb_tabela_col_nome_categoria, Mdl_Col_acategoria.cnomecategoria);
        CustomTableView.setCol(tb_tabela_col_codigo_banco, Mdl_Col_ahcontas.cbanhis);
        CustomTableView.setCol(tb_tabela_col_hora_cadastro, Mdl_Col_ahcontas.chocahis);
        CustomTableView.setCol(tb_tabela_col_hora_atualizacao, Mdl_Col_ahcontas.choathis);
        CustomTableView.setCol(tb_tabela_col_documento, Mdl_Col_ahcontas.cdocumentohistorico);
        CustomTableView.setCol(tb_tabela_col_data_pre, Mdl_Col_ahcontas.cdataprehistorico);
        CustomTableView.setCol(tb_tabela_col_nome_conta, Mdl_Col_acontas.cnomeconta);
        CustomTableView.setCol(tb_tabela_col_tipo_lanc, Mdl_Col_ahcontas.ctipolanc);
        CustomTableView.setCol(tb_tabela_col_tipo_categoria, Mdl_Col_acategoria.ctipocategoria);
        CustomTableView.setCol(tb_tabela_col_ide_saidas, Mdl_Col_ahcontas.cidesaivenhist);
        CustomTableView.setCol(tb_tabela_col_ide_historico_ahcontas, Mdl_Col_ahcontas.idhistorico);
        // Registers atualizarTabela as the table's loader, with its own search label and field.
        // The cast picks the functional interface that takes no arguments.
        tb_tabela.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        CustomTableView.setCol(tb_forma_pagto_digitado_col_emp, Mdl_Col_ahcontas.ccodigoemprehistorico);
        CustomTableView.setCol(tb_forma_pagto_digitado_col_nome_favorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_forma_pagto_digitado_col_descricao, Mdl_Col_ahcontas.cdescricaohistorico);
        CustomTableView.setCol(tb_forma_pagto_digitado_col_observacao, Mdl_Col_ahcontas.cobservacaohistorico);
        CustomTableView.setCol(tb_forma_pagto_digitado_col_credito, Mdl_Col_ahcontas.cvalorcreditohistorico);
        CustomTableView.setCol(tb_forma_pagto_digitado_col_debito, Mdl_Col_ahcontas.cvalordebitohistorico);
        CustomTableView.setCol(tb_forma_pagto_digitado_col_transacao, Mdl_Col_ahcontas.i_ahc_ide_transacao_fin);
        CustomTableView.setCol(tb_forma_pagto_digitado_col_codigo_conta, Mdl_Col_ahcontas.ccodigocontahistorico);
        // Each detail table gets its own loader and search field. Both loaders read the selected
        // row of tb_tabela.
        tb_forma_pagto_digitado.set((CustomTableViewPai._CustomTableViewFuncao) this::attFormaPagtoDigitado, lb_pesquisa_forma_pagto_digitado, tf_pesquisa_forma_pagto_digitado);

        CustomTableView.setCol(tb_forma_pagto_automatico_col_emp, Mdl_Col_ahcontas.ccodigoemprehistorico);
        CustomTableView.setCol(tb_forma_pagto_automatico_col_nome_favorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_forma_pagto_automatico_col_descricao, Mdl_Col_ahcontas.cdescricaohistorico);
        CustomTableView.setCol(tb_forma_pagto_automatico_col_observacao, Mdl_Col_ahcontas.cobservacaohistorico);
        CustomTableView.setCol(tb_forma_pagto_automatico_col_credito, Mdl_Col_ahcontas.cvalorcreditohistorico);
        CustomTableView.setCol(tb_forma_pagto_automatico_col_debito, Mdl_Col_ahcontas.cvalordebitohistorico);
        CustomTableView.setCol(tb_forma_pagto_automatico_col_transacao, Mdl_Col_ahcontas.i_ahc_ide_transacao_fin);
        CustomTableView.setCol(tb_forma_pagto_automatico_col_codigo_conta, Mdl_Col_ahcontas.ccodigocontahistorico);
        tb_forma_pagto_automatico.set((CustomTableViewPai._CustomTableViewFuncao) this::attFormaPagtoAutomatico, lb_pesquisa_forma_pagto_automatico, tf_pesquisa_forma_pagto_automatico);
        // Fills the totals once at setup, before the user changes the date or the operator.
        calcularTotais();
    }

    /**
     * Builds the shared filter. Its ten placeholders, in order, are: operator twice, the
     * all-accounts flag, the default account, the company twice, the date, and ACE_FLUX three
     * times. comparacao_data is pasted into the SQL text; here it is "=" for the day's rows and
     * "<" for the previous balance. The access clause keeps every row for levels 1 and 3, and for
     * level 2 only rows with ctipolanc 0 and origin 'F'. For example, with ACE_FLUX 2 it reduces
     * to "(2 = 2 AND ctipolanc = 0 AND COrigemCadastro = 'F')". Only tipo_conta 1 rows with
     * csaldofavorecido 0 are kept.
     */
    private StringBuilder getWhere(String comparacao_data) {
        StringBuilder where = new StringBuilder();
        where.append("WHERE ((? = 0 OR (copcahis = ?)) AND (? = 1 OR (CCodigoContaHistorico = ?))) ");
        where.append("AND (? = 0 OR (? = CCodigoEmpreHistorico)) ");
        where.append("AND (tipo_conta = 1 AND CDataHistorico ").append(comparacao_data).append(" ?::date) ");
        where.append("AND (? = 1 OR (? = 2 AND ctipolanc = 0 AND COrigemCadastro = 'F') OR ? = 3) ");
        where.append("AND csaldofavorecido = 0 ");
        return where;
    }

    /**
     * Must bind in exactly the order of getWhere's placeholders. The date goes in as
     * LocalDate.toString(), ISO yyyy-MM-dd, which the "?::date" cast reads. If a setter throws,
     * the error is shown and the remaining parameters are left unset. A null date would throw
     * NullPointerException, which this catch does not handle.
     */
    private void getStatement(PreparedStatement statement) {
        int i = 1;
        try {
            statement.setInt(i++, tf_operador.getValor());
            statement.setInt(i++, tf_operador.getValor());
            statement.setInt(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            statement.setInt(i++, Globais.getInteger(Glo.cta_padrao_front));
            statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
            statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
            statement.setString(i++, dp_data.getValue().toString());
            statement.setInt(i++, Globais.getInteger(Glo.ACE_FLUX));
            statement.setInt(i++, Globais.getInteger(Glo.ACE_FLUX));
            statement.setInt(i++, Globais.getInteger(Glo.ACE_FLUX));
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Called after every change of date or operator and after dialogs that can add or change
     * entries, so the list and the totals always come from the same filter values.
     */
    private void atualizarTabelaETotais() {
        tb_tabela.reset();
        calcularTotais();
    }

    /**
     * The LEFT OUTER JOIN keeps history rows with no matching asaidas row. The inner joins drop
     * rows whose account, category or favorecido is missing. The table then adds its search
     * filter, ordering and paging after the fixed WHERE.
     */
    private void atualizarTabela() {
        tb_tabela.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT idhistorico, cdescricaohistorico, cvalorcreditohistorico, cvalordebitohistorico, ccodigocontahistorico, ");
        query.append("ccodigocategoriahistorico, ccodigofavorecidohistorico, cdocumentohistorico, cdataprehistorico, ccontroletransferenciahistorico, ");
        query.append("ccodigoemprehistorico, cidesaivenhist, ctipolanc, cbanhis, chocahis, copcahis, choathis, cobservacaohistorico, ");
        query.append("i_ahc_ide_transacao_fin, i_ahc_codigo_ahc_original, corigemcadastro, cidesaidas, ccodigoconta, cnomeconta, tipo_conta, ccodigocategoria, ");
        query.append("cnomecategoria, ctipocategoria, ccodigofavorecido, cnomefavorecido ");
        query.append("FROM ahcontas ");
        query.append("LEFT OUTER JOIN asaidas ON cidesaivenhist = cidesaidas ");
        query.append("JOIN acontas  ON ccodigocontahistorico = ccodigoconta ");
        query.append("JOIN acategoria ON ccodigocategoriahistorico = ccodigocategoria ");
        query.append("JOIN afavorecidos ON ccodigofavorecidohistorico = ccodigofavorecido ");
        query.append(getWhere("="));
        tb_tabela.addWhere(query);
        tb_tabela.addOrderBy(query);
        // Paging clauses go after ORDER BY, so each page is taken from the sorted result.
        tb_tabela.getLimit(query);
        tb_tabela.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.ahcontas);
                    // The columns read here must be among those named in the SELECT above.
                    model.put(resultSet,
                            Mdl_Col_ahcontas.idhistorico,
                            Mdl_Col_ahcontas.cdescricaohistorico,
                            Mdl_Col_ahcontas.cvalorcreditohistorico,
                            Mdl_Col_ahcontas.cvalordebitohistorico,
                            Mdl_Col_ahcontas.ccodigocontahistorico,
                            Mdl_Col_ahcontas.ccodigocategoriahistorico,
                            Mdl_Col_ahcontas.ccodigofavorecidohistorico,
                            Mdl_Col_ahcontas.cdocumentohistorico,
                            Mdl_Col_ahcontas.cdataprehistorico,
                            Mdl_Col_ahcontas.ccontroletransferenciahistorico,
                            Mdl_Col_ahcontas.ccodigoemprehistorico,
                            Mdl_Col_ahcontas.cidesaivenhist,
                            Mdl_Col_ahcontas.ctipolanc,
                            Mdl_Col_ahcontas.cbanhis,
                            Mdl_Col_ahcontas.chocahis,
                            Mdl_Col_ahcontas.copcahis,
                            Mdl_Col_ahcontas.choathis,
                            Mdl_Col_ahcontas.cobservacaohistorico,
                            Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                            Mdl_Col_ahcontas.i_ahc_codigo_ahc_original,
                            Mdl_Col_ahcontas.corigemcadastro,
                            Mdl_Col_asaidas.cidesaidas,
                            Mdl_Col_acontas.ccodigoconta,
                            Mdl_Col_acontas.cnomeconta,
                            Mdl_Col_acontas.tipo_conta,
                            Mdl_Col_acategoria.ccodigocategoria,
                            Mdl_Col_acategoria.cnomecategoria,
                            Mdl_Col_acategoria.ctipocategoria,
                            Mdl_Col_afavorecidos.ccodigofavorecido,
                            Mdl_Col_afavorecidos.cnomefavorecido);
                    // An observation made only of dashes and blanks, such as "- -", is shown as
                    // empty.
                    if (model.get(Mdl_Col_ahcontas.cobservacaohistorico).replaceAll("-", "").trim().isEmpty()) {
                        model.put(Mdl_Col_ahcontas.cobservacaohistorico, "");

                    }
                    tb_tabela.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // btn_resumo is re-enabled here and in calcularTotais whenever there are rows, except for
        // access levels 2 and 3, which keep it disabled as in iniciarComponentes.
        if (tb_tabela.getItems().isEmpty()) {
            btn_auditoria.setDisable(true);
            btn_fluxo.setDisable(true);
            btn_imprime_recibo.setDisable(true);
            btn_resumo.setDisable(true);
            btn_resumo_det.setDisable(true);
            btn_alterar.setDisable(true);
            btn_excluir.setDisable(true);
        } else {
            // Selecting the first row gives the handlers and the detail tab a current item right
            // after each load.
            tb_tabela.getSelectionModel().select(0);
            btn_auditoria.setDisable(false);
            btn_fluxo.setDisable(false);
            btn_imprime_recibo.setDisable(false);
            // Keeps the summary disabled for access levels 2 and 3, matching iniciarComponentes.
            btn_resumo.setDisable(Globais.getInteger(Glo.ACE_FLUX) == 2 || Globais.getInteger(Glo.ACE_FLUX) == 3);
            btn_resumo_det.setDisable(false);
            btn_alterar.setDisable(false);
            btn_excluir.setDisable(false);
        }

    }

    /**
     * Sums net, credit and debit with the same filter as the list, but with no search or paging,
     * so the totals cover every matching row for the date. This query joins acontas and
     * afavorecidos only, while the list also joins acategoria.
     */
    private void calcularTotais() {
        StringBuilder select = new StringBuilder();
        select.append("SELECT ");
        select.append("SUM (CValorCreditoHistorico - CValorDebitoHistorico), ");
        select.append("SUM (CValorCreditoHistorico), ");
        select.append("SUM (CValorDebitoHistorico) ");
        select.append("FROM AHcontas A ");
        select.append("JOIN acontas B ON A.CCodigoContaHistorico = B.CCodigoConta ");
        select.append("INNER JOIN afavorecidos D ON A.ccodigofavorecidohistorico = D.ccodigofavorecido ");

        double saldoAnterior = 0;
        double saldoAtual = 0;
        double totalCredito = 0;
        double totalDebito = 0;

        // The previous balance is the net of all matching history before the chosen date, using
        // "<". When skipped, it stays 0 and the current balance is just the day's net.
        if (Globais.getInteger(Glo.SAL_ANT) == 0 && lb_saldo_anterior.isVisible()) {
            StringBuilder query = new StringBuilder();
            query.append(select);
            query.append(getWhere("<"));
            query.append(";");
            try (PreparedStatement statement = Conexao.get(query)) {
                getStatement(statement);
                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // SUM over no rows gives SQL NULL, and getDouble returns 0 for NULL, so an
                    // empty day shows zeros.
                    if (resultSet.next()) {
                        saldoAnterior = resultSet.getDouble(1);
                    }
                }
            } catch (SQLException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        }

        StringBuilder query = new StringBuilder();
        query.append(select);
        query.append(getWhere("="));
        query.append(";");
        try (PreparedStatement statement = Conexao.get(query)) {
            getStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // Adds the day's net to the previous balance. For example, previous 500,
                    // credits 300 and debits 120 give 500 + 180 = 680.
                    saldoAtual = resultSet.getDouble(1) + saldoAnterior;
                    totalCredito = resultSet.getDouble(2);
                    totalDebito = resultSet.getDouble(3);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        lb_saldo_anterior.setValor(saldoAnterior);
        lb_saldo_atual.setValor(saldoAtual);
        lb_total_creditos.setValor(totalCredito);
        lb_total_debitos.setValor(totalDebito);

        // Decides on the raw totals, not the net. Credits of 100 and debits of 100 still enable
        // the buttons. Because this runs after the table reset in atualizarTabelaETotais, it
        // overrides any state atualizarTabela gave the same buttons. It does not touch
        // btn_alterar, but it also covers sangria and transfer.
        if (totalCredito == 0 && totalDebito == 0) {
            btn_auditoria.setDisable(true);
            btn_fluxo.setDisable(true);
            btn_imprime_recibo.setDisable(true);
            btn_resumo.setDisable(true);
            btn_resumo_det.setDisable(true);
            btn_excluir.setDisable(true);
            btn_sangria.setDisable(true);
            btn_transferencia.setDisable(true);
        } else {
            btn_auditoria.setDisable(false);
            btn_fluxo.setDisable(false);
            btn_imprime_recibo.setDisable(false);
            btn_resumo.setDisable(Globais.getInteger(Glo.ACE_FLUX) == 2 || Globais.getInteger(Glo.ACE_FLUX) == 3);
            btn_resumo_det.setDisable(false);
            btn_excluir.setDisable(false);
            btn_sangria.setDisable(false);
            btn_transferencia.setDisable(false);
        }

    }

    /**
     * Opens the entry dialog with id 0 for a new entry and prints a receipt for the id it returns.
     * A return of 0 prints nothing, because imprimirRecibo ignores 0.
     */
    private void handleIncluir() {
        if (Globais.getInteger(Glo.OPERADOR) == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Conta padrão não cadastrada para o usuário.");
            return;
        }

        int codInsert = setTela(CadastroMovimentacaoCaixaController.class, getStage(), true).showAndWaitRetorno(0, Globais.getInteger(Glo.OPERADOR), Globais.getString(Glo.USUARIO));
        imprimirRecibo(codInsert);
        atualizarTabelaETotais();
    }

    private void handleAlterar() {
        if (tb_tabela.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // Rows with a non-zero ctipolanc or origin "T" cannot be edited. Only manual entries pass
        // to the dialog, which receives their idhistorico.
        if (tb_tabela.getItem().getInteger(Mdl_Col_ahcontas.ctipolanc) != 0 || tb_tabela.getItem().get(Mdl_Col_ahcontas.corigemcadastro).equals("T")) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Lançamento automático não pode ser alterado.");
        } else {
            setTela(CadastroMovimentacaoCaixaController.class, getStage(), true).showAndWaitRetorno(tb_tabela.getItem().getInteger(Mdl_Col_ahcontas.idhistorico), Globais.getInteger(Glo.OPERADOR), Globais.getString(Glo.USUARIO));
            atualizarTabelaETotais();
        }

    }

    private void handleExcluir() {
        if (tb_tabela.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // Same rule as editing. A delete needs a YES answer and removes the one ahcontas row with
        // the selected idhistorico. The screen refreshes only when the delete succeeds.
        if (tb_tabela.getItem().getInteger(Mdl_Col_ahcontas.ctipolanc) != 0 || tb_tabela.getItem().get(Mdl_Col_ahcontas.corigemcadastro).equals("T")) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Lançamento Automático Não Pode ser Excluído.");
        } else if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
            try {
                Dao_Delete dd = new Dao_Delete(Mdl_Tables.ahcontas);
                dd.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, tb_tabela.getItem().getInteger(Mdl_Col_ahcontas.idhistorico));
                dd.delete();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
                atualizarTabelaETotais();
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_REMOVER_RECURSO, ex);
            }
        }
    }

    /**
     * With no selected row, only the label is reset and the detail tables keep what they last
     * showed.
     */
    private void attFormaPagto() {
        if (tb_tabela.getItem() == null) {
            lb_transacao.setText("0");
        } else {
            lb_transacao.setText(tb_tabela.getItem().get(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin));
            attFormaPagtoDigitado();
            attFormaPagtoAutomatico();
        }
    }

    /**
     * Loads the lines of the selected row's financial transaction that belong to account 1. The id
     * is written into the SQL as an integer literal, so no parameters are bound. For example, id
     * 57 gives "WHERE 57 <> 0 AND i_ahc_ide_transacao_fin = 57". An id of 0 makes "0 <> 0" false
     * and returns no rows.
     */
    private void attFormaPagtoDigitado() {
        tb_forma_pagto_digitado.clear();
        if (tb_tabela.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("A.CDESCRICAOHISTORICO, ");
        query.append("A.CVALORCREDITOHISTORICO, ");
        query.append("A.CVALORDEBITOHISTORICO, ");
        query.append("A.CCODIGOCONTAHISTORICO, ");
        query.append("A.CCODIGOFAVORECIDOHISTORICO, ");
        query.append("A.CCODIGOEMPREHISTORICO, ");
        query.append("A.COBSERVACAOHISTORICO, ");
        query.append("A.I_AHC_IDE_TRANSACAO_FIN, ");
        query.append("B.CNOMEFAVORECIDO ");
        query.append("FROM AHCONTAS A ");
        query.append("JOIN AFAVORECIDOS B ON A.CCODIGOFAVORECIDOHISTORICO = B.CCODIGOFAVORECIDO ");
        query.append("WHERE ").append(tb_tabela.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin)).append(" <> 0 ");
        query.append("AND i_ahc_ide_transacao_fin = ").append(tb_tabela.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin)).append(" AND ccodigocontahistorico = 1 AND csaldofavorecido = 0 ");
        // The detail table's search filter is appended after the fixed conditions.
        tb_forma_pagto_digitado.addWhere(query);
        query.append(";");
        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.ahcontas);
                    model.put(resultSet,
                            Mdl_Col_ahcontas.cdescricaohistorico,
                            Mdl_Col_ahcontas.cvalorcreditohistorico,
                            Mdl_Col_ahcontas.cvalordebitohistorico,
                            Mdl_Col_ahcontas.ccodigocontahistorico,
                            Mdl_Col_ahcontas.ccodigofavorecidohistorico,
                            Mdl_Col_ahcontas.ccodigoemprehistorico,
                            Mdl_Col_ahcontas.cobservacaohistorico,
                            Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                            Mdl_Col_afavorecidos.cnomefavorecido);
                    tb_forma_pagto_digitado.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Builds the same query text as attFormaPagtoDigitado and fills the second detail table. It
     * differs only in the target table and in the search field that addWhere reads.
     */
    private void attFormaPagtoAutomatico() {
        tb_forma_pagto_automatico.clear();
        if (tb_tabela.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("A.CDESCRICAOHISTORICO, ");
        query.append("A.CVALORCREDITOHISTORICO, ");
        query.append("A.CVALORDEBITOHISTORICO, ");
        query.append("A.CCODIGOCONTAHISTORICO, ");
        query.append("A.CCODIGOFAVORECIDOHISTORICO, ");
        query.append("A.CCODIGOEMPREHISTORICO, ");
        query.append("A.COBSERVACAOHISTORICO, ");
        query.append("A.I_AHC_IDE_TRANSACAO_FIN, ");
        query.append("B.CNOMEFAVORECIDO ");
        query.append("FROM AHCONTAS A ");
        query.append("JOIN AFAVORECIDOS B ON A.CCODIGOFAVORECIDOHISTORICO = B.CCODIGOFAVORECIDO ");
        query.append("WHERE ").append(tb_tabela.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin)).append(" <> 0 ");
        query.append("AND i_ahc_ide_transacao_fin = ").append(tb_tabela.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin)).append(" AND ccodigocontahistorico = 1 AND csaldofavorecido = 0 ");
        tb_forma_pagto_automatico.addWhere(query);
        query.append(";");
        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.ahcontas);
                    model.put(resultSet,
                            Mdl_Col_ahcontas.cdescricaohistorico,
                            Mdl_Col_ahcontas.cvalorcreditohistorico,
                            Mdl_Col_ahcontas.cvalordebitohistorico,
                            Mdl_Col_ahcontas.ccodigocontahistorico,
                            Mdl_Col_ahcontas.ccodigofavorecidohistorico,
                            Mdl_Col_ahcontas.ccodigoemprehistorico,
                            Mdl_Col_ahcontas.cobservacaohistorico,
                            Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                            Mdl_Col_afavorecidos.cnomefavorecido);
                    tb_forma_pagto_automatico.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Opens the audit for the shown date. No refresh follows.
     */
    private void handleAuditoria() {
        setTela(AuditoriaLancamentoMovimentacaoController.class, getStage()).showAndWait(dp_data.getValue());
    }

    /**
     * The withdrawal dialog can add entries, so the list and totals are reloaded once it closes.
     */
    private void handleSangria() {
        setTela(SangriaController.class, getStage(), true).showAndWait(dp_data.getValue());
        atualizarTabelaETotais();
    }

    private void handleImprimeRecibo() {
        if (tb_tabela.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        imprimirRecibo(tb_tabela.getItem().getInteger(Mdl_Col_ahcontas.idhistorico));
    }

    /**
     * An id of 0 means there is no entry to print. The id and the current company are passed as
     * report parameters. The labels of CUSTOM_1 and CUSTOM_2 are set on the shared enum constants
     * just before asking, so other dialogs that use those constants see these texts. Cancel, and
     * any other answer, prints nothing.
     */
    private void imprimirRecibo(int idhistorico) {
        if (idhistorico == 0) {
            return;
        }
        HashMap<String, Object> parametros = new HashMap<>();
        parametros.put("idhistorico", idhistorico);
        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));

        TipoBotao.CUSTOM_1.setTexto("Jato de Tinta");
        TipoBotao.CUSTOM_2.setTexto("Não Fiscal");
        switch (MensagemConfirmacaoController.criar(getStage()).showAndWait("Qual relatório deseja imprimir?",
                TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2, TipoBotao.CANCELAR)) {
            case CUSTOM_1:
                FuncaoRelatorio.visualizarPDF(stage, "FLU-Recibo-A4", parametros);
                break;

            case CUSTOM_2:
                FuncaoRelatorio.visualizarPDF(stage, "FLU-Recibo-Nao-Fiscal", parametros);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the header text for the account set in i_par_cta_dest_fpgto, with the code
     * zero-padded to four digits: code 7 named Caixa gives "0007 - Caixa". On NoQueryException the
     * error is shown and "" is returned. An empty result makes get(0) throw, which this catch does
     * not handle.
     */
    private String carregaNomeConta() {
        String retorno = "";
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.acontas);
            select.addWhere(null, Mdl_Col_acontas.ccodigoconta, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.i_par_cta_dest_fpgto));
            Model model = select.select(Mdl_Col_acontas.ccodigoconta, Mdl_Col_acontas.cnomeconta).get(0);
            retorno = String.format("%04d", model.getInteger(Mdl_Col_acontas.ccodigoconta)) + " - " + model.get(Mdl_Col_acontas.cnomeconta);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        return retorno;
    }

    /**
     * Passes the header text, date and operator, the selected row's tipo_conta and ctipolanc, and
     * the balances on screen. For levels 2 and 3 those balances are never shown, and the button
     * stays disabled.
     */
    private void handleResumo() {
        if (tb_tabela.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        setTela(ResumoCategoriaController.class, stage, false).showAndWait(
                lb_conta.getValor(),
                dp_data.getValue(),
                tf_operador.getValor(),
                tb_tabela.getItem().getInteger(Mdl_Col_acontas.tipo_conta),
                tb_tabela.getItem().getInteger(Mdl_Col_ahcontas.ctipolanc),
                lb_saldo_anterior.getValor(),
                lb_saldo_atual.getValor()
        );
    }

    /**
     * Same inputs as handleResumo, but without the balances.
     */
    private void handleResumoDetalhado() {
        if (tb_tabela.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        setTela(ResumoDetalhadoController.class, stage, false).showAndWait(
                lb_conta.getValor(),
                dp_data.getValue(),
                tf_operador.getValor(),
                tb_tabela.getItem().getInteger(Mdl_Col_acontas.tipo_conta),
                tb_tabela.getItem().getInteger(Mdl_Col_ahcontas.ctipolanc)
        );
    }

    /**
     * Sends the date, the operator, and the account name and code of the selected row. The list is
     * not reloaded afterwards.
     */
    private void handleTransferencia() {
        if (tb_tabela.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        setTela(TransferenciaChequeCartaoController.class, stage, false).showAndWait(
                dp_data.getValue(),
                tb_tabela.getItem().get(Mdl_Col_acontas.cnomeconta),
                tf_operador.getValor(),
                tb_tabela.getItem().getInteger(Mdl_Col_acontas.ccodigoconta)
        );
    }

}
