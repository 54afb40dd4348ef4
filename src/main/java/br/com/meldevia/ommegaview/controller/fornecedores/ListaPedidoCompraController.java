/*
 * Lists purchase orders loaded by a hand-built SQL query that left-joins the supplier name and
 * filters by an emission date range and a status combo. The table's own where, order, limit and
 * offset fragments are appended to that query. The date pickers, the status combo and the table's
 * load callback all rerun `attLista`. Select stores the order id in `codigo` and closes, so
 * `showAndWaitReturn` can return it. Print, include, alter and delete act on the selected row and
 * then refresh or reset the table.
 */
package br.com.meldevia.ommegaview.controller.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.mkcode.models.Mdl_Col_apedcompra;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.PedidoCompraController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * FXML Controller class
 */
public class ListaPedidoCompraController extends Controller {
	@FXML
	private LabelValor<String> lb_pesquisar;
	@FXML
	private TextFieldValor<String> tf_pesquisar;
	@FXML
	private CustomDatePicker dp_emissaoDe;
	@FXML
	private CustomDatePicker dp_emissaoAte;
	@FXML
	private ComboBoxValor<String, String> cb_status;
	@FXML
	private CustomTableView<Model> tb_lista_pedido_compra_apedcompra;
	@FXML
	private TableColumn<Model, String> tb_lista_pedido_compra_col_s_ape_num_pedido;
	@FXML
	private TableColumn<Model, String> tb_lista_pedido_compra_col_s_ape_status_pedido;
	@FXML
	private TableColumn<Model, String> tb_lista_pedido_compra_col_d_ape_emissao;
	@FXML
	private TableColumn<Model, String> tb_lista_pedido_compra_col_d_ape_previsao;
	@FXML
	private TableColumn<Model, String> tb_lista_pedido_compra_col_n_ape_valor;
	@FXML
	private TableColumn<Model, String> tb_lista_pedido_compra_col_i_ape_cod_fornecedor;
	@FXML
	private TableColumn<Model, String> tb_lista_pedido_compra_col_nome_fornecedor;
	@FXML
	private MaterialButton btn_incluir;
	@FXML
	private MaterialButton btn_alterar;
	@FXML
	private MaterialButton btn_excluir;
	@FXML
	private MaterialButton btn_selecionar;
	@FXML
	private MaterialButton btn_imprimir;
	@FXML
	private MaterialButton btn_sair;

	/**
	 * Selected order id (`i_ape_cod_ide`); 0 means nothing was chosen, and `handleSair` sets it
	 * back to 0.
	 */
	private int codigo = 0;

	@Override
	public void init() {
		setTitulo("Pedidos de Compra");
		// Builds the columns and the table binding.
		iniciarTabela();
	}

	/**
	 * Turns on the select button, which `iniciarComponentes` hides, so only this picker mode
	 * offers it. It returns the id set by `handleSelecionar`, or 0 after `handleSair`.
	 */
	public int showAndWaitReturn() {
		btn_selecionar.setVisible(true);
		super.showAndWait();
		return codigo;
	}

	@Override
	protected void iniciarBotoes() {
		addButton(btn_selecionar, () -> handleSelecionar(), KeyCode.F2);
		addButton(btn_imprimir, () -> handleRelatorio(), KeyCode.F3);
		addButton(btn_incluir, () -> handleIncluir(), KeyCode.F6);
		addButton(btn_alterar, () -> handleAlterar(), KeyCode.F7);
		addButton(btn_excluir, () -> handleExluir(), KeyCode.F8);
		addButton(btn_sair, () -> handleSair(), KeyCode.F12, KeyCode.ESCAPE);
	}

	@Override
	protected void iniciarComponentes() {
		tf_pesquisar.setValor("");

		// Defaults the range to the current month; the query treats both ends as inclusive.
		dp_emissaoDe.setValue(DataWrapper.getInicioDoMes());
		dp_emissaoAte.setValue(DataWrapper.getFimDoMes());
		dp_emissaoDe.setAction(() -> attLista());
		dp_emissaoAte.setAction(() -> attLista());

		// The stored values are "T", "P" and "E"; "T" satisfies the `'T' = ?` branch of the query,
		// so no status filter applies.
		cb_status.add("Todos", "T");
		cb_status.add("Pendentes", "P");
		cb_status.add("Entregues", "E");
		cb_status.getSelectionModel().selectFirst();
		cb_status.setAction(() -> attLista());
		
		btn_selecionar.setVisible(false);
		// Initial load with the defaults above.
		attLista();
	}

