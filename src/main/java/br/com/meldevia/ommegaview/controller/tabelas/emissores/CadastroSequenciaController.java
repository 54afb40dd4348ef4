/*
 * Creates or edits one anosequencia row, keyed by serie (the emitter code) and sequencia.
 * showAndWaitRetorno rejects a non-positive emitter, loads the starting row through
 * carregarSequencia, fills the fields and blocks; handleSalvar then validates and either inserts
 * or updates before closing. The insert flag and sequencia_inicial are set by showAndWaitRetorno
 * and read by handleSalvar, so saving relies on that load having happened first. Cancelling asks
 * for confirmation, while a successful save closes directly and leaves the new code in codRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.emissores;

import br.com.meldevia.mkcode.models.Mdl_Col_anosequencia;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroSequenciaController extends Controller {	
	
	@FXML private TextFieldValor<Integer> tf_serie;
	@FXML private TextFieldValor<Integer> tf_sequencia;
	
	@FXML private MaterialButton btn_salvar;
	@FXML private MaterialButton btn_cancelar;
	
	private int codRetorno = 0;
	/**
	 * Chosen in showAndWaitRetorno: true when no sequence code was given, false when editing an
	 * existing one.
	 */
	private boolean insert = true;
	/**
	 * Keeps the row as loaded; its serie and sequencia form the update's WHERE, so it must not be
	 * overwritten by the edited values.
	 */
	private Model sequencia_inicial = null;
	
	@Override
	public void init() {
		setTitulo("Cadastro Sequência");
		
		// Placeholders until showAndWaitRetorno fills them from the loaded row.
		tf_serie.setValor(0);
		tf_sequencia.setValor(0);

		// The serie always comes from the emitter code, so only the sequence is editable.
		tf_serie.setDisable(true);
		
		addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
		addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
	}
	
	@Override
	public void close() {
		// Confirmation is asked on every cancel; handleSalvar calls super.close so a successful
		// save skips this prompt.
		if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
			super.close();
		}
	}
	
	public int showAndWaitRetorno(int cod_emissor, int cod_sequencia) {
		// Returns 0 without querying or opening the form.
		if (cod_emissor <= 0) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Emissor inválido.");
			return codRetorno;
		}
		
		// If the select throws NoQueryException, the error is shown and the form is not opened.
		if (!carregarSequencia(cod_emissor, cod_sequencia)) {
			return codRetorno;
		}
		
		// For a new entry, the proposed number is one past the highest existing sequence: a
		// highest of 41 yields 42, and no rows at all (sequencia 0 from the fallback) yields 1.
		if (cod_sequencia <= 0) {
			insert = true;
			sequencia_inicial.somar(Mdl_Col_anosequencia.sequencia, 1);
		} else {
			insert = false;
		}
		
		tf_serie.setValor(sequencia_inicial.getInteger(Mdl_Col_anosequencia.serie));
		tf_sequencia.setValor(sequencia_inicial.getInteger(Mdl_Col_anosequencia.sequencia));
		
		super.showAndWait();
		
		return codRetorno;
	}
	
	private boolean carregarSequencia(int cod_emissor, int cod_sequencia) {
		Dao_Select select = new Dao_Select(Mdl_Tables.anosequencia);
		select.addWhere(Tipo_Condicao.AND, Mdl_Col_anosequencia.serie, Tipo_Operacao.IGUAL, cod_emissor);
		if (cod_sequencia > 0) {
			// With a code, the filter targets that exact row.
			select.addWhere(Tipo_Condicao.AND, Mdl_Col_anosequencia.sequencia, Tipo_Operacao.IGUAL, cod_sequencia);
		} else {
			// Without a code, descending order plus the limit of 1 picks the highest sequence for
			// this serie.
			select.addOrderBy(Mdl_Col_anosequencia.sequencia, Tipo_Ordem.ORDEM_DESC);
		}
		select.setLimit(1);
		
		try {
			// get(0) on an empty result throws IndexOutOfBoundsException, which is handled below
			// as "no rows yet".
			sequencia_inicial = select.select(Mdl_Col_anosequencia.serie, Mdl_Col_anosequencia.sequencia).get(0);
		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			return false;
		} catch (IndexOutOfBoundsException ex) {
			// Fallback row with sequencia 0 so the caller still has a serie and a number to build
			// on.
			sequencia_inicial = new Model();
			
			sequencia_inicial.put(Mdl_Col_anosequencia.serie, cod_emissor);
			sequencia_inicial.put(Mdl_Col_anosequencia.sequencia, 0);
		}
		return true;
	}
	
	/**
	 * Both fields are checked every time so each one shows its own message; either value being
	 * zero or negative makes the result false.
	 */
	private boolean validarCadastro() {
		boolean valido = true;
		
		// Série
		if (tf_serie.getValor() > 0) {
			Efeito.validaCampo(tf_serie, null);
		} else {
			valido = false;
			Efeito.validaCampo(tf_serie, TipoMensagem.OBRIGATORIO_MAIOR_QUE_ZERO.getMensagem());
		}
		
		// Sequência
		if (tf_sequencia.getValor() > 0) {
			Efeito.validaCampo(tf_sequencia, null);
		} else {
			valido = false;
			Efeito.validaCampo(tf_sequencia, TipoMensagem.OBRIGATORIO_MAIOR_QUE_ZERO.getMensagem());
		}
		
		return valido;
	}
	
	private void handleSalvar() {
		if (!validarCadastro()) {
			return;
		}
		
		// Built from the field values separately because the update needs both the old key
		// (sequencia_inicial) and the new values.
		Model sequencia_final = new Model(Mdl_Tables.anosequencia);
		
		sequencia_final.put((Mdl_Col) Mdl_Col_anosequencia.serie, (Object) tf_serie.getValor());
		sequencia_final.put((Mdl_Col) Mdl_Col_anosequencia.sequencia, (Object) tf_sequencia.getValor());
		
		if (insert) {
			Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.anosequencia);
			
			try {
				// codRetorno takes whatever the insert returns.
				codRetorno = daoInsert.insert(sequencia_final);
			} catch (NoQueryException ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
				return;
			}
		} else {
			Dao_Update daoUpdate = new Dao_Update(Mdl_Tables.anosequencia);
			// Matches the originally loaded key, so changing the sequence number rewrites that
			// same row.
			daoUpdate.addWhere(Tipo_Condicao.AND, Mdl_Col_anosequencia.serie, Tipo_Operacao.IGUAL, sequencia_inicial.getInteger(Mdl_Col_anosequencia.serie));
			daoUpdate.addWhere(Tipo_Condicao.AND, Mdl_Col_anosequencia.sequencia, Tipo_Operacao.IGUAL, sequencia_inicial.getInteger(Mdl_Col_anosequencia.sequencia));
			
			try {
				daoUpdate.update(sequencia_inicial, sequencia_final);
			} catch (NoQueryException ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ATUALIZAR_RECURSO, ex);
				return;
			}
			
			// After an update the returned code is the new sequence number typed in the field.
			codRetorno = tf_sequencia.getValor();
		}
		
		
		// Reached only on success; each failure above returns early, leaving the form open for
		// another attempt.
		super.close();
	}
}
