/*
 * A JavaFX window that lists products from the aprodutos table, filtered by seven lookup codes and
 * three combo boxes, with optional stock and value totals. A change to any filter goes to the
 * table's reset, and atualizarTabela runs as the table's loader. That loader builds one SELECT
 * from getCamposSelect, getLeftJoinSelect and getWhereSelect, binds it in setPreparedStatement,
 * and fills one Model per row. The filter clause and the parameter binding depend on the same
 * field and combo state, so the two must change together. Each show variant sets which action
 * buttons are visible before the window opens. showAndWaitRetorno returns codRetorno, which
 * setCodRetorno stores and each reload resets to 0.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.classevenda.exception.TrollException;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_ncm;
import br.com.meldevia.mkcode.models.Mdl_Col_tcor;
import br.com.meldevia.mkcode.models.Mdl_Col_tdepartamento;
import br.com.meldevia.mkcode.models.Mdl_Col_testacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tlinha;
import br.com.meldevia.mkcode.models.Mdl_Col_tmarca;
import br.com.meldevia.mkcode.models.Mdl_Col_tmaterial;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.FornecedoresComprasProdutoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaQtdeProduto;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaSituacaoProduto;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaTipoProduto;
import br.com.meldevia.trollcomponent.ComboBoxValor;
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

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

import org.controlsfx.control.ToggleSwitch;

/**
 * Provides the product list screen; as a Listavel it shares the common include, edit, delete,
 * select and double-click behaviour with other list screens.
 */
public class ListaProdutosController extends Controller implements Listavel {

	/**
	 * Each lookup filter is a trio of code field, lookup button and description label, and
	 * iniciarHandles wires them together. A code of 0 turns that filter off, because
	 * getWhereSelect pairs every column test with "OR 0 = ?".
	 */
	@FXML
	private TextFieldValor<Integer> tf_depto;
	@FXML
	private MaterialButton btn_depto;
	@FXML
	private LabelValor<String> lb_depto;
	@FXML
	private TextFieldValor<Integer> tf_grupo;
	@FXML
	private MaterialButton btn_grupo;
	@FXML
	private LabelValor<String> lb_grupo;
	@FXML
	private TextFieldValor<Integer> tf_linha;
	@FXML
	private MaterialButton btn_linha;
	@FXML
	private LabelValor<String> lb_linha;
	@FXML
	private TextFieldValor<Integer> tf_marca;
	@FXML
	private MaterialButton btn_marca;
	@FXML
	private LabelValor<String> lb_marca;
	@FXML
	private TextFieldValor<Integer> tf_cor;
	@FXML
	private MaterialButton btn_cor;
	@FXML
	private LabelValor<String> lb_cor;
	@FXML
	private TextFieldValor<Integer> tf_material;
	@FXML
	private MaterialButton btn_material;
	@FXML
	private LabelValor<String> lb_material;
	@FXML
	private TextFieldValor<Integer> tf_estacao;
	@FXML
	private MaterialButton btn_estacao;
	@FXML
	private LabelValor<String> lb_estacao;
	/**
	 * The three combos add optional conditions to the WHERE clause. A null selected value adds no
	 * condition and binds no parameter.
	 */
	@FXML
	private ComboBoxValor<String, Integer> cb_situacao;
	@FXML
	private ComboBoxValor<String, Integer> cb_quantidade;
	@FXML
	private ComboBoxValor<String, Integer> cb_tipo;
	/**
	 * While this switch is on, every reload also runs calcularTotais. Turning it off zeroes the
	 * four total labels.
	 */
	@FXML
	private ToggleSwitch ts_calcularTotais;
	@FXML
	private LabelValor<Double> lb_totalItens;
	@FXML
	private LabelValor<Double> lb_totalQtde;
	@FXML
	private LabelValor<Double> lb_valorVenda;
	@FXML
	private LabelValor<Double> lb_valorCusto;
	/**
	 * Both search controls are handed to the table in iniciarTabelas, so the free-text search is
	 * applied by the table and not by getWhereSelect.
	 */
	@FXML
	private LabelValor<Double> lb_pesquisa;
	@FXML
	private TextFieldValor<String> tf_pesquisa;

	/**
	 * Rows are untyped Model maps keyed by Mdl_Col_* constants. Each column reads the key it is
	 * given in iniciarTabelas.
	 */
	@FXML
	private CustomTableView<Model> tb_listaProdutos;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_ccodproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cdesproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_s_apr_descricao_grades;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cuniproduto;
	/**
	 * quantidadeEmpresas shows or hides the ten per-company quantity columns after every reload.
	 */
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde1produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde2produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde3produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde4produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde5produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde6produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde7produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde8produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde9produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtde10produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_crefporduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_ccplproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cbarproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cqtdproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_qtdeDefeito;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cpveproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cpcuproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cpcoproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_preco_minimo;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cantpoduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_ctab1produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_ctab2produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_ctab3produto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_n_apr_tabela4;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_n_apr_tabela5;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_n_apr_tabela6;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_n_apr_tabela7;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_n_apr_tabela8;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_n_apr_tabela9;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_n_apr_tabela10;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cgruporduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoGrupo_cgruporduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_i_apr_codigo_cor;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoCor_s_tco2_descricao;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_i_apr_codigo_tmat;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoMaterial_s_tmat_descricao;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_i_apr_codigo_tes;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoEstacao_s_tes_descricao;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_i_apr_codigo_cnm;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoNCM_i_ncm_nome;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_clinproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoLinha_cdeslinha;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cmarproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoMarca_cdesmarca;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_cdepproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoDepartamento_cdesdepartamento;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_ctriproduto;
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_descricaoTributacao_cdestributacao;

	/**
	 * This column gets a custom cell factory in iniciarTabelas that shows the status as text and
	 * shades the whole row.
	 */
	@FXML
	private TableColumn<Model, String> tb_listaProdutos_col_csitproduto;
	/**
	 * show, showAndWait and showAndWaitRetorno change the visibility of these buttons;
	 * iniciarBotoes binds their actions and keys.
	 */
	@FXML
	private MaterialButton btn_incluir;
	@FXML
	private MaterialButton btn_alterar;
	@FXML
	private MaterialButton btn_excluir;
	@FXML
	private MaterialButton btn_relatorio_remarcacao;
	@FXML
	private MaterialButton btn_analise;
	@FXML
	private MaterialButton btn_cliente_vendas;
	@FXML
	private MaterialButton btn_fornecedores_compras;
	@FXML
	private MaterialButton btn_selecionar;
	@FXML
	private MaterialButton btn_duplicarProduto;
	@FXML
	private MaterialButton btn_extrato_manipulacao;
	@FXML
	private MaterialButton btn_manipulacao;
	@FXML
	private MaterialButton btn_visualizarGrade;
	@FXML
	private MaterialButton btn_duplicataProduto;
	@FXML
	private MaterialButton btn_sair;