	/**
	 * Método que inicia a tabela
	 */
	private void iniciarTabela() {

		CustomTableView.setCol(tb_lista_pedido_compra_col_s_ape_num_pedido, Mdl_Col_apedcompra.s_ape_num_pedido);
		CustomTableView.setCol(tb_lista_pedido_compra_col_s_ape_status_pedido, Mdl_Col_apedcompra.s_ape_status_pedido);
		CustomTableView.setCol(tb_lista_pedido_compra_col_d_ape_emissao, Mdl_Col_apedcompra.d_ape_emissao);
		CustomTableView.setCol(tb_lista_pedido_compra_col_d_ape_previsao, Mdl_Col_apedcompra.d_ape_previsao);
		CustomTableView.setCol(tb_lista_pedido_compra_col_n_ape_valor, Mdl_Col_apedcompra.n_ape_valor);
		CustomTableView.setCol(tb_lista_pedido_compra_col_i_ape_cod_fornecedor, Mdl_Col_apedcompra.i_ape_cod_fornecedor);
		// This column reads a supplier field that only the join in `attLista` puts into each row
		// model.
		CustomTableView.setCol(tb_lista_pedido_compra_col_nome_fornecedor, Mdl_Col_afornecedor.cnomfornecedor);
		// Unlike the supplier list, which passes a table constant, this passes `attLista` as the
		// load function; the cast picks the `_CustomTableViewFuncao` overload.
		tb_lista_pedido_compra_apedcompra.set((CustomTableViewPai._CustomTableViewFuncao) () -> attLista(), lb_pesquisar, tf_pesquisar);

		// Double-click here only triggers alter.
		Listavel.iniciarDoisCliquesTabelaAlterar(tb_lista_pedido_compra_apedcompra, btn_alterar);

		// Renders "P" as Pendente and every other value of a non-empty row, including "E" or null,
		// as Entregue.
		tb_lista_pedido_compra_col_s_ape_status_pedido.setCellFactory((column) -> {
			return new TableCell<Model, String>() {
				@Override
				protected void updateItem(String text, boolean isEmpty) {
					super.updateItem(text, isEmpty);
					if (!isEmpty) {
						setText(("P".equals(text)) ? "Pendente" : "Entregue");
					} else {
						// Empty rows must be blanked because cells are reused and would otherwise
						// keep an old label.
						setText("");
					}
				}
			};
		});
	}

