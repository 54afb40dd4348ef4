/*
 * Dialog for creating or editing a label layout record: a .jasper report file name, a description
 * and a column count. showAndWait loads the existing row when codigo is not 0, and handleSalvar
 * validates the fields, then inserts or updates the row. The file button opens a chooser in the
 * reports directory and copies only the chosen file's name into the field. The type combo and its
 * label are hidden, and the type is written as a fixed value.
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
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;

public class CadastroEtiquetaController extends Controller {
    
    @FXML private TextFieldValor<Integer> tf_i_tqu_codigo;
    @FXML private TextFieldValor<String> tf_s_tqu_nome_rep;
    @FXML private MaterialButton btn_selecionaArquivo;
    @FXML private TextFieldValor<String> tf_s_tqu_descricao;
    @FXML private TextFieldValor<Integer> tf_i_tqu_total_colunas_etiq;
    @FXML private Label lb_tipo;
    @FXML private ComboBoxValor<String, Integer> cb_i_tqu_tipo;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Row as loaded for an edit, passed to the update together with the new row. It stays unset
     * for a new record.
     */
    private Model etiq_inicial;
    /**
     * 0 means insert; any other value is the edited record's key.
     */
    private int codigo;
    
    @Override
    public void init() {
        setTitulo("Cadastro de Etiqueta");
    }
    
    @Override
    public void close() {
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    /**
     * Edits label codigo, or starts a new one when it is 0. If loading fails, the error is shown
     * and the dialog is not opened.
     */
    public void showAndWait(int codigo) {
        this.codigo = codigo;

        if (codigo != 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tetiquetas);
            ds.addWhere(null, Mdl_Col_tetiquetas.i_tqu_codigo, Tipo_Operacao.IGUAL, codigo);
            try {
                // Five columns are read, but the type is not shown because its combo is hidden.
                etiq_inicial = ds.select(Mdl_Col_tetiquetas.i_tqu_codigo,Mdl_Col_tetiquetas.s_tqu_nome_rep,Mdl_Col_tetiquetas.s_tqu_descricao,Mdl_Col_tetiquetas.i_tqu_total_colunas_etiq,Mdl_Col_tetiquetas.i_tqu_tipo).get(0);

                tf_i_tqu_codigo.setValor(etiq_inicial.getInteger(Mdl_Col_tetiquetas.i_tqu_codigo));
                tf_s_tqu_nome_rep.setValor(etiq_inicial.get(Mdl_Col_tetiquetas.s_tqu_nome_rep));
                tf_s_tqu_descricao.setValor(etiq_inicial.get(Mdl_Col_tetiquetas.s_tqu_descricao));
                tf_i_tqu_total_colunas_etiq.setValor(etiq_inicial.getInteger(Mdl_Col_tetiquetas.i_tqu_total_colunas_etiq));
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                return;
            }
        } else {
            tf_i_tqu_codigo.setValor(0);
        }

        super.showAndWait();
    }
    
    @Override
    protected void iniciarBotoes(){
        addButton(btn_selecionaArquivo, this::handleSelecionaArquivo);
        addButton(btn_salvar,this::handleSalvar,KeyCode.F5);
        addButtonSair(btn_cancelar);
    }
    
    @Override
    protected void iniciarTextFields() {
        // Defaults for a new record; an edit overwrites them in showAndWait.
        tf_i_tqu_codigo.setValor(0);
        tf_s_tqu_nome_rep.setValor("");
        tf_s_tqu_descricao.setValor("");
        tf_i_tqu_total_colunas_etiq.setValor(0);
    }
    
    @Override
    protected void iniciarComponentes(){
        lb_tipo.setVisible(false);
        cb_i_tqu_tipo.setVisible(false);
    }

    // Métodos de Controle
    private void handleSalvar() {
        boolean isValido = true;
        Model etiq_final = new Model(Mdl_Tables.tetiquetas);
        
        // Emptiness is checked first, then the extension: etiqueta.jrxml fails and etiqueta.jasper
        // passes. endsWith is case-sensitive, so ETIQUETA.JASPER also fails.
        if (tf_s_tqu_nome_rep.getValor().isEmpty()) {
            isValido = false;
            Efeito.validaCampo(tf_s_tqu_nome_rep, TipoMensagem.OBRIGATORIO.getMensagem());
        }else if (!tf_s_tqu_nome_rep.getValor().endsWith(".jasper")) {
            isValido = false;
            Efeito.validaCampo(tf_s_tqu_nome_rep, "Extensão inválida");
        } else{
            etiq_final.put(Mdl_Col_tetiquetas.s_tqu_nome_rep, tf_s_tqu_nome_rep.getValor());
            Efeito.validaCampo(tf_s_tqu_nome_rep,null); 
        }

        if (tf_s_tqu_descricao.getValor().isEmpty()) {
            isValido = false;
            Efeito.validaCampo(tf_s_tqu_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
        } else{
            etiq_final.put(Mdl_Col_tetiquetas.s_tqu_descricao, tf_s_tqu_descricao.getValor());
            Efeito.validaCampo(tf_s_tqu_descricao,null); 
        }

        // The type is always written as 100, and the column count is written as entered, without a
        // check.
        etiq_final.put(Mdl_Col_tetiquetas.i_tqu_tipo, 100);
        etiq_final.put(Mdl_Col_tetiquetas.i_tqu_total_colunas_etiq, tf_i_tqu_total_colunas_etiq.getValor());
        
        if(isValido){
            if (codigo == 0) {
                Dao_Insert di = new Dao_Insert(Mdl_Tables.tetiquetas);
                di.setPrimaryKey(Mdl_Col_tetiquetas.i_tqu_codigo);
                try {
                    di.insert(etiq_final);
                    super.close();
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
                }
            } else {
                Dao_Update du = new Dao_Update(Mdl_Tables.tetiquetas);
                // The where clause uses the code field, which showAndWait filled from the loaded
                // row.
                du.addWhere(null, Mdl_Col_tetiquetas.i_tqu_codigo, Tipo_Operacao.IGUAL, tf_i_tqu_codigo.getValor());
                try {
                    du.update(etiq_inicial, etiq_final);
                    super.close();
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ATUALIZAR_RECURSO, ex);
                }
            }
        }else{
             MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
        }
    }

    private void handleSelecionaArquivo() {
        bloquearChooser = true;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Arquivo de Etiqueta");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo de de Etiqueta (*.jasper)", "*.jasper"));
        // The chooser starts in the reports folder from DirPath, and only the file name is stored,
        // not its path. Cancelling returns null and leaves the field unchanged.
        chooser.setInitialDirectory(new File(DirPath.RELATORIOS.getCaminhoAbsoluto()));
        File f = chooser.showOpenDialog(stage);
        if (f != null) {
            tf_s_tqu_nome_rep.setValor(f.getName());
        }
    }
}