	/**
	 * Code handed back by showAndWaitRetorno. setCodRetorno sets it, and atualizarTabela clears it
	 * to 0 on every reload, so a value picked before a reload is not returned.
	 */
	private int codRetorno = 0;

	/**
	 * Runs the base set-up hooks for the lookup filters and then sets the title.
	 */
	@Override
	public void init() {
		setTitulo("Lista de Produtos");
		iniciarHandles();
		// The focus request is deferred with runLater so it runs after the window has been laid
		// out and shown; a request made now could be ignored.
		Platform.runLater(tf_pesquisa::requestFocus);
	}

	/**
	 * Shows the window in selection mode but leaves the other buttons in whatever state an earlier
	 * show left them, unlike showAndWaitRetorno.
	 */
	@Deprecated
	public int showAndWaitReturn() {
		btn_selecionar.setVisible(true);
		super.showAndWait();
		return codRetorno;
	}

	/**
	 * Visibility is set on every call because these fields keep their state between openings. If
	 * the window was last opened in selection mode, its buttons would otherwise carry over.
	 */
	@Override
	public void show() {
		btn_selecionar.setVisible(false);
		btn_incluir.setVisible(true);
		btn_alterar.setVisible(true);
		btn_excluir.setVisible(true);
		// In integration mode every editing and stock action is hidden, leaving only viewing,
		// reports and exit.
		if (Aplicacao.isIntegracao()) {
			btn_selecionar.setVisible(false);
			btn_incluir.setVisible(false);
			btn_alterar.setVisible(false);
			btn_excluir.setVisible(false);
			btn_manipulacao.setVisible(false);
			btn_duplicarProduto.setVisible(false);
			btn_extrato_manipulacao.setVisible(false);
		}

		super.show();
	}

	/**
	 * Blocking counterpart of show, with the same button set-up.
	 */
	@Override
	public void showAndWait() {
		btn_selecionar.setVisible(false);
		btn_incluir.setVisible(true);
		btn_alterar.setVisible(true);
		btn_excluir.setVisible(true);
		if (Aplicacao.isIntegracao()) {
			btn_selecionar.setVisible(false);
			btn_incluir.setVisible(false);
			btn_alterar.setVisible(false);
			btn_excluir.setVisible(false);
			btn_manipulacao.setVisible(false);
			btn_duplicarProduto.setVisible(false);
			btn_extrato_manipulacao.setVisible(false);
		}
		super.showAndWait();
	}

	/**
	 * Selection mode: shows the select button and hides include, edit and delete. The parametros
	 * argument is not read here. The caller gets codRetorno once the window closes.
	 */
	@Override
	public int showAndWaitRetorno(Object... parametros) {
		btn_selecionar.setVisible(true);
		btn_incluir.setVisible(false);
		btn_alterar.setVisible(false);
		btn_excluir.setVisible(false);
		if (Aplicacao.isIntegracao()) {
			btn_manipulacao.setVisible(false);
			btn_duplicarProduto.setVisible(false);
			btn_extrato_manipulacao.setVisible(false);
		}
		// A bundle entry "alterar" lets the caller allow editing while selecting.
		if (getBundle().contains("alterar")) {
			btn_alterar.setVisible(true);
		}
		super.showAndWait();
		return codRetorno;
	}

	@Override
	public void setCodRetorno(int codigo) {
		codRetorno = codigo;
	}

	/**
	 * Zero in every code field means no lookup filter, and an empty search means no text filter.
	 */
	@Override
	protected void iniciarTextFields() {
		tf_depto.setValor(0);
		tf_grupo.setValor(0);
		tf_linha.setValor(0);
		tf_marca.setValor(0);
		tf_cor.setValor(0);
		tf_material.setValor(0);
		tf_estacao.setValor(0);
		tf_pesquisa.setValor("");
	}

