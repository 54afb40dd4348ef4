package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Operator login. The check is the one of AutenticacaoController; a good login loads Globais for the
 * operator and his company. Use {@code showAndWaitRetorno} to know whether someone logged in.
 */
public class LoginController extends Controller {

    @FXML private TextFieldValor<String> tf_usuario;
    @FXML private PasswordField tf_senha;
    @FXML private MaterialButton btn_entrar;
    @FXML private MaterialButton btn_cancelar;
    private boolean logado = false;

    @Override
    public void init() {
        setTitulo("Login");
    }

    public boolean showAndWaitRetorno() {
        super.showAndWait();
        return logado;
    }

    @Override
    protected void iniciarTextFields() {
        tf_usuario.getProperties().put("login", "login");
        tf_senha.getProperties().put("login", "login");
        tf_senha.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                handleEntrar();
                event.consume();
            }
        });
        tf_usuario.setValor("");
        tf_usuario.requestFocus();
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_entrar, this::handleEntrar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    private void handleEntrar() {
        Efeito.validaCampo(tf_senha, null);
        Efeito.validaCampo(tf_usuario, null);
        Model usuario;
        try {
            usuario = SelectFactory.createSelect(Mdl_Col_parametros.cnomope, tf_usuario.getText().trim());
        } catch (IndexOutOfBoundsException ex) {
            tf_usuario.requestFocus();
            Efeito.validaCampo(tf_usuario, "Usuário inválido.");
            return;
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        if (!usuario.get(Mdl_Col_parametros.csenhausuario).equalsIgnoreCase(tf_senha.getText())) {
            tf_senha.requestFocus();
            Efeito.validaCampo(tf_senha, "Senha inválida.");
            return;
        }

        if (usuario.getInteger(Mdl_Col_parametros.i_par_situacao_usuario) == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário inativo.");
            return;
        }

        try {
            Globais.set(Glo.OPERADOR, usuario.getInteger(Mdl_Col_parametros.cusuariocod));
            Globais.reset();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        logado = true;
        close(false);
    }
}
