/*
 * Links price tables to one payment condition. The grid always lists fifteen price tables, indices
 * 0 to 14, and atualizarTabela rebuilds them from the preco_forma_pagto rows of the chosen
 * condition, marking those already linked and keeping their row key and default flag. Checkbox
 * cells write 1 or 0 straight into each row Model, and handleSalvar walks those models inside one
 * transaction: marked rows are inserted or updated, and unmarked rows that have a key are deleted.
 * The private enum holds the in-memory columns the grid uses alongside the table's own columns.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_preco_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;

public class CadastroTabelasFormasPagamentoController extends Controller {

	/* Campos */
	@FXML
	private TextFieldValor<Integer> tf_condicaoPagamento;
	@FXML
	private LabelValor<String> lb_condicaoPagamento;
	@FXML
	private MaterialButton btn_condicaoPagamento;

	/* Tabela */
	@FXML
	private CustomTableView<Model> tb_formasPagto;
	@FXML
	private TableColumn<Model, String> col_codigo;
	@FXML
	private TableColumn<Model, String> col_tabela;
	@FXML
	private TableColumn<Model, Boolean> col_padrao;
	@FXML
	private TableColumn<Model, Boolean> col_marcado;

	/* Botoes de operacao */
	@FXML
	private MaterialButton btn_salvar;
	@FXML
	private MaterialButton btn_cancelar;

	/**
	 * Header checkbox of the marked column, created in code rather than from FXML; clicking it
	 * marks or unmarks every row, and atualizarTabela ticks it when all fifteen tables are already
	 * linked.
	 */
	private CheckBox marcarTudo;

	@Override
	public void init() {
		setTitulo("Cadastro Forma de Pagamento");
		// Starts at 0, the case in which atualizarTabela lists the fifteen tables without reading
		// stored links.
		tf_condicaoPagamento.setValor(0);
		// Ties the condition field, its search button and its label together and hands over
		// atualizarTabela as the callback.
		TipoHandle.CONDICAO_PAGAMENTO.set(this::atualizarTabela, this, tf_condicaoPagamento, btn_condicaoPagamento, lb_condicaoPagamento);
	}

	@Override
	protected void iniciarBotoes() {
		addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
		addButtonSair(btn_cancelar);
	}

	@Override
	protected void iniciarTabelas() {
		tb_formasPagto.setEditable(true);

		CustomTableView.setCol(col_codigo, Mdl_Col_CadastroTabelasFormasPagamento.codigo);
		CustomTableView.setCol(col_tabela, Mdl_Col_CadastroTabelasFormasPagamento.tabela);

		col_padrao.setSortable(false);
		col_padrao.setCellFactory(CheckBoxTableCell.forTableColumn(col_padrao));
		// A new property is built from the row Model each time the cell asks for one, and its
		// listener copies each toggle back as 1 or 0. The Model, not the property, therefore holds
		// the state handleSalvar reads.
		col_padrao.setCellValueFactory(param -> {
			SimpleBooleanProperty property = new SimpleBooleanProperty(param.getValue().getBoolean(Mdl_Col_CadastroTabelasFormasPagamento.padrao));
			property.addListener((observable, oldValue, newValue) -> {
				param.getValue().put(Mdl_Col_CadastroTabelasFormasPagamento.padrao, newValue ? 1 : 0);
			});

			return property;
		});

		col_marcado.setSortable(false);
		col_marcado.setCellFactory(CheckBoxTableCell.forTableColumn(col_marcado));
		col_marcado.setCellValueFactory(param -> {
			SimpleBooleanProperty property = new SimpleBooleanProperty(param.getValue().getBoolean(Mdl_Col_CadastroTabelasFormasPagamento.marcado));
			property.addListener((observable, oldValue, newValue) -> {
				param.getValue().put(Mdl_Col_CadastroTabelasFormasPagamento.marcado, newValue ? 1 : 0);
			});

			return property;
		});

		marcarTudo = new CheckBox();
		// Reacts only to the action event, so setSelected in atualizarTabela changes the box
		// without marking or unmarking rows.
		marcarTudo.addEventHandler(ActionEvent.ACTION, event -> {
			selecionarTudo(marcarTudo.isSelected());
		});
		col_marcado.setGraphic(marcarTudo);

		tb_formasPagto.set(this::atualizarTabela);
	}

	@Override
	public void close() {
		// Cancelling asks for confirmation; handleSalvar calls super.close directly, so a
		// successful save skips this prompt.
		if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
			super.close();
		}
	}

	public void showAndWait(int condicaoPagto) {
		tf_condicaoPagamento.setValor(condicaoPagto);
		tf_condicaoPagamento.getChamaBanco();
		super.showAndWait();
	}

	/* Salva as tabelas selecionadas */
	private void handleSalvar() {
		try {
			// All inserts, updates and deletes of one save share this transaction. Any
			// NoQueryException that reaches the outer catch rolls back every row and keeps the
			// window open.
			Conexao.begin();

			for (int nLinha = 0; nLinha < tb_formasPagto.getItems().size(); nLinha++) {
				Model linha = tb_formasPagto.getItems().get(nLinha);

				// A marked row is written with the current condition, its price table index and
				// its default flag.
				if (linha.getInteger(Mdl_Col_CadastroTabelasFormasPagamento.marcado) == 1) {
					Model query = new Model(Mdl_Tables.preco_forma_pagto);
					query.put(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr, linha.getInteger(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr));
					query.put(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tfo, tf_condicaoPagamento.getValor());
					query.put(Mdl_Col_preco_forma_pagto.i_pfp_cond_pagto_padrao, linha.getInteger(Mdl_Col_CadastroTabelasFormasPagamento.padrao));

					// codigo is the stored row key copied in atualizarTabela. A row with codigo 0
					// was not linked yet, so it is inserted with i_pfp_codigo as the primary key;
					// otherwise the existing row is updated by that key. Example: a newly ticked
					// table 3 has codigo 0 and is inserted.
					if (linha.getInteger(Mdl_Col_CadastroTabelasFormasPagamento.codigo) == 0) {
						Dao_Insert insert = new Dao_Insert(Mdl_Tables.preco_forma_pagto);
						insert.setPrimaryKey(Mdl_Col_preco_forma_pagto.i_pfp_codigo);
						insert.insert(query);
					} else {
						Dao_Update update = new Dao_Update(Mdl_Tables.preco_forma_pagto);
						// i_pfp_codigo is present on the row because it came from the select in
						// atualizarTabela.
						update.addWhere(null, Mdl_Col_preco_forma_pagto.i_pfp_codigo, Tipo_Operacao.IGUAL, linha.getInteger(Mdl_Col_preco_forma_pagto.i_pfp_codigo));
						update.update(query);
					}
				} else {
					// Unticking a linked row deletes it; a row that is neither linked nor ticked
					// needs no work.
					if (linha.getInteger(Mdl_Col_CadastroTabelasFormasPagamento.codigo) != 0) {
						try {
							Dao_Delete delete = new Dao_Delete(Mdl_Tables.preco_forma_pagto);
							delete.addWhere(null, Mdl_Col_preco_forma_pagto.i_pfp_codigo, Tipo_Operacao.IGUAL, linha.getInteger(Mdl_Col_preco_forma_pagto.i_pfp_codigo));
							delete.delete();
						} catch (NoQueryException ex) {
							MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_REMOVER_RECURSO, ex);
						}
					}
				}
			}

			Conexao.commit();
			// super.close skips the cancel confirmation of close.
			super.close();
		} catch (NoQueryException ex) {
			Conexao.rollback();
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
		}
	}

	/* Traz os dados que ja foram cadastrados */
	private void atualizarTabela() {
		final int condicaoPagto = tf_condicaoPagamento.getValor();

		tb_formasPagto.clear();
		// With no condition chosen there is nothing to read, so the fifteen tables are listed with
		// only their index and name.
		if (condicaoPagto == 0) {
			for (int i = 0; i < 15; i++) {
				Model model = new Model();
				model.put(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr, i);
				model.put(Mdl_Col_CadastroTabelasFormasPagamento.tabela, Metodos.getNomeTabelaPreco(i));

				tb_formasPagto.getItems().add(model);
			}

		} else {
			// Stays true only if every one of the fifteen indices finds a stored row.
			boolean marcaTudo = true;

			try {
				Dao_Select select = new Dao_Select(Mdl_Tables.preco_forma_pagto);
				select.addWhere(null, Mdl_Col_preco_forma_pagto.i_pfp_codigo_tfo, Tipo_Operacao.IGUAL, condicaoPagto);
				List<Model> list = select.select(
						Mdl_Col_preco_forma_pagto.i_pfp_codigo,
						Mdl_Col_preco_forma_pagto.i_pfp_codigo_tfo,
						Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr,
						Mdl_Col_preco_forma_pagto.i_pfp_cond_pagto_padrao);

				for (int i = 0; i < 15; i++) {
					Model model = null;

					for (int j = 0; j < list.size(); j++) {
						// Takes the first stored row for index i and copies its key and default
						// flag into the grid columns, marking it.
						if (list.get(j).getInteger(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr) == i) {
							model = list.get(j);

							model.put(Mdl_Col_CadastroTabelasFormasPagamento.codigo, model.getInteger(Mdl_Col_preco_forma_pagto.i_pfp_codigo));
							model.put(Mdl_Col_CadastroTabelasFormasPagamento.padrao, model.getInteger(Mdl_Col_preco_forma_pagto.i_pfp_cond_pagto_padrao));
							model.put(Mdl_Col_CadastroTabelasFormasPagamento.marcado, 1);

							break;
						}
					}

					if (model == null) {
						model = new Model();
						marcaTudo = false;
					} else {
						// Removing the matched row shortens the search for the following indices.
						// Example: with stored rows for tables 0 and 2, those two are marked, the
						// other thirteen get empty models, and marcaTudo ends false.
						list.remove(model);
					}

					model.put(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr, i);
					model.put(Mdl_Col_CadastroTabelasFormasPagamento.tabela, Metodos.getNomeTabelaPreco(i));

					tb_formasPagto.add(model);
				}
			} catch (NoQueryException | IndexOutOfBoundsException ex) {
				// On error the grid keeps whatever rows were added so far, and the header checkbox
				// is left as it was.
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
				return;
			}

			marcarTudo.setSelected(marcaTudo);
		}
	}

	/* Marca ou desmarca todas as linhas da tabela */
	private void selecionarTudo(final boolean marcado) {
		for (int nLinha = 0; nLinha < tb_formasPagto.getItems().size(); nLinha++) {
			Model linha = tb_formasPagto.getItems().get(nLinha);
			linha.put(Mdl_Col_CadastroTabelasFormasPagamento.marcado, marcado ? 1 : 0);
		}
		// The cells build their properties from the Models, so refresh makes them read the changed
		// values; without it the checkboxes would keep showing the old state.
		tb_formasPagto.refresh();
	}

	/**
	 * Grid-only columns that belong to no table. codigo mirrors i_pfp_codigo, padrao and marcado
	 * hold the 1 or 0 written by the checkbox cells, and tabela is the display name.
	 */
	private enum Mdl_Col_CadastroTabelasFormasPagamento implements Mdl_Col {
		codigo(Tipo_Coluna.INTEGER),

		tabela(Tipo_Coluna.STRING),

		padrao(Tipo_Coluna.STRING),

		marcado(Tipo_Coluna.INTEGER);

		private final Tipo_Coluna tipo_coluna;

		private Mdl_Col_CadastroTabelasFormasPagamento(Tipo_Coluna tipo_coluna) {
			this.tipo_coluna = tipo_coluna;
		}

		@Override
		public Tipo_Coluna getTipo() {
			return tipo_coluna;
		}

		@Override
		public Mdl_Tables getTable() {
			// No table owns these columns, so this returns null.
			return null;
		}
	}
}
