/*
 * Lists tcontador rows in a searchable table and wires its buttons and function keys to the shared
 * Listavel helpers for selecting, including, altering and deleting. Include and alter both open
 * CadastroContadorController; alter and delete act on the selected row's i_tcon_codigo. The select
 * button is hidden by default and shown only by showAndWaitRetorno, which blocks until the window
 * closes and then returns whatever code was last passed to setCodRetorno, or 0 if none was.
 */
package br.com.meldevia.ommegaview.controller.tabelas.contador;

import br.com.meldevia.mkcode.models.Mdl_Col_tcontador;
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

public class TabelaContadorController extends Controller implements Listavel {	

	@FXML private LabelValor<String> lb_pesquisa;
	@FXML private TextFieldValor<String> tf_pesquisa;
	@FXML private CustomTableView<Model> tb_contador;
	@FXML private TableColumn<Model, String> tb_contador_col_codigo;
	@FXML private TableColumn<Model, String> tb_contador_col_nome;
	@FXML private TableColumn<Model, String> tb_contador_col_crc;
	@FXML private TableColumn<Model, String> tb_contador_col_telefone;
	@FXML private MaterialButton btn_selecionar;
	@FXML private MaterialButton btn_incluir;
	@FXML private MaterialButton btn_alterar;
	@FXML private MaterialButton btn_excluir;
	@FXML private MaterialButton btn_voltar;

	/**
	 * Returned by showAndWaitRetorno; stays 0 unless setCodRetorno is called before the window
	 * closes.
	 */
	private int codRetorno = 0;
	
	public TabelaContadorController() {

	}
	
	@Override
	public void init() {
		setTitulo("Tabela de Contadores");
	}
	
	@Override
	public void setCodRetorno(int codigo) {
		this.codRetorno = codigo;
	}
	
	@Override
	public int showAndWaitRetorno(Object... parametros) {
		// iniciarBotoes hides this button, so only this returning entry point offers selection.
		btn_selecionar.setVisible(true);
		super.showAndWait();
		return codRetorno;
	}

	@Override
	protected void iniciarTextFields() {
		tf_pesquisa.setValor("");
	}
	
	@Override
	protected void iniciarTabelas() {
		CustomTableView.setCol(tb_contador_col_codigo, Mdl_Col_tcontador.i_tcon_codigo);
		CustomTableView.setCol(tb_contador_col_nome, Mdl_Col_tcontador.s_tcon_nome);
		CustomTableView.setCol(tb_contador_col_crc, Mdl_Col_tcontador.s_tcon_crc);
		// Only the phone column gets a display format (Formatacao.FONE); the others show raw
		// values.
		CustomTableView.setCol(tb_contador_col_telefone, Mdl_Col_tcontador.s_tcon_telefone, Formatacao.FONE);
		
		// Binds the table to tcontador together with the search label and field, which tf_pesquisa
		// was emptied for in iniciarTextFields.
		tb_contador.set(Mdl_Tables.tcontador, lb_pesquisa, tf_pesquisa);
		
		// A double click on a row is routed to the select and alter buttons.
		Listavel.iniciarDoisCliquesTabela(tb_contador, btn_selecionar, btn_alterar);
	}

	@Override
	protected void iniciarBotoes() {
		btn_selecionar.setVisible(false);
		
		// F2 selects by i_tcon_codigo; F6 opens the form with no code (new record), while F7
		// passes the selected row's code so the same form edits it.
		addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_contador, Mdl_Col_tcontador.i_tcon_codigo), KeyCode.F2);
		addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroContadorController.class, tb_contador), KeyCode.F6);
		addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroContadorController.class, tb_contador, Mdl_Col_tcontador.i_tcon_codigo), KeyCode.F7);
		addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_contador, Mdl_Col_tcontador.i_tcon_codigo), KeyCode.F8);
		addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
	}
}
