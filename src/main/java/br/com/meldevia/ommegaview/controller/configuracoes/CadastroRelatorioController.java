/*
 * Dialog for creating or editing one row of the tetiquetas table, holding a .jasper report file
 * name, a description and a type. The caller calls showAndWait(codigo): zero opens an empty form,
 * and any other value first loads that row into etiq_inicial and fills the fields. Saving
 * validates both text fields, builds a fresh Model and either inserts it or updates the row whose
 * key matches the code field. Cancel, Escape, F12, the window's close request and the title bar's
 * close button all go through a yes/no confirmation.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_tetiquetas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;

public class CadastroRelatorioController extends Controller{

    @FXML
    private TextField tf_i_tqu_codigo;
    @FXML
    private TextField tf_s_tqu_nome_rep;
    @FXML
    private MaterialButton btn_selecionaArquivo;
    @FXML
    private TextField tf_s_tqu_descricao;
    @FXML
    private ComboBoxValor<String, Integer> cb_i_tqu_tipo;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * Row as read in showAndWait; it stays null for a new record and is read only on the update
     * path.
     */
    private Model etiq_inicial;
    /**
     * Zero means a new record; handleSalvar uses it to choose between insert and update.
     */
    private int codigo;
    
    @Override
    public void init() {
        setTitulo("Cadastro de Relatórios");
        
        iniciarBotao();
        // The close request is consumed so the window stays open unless the user answers SIM, in
        // which case handleCancelar closes it itself.
        stage.setOnCloseRequest(evento -> {handleCancelar(); evento.consume();});
        barra.setClose(evento -> {handleCancelar();});
    }
    
    /**
     * Every check runs even after one fails, so all invalid fields are marked at once. A field
     * that passes has its message cleared and its value copied into etiq_final, which therefore
     * holds only valid values.
     */
    private void handleSalvar(){
        boolean isValido = true;
        
        Model etiq_final = new Model(Mdl_Tables.tetiquetas);
        
        if(tf_s_tqu_nome_rep.getText().isEmpty()){
            isValido = false;
            Efeito.validaCampo(tf_s_tqu_nome_rep, TipoMensagem.OBRIGATORIO.getMensagem());
        }else if(!tf_s_tqu_nome_rep.getText().endsWith(".jasper")){
            isValido = false;
            Efeito.validaCampo(tf_s_tqu_nome_rep, "Extensão inválida");
        }else{
            etiq_final.put(Mdl_Col_tetiquetas.s_tqu_nome_rep, tf_s_tqu_nome_rep.getText());
            Efeito.validaCampo(tf_s_tqu_nome_rep, null);
        }
        
        if(tf_s_tqu_descricao.getText().isEmpty()){
            isValido = false;
            Efeito.validaCampo(tf_s_tqu_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            etiq_final.put(Mdl_Col_tetiquetas.s_tqu_descricao, tf_s_tqu_descricao.getText());
            Efeito.validaCampo(tf_s_tqu_descricao, null);
        }
        
        // The type is set to 99 on every save, for both insert and update.
        etiq_final.put(Mdl_Col_tetiquetas.i_tqu_tipo, 99);
        
        if(isValido){
            // The window closes only after the insert succeeds; on NoQueryException the error is
            // shown and the form stays open with its values, so the user can try again.
            if(codigo == 0){
                Dao_Insert di = new Dao_Insert(Mdl_Tables.tetiquetas);
                di.setPrimaryKey(Mdl_Col_tetiquetas.i_tqu_codigo);
                
                try {
                    di.insert(etiq_final);
                    close();
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
                }
                
            }else{
                Dao_Update du = new Dao_Update(Mdl_Tables.tetiquetas);
                // The filter uses the text of the code field, which showAndWait filled from the
                // loaded row.
                du.addWhere(null, Mdl_Col_tetiquetas.i_tqu_codigo, Tipo_Operacao.IGUAL, tf_i_tqu_codigo.getText());
                try {
                    // Both the loaded row and the edited model are passed, so the update gets the
                    // values before and after editing.
                    du.update(etiq_inicial, etiq_final);
                    close();
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ATUALIZAR_RECURSO, ex);
                }
            }
        }else{
            // With any invalid field nothing is written and one general message is shown.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
        }
    }
    
    private void handleCancelar(){
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM){
            close();
        }
    }
    
    /**
     * Loads the row for a non-zero codigo before the window is shown; after a failed select the
     * dialog is not opened.
     */
    public void showAndWait(int codigo){
        this.codigo = codigo;
        if(codigo != 0){
            Dao_Select ds = new Dao_Select(Mdl_Tables.tetiquetas);
            ds.addWhere(null, Mdl_Col_tetiquetas.i_tqu_codigo, Tipo_Operacao.IGUAL, codigo);
            
            try {
                // An empty result makes get(0) throw; as after a query error, the form is then not
                // opened.
                etiq_inicial = ds.select(new Mdl_Col[]{
                    Mdl_Col_tetiquetas.i_tqu_codigo,
                    Mdl_Col_tetiquetas.s_tqu_nome_rep,
                    Mdl_Col_tetiquetas.s_tqu_descricao,
                    Mdl_Col_tetiquetas.i_tqu_tipo
                }).get(0);
                
                tf_i_tqu_codigo.setText(etiq_inicial.get(Mdl_Col_tetiquetas.i_tqu_codigo));
                tf_s_tqu_nome_rep.setText(etiq_inicial.get(Mdl_Col_tetiquetas.s_tqu_nome_rep));    
                tf_s_tqu_descricao.setText(etiq_inicial.get(Mdl_Col_tetiquetas.s_tqu_descricao));    
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                return;
            }
            
        }else{
            // A new record shows "0" in the code field.
            tf_i_tqu_codigo.setText("0");
        }
        // Reached only when no load error returned early.
        super.showAndWait();
    }
    
    private void iniciarBotao() {
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButton(btn_cancelar, () -> handleCancelar(), KeyCode.F12, KeyCode.ESCAPE);
        btn_selecionaArquivo.setOnAction(evento -> handleSelecionaArquivo());
    }

    private void handleSelecionaArquivo() {
        bloquearChooser = true;
        final FileChooser chooser = new FileChooser();
        chooser.setTitle("Arquivo de Etiqueta");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Arquivo de Etiqueta (*.jasper)", "*.jasper"));
        // The chooser opens in the reports directory and offers only *.jasper files. Only the file
        // name, without its folder, goes into the field; if the dialog is cancelled, f is null and
        // the field keeps its text.
        chooser.setInitialDirectory(new File(DirPath.RELATORIOS.getCaminhoAbsoluto()));
        
        File f = chooser.showOpenDialog(stage);
        if(f != null)
        tf_s_tqu_nome_rep.setText(f.getName());
    }
    
    
}
