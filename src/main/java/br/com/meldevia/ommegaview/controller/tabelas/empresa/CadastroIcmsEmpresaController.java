/*
 * Runs a modal dialog that creates or edits one prodtribempresa record, which links a taxation
 * code to a company code. showAndWaitRetorno keeps the caller's list of existing rows, either
 * starts a new model with code 0 or loads the given item into the fields, and then blocks.
 * handleSalvar validates through verificaCadastro, writes both codes and both lookup labels into
 * the model, reads the ICMS rate of the chosen taxation from ttributacao and closes. The caller
 * reads the saved model through getItemRetorno. A confirmed cancel nulls the model, so the dialog
 * then returns 0.
 */
package br.com.meldevia.ommegaview.controller.tabelas.empresa;

import br.com.meldevia.mkcode.models.Mdl_Col_prodtribempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class CadastroIcmsEmpresaController extends Controller {

    @FXML private TextFieldValor<Integer>   tf_codigo;
    
    @FXML private TextFieldValor<Integer>   tf_tributacao;    
    @FXML private MaterialButton btn_tributacao;
    @FXML private Label lb_tributacao;
    
    @FXML private TextFieldValor<Integer>   tf_empresa;
    @FXML private MaterialButton btn_empresa;
    @FXML private Label lb_empresa;
    
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;
    
    /**
     * The record being edited. For an edit it is the caller's own instance, so every put in
     * handleSalvar changes that object directly. A confirmed cancel sets it to null.
     */
    private Model prodTribEmpresa;
    private Model registroRetorno;
    /**
     * Rows already shown by the caller, used only by the duplicate-company check. isInsert decides
     * how many matches that check tolerates.
     */
    private ObservableList<Model> registrosExistentes;
    private boolean isInsert = true;
    
    @Override
    public void init(){
        super.setTitulo("Cadastro ICMS Empresa");
        
        // Binds each code field to its search button and description label. The label text is
        // later stored in the model next to the code.
        TipoHandle.TRIBUTACAO.set(this, tf_tributacao, btn_tributacao, lb_tributacao);
        TipoHandle.EMPRESA.set(this, tf_empresa, btn_empresa, lb_empresa);
    }
    
    @Override
    protected void iniciarBotoes(){
        addButton(btn_salvar,   this::handleSalvar, KeyCode.F2);
        addButtonSair(btn_cancelar);
    }
    
    @Override
    protected void iniciarTextFields(){
        tf_codigo.setDisable(true);
        tf_codigo.setValor(0);
        
        tf_tributacao.setValor(0);
        
        tf_empresa.setValor(0);
    }
    
    public int showAndWaitRetorno(ObservableList<Model> registrosExistentes, Model item){
        this.registrosExistentes = registrosExistentes;
        if(item == null){
            this.isInsert = true;
            
            prodTribEmpresa = new Model(Mdl_Tables.prodtribempresa);
            prodTribEmpresa.put(Mdl_Col_prodtribempresa.i_pte_codigo, 0);
            
        }else{
            this.isInsert = false;
            
            prodTribEmpresa = item;
            // Each code is set before getChamaBanco is called for its field, so that field acts on
            // the loaded code rather than on the 0 from iniciarTextFields.
            this.tf_codigo.setValor(prodTribEmpresa.getInteger(Mdl_Col_prodtribempresa.i_pte_codigo));
            this.tf_tributacao.setValor(prodTribEmpresa.getInteger(Mdl_Col_prodtribempresa.i_pte_codigo_atr));
            this.tf_tributacao.getChamaBanco();
            
            this.tf_empresa.setValor(prodTribEmpresa.getInteger(Mdl_Col_prodtribempresa.i_pte_codigo_emp));
            this.tf_empresa.getChamaBanco();
        }
        super.showAndWait();
        
        // The model is null only after a confirmed cancel, which gives 0. A new record also gives
        // 0, because its code was seeded as 0, so callers should use getItemRetorno to tell
        // whether anything was saved.
        if(prodTribEmpresa != null){
            return prodTribEmpresa.getInteger(Mdl_Col_prodtribempresa.i_pte_codigo);
            
        }else{
            return 0;
        }
    }
    
    private void handleSalvar(){
        if(verificaCadastro()){
            // Codes are copied only after validation passes, so a rejected save leaves the model
            // untouched.
            this.prodTribEmpresa.put(Mdl_Col_prodtribempresa.i_pte_codigo_atr, tf_tributacao.getValor());
            this.prodTribEmpresa.put(Mdl_Col_prodtribempresa.i_pte_codigo_emp, tf_empresa.getValor());
            
            if(!prodTribEmpresa.get(Mdl_Col_prodtribempresa.i_pte_codigo).equals("0")){
                this.prodTribEmpresa.put(Mdl_Col_Alteracao.alterado, true);
            }else{
                this.prodTribEmpresa.put(Mdl_Col_Alteracao.alterado, false);
            }
            // Stores the label texts as the taxation description and the company trade name,
            // alongside the codes.
            this.prodTribEmpresa.put(Mdl_Col_ttributacao.cdestributacao, lb_tributacao.getText());
            this.prodTribEmpresa.put(Mdl_Col_tempresa.cfanempresa, lb_empresa.getText());
            
            // Only the first matching row is read, and if none matches cicmtributacao is not set.
            // On SQLException the error is shown, but the record is still returned and the dialog
            // closes, without the rate.
            String query = "SELECT cicmtributacao FROM ttributacao WHERE ccodtributacao = ? LIMIT 1;";
            try(PreparedStatement statement = Conexao.get(query)){
                statement.setInt(1, tf_tributacao.getValor());
                OmmegaLog.sql(statement);
                
                try(ResultSet resultSet = statement.executeQuery()){
                    if(resultSet.next()){
                        this.prodTribEmpresa.put(Mdl_Col_ttributacao.cicmtributacao, resultSet.getDouble("cicmtributacao"));
                    }
                }
            }catch(SQLException ex){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
            
            this.registroRetorno = prodTribEmpresa;
            // super.close bypasses the overridden close, so a save neither asks for confirmation
            // nor clears the model.
            super.close();
        }
    }
    
    @Override
    public void close(){
        // Only a SIM answer closes the dialog. Any other answer leaves it open with its data
        // intact.
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM){
            this.prodTribEmpresa = null;
            super.close();
        }
    }
        
    /**
     * Checks run in this order: taxation code not 0, company code not 0, then no duplicate
     * company. The first failure shows a message and returns false, and for the first two checks
     * it also focuses the offending field.
     */
    private boolean verificaCadastro(){
        if(tf_tributacao.getValor() == 0){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código da tributação deve ser preenchido.");
            tf_tributacao.requestFocus();
            return false;
            
        }else if(tf_empresa.getValor() == 0){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código da empresa deve ser preenchido.");
            tf_empresa.requestFocus();
            return false;
            
        }else if(existeRegistroProduto(tf_empresa.getValor())){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Já existe uma tributação cadastrada para esta empresa e produto.");
            return false;
        }
            
        return true;        
    }
    
    public Model getItemRetorno(){
        return registroRetorno;
    }
    
    /**
     * Returns true when the company is already used. In insert mode one matching row is enough. In
     * edit mode the edited instance always matches by identity, so a second match is needed: for
     * rows with companies 1 and 2, editing the first row to company 2 counts itself and then the
     * second row, giving 2 and true. A null list always gives false.
     */
    private boolean existeRegistroProduto(int empresa){
        if(registrosExistentes != null){
            int contExistentes = 0;
            
            for(Model registroTabela : registrosExistentes){
                if(registroTabela == prodTribEmpresa || registroTabela.getInteger(Mdl_Col_prodtribempresa.i_pte_codigo_emp) == empresa){
                    if(this.isInsert){
                        return true;// Só poderá existir uma vez o cod. Produto e cod. Empresa
                    }
                    
                    contExistentes++;
                    if(contExistentes >= 2){
                        return true;// Ao alterar, o próprio registro editado também está na lista
                    }
                }
            }
        }
        return false;
    }

}
