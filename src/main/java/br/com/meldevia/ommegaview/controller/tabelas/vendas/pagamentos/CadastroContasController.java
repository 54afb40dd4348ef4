/*
 * Edits one account record in a dialog. showAndWaitRetorno either reads the row for a nonzero code
 * or starts from an empty acontas model, copies that model into the form, and blocks until the
 * window closes. The save button passes the controller, the key column and the initial model to
 * Cadastravel.handleSalvar, which can read the edited values back through getModelFinal. Its
 * result is kept in codRetorno and returned to the caller.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_acontas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;

public class CadastroContasController extends Controller implements Cadastravel {

	/* Campos */
	@FXML
	private TextFieldValor<Integer> tf_codigo;
	@FXML
	private TextFieldValor<String> tf_nome;
	@FXML
	private TextFieldValor<Integer> tf_nContabilidade;
	@FXML
	private TextFieldValor<Integer> tf_contaContabil;
	@FXML
	private CheckBox chb_participaResultados;
	@FXML
	private ComboBox<String> cb_origemLancamentos;

	/* Botoes */
	@FXML
	private MaterialButton btn_salvar;
	@FXML
	private MaterialButton btn_cancelar;
	
	/* Variaveis */
	private int codigo = 0;
	private Model conta_inicial;
	/**
	 * Stays 0 unless the save handler runs, so closing the dialog without saving makes
	 * showAndWaitRetorno return 0.
	 */
	private int codRetorno = 0;

	/* Acao de iniciacao */
	@Override
	public void init() {
		setTitulo("Cadastro Contas");

		// The item order is the stored value, because tipo_conta is read and written as the
		// selected index: 0 is "Result" and 1 is "Front". Reordering or inserting items would
		// change the meaning of saved accounts.
		cb_origemLancamentos.getItems().addAll("Result", "Front");
		cb_origemLancamentos.getSelectionModel().selectFirst();

		Efeito.limpaCampoTexto(tf_nome);
	}

	/* Acao de fechar janela */
	@Override
	public void close() {
		close(true);
	}

	/* Botoes da janela */
	@Override
	protected void iniciarBotoes() {
		// Runs on each save; the value handleSalvar returns replaces codRetorno, which
		// showAndWaitRetorno returns once the window closes.
		addButton(btn_salvar, () -> this.codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_acontas.ccodigoconta, conta_inicial), KeyCode.F5);
		addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
	}

	/* Componentes da janela */
	@Override
	protected void iniciarComponentes() {
		// The code is only shown, never edited; getModelFinal leaves it out, and the key column
		// and the initial model are handed to handleSalvar instead.
		tf_codigo.setDisable(true);
	}

	/* Abre e espera */
	@Override
	public int showAndWaitRetorno(int codigo, Object... parametros) {
		this.codigo = codigo;

		if (codigo != 0) {
			try {
				conta_inicial = SelectFactory.createSelect(Mdl_Col_acontas.ccodigoconta, codigo,
						Mdl_Col_acontas.ccodigoconta,
						Mdl_Col_acontas.cnomeconta,
						Mdl_Col_acontas.i_aco_numero_contabil,
						Mdl_Col_acontas.s_aco_conta_contabil,
						Mdl_Col_acontas.cparticipaconta, 
						Mdl_Col_acontas.tipo_conta);
			} catch (Exception ex) {
				// If the read fails, the error is shown and the window is not opened.
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
				return 0;
			}
			
		} else {
			conta_inicial = new Model(Mdl_Tables.acontas);
		}

		tf_codigo.setValor(conta_inicial.getInteger(Mdl_Col_acontas.ccodigoconta));
		tf_nome.setValor(conta_inicial.get(Mdl_Col_acontas.cnomeconta));
		tf_nContabilidade.setValor(conta_inicial.getInteger(Mdl_Col_acontas.i_aco_numero_contabil));
		tf_contaContabil.setValor(conta_inicial.getInteger(Mdl_Col_acontas.s_aco_conta_contabil));
		chb_participaResultados.setSelected(conta_inicial.getBoolean(Mdl_Col_acontas.cparticipaconta));
		// Example: a stored tipo_conta of 1 selects index 1, "Front".
		cb_origemLancamentos.getSelectionModel().select(conta_inicial.getInteger(Mdl_Col_acontas.tipo_conta));

		// Blocks until the dialog closes, so the codRetorno read next already reflects any save.
		super.showAndWait();

		return codRetorno;
	}

	/* Modelo final do objeto */
	@Override
	public Model getModelFinal() {
		// Builds a fresh model from the form on each call, without the account code.
		Model conta_final = new Model(Mdl_Tables.acontas);
		conta_final.put(Mdl_Col_acontas.cnomeconta, tf_nome.getValor());
		conta_final.put(Mdl_Col_acontas.i_aco_numero_contabil, tf_nContabilidade.getValor());
		conta_final.put(Mdl_Col_acontas.s_aco_conta_contabil, tf_contaContabil.getValor());
		conta_final.put(Mdl_Col_acontas.cparticipaconta, chb_participaResultados.isSelected());
		// Stores the index, not the text, matching how showAndWaitRetorno selects the item.
		conta_final.put(Mdl_Col_acontas.tipo_conta, cb_origemLancamentos.getSelectionModel().getSelectedIndex());
		return conta_final;
	}
}