	@Override
	protected void iniciarComponentes() {
		cb_situacao.getItems().addAll(ItemComboboxPesquisaSituacaoProduto.values());
		cb_quantidade.getItems().addAll(ItemComboboxPesquisaQtdeProduto.values());
		cb_tipo.getItems().addAll(ItemComboboxPesquisaTipoProduto.values());

		cb_situacao.selectKey(ItemComboboxPesquisaSituacaoProduto.TODOS);
		cb_quantidade.selectKey(ItemComboboxPesquisaQtdeProduto.TODOS);
		cb_tipo.selectKey(ItemComboboxPesquisaTipoProduto.TODOS);

		// A new combo choice calls the table's reset, the same callback that the lookup filters
		// receive in iniciarHandles.
		cb_situacao.setAction(tb_listaProdutos::reset);
		cb_quantidade.setAction(tb_listaProdutos::reset);
		cb_tipo.setAction(tb_listaProdutos::reset);

		// Turning the switch on runs a full reload, because atualizarTabela is where
		// calcularTotais runs. Turning it off zeroes the labels so stale totals from an earlier
		// filter are not shown.
		ts_calcularTotais.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				atualizarTabela();
			}
			else {
				lb_totalItens.setValor(0.0D);
				lb_totalQtde.setValor(0.0D);
				lb_valorVenda.setValor(0.0D);
				lb_valorCusto.setValor(0.0D);
			}
		});

		// The labels use four-decimal formatting, which matches the ROUND(..., 4) in
		// calcularTotais.
		lb_totalItens.setFormatacao(Formatacao.REAIS_4_CASAS);
		lb_totalQtde.setFormatacao(Formatacao.REAIS_4_CASAS);
		lb_valorVenda.setFormatacao(Formatacao.REAIS_4_CASAS);
		lb_valorCusto.setFormatacao(Formatacao.REAIS_4_CASAS);
	}

	/**
	 * Binds each button to its action and shortcut keys. Include passes 0 and true; edit and
	 * delete pass the code column so they act on the selected row.
	 */
	@Override
	protected void iniciarBotoes() {
		addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroProdutoController.class, tb_listaProdutos, 0, true), KeyCode.F6);
		addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroProdutoController.class, tb_listaProdutos, Mdl_Col_aprodutos.ccodproduto, false), KeyCode.F7);
		addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_listaProdutos, Mdl_Col_aprodutos.ccodproduto), KeyCode.F8);
		addButton(btn_relatorio_remarcacao, () -> handleRelatorioRemarcacao());
		addButton(btn_analise, () -> handleAnalise());
		addButton(btn_cliente_vendas, () -> handleClienteVendas());
		addButton(btn_fornecedores_compras, () -> handleFornecedoresCompras());
		addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_listaProdutos, Mdl_Col_aprodutos.ccodproduto), KeyCode.F2);
		addButton(btn_duplicarProduto, () -> handleDuplicarProdutos());
		addButton(btn_extrato_manipulacao, () -> handleExtratoManipulacao());
		addButton(btn_manipulacao, () -> handleManipulacao(), KeyCode.F9);
		addButton(btn_visualizarGrade, () -> handleVisualizarGrade());
		addButton(btn_duplicataProduto, () -> handleDuplicataProduto());
		addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);

		// These two handlers only show a not-implemented message, so their buttons start hidden.
		btn_cliente_vendas.setVisible(false);
		btn_duplicataProduto.setVisible(false);

		// This sets disable, not visibility, so the show methods can make the button visible again
		// but it still cannot be pressed.
		if (Globais.getInteger(Glo.PER_MAN) == 0) {
			btn_manipulacao.setDisable(true);
		}

		// When product registration is off, include and edit are disabled. showAndWaitRetorno can
		// still make edit visible, but it stays disabled.
		if (Globais.getInteger(Glo.i_par_permite_cadastrar_produtos) == 0) {
			btn_incluir.setDisable(true);
			btn_alterar.setDisable(true);
		}
	}

	/**
	 * Links each column to a Model key. The key must be one that atualizarTabela and atualizarItem
	 * put into each Model, or the column shows empty.
	 */
	@Override
	protected void iniciarTabelas() {
		CustomTableView.setCol(tb_listaProdutos_col_ccodproduto, Mdl_Col_aprodutos.ccodproduto);
		CustomTableView.setCol(tb_listaProdutos_col_cdesproduto, Mdl_Col_aprodutos.cdesproduto);
		CustomTableView.setCol(tb_listaProdutos_col_s_apr_descricao_grades, Mdl_Col_aprodutos.s_apr_descricao_grades);
		CustomTableView.setCol(tb_listaProdutos_col_cuniproduto, Mdl_Col_aprodutos.cuniproduto);
		// The first company quantity column is shown with three decimals; the other nine use four.
		CustomTableView.setCol(tb_listaProdutos_col_qtde1produto, Mdl_Col_aprodutos.cqtde1produto, Formatacao.VALOR_3_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde2produto, Mdl_Col_aprodutos.cqtde2produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde3produto, Mdl_Col_aprodutos.cqtde3produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde4produto, Mdl_Col_aprodutos.cqtde4produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde5produto, Mdl_Col_aprodutos.cqtde5produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde6produto, Mdl_Col_aprodutos.cqtde6produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde7produto, Mdl_Col_aprodutos.cqtde7produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde8produto, Mdl_Col_aprodutos.cqtde8produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde9produto, Mdl_Col_aprodutos.cqtde9produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtde10produto, Mdl_Col_aprodutos.cqtde10produto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_crefporduto, Mdl_Col_aprodutos.crefporduto);
		CustomTableView.setCol(tb_listaProdutos_col_ccplproduto, Mdl_Col_aprodutos.ccplproduto);
		CustomTableView.setCol(tb_listaProdutos_col_cbarproduto, Mdl_Col_aprodutos.cbarproduto);
		CustomTableView.setCol(tb_listaProdutos_col_cqtdproduto, Mdl_Col_aprodutos.cqtdproduto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_qtdeDefeito, Mdl_Col_aprodutos.n_apr_qtde_defeito, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_cpveproduto, Mdl_Col_aprodutos.cpveproduto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_cpcuproduto, Mdl_Col_aprodutos.cpcuproduto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_cpcoproduto, Mdl_Col_aprodutos.cpcoproduto, Formatacao.VALOR_4_CASAS);
		CustomTableView.setCol(tb_listaProdutos_col_preco_minimo, Mdl_Col_aprodutos.preco_minimo);
		CustomTableView.setCol(tb_listaProdutos_col_cantpoduto, Mdl_Col_aprodutos.cantpoduto);
		CustomTableView.setCol(tb_listaProdutos_col_ctab1produto, Mdl_Col_aprodutos.ctab1produto);
		CustomTableView.setCol(tb_listaProdutos_col_ctab2produto, Mdl_Col_aprodutos.ctab2produto);
		CustomTableView.setCol(tb_listaProdutos_col_ctab3produto, Mdl_Col_aprodutos.ctab3produto);
		CustomTableView.setCol(tb_listaProdutos_col_n_apr_tabela4, Mdl_Col_aprodutos.n_apr_tabela4);
		CustomTableView.setCol(tb_listaProdutos_col_n_apr_tabela5, Mdl_Col_aprodutos.n_apr_tabela5);
		CustomTableView.setCol(tb_listaProdutos_col_n_apr_tabela6, Mdl_Col_aprodutos.n_apr_tabela6);
		CustomTableView.setCol(tb_listaProdutos_col_n_apr_tabela7, Mdl_Col_aprodutos.n_apr_tabela7);
		CustomTableView.setCol(tb_listaProdutos_col_n_apr_tabela8, Mdl_Col_aprodutos.n_apr_tabela8);
		CustomTableView.setCol(tb_listaProdutos_col_n_apr_tabela9, Mdl_Col_aprodutos.n_apr_tabela9);
		CustomTableView.setCol(tb_listaProdutos_col_n_apr_tabela10, Mdl_Col_aprodutos.n_apr_tabela10);
		CustomTableView.setCol(tb_listaProdutos_col_csitproduto, Mdl_Col_aprodutos.csitproduto);
		CustomTableView.setCol(tb_listaProdutos_col_i_apr_codigo_tes, Mdl_Col_aprodutos.i_apr_codigo_tes);
		CustomTableView.setCol(tb_listaProdutos_col_i_apr_codigo_tmat, Mdl_Col_aprodutos.i_apr_codigo_tmat);
		CustomTableView.setCol(tb_listaProdutos_col_i_apr_codigo_cor, Mdl_Col_aprodutos.i_apr_codigo_cor);
		CustomTableView.setCol(tb_listaProdutos_col_cdepproduto, Mdl_Col_aprodutos.cdepproduto);
		CustomTableView.setCol(tb_listaProdutos_col_cgruporduto, Mdl_Col_aprodutos.cgruporduto);
		CustomTableView.setCol(tb_listaProdutos_col_clinproduto, Mdl_Col_aprodutos.clinproduto);
		CustomTableView.setCol(tb_listaProdutos_col_cmarproduto, Mdl_Col_aprodutos.cmarproduto);
		CustomTableView.setCol(tb_listaProdutos_col_ctriproduto, Mdl_Col_aprodutos.ctriproduto);
		CustomTableView.setCol(tb_listaProdutos_col_i_apr_codigo_cnm, Mdl_Col_aprodutos.i_apr_codigo_cnm);
		// The description columns read values that arrive through the LEFT OUTER JOINs, so
		// products with no matching lookup row show an empty cell.
		CustomTableView.setCol(tb_listaProdutos_col_descricaoNCM_i_ncm_nome, Mdl_Col_ncm.i_ncm_nome);
		CustomTableView.setCol(tb_listaProdutos_col_descricaoEstacao_s_tes_descricao, Mdl_Col_testacao.s_tes_descricao);
		CustomTableView.setCol(tb_listaProdutos_col_descricaoMaterial_s_tmat_descricao, Mdl_Col_tmaterial.s_tmat_descricao);
		CustomTableView.setCol(tb_listaProdutos_col_descricaoCor_s_tco2_descricao, Mdl_Col_tcor.s_tco2_descricao);
		CustomTableView.setCol(tb_listaProdutos_col_descricaoDepartamento_cdesdepartamento, Mdl_Col_tdepartamento.cdesdepartamento);
		CustomTableView.setCol(tb_listaProdutos_col_descricaoGrupo_cgruporduto, Mdl_Col_aprodutos.cgruporduto);
		CustomTableView.setCol(tb_listaProdutos_col_descricaoLinha_cdeslinha, Mdl_Col_tlinha.cdeslinha);
		CustomTableView.setCol(tb_listaProdutos_col_descricaoMarca_cdesmarca, Mdl_Col_tmarca.cdesmarca);
		CustomTableView.setCol(tb_listaProdutos_col_descricaoTributacao_cdestributacao, Mdl_Col_ttributacao.cdestributacao);

		// Registers atualizarTabela as the table's loader, together with the search label and
		// field the table uses for its own filtering.
		tb_listaProdutos.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);
		// A double-click on a row acts through the select or the edit button.
		Listavel.iniciarDoisCliquesTabela(tb_listaProdutos, btn_selecionar, btn_alterar);

		// JavaFX reuses cells and rows as the user scrolls, so every branch sets the row style.
		// Without the resets, a reused row would keep the shading of an inactive product it showed
		// earlier.
		tb_listaProdutos_col_csitproduto.setCellFactory(coluna -> {
			final TableCell<Model, String> cell = new TableCell<>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(empty ? "" : getItem());

					// Empty rows clear the style and show no text. This check must come before
					// item.equals, because item is null for an empty cell.
					if (isEmpty()) {
						getTableRow().setStyle("");
					}
					else if (item.equals("1")) {
						getTableRow().setStyle("-fx-background-color:#888888;");
						setText("INATIVO");
					}
					else {
						getTableRow().setStyle("");
						setText("ATIVO");
					}
				}
			};
			return cell;
		});
	}

	/**
	 * Wires seven lookups: each pairs a code field, a search button and a description label, and
	 * resets the table on a change. NCM and tax code appear as columns but have no filter here.
	 */
	private void iniciarHandles() {
		TipoHandle.COR.set(tb_listaProdutos::reset, this, tf_cor, btn_cor, lb_cor);
		TipoHandle.DEPARTAMENTO.set(tb_listaProdutos::reset, this, tf_depto, btn_depto, lb_depto);
		TipoHandle.ESTACAO.set(tb_listaProdutos::reset, this, tf_estacao, btn_estacao, lb_estacao);
		TipoHandle.GRUPO.set(tb_listaProdutos::reset, this, tf_grupo, btn_grupo, lb_grupo);
		TipoHandle.LINHA.set(tb_listaProdutos::reset, this, tf_linha, btn_linha, lb_linha);
		TipoHandle.MARCA.set(tb_listaProdutos::reset, this, tf_marca, btn_marca, lb_marca);
		TipoHandle.MATERIAL.set(tb_listaProdutos::reset, this, tf_material, btn_material, lb_material);
	}

	/**
	 * Select list shared by atualizarTabela and atualizarItem. Its columns and order must match
	 * the keys passed to Model.put in both methods. The last entry has no trailing comma, so
	 * "FROM" can follow directly.
	 */
	private StringBuilder getCamposSelect() {
		StringBuilder query = new StringBuilder();
		query.append("aprodutos.ccodproduto, ");
		query.append("aprodutos.cdesproduto, ");
		query.append("aprodutos.s_apr_descricao_grades, ");
		query.append("aprodutos.cuniproduto, ");
		query.append("aprodutos.cqtde1produto, ");
		query.append("aprodutos.cqtde2produto, ");
		query.append("aprodutos.cqtde3produto, ");
		query.append("aprodutos.cqtde4produto, ");
		query.append("aprodutos.cqtde5produto, ");
		query.append("aprodutos.cqtde6produto, ");
		query.append("aprodutos.cqtde7produto, ");
		query.append("aprodutos.cqtde8produto, ");
		query.append("aprodutos.cqtde9produto, ");
		query.append("aprodutos.cqtde10produto, ");
		query.append("aprodutos.crefporduto, ");
		query.append("aprodutos.ccplproduto, ");
		query.append("aprodutos.cbarproduto, ");
		query.append("aprodutos.cqtdproduto, ");
		query.append("aprodutos.n_apr_qtde_defeito, ");
		query.append("aprodutos.cpveproduto, ");
		query.append("aprodutos.cpcuproduto, ");
		query.append("aprodutos.cpcoproduto, ");
		query.append("aprodutos.preco_minimo, ");
		query.append("aprodutos.cantpoduto, ");
		query.append("aprodutos.ctab1produto, ");
		query.append("aprodutos.ctab2produto, ");
		query.append("aprodutos.ctab3produto, ");
		query.append("aprodutos.n_apr_tabela4, ");
		query.append("aprodutos.n_apr_tabela5, ");
		query.append("aprodutos.n_apr_tabela6, ");
		query.append("aprodutos.n_apr_tabela7, ");
		query.append("aprodutos.n_apr_tabela8, ");
		query.append("aprodutos.n_apr_tabela9, ");
		query.append("aprodutos.n_apr_tabela10, ");
		query.append("aprodutos.csitproduto, ");
		query.append("aprodutos.i_apr_codigo_tes, ");
		query.append("aprodutos.i_apr_codigo_tmat, ");
		query.append("aprodutos.i_apr_codigo_cor, ");
		query.append("aprodutos.cdepproduto, ");
		query.append("aprodutos.cgruporduto, ");
		query.append("aprodutos.clinproduto, ");
		query.append("aprodutos.cmarproduto, ");
		query.append("aprodutos.ctriproduto, ");
		query.append("aprodutos.i_apr_codigo_cnm, ");
		// This code is not shown as a column, but handleVisualizarGrade reads it from the row.
		query.append("aprodutos.i_apr_codigo_apr, ");
		query.append("ncm.i_ncm_nome, ");
		query.append("testacao.s_tes_descricao, ");
		query.append("tmaterial.s_tmat_descricao, ");
		query.append("tcor.s_tco2_descricao, ");
		query.append("tdepartamento.cdesdepartamento, ");
		query.append("aprodutos.cgruporduto, ");
		query.append("tlinha.cdeslinha, ");
		query.append("tmarca.cdesmarca, ");
		query.append("ttributacao.cdestributacao ");

		return query;
	}

	/**
	 * Outer joins keep products that have no matching color, NCM, line, brand, group, department,
	 * season, material or tax record; the joined description columns are then null.
	 */
	private StringBuilder getLeftJoinSelect() {
		StringBuilder query = new StringBuilder();
		query.append("LEFT OUTER JOIN tcor ON tcor.i_tco2_codigo = aprodutos.i_apr_codigo_cor ");
		query.append("LEFT OUTER JOIN ncm ON ncm.i_ncm_codigo = aprodutos.i_apr_codigo_cnm ");
		query.append("LEFT OUTER JOIN tlinha ON tlinha.ccodlinha = aprodutos.clinproduto ");
		query.append("LEFT OUTER JOIN tmarca ON tmarca.ccodmarca = aprodutos.cmarproduto ");
		query.append("LEFT OUTER JOIN tgrupo ON tgrupo.ccodgrupo = aprodutos.cgruporduto ");
		query.append("LEFT OUTER JOIN tdepartamento ON tdepartamento.ccoddepartamento = aprodutos.cdepproduto ");
		query.append("LEFT OUTER JOIN testacao ON testacao.i_tes_codigo = aprodutos.i_apr_codigo_tes ");
		query.append("LEFT OUTER JOIN tmaterial ON tmaterial.i_tmat_codigo = aprodutos.i_apr_codigo_tmat ");
		query.append("LEFT OUTER JOIN ttributacao ON ttributacao.ccodtributacao = aprodutos.ctriproduto ");

		return query;
	}

	/**
	 * Builds the filter clause for both the list and the totals. Each "col = ? OR 0 = ?" gets the
	 * same code twice. For example, brand 5 gives "cmarproduto = 5 OR 0 = 5", which keeps only
	 * brand 5, while brand 0 gives "cmarproduto = 0 OR 0 = 0", which is true for every row. That
	 * makes 14 fixed placeholders before any optional ones.
	 */
	private StringBuilder getWhereSelect() {
		StringBuilder query = new StringBuilder();
		query.append("WHERE (aprodutos.cdepproduto = ? OR 0 = ?) ");
		query.append("AND (aprodutos.cgruporduto = ? OR 0 = ?) ");
		query.append("AND (aprodutos.clinproduto = ? OR 0 = ?) ");
		query.append("AND (aprodutos.cmarproduto = ? OR 0 = ?) ");
		query.append("AND (aprodutos.i_apr_codigo_cor = ? OR 0 = ?) ");
		query.append("AND (aprodutos.i_apr_codigo_tmat = ? OR 0 = ?) ");
		query.append("AND (aprodutos.i_apr_codigo_tes = ? OR 0 = ?) ");

		// The sign of the selected value picks the operator, and no parameter is bound. A positive
		// value gives stock above zero, zero gives exactly zero, and a negative value gives below
		// zero.
		if (cb_quantidade.getSelectedValue() != null) {
			if (cb_quantidade.getSelectedValue() > 0) {
				query.append("AND cqtdproduto > 0 ");
			}
			else if (cb_quantidade.getSelectedValue() == 0) {
				query.append("AND cqtdproduto = 0 ");
			}
			else if (cb_quantidade.getSelectedValue() < 0) {
				query.append("AND cqtdproduto < 0 ");
			}
		}

		// These conditions add a placeholder only when a value is selected. Situation comes before
		// type, and setPreparedStatement binds them in that same order.
		if (cb_situacao.getSelectedValue() != null) {
			query.append("AND csitproduto = ? ");
		}

		if (cb_tipo.getSelectedValue() != null) {
			query.append("AND ctipproduto = ? ");
		}

		return query;
	}

	/**
	 * Binds parameters by a running index: 1 to 14 for the seven lookup pairs, then situation and
	 * type when present. For example, with no situation and type 2, the type goes to index 15. The
	 * null checks must match those in getWhereSelect, or the placeholder count and the bound
	 * values differ and the query fails.
	 */
	private void setPreparedStatement(PreparedStatement statement) throws java.sql.SQLException {
		int c = 1;
		statement.setInt(c++, tf_depto.getValor());
		statement.setInt(c++, tf_depto.getValor());
		statement.setInt(c++, tf_grupo.getValor());
		statement.setInt(c++, tf_grupo.getValor());
		statement.setInt(c++, tf_linha.getValor());
		statement.setInt(c++, tf_linha.getValor());
		statement.setInt(c++, tf_marca.getValor());
		statement.setInt(c++, tf_marca.getValor());
		statement.setInt(c++, tf_cor.getValor());
		statement.setInt(c++, tf_cor.getValor());
		statement.setInt(c++, tf_material.getValor());
		statement.setInt(c++, tf_material.getValor());
		statement.setInt(c++, tf_estacao.getValor());
		statement.setInt(c++, tf_estacao.getValor());

		if (cb_situacao.getValue().getValue() != null) {
			statement.setInt(c++, cb_situacao.getValue().getValue());
		}

		if (cb_tipo.getValue().getValue() != null) {
			statement.setInt(c++, cb_tipo.getValue().getValue());
		}
	}

	/**
	 * Loads the list. Totals are computed first and come from getWhereSelect alone, so they cover
	 * all rows matching the lookups and combos. The table's own search, ordering and paging are
	 * not applied to the totals.
	 */
	private void atualizarTabela() {
		if (ts_calcularTotais.isSelected()) {
			calcularTotais();
		}

		// Clears old rows and any earlier selection code before running the new query.
		tb_listaProdutos.clear();
		codRetorno = 0;

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(getCamposSelect());
		query.append("FROM aprodutos ");
		query.append(getLeftJoinSelect());
		query.append(getWhereSelect());

		// The table adds its search condition, ordering, limit and offset in SQL clause order
		// after the base WHERE clause.
		tb_listaProdutos.addWhere(query);
		tb_listaProdutos.addOrderBy(query);
		tb_listaProdutos.getLimit(query);
		tb_listaProdutos.getOffset(query);

		query.append(";");

		// Try-with-resources closes the statement and result set even when reading a row fails.
		try (PreparedStatement statement = Conexao.get(query.toString())) {
			setPreparedStatement(statement);

			OmmegaLog.sql(statement);

			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					Model model = new Model();
					// The key list mirrors getCamposSelect entry for entry, including the second
					// cgruporduto.
					model.put(resultSet, Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.s_apr_descricao_grades, Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.cqtde1produto, Mdl_Col_aprodutos.cqtde2produto, Mdl_Col_aprodutos.cqtde3produto, Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto, Mdl_Col_aprodutos.cqtde6produto, Mdl_Col_aprodutos.cqtde7produto, Mdl_Col_aprodutos.cqtde8produto, Mdl_Col_aprodutos.cqtde9produto, Mdl_Col_aprodutos.cqtde10produto, Mdl_Col_aprodutos.crefporduto, Mdl_Col_aprodutos.ccplproduto, Mdl_Col_aprodutos.cbarproduto, Mdl_Col_aprodutos.cqtdproduto, Mdl_Col_aprodutos.n_apr_qtde_defeito, Mdl_Col_aprodutos.cpveproduto, Mdl_Col_aprodutos.cpcuproduto, Mdl_Col_aprodutos.cpcoproduto, Mdl_Col_aprodutos.preco_minimo, Mdl_Col_aprodutos.cantpoduto, Mdl_Col_aprodutos.ctab1produto, Mdl_Col_aprodutos.ctab2produto, Mdl_Col_aprodutos.ctab3produto, Mdl_Col_aprodutos.n_apr_tabela4, Mdl_Col_aprodutos.n_apr_tabela5, Mdl_Col_aprodutos.n_apr_tabela6, Mdl_Col_aprodutos.n_apr_tabela7, Mdl_Col_aprodutos.n_apr_tabela8, Mdl_Col_aprodutos.n_apr_tabela9, Mdl_Col_aprodutos.n_apr_tabela10, Mdl_Col_aprodutos.csitproduto, Mdl_Col_aprodutos.i_apr_codigo_tes, Mdl_Col_aprodutos.i_apr_codigo_tmat, Mdl_Col_aprodutos.i_apr_codigo_cor, Mdl_Col_aprodutos.cdepproduto, Mdl_Col_aprodutos.cgruporduto, Mdl_Col_aprodutos.clinproduto, Mdl_Col_aprodutos.cmarproduto, Mdl_Col_aprodutos.ctriproduto, Mdl_Col_aprodutos.i_apr_codigo_cnm, Mdl_Col_aprodutos.i_apr_codigo_apr, Mdl_Col_ncm.i_ncm_nome, Mdl_Col_testacao.s_tes_descricao, Mdl_Col_tmaterial.s_tmat_descricao, Mdl_Col_tcor.s_tco2_descricao, Mdl_Col_tdepartamento.cdesdepartamento, Mdl_Col_aprodutos.cgruporduto, Mdl_Col_tlinha.cdeslinha, Mdl_Col_tmarca.cdesmarca, Mdl_Col_ttributacao.cdestributacao);
					tb_listaProdutos.add(model);
				}
			}
		}
		catch (java.sql.SQLException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}

		// Selects the first row so the buttons have a target; an empty table has nothing to
		// select.
		tb_listaProdutos.getSelectionModel().selectFirst();

		// Runs after every load, so the company quantity columns are set again each time the
		// filters change.
		quantidadeEmpresas();
	}

	/**
	 * Creates a copy of the selected product after confirmation. It reads the full stored row by
	 * code instead of using the table's Model, which holds joined description fields that are not
	 * aprodutos columns.
	 */
	private void handleDuplicarProdutos() {
		Model itemTabela = tb_listaProdutos.getItem();
		if (itemTabela == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja cadastrar um novo produto com base em \n%s - %s?".formatted(itemTabela.get(Mdl_Col_aprodutos.ccodproduto), itemTabela.get(Mdl_Col_aprodutos.cdesproduto)), TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
			try {
				Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
				// Filters on the product code; get(0) then takes the single matching row.
				ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, itemTabela.getInteger(Mdl_Col_aprodutos.ccodproduto));
				Model produtoDuplicar = ds.select().get(0);

				// Clearing the key lets the insert produce a new code; insert returns that code
				// for the success message.
				produtoDuplicar.put(Mdl_Col_aprodutos.ccodproduto, null);

				Dao_Insert di = new Dao_Insert(Mdl_Tables.aprodutos);
				di.setPrimaryKey(Mdl_Col_aprodutos.ccodproduto);
				int codigo = di.insert(produtoDuplicar);

				MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO).showAndWait("Novo produto incluído com sucesso.\n%d - %s".formatted(codigo, produtoDuplicar.get(Mdl_Col_aprodutos.cdesproduto)));
			}
			catch (NoQueryException ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
			}
		}
	}

	/**
	 * Opens stock manipulation for the selected product with mode 1 and waits. Afterwards only
	 * that row is re-read, so the list keeps its position and paging.
	 */
	private void handleManipulacao() {
		if (tb_listaProdutos.getItem() == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		ManipulacaoEstoqueController manipulacaoEstoque = setTela(ManipulacaoEstoqueController.class, stage, false);
		int codigo = tb_listaProdutos.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto);
		manipulacaoEstoque.showAndWait(codigo, 1);
		atualizarItem();
	}

	/**
	 * Re-reads the selected product with the same columns and joins as the list, and writes the
	 * values into its existing Model. A row must be selected. refresh is needed because changing
	 * the Model in place does not redraw the table on its own.
	 */
	private void atualizarItem() {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(getCamposSelect());
		query.append("FROM aprodutos ");
		query.append(getLeftJoinSelect());
		query.append("WHERE aprodutos.ccodproduto = ?;");

		try (PreparedStatement statement = Conexao.get(query.toString())) {
			statement.setInt(1, tb_listaProdutos.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aprodutos.ccodproduto));

			OmmegaLog.sql(statement);

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					tb_listaProdutos.getSelectionModel().getSelectedItem().put(resultSet, Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.s_apr_descricao_grades, Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.cqtde1produto, Mdl_Col_aprodutos.cqtde2produto, Mdl_Col_aprodutos.cqtde3produto, Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto, Mdl_Col_aprodutos.cqtde6produto, Mdl_Col_aprodutos.cqtde7produto, Mdl_Col_aprodutos.cqtde8produto, Mdl_Col_aprodutos.cqtde9produto, Mdl_Col_aprodutos.cqtde10produto, Mdl_Col_aprodutos.crefporduto, Mdl_Col_aprodutos.ccplproduto, Mdl_Col_aprodutos.cbarproduto, Mdl_Col_aprodutos.cqtdproduto, Mdl_Col_aprodutos.n_apr_qtde_defeito, Mdl_Col_aprodutos.cpveproduto, Mdl_Col_aprodutos.cpcuproduto, Mdl_Col_aprodutos.cpcoproduto, Mdl_Col_aprodutos.preco_minimo, Mdl_Col_aprodutos.cantpoduto, Mdl_Col_aprodutos.ctab1produto, Mdl_Col_aprodutos.ctab2produto, Mdl_Col_aprodutos.ctab3produto, Mdl_Col_aprodutos.n_apr_tabela4, Mdl_Col_aprodutos.n_apr_tabela5, Mdl_Col_aprodutos.n_apr_tabela6, Mdl_Col_aprodutos.n_apr_tabela7, Mdl_Col_aprodutos.n_apr_tabela8, Mdl_Col_aprodutos.n_apr_tabela9, Mdl_Col_aprodutos.n_apr_tabela10, Mdl_Col_aprodutos.csitproduto, Mdl_Col_aprodutos.i_apr_codigo_tes, Mdl_Col_aprodutos.i_apr_codigo_tmat, Mdl_Col_aprodutos.i_apr_codigo_cor, Mdl_Col_aprodutos.cdepproduto, Mdl_Col_aprodutos.cgruporduto, Mdl_Col_aprodutos.clinproduto, Mdl_Col_aprodutos.cmarproduto, Mdl_Col_aprodutos.ctriproduto, Mdl_Col_aprodutos.i_apr_codigo_cnm, Mdl_Col_aprodutos.i_apr_codigo_apr, Mdl_Col_ncm.i_ncm_nome, Mdl_Col_testacao.s_tes_descricao, Mdl_Col_tmaterial.s_tmat_descricao, Mdl_Col_tcor.s_tco2_descricao, Mdl_Col_tdepartamento.cdesdepartamento, Mdl_Col_aprodutos.cgruporduto, Mdl_Col_tlinha.cdeslinha, Mdl_Col_tmarca.cdesmarca, Mdl_Col_ttributacao.cdestributacao);
					tb_listaProdutos.refresh();
				}
			}
		}
		catch (java.sql.SQLException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}
	}

	/**
	 * Opens the manipulation statement for the selected product. A full reload follows, unlike
	 * handleManipulacao, which updates one row.
	 */
	private void handleExtratoManipulacao() {
		if (tb_listaProdutos.getItem() == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		ExtratoManipulacaoProdutoController extratoManipulacaoProduto = setTela(ExtratoManipulacaoProdutoController.class, stage, false);
		extratoManipulacaoProduto.showAndWait(tb_listaProdutos.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto), tb_listaProdutos.getItem().get(Mdl_Col_aprodutos.cdesproduto));
		atualizarTabela();
	}

	/**
	 * The only report action that needs no selected row; the window opens with no owner stage.
	 */
	private void handleRelatorioRemarcacao() {
		RelatoriosRemarcacaoProdutoController relatoriosRemarcacao = setTela(RelatoriosRemarcacaoProdutoController.class, null, null);
		relatoriosRemarcacao.showAndWait();
	}

	/**
	 * Opens the analysis window for the selected product code.
	 */
	private void handleAnalise() {
		if (tb_listaProdutos.getItem() == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		AnaliseProdutoController analiseProduto = setTela(AnaliseProdutoController.class, stage);
		analiseProduto.showAndWait(tb_listaProdutos.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto));
	}

	/**
	 * Passes both the product code and i_apr_codigo_apr, which the list query fetches for this
	 * purpose. TrollException from the grid window is shown as a message.
	 */
	private void handleVisualizarGrade() {
		if (tb_listaProdutos.getItem() == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		try {
			TabelaDistribuicaoProdutosGradeController tabelaGrade = setTela(TabelaDistribuicaoProdutosGradeController.class, stage);
			tabelaGrade.showAndWait(tb_listaProdutos.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto), tb_listaProdutos.getItem().getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr));
		}
		catch (TrollException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}
	}

	/**
	 * Its button is hidden in iniciarBotoes.
	 */
	private void handleClienteVendas() {
		MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
	}

	/**
	 * Its button is hidden in iniciarBotoes.
	 */
	private void handleDuplicataProduto() {
		MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
	}

	/**
	 * Opens the suppliers and purchases window for the selected product, but only after a query
	 * finds at least one supplier link for it. A single row is enough, so only next() is checked.
	 * With no selection, nothing happens.
	 */
	private void handleFornecedoresCompras() {
		System.out.println("IF_TB_PRODUTO: " + (tb_listaProdutos.getItem() != null));
		if (tb_listaProdutos.getItem() != null) {
			String query = "SELECT ccodfornecedor, cnomfornecedor FROM AFORNECEDOR "
					+ "INNER JOIN FORNE_PRODUTO ON ccodfornecedor = i_fpr_codigo_afo "
					+ "WHERE i_fpr_codigo_apr = ? ";

			try (PreparedStatement statement = Conexao.get(query)) {
				statement.setObject(1, tb_listaProdutos.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto));

				OmmegaLog.sql(statement);

				try (ResultSet resultSet = statement.executeQuery()) {
					// When no supplier link exists, a message is shown and the method returns
					// before the window opens.
					if (!resultSet.next()) {
						MensagemConfirmacaoController.criar(getStage()).showAndWait("O produto não contém registro de fornecimento.");
						return;
					}
				}
			}
			catch (Exception ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			}

			System.out.println("CODIGO_PRODUTO: " + tb_listaProdutos.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto));

			FornecedoresComprasProdutoController fornecedoresXCompras = setTela(FornecedoresComprasProdutoController.class, stage);
			fornecedoresXCompras.showAndWait(tb_listaProdutos.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto), tb_listaProdutos.getItem().get(Mdl_Col_aprodutos.cdesproduto));
		}
	}

	/**
	 * Sets which of the ten per-company quantity columns are shown; list index i holds column i+1.
	 * When the Glo.GCEMP value equals 0, the count of tempresa rows decides. For example, a count
	 * of 3 hides indexes 9 down to 3, so qtde4 through qtde10 are hidden and qtde1 to qtde3 are
	 * kept. A count of 10 or more hides none.
	 */
	private void quantidadeEmpresas() {
		List<TableColumn> colunas = new ArrayList<>();
		colunas.add(tb_listaProdutos_col_qtde1produto);
		colunas.add(tb_listaProdutos_col_qtde2produto);
		colunas.add(tb_listaProdutos_col_qtde3produto);
		colunas.add(tb_listaProdutos_col_qtde4produto);
		colunas.add(tb_listaProdutos_col_qtde5produto);
		colunas.add(tb_listaProdutos_col_qtde6produto);
		colunas.add(tb_listaProdutos_col_qtde7produto);
		colunas.add(tb_listaProdutos_col_qtde8produto);
		colunas.add(tb_listaProdutos_col_qtde9produto);
		colunas.add(tb_listaProdutos_col_qtde10produto);

		int countColuna = 0;

		if (Globais.get(Glo.GCEMP).equals(0)) {
			String query = "SELECT Count(*) AS count FROM tempresa;";

			try (PreparedStatement statement = Conexao.get(query)) {
				OmmegaLog.sql(statement);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						countColuna = resultSet.getInt("count");
					}
				}
			}
			catch (SQLException ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			}

			// This branch only hides columns and never shows any, so columns below the count keep
			// their current visibility.
			for (int i = 9; i >= countColuna; i--) {
				colunas.get(i).setVisible(false);
			}
		}
		else {
			tb_listaProdutos_col_qtde1produto.setVisible(Globais.get(Glo.GCEMP).equals(1));
			tb_listaProdutos_col_qtde2produto.setVisible(Globais.get(Glo.GCEMP).equals(2));
			tb_listaProdutos_col_qtde3produto.setVisible(Globais.get(Glo.GCEMP).equals(3));
			tb_listaProdutos_col_qtde4produto.setVisible(Globais.get(Glo.GCEMP).equals(4));
			tb_listaProdutos_col_qtde5produto.setVisible(Globais.get(Glo.GCEMP).equals(5));
			tb_listaProdutos_col_qtde6produto.setVisible(Globais.get(Glo.GCEMP).equals(6));
			tb_listaProdutos_col_qtde7produto.setVisible(Globais.get(Glo.GCEMP).equals(7));
			tb_listaProdutos_col_qtde8produto.setVisible(Globais.get(Glo.GCEMP).equals(8));
			tb_listaProdutos_col_qtde9produto.setVisible(Globais.get(Glo.GCEMP).equals(9));
			tb_listaProdutos_col_qtde10produto.setVisible(Globais.get(Glo.GCEMP).equals(10));
		}
	}

	/**
	 * Totals for the current lookup and combo filters: the count of non-null quantities, the
	 * summed quantity, and quantity times sale price and times cost price, each rounded to four
	 * decimals. For example, quantities 2 and 3 at sale prices 10 and 4 give 5 and 32.
	 */
	private void calcularTotais() {
		double totalItens = 0.0;
		double totalQtde = 0.0;
		double valorVenda = 0.0;
		double valorCusto = 0.0;

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append("COUNT(cqtdproduto) AS totalItens, ");
		query.append("ROUND(SUM(cqtdproduto), 4) AS totalQtde, ");
		query.append("ROUND(SUM(cqtdproduto * cpveproduto), 4) AS valorVenda, ");
		query.append("ROUND(SUM(cqtdproduto * cpcuproduto), 4) AS valorCusto ");
		query.append("FROM aprodutos ");
		// Reuses getWhereSelect and setPreparedStatement, so the totals match the list's filters
		// except for the table's own search and paging.
		query.append(getWhereSelect());
		query.append(";");

		try (PreparedStatement statement = Conexao.get(query.toString())) {
			setPreparedStatement(statement);

			OmmegaLog.sql(statement);

			try (ResultSet resultSet = statement.executeQuery()) {
				// JDBC getDouble returns 0 for SQL NULL, so when no rows match and the SUMs are
				// NULL, the labels show zero.
				if (resultSet.next()) {
					totalItens = resultSet.getDouble("totalItens");
					totalQtde = resultSet.getDouble("totalQtde");
					valorVenda = resultSet.getDouble("valorVenda");
					valorCusto = resultSet.getDouble("valorCusto");
				}
			}
		}
		catch (java.sql.SQLException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}

		lb_totalItens.setValor(totalItens);
		lb_totalQtde.setValor(totalQtde);
		lb_valorVenda.setValor(valorVenda);
		lb_valorCusto.setValor(valorCusto);
	}
}
