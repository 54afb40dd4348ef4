/*
 * Runs a modal JavaFX form that creates or edits one row of the chaves_pix table.
 * showAndWaitRetorno loads the row for a positive code into modelInicial, or starts an empty
 * Model, then fills the fields and picks the key type before blocking on the window. The save
 * button passes this controller, the code column and modelInicial to Cadastravel.handleSalvar, and
 * keeps the returned int in codRetorno, which showAndWaitRetorno returns once the window closes.
 * getModelFinal checks the required fields and builds the Model to store, asking for the
 * certificate and API fields only for a dynamic key.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_chaves_pix;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;

public class CadastroChavePixController extends Controller implements Cadastravel{

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    
    @FXML
    private ComboBoxValor<String, Boolean> cb_tipo;
    
    @FXML
    private TextFieldValor<String> tf_chave,
            tf_nome, tf_cidade, tf_certificado, tf_chaveDesenvolvedor,
            tf_chaveApi, tf_urlAuth, tf_urlRequest;
    
    @FXML
    private MaterialButton btn_certificado, btn_salvar, btn_cancelar;
    
    /**
     * Holds the row loaded for the code being edited, or an empty Model for a new record; set in
     * showAndWaitRetorno and handed to handleSalvar on every save.
     */
    private Model modelInicial;
    /**
     * Stays 0 unless a save runs, so a cancelled form or a failed load returns 0 to the caller.
     */
    private int codRetorno = 0;
    
    @Override
    public void init() {
        setTitulo("Cadastro Chave PIX");
    }
    
    @Override
    protected void iniciarBotoes() {
        addButton(btn_certificado, this::escolherCertificado);
        // F5 triggers the same save, and each save overwrites codRetorno with the latest result.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_chaves_pix.i_pix_codigo, modelInicial), KeyCode.F5);
        addButtonSair(btn_cancelar);
    }

    @Override
    protected void iniciarTextFields() {
        // The code is never typed; showAndWaitRetorno fills it from its argument.
        tf_codigo.setDisable(true);
        // Every text field starts as an empty string rather than being left unset.
        tf_chave.setValor("");
        tf_nome.setValor("");
    tf_cidade.setValor("");
    tf_certificado.setValor("");
    tf_chaveDesenvolvedor.setValor("");
    tf_chaveApi.setValor("");
    tf_urlAuth.setValor("");
    tf_urlRequest.setValor("");
    }

    @Override
    protected void iniciarComponentes() {
        cb_tipo.add("Estático", true);
        cb_tipo.add("Dinâmico", false);
        
        // chave estática dispensa certificado e credenciais da API
        cb_tipo.setAction(()->{
            tf_certificado.setDisable(cb_tipo.getSelectedValue());
            btn_certificado.setDisable(cb_tipo.getSelectedValue());
            tf_chaveDesenvolvedor.setDisable(cb_tipo.getSelectedValue());
            tf_chaveApi.setDisable(cb_tipo.getSelectedValue());
            tf_urlAuth.setDisable(cb_tipo.getSelectedValue());
            tf_urlRequest.setDisable(cb_tipo.getSelectedValue());
            
            // Clearing on static means API data typed earlier is discarded, and getModelFinal
            // writes empty strings to those columns.
            if(cb_tipo.getSelectedValue()){
                tf_certificado.setValor("");
                tf_chaveDesenvolvedor.setValor("");
                tf_chaveApi.setValor("");
                tf_urlAuth.setValor("");
                tf_urlRequest.setValor("");
            }
        });
        // Starts on "Estático", so the API fields are off until "Dinâmico" is chosen.
        cb_tipo.selectFirst();
    }
    
    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // Returns null whenever any required field is blank; the fields at fault are already
        // marked by verificarCampos.
        if(verificarCampos() == false) return null;
        
        // The code column is not written here; handleSalvar receives i_pix_codigo and modelInicial
        // separately.
        Model modelFinal = new Model(Mdl_Tables.chaves_pix);
        
        modelFinal.put(Mdl_Col_chaves_pix.s_pix_chave,tf_chave.getValor());
        modelFinal.put(Mdl_Col_chaves_pix.s_pix_nome_conta, tf_nome.getValor());
        modelFinal.put(Mdl_Col_chaves_pix.s_pix_cidade_conta, tf_cidade.getValor());
        modelFinal.put(Mdl_Col_chaves_pix.s_pix_certificado, tf_certificado.getValor());
        
        modelFinal.put(Mdl_Col_chaves_pix.s_pix_chave_desenvolvedor, tf_chaveDesenvolvedor.getValor());
        modelFinal.put(Mdl_Col_chaves_pix.s_pix_chave_api, tf_chaveApi.getValor());
        modelFinal.put(Mdl_Col_chaves_pix.s_pix_url_auth, tf_urlAuth.getValor());
        modelFinal.put(Mdl_Col_chaves_pix.s_pix_url_request, tf_urlRequest.getValor());
        
        return modelFinal;
    }
    
    private boolean verificarCampos(){
        // Never returns early, so every blank field is marked in one pass and fields now filled
        // get their earlier mark cleared with a null message.
        boolean retorno = true;
        
        if(tf_chave.getValor().isBlank()){
            retorno = false;
            Efeito.validaCampo(tf_chave, TipoMensagem.OBRIGATORIO.getMensagem());
        }else Efeito.validaCampo(tf_chave, null);
    
    if(tf_nome.getValor().isBlank()){
        retorno = false;
            Efeito.validaCampo(tf_nome, TipoMensagem.OBRIGATORIO.getMensagem());
        }else Efeito.validaCampo(tf_nome, null);
    
    if(tf_cidade.getValor().isBlank()){
            retorno = false;
            Efeito.validaCampo(tf_cidade, TipoMensagem.OBRIGATORIO.getMensagem());
        }else Efeito.validaCampo(tf_cidade, null);
    
    // campos da API só são obrigatórios para chave dinâmica
    if(cb_tipo.getSelectedValue() == false){
        if(tf_certificado.getValor().isBlank()){
            retorno = false;
            Efeito.validaCampo(tf_certificado, TipoMensagem.OBRIGATORIO.getMensagem());
        }else Efeito.validaCampo(tf_certificado, null);

        if(tf_chaveDesenvolvedor.getValor().isBlank()){
            retorno = false;
            Efeito.validaCampo(tf_chaveDesenvolvedor, TipoMensagem.OBRIGATORIO.getMensagem());
        }else Efeito.validaCampo(tf_chaveDesenvolvedor, null);

        if(tf_chaveApi.getValor().isBlank()){
            retorno = false;
            Efeito.validaCampo(tf_chaveApi, TipoMensagem.OBRIGATORIO.getMensagem());
        }else Efeito.validaCampo(tf_chaveApi, null);

        if(tf_urlAuth.getValor().isBlank()){
            retorno = false;
            Efeito.validaCampo(tf_urlAuth, TipoMensagem.OBRIGATORIO.getMensagem());
        }else Efeito.validaCampo(tf_urlAuth, null);

        if(tf_urlRequest.getValor().isBlank()){
            retorno = false;
            Efeito.validaCampo(tf_urlRequest, TipoMensagem.OBRIGATORIO.getMensagem());
        }else Efeito.validaCampo(tf_urlRequest, null);
    }
    
    // False if even one checked field was blank; for a static key only the key, name and city
    // decide it.
    return retorno;
    }

    @Override
    @Deprecated
    public void show() {
        // The form opens only through showAndWaitRetorno; this and showAndWait(int) just throw
        // with the method's name as the message.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.CadastroChavePixController.show()");
    }
    
    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.CadastroChavePixController.showAndWait()");
    }
    
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Zero or a negative code opens the form for a new record with an empty Model.
        if(codigo > 0){
            Dao_Select ds = new Dao_Select(Mdl_Tables.chaves_pix);
            ds.addWhere(null, Mdl_Col_chaves_pix.i_pix_codigo, Tipo_Operacao.IGUAL, codigo);
            try {
                // A code with no matching row makes get(0) throw IndexOutOfBoundsException; like a
                // query error, it shows the error message and returns 0 without opening the form.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                return codRetorno;
            }
        }else modelInicial = new Model();
        
        // Shows the requested code, so a new record shows 0.
        tf_codigo.setValor(codigo);
        tf_chave.setValor(modelInicial.get(Mdl_Col_chaves_pix.s_pix_chave));
        tf_nome.setValor(modelInicial.get(Mdl_Col_chaves_pix.s_pix_nome_conta));
        tf_cidade.setValor(modelInicial.get(Mdl_Col_chaves_pix.s_pix_cidade_conta));
        tf_certificado.setValor(modelInicial.get(Mdl_Col_chaves_pix.s_pix_certificado));
        tf_chaveDesenvolvedor.setValor(modelInicial.get(Mdl_Col_chaves_pix.s_pix_chave_desenvolvedor));
        tf_chaveApi.setValor(modelInicial.get(Mdl_Col_chaves_pix.s_pix_chave_api));
        tf_urlAuth.setValor(modelInicial.get(Mdl_Col_chaves_pix.s_pix_url_auth));
        tf_urlRequest.setValor(modelInicial.get(Mdl_Col_chaves_pix.s_pix_url_request));
        // sem chave de desenvolvedor a chave é tratada como estática
        cb_tipo.selectValue(modelInicial.get(Mdl_Col_chaves_pix.s_pix_chave_desenvolvedor).isBlank());
        // Runs the combo action explicitly so the enabled fields match the type just chosen; for
        // example, a row with a blank developer key selects static, and its certificate and API
        // fields are disabled and emptied.
        cb_tipo.getAction().executar();
        
        super.showAndWait();
        return codRetorno;
    }
    
    private void escolherCertificado(){
        bloquearChooser = true;
        FileChooser fc = new FileChooser();
        
        fc.setTitle("Arquivo de Etiqueta");
        // Only .jks files are offered.
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Certificado (*.jks)", "*.jks"));
        // The start folder is set only if C:\ exists as a directory; otherwise the chooser keeps
        // its own default.
        File pasta = new File("C:\\");
        if (pasta.isDirectory()) {
            fc.setInitialDirectory(pasta);
        }

        File f = fc.showOpenDialog(stage);
        // f is null when the dialog is cancelled, leaving the current path untouched.
        if (f != null) {
            tf_certificado.setValor(f.getAbsolutePath());
        }
    }
    
}