	/**
	 * Stores the id and closes the window, so the caller receives the id.
	 */
	private void handleSelecionar() {
		if (tb_lista_pedido_compra_apedcompra.getItem() == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		// Returns the order's own id, not the supplier code.
		codigo = tb_lista_pedido_compra_apedcompra.getItem().getInteger(Mdl_Col_apedcompra.i_ape_cod_ide);
		close();
	}

	private void handleRelatorio() {
		Model item = tb_lista_pedido_compra_apedcompra.getItem();

		if (item == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		// The report is generated only after the user answers SIM.
		TipoBotao b = MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja gerar o relatório?", TipoBotao.SIM, TipoBotao.NAO);
		if (b == TipoBotao.SIM) {
			Map<String, Object> paramentros = new HashMap<>();
			// The order id travels to the "APD-pedido" report under the parameter name
			// "cod_pedido".
			paramentros.put("cod_pedido", item.getInteger(Mdl_Col_apedcompra.i_ape_cod_ide));
			try {
				FuncaoRelatorio.visualizarPDF(getStage(), "APD-pedido", paramentros);
			} catch (Exception ex) {
				// Any exception from the report is shown in a dialog instead of propagating.
				MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			}
		}
	}

	private void handleIncluir() {
		PedidoCompraController c = setTela(PedidoCompraController.class, getStage(), false);
		// 0 opens the order screen for a new order; the table is reset whatever the outcome.
		c.showAndWait(0);
		tb_lista_pedido_compra_apedcompra.reset();

	}

	private void handleAlterar() {
		int cod = 0;
		if (tb_lista_pedido_compra_apedcompra.getItem() == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}

		PedidoCompraController c = setTela(PedidoCompraController.class, getStage(), false);
		// The order screen returns a code, and the table is reset only when it is positive.
		cod = c.showAndWait(tb_lista_pedido_compra_apedcompra.getItem().getInteger(Mdl_Col_apedcompra.i_ape_cod_ide));

		if (cod > 0) {
			tb_lista_pedido_compra_apedcompra.reset();
		}
	}

	private void handleExluir() {
		Model item = tb_lista_pedido_compra_apedcompra.getItem();

		if (item == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		// Deletion runs only if the confirmation returns SIM.
		if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
			try {
				Dao_Delete dd = new Dao_Delete(Mdl_Tables.apedcompra);
				// Deletes by the selected row's `i_ape_cod_ide`, so exactly that order's record is
				// targeted.
				dd.addWhere(null, Mdl_Col_apedcompra.i_ape_cod_ide, Tipo_Operacao.IGUAL, item.getInteger(Mdl_Col_apedcompra.i_ape_cod_ide));
				dd.delete();
				// Reloads before the success message so the removed row is already gone when it
				// appears.
				attLista();
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
			} catch (NoQueryException ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			}
		}
	}

	private void handleSair() {
		// Leaving this way reports 0 to `showAndWaitReturn` even if a value was stored earlier.
		codigo = 0;
		close();
	}

	/**
	 * Método que atualiza a lista da tabela.
	 */
	private void attLista() {

		// Clearing first keeps a reload from appending duplicate rows.
		tb_lista_pedido_compra_apedcompra.getItems().clear();

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append("i_ape_cod_ide, i_ape_cod_fornecedor, d_ape_emissao, d_ape_previsao, s_ape_num_pedido, n_ape_valor, s_ape_status_pedido, i_ape_empresa, i_ape_tranportadora, s_ape_num_pedido_fornecedor, n_ape_valor_desconto, s_ape_tipo_frete, n_ape_valor_frete, s_ape_observacao, d_ape_data_cadastro, t_ape_hora_cadastro, i_ape_usuario_cadastro, s_ape_tipo_nota, ");
		query.append("ccodfornecedor, cnomfornecedor ");
		
		query.append("FROM apedcompra ");
		query.append("LEFT JOIN afornecedor ");
		query.append("ON apedcompra.i_ape_cod_fornecedor = afornecedor.ccodfornecedor ");
		// Orders with no supplier or with a value of 0 or less never appear.
		query.append(" WHERE i_ape_cod_fornecedor is not null and n_ape_valor > 0 ");
		// Four placeholders. The status value is bound twice: with "T" the first test is true and
		// every status passes; with "P" only rows whose status is "P" pass.
		query.append(" and (d_ape_emissao >= ? and d_ape_emissao <= ? ) and ('T' = ? or s_ape_status_pedido = ?) ");
		// The table's fragments must follow the fixed WHERE text and come in SQL order:
		// conditions, ORDER BY, LIMIT, OFFSET.
		tb_lista_pedido_compra_apedcompra.addWhere(query);

		tb_lista_pedido_compra_apedcompra.addOrderBy(query);

		tb_lista_pedido_compra_apedcompra.getLimit(query);
		tb_lista_pedido_compra_apedcompra.getOffset(query);

		query.append(";");

		try (PreparedStatement preparedStatement = Conexao.get(query); ) {

			// Binding order must match the placeholder order in the text above.
			int i = 1;

			preparedStatement.setObject(i++, dp_emissaoDe.getValue());
			preparedStatement.setObject(i++, dp_emissaoAte.getValue());
			preparedStatement.setString(i++, cb_status.getSelectedValue());
			preparedStatement.setString(i++, cb_status.getSelectedValue());

			// Logs the statement with its bound values before it runs.
			OmmegaLog.sql(preparedStatement);

			try (ResultSet resultSet = preparedStatement.executeQuery(); ) {
				while (resultSet.next()) {
					Model model = new Model();
					// Copies the listed order and supplier columns from the current result row
					// into the model.
					model.put(resultSet, 
							Mdl_Col_apedcompra.i_ape_cod_ide, Mdl_Col_apedcompra.i_ape_cod_fornecedor, 
							Mdl_Col_apedcompra.d_ape_emissao, Mdl_Col_apedcompra.d_ape_previsao, 
							Mdl_Col_apedcompra.s_ape_num_pedido, Mdl_Col_apedcompra.n_ape_valor, 
							Mdl_Col_apedcompra.s_ape_status_pedido, Mdl_Col_apedcompra.i_ape_empresa, 
							Mdl_Col_apedcompra.i_ape_tranportadora, Mdl_Col_apedcompra.s_ape_num_pedido_fornecedor,
							Mdl_Col_apedcompra.n_ape_valor_desconto, Mdl_Col_apedcompra.s_ape_tipo_frete,
							Mdl_Col_apedcompra.n_ape_valor_frete, Mdl_Col_apedcompra.s_ape_observacao,
							Mdl_Col_apedcompra.d_ape_data_cadastro, Mdl_Col_apedcompra.t_ape_hora_cadastro, 
							Mdl_Col_apedcompra.i_ape_usuario_cadastro, Mdl_Col_apedcompra.s_ape_tipo_nota,
							Mdl_Col_afornecedor.ccodfornecedor, Mdl_Col_afornecedor.cnomfornecedor);
					
					// o valor exibido inclui o frete
					model.put(Mdl_Col_apedcompra.n_ape_valor, 
							model.getDouble(Mdl_Col_apedcompra.n_ape_valor_frete) + model.getDouble(Mdl_Col_apedcompra.n_ape_valor));
					// Each row is added with `n_ape_valor` already replaced in memory, for example
					// 100.0 plus freight 15.0 shows as 115.0; nothing is written back.
					tb_lista_pedido_compra_apedcompra.getItems().add(model);
				}
			}

		} catch (SQLException ex) {
			// A SQL error is only printed to standard output; the table keeps whatever rows were
			// added before the failure.
			System.out.println(ex.getMessage());
		}
	}
}
