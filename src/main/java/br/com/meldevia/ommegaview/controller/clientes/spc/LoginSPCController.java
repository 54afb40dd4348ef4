/*
 * A login dialog without a top bar that collects the SPC login and password. On confirm it
 * requires both fields, then reads the company's SPC associate code and environment type from
 * tempresa, and it closes only when an associate code was found. The caller reads the results
 * through the getters after the window closes; excecoes tells it that the user left through Sair
 * or Escape instead of confirming.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc;

import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.imagem.CarregarImagem;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class LoginSPCController extends Controller {

    @FXML private Pane pane;
    @FXML private AnchorPane anchorPane;
    @FXML private TextField tf_login;
    @FXML private PasswordField tf_senha;
    @FXML private MaterialButton btn_consultar;
    @FXML private MaterialButton btn_sair;
    
    /**
     * Set only by sair, so it stays false when consultar closes the window after a successful
     * lookup.
     */
    private boolean excecoes;
    private String entidadeSpc = "";
    private boolean ambienteProducao = true;
    @FXML private ImageView iv_logo_spc;
    
    public LoginSPCController() { 
        this.criarBarraSuperior = false; 
    }
    @Override
    public void init() { 
        iniciarAtalhos();
        tf_login.getProperties().put("login", "login");
        tf_senha.getProperties().put("login", "login");
        
        iv_logo_spc.setImage(CarregarImagem.getInstance().getImage(ImagemPadrao.LOGO_SPC));
    }

    private void iniciarAtalhos() {
        // Escape anywhere inside anchorPane cancels the dialog.
        anchorPane.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ESCAPE) sair();
        });
        
        tf_senha.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            // Enter in the password field submits; the event is consumed so it is not also handled
            // elsewhere.
            if (event.getCode() == KeyCode.ENTER) {consultar(); event.consume();}
        });
    }
    @Override
    protected void iniciarBotoes() {
        btn_consultar.setOnAction(event -> consultar());
        btn_sair.setOnAction(event -> sair());
    }
    private void consultar() {
        // Clears earlier validation marks on both fields first; login is checked before password,
        // so only one field is flagged per attempt.
        Efeito.validaCampo(tf_senha, "", true);
        Efeito.validaCampo(tf_login, "", true);
        if (tf_login.getText().equals("")) {
            tf_login.requestFocus();
            Efeito.validaCampo(tf_login, TipoMensagem.OBRIGATORIO.toString(), false);
            Efeito.vibrarTela(stage.getScene().getRoot());
        } else if (tf_senha.getText().equals("")) {
            tf_senha.requestFocus();
            Efeito.validaCampo(tf_senha, TipoMensagem.OBRIGATORIO.toString(), false);
            Efeito.vibrarTela(stage.getScene().getRoot());
        }
        else {
            Dao_Select selectEmpresa = new Dao_Select(Mdl_Tables.tempresa);
            // Looks up the company row whose ccodempresa equals the global COD_EMPR.
            selectEmpresa.addWhere(null, Mdl_Col_tempresa.ccodempresa,  Tipo_Operacao.IGUAL,    Globais.getInteger(Glo.COD_EMPR));
            
            // Reset before each attempt, so a failed or empty lookup leaves entidadeSpc empty and
            // the dialog open instead of reusing a value from an earlier attempt.
            entidadeSpc = "";
            ambienteProducao = true;
            
            try {
                List<Model> empresa = selectEmpresa.select(Mdl_Col_tempresa.s_tem_codigo_associado_spc, Mdl_Col_tempresa.i_tem_tipo_ambiente);
                
                if (empresa.size() <= 0) MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar empresa.\nNenhum dado retornou da busca na tabela tempresa.");
                else {
                    entidadeSpc = empresa.get(0).get(Mdl_Col_tempresa.s_tem_codigo_associado_spc);
                    // Only i_tem_tipo_ambiente equal to 1 counts as production; any other value
                    // gives false.
                    ambienteProducao = empresa.get(0).getInteger(Mdl_Col_tempresa.i_tem_tipo_ambiente) == 1;
                }
            } catch (NoQueryException ex) { 
                MensagemConfirmacaoController.criar(getStage()).showAndWait("NoQueryException: ", ex); 
            }
            
            // With no company row or a NoQueryException, entidadeSpc is still empty here, so the
            // message is shown and the window stays open.
            if(entidadeSpc.equals("")) MensagemConfirmacaoController.criar(getStage()).showAndWait("Entidade do SPC não preenchida. Verifique o campo na tabela empresa.");
            else getStage().close();
        }
    }
    private void sair() {
        excecoes = true;
        getStage().close();
    }

    /**
     * These getters read the live field text, so after the window closes they return what the user
     * typed.
     */
    public String getLogin() { return tf_login.getText(); }
    public String getSenha() { return tf_senha.getText(); }
    public boolean excecoes() { return excecoes; }
    public String getEntidadeSpc() { return entidadeSpc; }
    public boolean getAmbienteProducao() { return ambienteProducao; }
    
}
