/*
 * Shows a credential prompt with a message from the caller and, on success, returns the matching
 * operator record. showAndWaitRetorno sets the message, blocks on the window and returns usuario.
 * handleAutorizar sets usuario only after the name lookup, the password comparison and the active
 * check all pass, so usuario stays null if the window closes without that.
 */
package br.com.meldevia.ommegaview.controller.misc;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Classe controladora da tela de autenticação.
 * <p>
 * Apenas para obter o valor de retorno da função utilize o
 * método {@code showAndWaitRetorno}.
 * 
 */
public class AutenticacaoController extends Controller {

	@FXML private TextArea ta_mensagem;
	@FXML private TextFieldValor<String> tf_usuario;
	@FXML private PasswordField tf_senha;
	@FXML private MaterialButton btn_autorizar;
	@FXML private MaterialButton btn_cancelar;
	private Model usuario = null;
	
	@Override 
	public void init() {
		setTitulo("Autenticação");
	}
	
	/**
	 * The plain form throws, so callers cannot open the window without receiving the result.
	 */
	@Override
	@Deprecated 
	public void showAndWait() {
		throw new RuntimeException("Método depreciado.");
	}
	
	public Model showAndWaitRetorno(String mensagem) {
		ta_mensagem.setText(mensagem);
		super.showAndWait();
		return usuario;
	}
	
	@Override
	public void close() {
		super.close(true);
	}
	
	@Override
	protected void iniciarTextFields() {
		tf_usuario.getProperties().put("login", "login");
		tf_senha.getProperties().put("login", "login");
		// Pressing Enter in the password field runs the same check as the authorize button, and
		// the event is consumed there.
		tf_senha.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
			if(event.getCode() == KeyCode.ENTER){
				handleAutorizar();
				event.consume();
			}
		});
		tf_usuario.setValor("");
		tf_usuario.requestFocus();
	}
	
	@Override
	protected void iniciarBotoes() {
		addButton(btn_autorizar, this::handleAutorizar, KeyCode.F5);
		addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
	}
	
	/**
	 * Both fields get validaCampo with a null message before the checks; the same call later flags
	 * a field with its error text.
	 */
	private void handleAutorizar(){
		Efeito.validaCampo(tf_senha, null);

		Efeito.validaCampo(tf_usuario, null);
		Model usuarioAux;
		// The typed name is trimmed before the lookup, but the password is compared exactly as
		// typed. An IndexOutOfBoundsException from the lookup is reported as an unknown user.
		try {
			usuarioAux = SelectFactory.createSelect(Mdl_Col_parametros.cnomope, tf_usuario.getText().trim());
		} catch (IndexOutOfBoundsException ex) {
			tf_usuario.requestFocus();
			Efeito.validaCampo(tf_usuario, "Usuário inválido.");
			return;
		} catch (Exception ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			return;
		}
		
		if (!usuarioAux.get(Mdl_Col_parametros.csenhausuario).equals(tf_senha.getText())){
			tf_senha.requestFocus();
			Efeito.validaCampo(tf_senha, "Senha inválida.");
			return;
		}
		
		// A situation of 0 marks the operator as inactive. The window stays open so the user can
		// try again.
		if(usuarioAux.getInteger(Mdl_Col_parametros.i_par_situacao_usuario) == 0){
			MensagemConfirmacaoController.criar(getStage())
				.showAndWait("Usuário inativo.");
			return;
		}
		
		usuario = usuarioAux;
		close(false);
	}
}
