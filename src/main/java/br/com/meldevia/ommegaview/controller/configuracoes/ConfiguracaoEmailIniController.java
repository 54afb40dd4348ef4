/*
 * Dialog that edits the e-mail settings: SMTP host, port, address and password. init loads a
 * TrollCNX with carregarCompleto, the inherited hooks fill the fields from Config and show the
 * file location, and salvar copies the fields back into Config before calling trollCNX.salvar().
 * Cancelling or closing asks for confirmation, while a successful save closes through
 * super.close() and skips that prompt.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaconfig.TrollCNX;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.teste.Teste;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class ConfiguracaoEmailIniController extends Controller{
    
    @FXML
    private LabelValor<String> lb_localArquivo;
    @FXML
    private TextFieldValor<String> tf_smtp_email;
    @FXML
    private TextFieldValor<Integer> tf_porta_email;
    @FXML
    private TextFieldValor<String> tf_email;
    @FXML
    private TextFieldValor<String> tf_senha_email;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    
    
    /**
     * Result of verificarCampos, which sets it to true and returns it, so salvar always goes on to
     * save.
     */
    private boolean retorno = true;
    TrollCNX trollCNX;

    @Override
    public void init() {
        setTitulo("Configuração E-mail");
        
        try {
            // On failure the error is shown and init still returns, leaving trollCNX null.
            trollCNX = new TrollCNX().carregarCompleto();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao ler o arquivo de configuração.", ex);
        }
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, this::salvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_email.setValor(Config.getString(TipoConfig.EMAIL));
        tf_porta_email.setValor(Config.getInt(TipoConfig.PORT));
        tf_senha_email.setValor(Config.getString(TipoConfig.SENHA));
        tf_smtp_email.setValor(Config.getString(TipoConfig.HOST));
    }

    @Override
    protected void iniciarComponentes() {
        lb_localArquivo.setValor(DirPath.TROLL_CNX.getCaminhoAbsoluto());
    }
    
    @Override
    public void close() {
        // Every call to close(), including the cancel button and its keys, asks first; salvar uses
        // super.close() to skip the prompt.
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM){
            super.close();
        }
    }

    private void salvar() {
        if(!verificarCampos()) return;
        
        // The fields are copied into Config before trollCNX.salvar() is called.
        carregarCampos();
        try{
            trollCNX.salvar();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_SALVAR);
            super.close();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao salvar o arquivo de configuração.", ex);
        }
    }
    
    private boolean verificarCampos(){
        retorno = true;
        
        return retorno;
    }

    private void carregarCampos() {
        // a senha só é recodificada quando foi alterada
        if(!Objects.equals(Config.getString(TipoConfig.SENHA), tf_senha_email.getValor()))
            Config.set(TipoConfig.SENHA, Teste.teste1(tf_senha_email.getValor()));
        // Address, host and port are set on every save, whether or not they changed.
        Config.set(TipoConfig.EMAIL, tf_email.getValor());
        Config.set(TipoConfig.HOST, tf_smtp_email.getValor());
        Config.set(TipoConfig.PORT, tf_porta_email.getValor());
    }
}
