/*
 * Shows the supplier table with some columns formatted (CNPJ, phone, CPF, CEP, notes without line
 * breaks) and wires each button and its function key to the shared `Listavel` handlers, which
 * receive the table and the supplier-code column. The screen runs in one of two modes. `show` and
 * `showAndWait` offer include, alter and delete. `showAndWaitRetorno` offers only select and, once
 * the modal window closes, returns `codRetorno`. `codRetorno` changes only through
 * `setCodRetorno`.
 */
package br.com.meldevia.ommegaview.controller.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ListaFornecedorController extends Controller implements Listavel {

	@FXML
	private TextFieldValor<String> tf_pesquisa;
	@FXML
	private LabelValor<String> lb_pesquisa;
	@FXML
	private CustomTableView<Model> tb_fornecedor;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_nome;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_codigo;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_cnpj;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_endereco;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_cidade;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_uf;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_fone;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_fax;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_cpf;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_ie;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_bairro;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_cep;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_razaoSocial;
	@FXML
	private TableColumn<Model, String> tb_fornecedor_col_observacoes;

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

	/**
	 * Starts at 0, so `showAndWaitRetorno` returns 0 if `setCodRetorno` was never called; nothing
	 * in this class resets it between openings.
	 */
	private int codRetorno = 0;

	@Override
	public void init() {
		setTitulo("Lista de Fornecedores");
		// Opens with an empty search field.
		tf_pesquisa.setValor("");
	}

	@Override
	protected void iniciarBotoes() {
		// Selection is keyed by the `ccodfornecedor` column of the chosen row.
		addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_fornecedor, Mdl_Col_afornecedor.ccodfornecedor), KeyCode.F2);
		addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroFornecedorController.class, tb_fornecedor), KeyCode.F6);
		// Differs from the include handler only by also passing the supplier-code column, which
		// identifies the row to edit.
		addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroFornecedorController.class, tb_fornecedor, Mdl_Col_afornecedor.ccodfornecedor), KeyCode.F7);
		addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_fornecedor, Mdl_Col_afornecedor.ccodfornecedor), KeyCode.F8);
		// Both F12 and Escape close the window.
		addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
	}

	@Override
	protected void iniciarTabelas() {
		CustomTableView.setCol(tb_fornecedor_col_nome, Mdl_Col_afornecedor.cnomfornecedor);
		CustomTableView.setCol(tb_fornecedor_col_codigo, Mdl_Col_afornecedor.ccodfornecedor);
		CustomTableView.setCol(tb_fornecedor_col_cnpj, Mdl_Col_afornecedor.ccgcfornecedor, Formatacao.CNPJ);
		CustomTableView.setCol(tb_fornecedor_col_endereco, Mdl_Col_afornecedor.cendfornecedor);
		CustomTableView.setCol(tb_fornecedor_col_cidade, Mdl_Col_afornecedor.ccidfornecedor);
		CustomTableView.setCol(tb_fornecedor_col_uf, Mdl_Col_afornecedor.cuffornecedor);
		CustomTableView.setCol(tb_fornecedor_col_fone, Mdl_Col_afornecedor.cfonfornecedor, Formatacao.FONE);
		CustomTableView.setCol(tb_fornecedor_col_fax, Mdl_Col_afornecedor.cfaxfornecedor, Formatacao.FONE);
		CustomTableView.setCol(tb_fornecedor_col_cpf, Mdl_Col_afornecedor.ccpfornecedor, Formatacao.CPF);
		CustomTableView.setCol(tb_fornecedor_col_ie, Mdl_Col_afornecedor.cinsfornecedor);
		CustomTableView.setCol(tb_fornecedor_col_bairro, Mdl_Col_afornecedor.cbaifornecedor);
		CustomTableView.setCol(tb_fornecedor_col_cep, Mdl_Col_afornecedor.ccepfornecedor, Formatacao.CEP);
		CustomTableView.setCol(tb_fornecedor_col_razaoSocial, Mdl_Col_afornecedor.crazfornecedor);
		CustomTableView.setCol(tb_fornecedor_col_observacoes, Mdl_Col_afornecedor.cobsfornecedor, Formatacao.RETIRA_QUEBRA_LINHA);

		// Binds the table to the `afornecedor` table together with the search label and field.
		tb_fornecedor.set(Mdl_Tables.afornecedor, lb_pesquisa, tf_pesquisa);
		// Double-click is wired to the select and alter buttons; which one acts is not decided
		// here.
		Listavel.iniciarDoisCliquesTabela(tb_fornecedor, btn_selecionar, btn_alterar);
	}

	@Override
	public void setCodRetorno(int codigo) {
		codRetorno = codigo;
	}

	@Override
	public void show() {
		// Management mode: selecting is hidden because nothing is returned to a caller.
		btn_selecionar.setVisible(false);
		btn_incluir.setVisible(true);
		btn_alterar.setVisible(true);
		btn_excluir.setVisible(true);
		super.show();
	}

	@Override
	public void showAndWait() {
		btn_selecionar.setVisible(false);
		btn_incluir.setVisible(true);
		btn_alterar.setVisible(true);
		btn_excluir.setVisible(true);
		super.showAndWait();
	}

	@Override
	public int showAndWaitRetorno(Object... parametros) {
		// Picker mode: only select is offered, and the value of `codRetorno` at the moment the
		// modal wait ends is returned.
		btn_selecionar.setVisible(true);
		btn_incluir.setVisible(false);
		btn_alterar.setVisible(false);
		btn_excluir.setVisible(false);
		super.showAndWait();
		return codRetorno;
	}
}
