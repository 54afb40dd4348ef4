/*
 * Lists the tbanco records with a search field and lets the user pick, add, edit or delete a bank.
 * Each button delegates to a Listavel helper with the grid and, except for adding, the ccodbanco
 * key column; adding and editing open CadastroBancoController and then reset the grid.
 * showAndWaitRetorno blocks until the window closes and returns the code stored through
 * setCodRetorno, or 0 if it was never set.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_tbanco;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaBancoController extends Controller implements Listavel {

	@FXML
	private LabelValor<String> lb_pesquisa;

	@FXML
	private TextFieldValor<String> tf_pesquisa;

	@FXML
	private CustomTableView<Model> tb_tbanco;
	@FXML
	private TableColumn<Model, String> tb_tbanco_col_ccodbanco;
	@FXML
	private TableColumn<Model, String> tb_tbanco_col_cnombanco;

	@FXML
	private MaterialButton btn_selecionar;
	@FXML
	private MaterialButton btn_incluir;
	@FXML
	private MaterialButton btn_alterar;
	@FXML
	private MaterialButton btn_excluir;
	@FXML
	private MaterialButton btn_voltar;

	/* Variaveis */
	private int codRetorno = 0;

	@Override
	public void init() {
		setTitulo("Tabela de Bancos");
	}

	@Override
	protected void iniciarBotoes() {
		addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_tbanco, Mdl_Col_tbanco.ccodbanco), KeyCode.F2);
		addButton(btn_incluir, () -> {
			// reset runs only after handleCadastrar returns, once the edit dialog is done.
			Listavel.handleCadastrar(this, CadastroBancoController.class, tb_tbanco);
			tb_tbanco.reset();
		}, KeyCode.F6);
		addButton(btn_alterar, () -> {
			// Editing differs from adding only by passing the ccodbanco key column.
			Listavel.handleCadastrar(this, CadastroBancoController.class, tb_tbanco, Mdl_Col_tbanco.ccodbanco);
			tb_tbanco.reset();
		}, KeyCode.F7);
		addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_tbanco, Mdl_Col_tbanco.ccodbanco), KeyCode.F8);
		addButton(btn_voltar, this::close, KeyCode.F12, KeyCode.ESCAPE);
	}

	@Override
	protected void iniciarTabelas() {
		CustomTableView.setCol(tb_tbanco_col_ccodbanco, Mdl_Col_tbanco.ccodbanco);
		CustomTableView.setCol(tb_tbanco_col_cnombanco, Mdl_Col_tbanco.cnombanco);

		// Binds the grid to the tbanco table together with the search label and field.
		tb_tbanco.set(Mdl_Tables.tbanco, lb_pesquisa, tf_pesquisa);
		Listavel.iniciarDoisCliquesTabela(tb_tbanco, btn_selecionar, btn_alterar);
	}

	/* Listavel */
	@Override
	public void setCodRetorno(int codigo) {
		this.codRetorno = codigo;
	}

	/* Listavel */
	@Override
	public int showAndWaitRetorno(Object... parametros) {
		// Blocks until the window closes, so any code set while it was open is returned.
		super.showAndWait();
		return codRetorno;
	}

}
