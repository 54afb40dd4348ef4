/*
 * Registration form for tunidadeproduto, where the description itself is the key. It is meant to
 * be used only through showAndWaitRetorno, because show and showAndWait just display a
 * not-implemented message. With codigo > 0 and at least one parameter, it loads the row whose
 * d_tun_descricao equals parametros[0]. Otherwise it prefills both fields with that parameter.
 * Saving goes through Cadastravel.handleSalvarString, passing modelInicial and an InsertAndUpdate
 * that runs prepared SQL built from the field values. After the window closes, showAndWaitRetorno
 * returns the codRetorno set by that handler.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tunidadeproduto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;

import java.sql.PreparedStatement;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;

public class CadastroUnidadeController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<String> tf_descricao;
    @FXML private TextFieldValor<String> tf_complemento;
    
    @FXML private Button btn_salvar;
    @FXML private Button btn_cancelar;
    
    /**
     * Stays 0 unless the save handler assigns a result, so cancelling or failing to load returns
     * 0.
     */
    private int codRetorno = 0;
    /**
     * An empty Model for a new unit, or the loaded row otherwise. The update's WHERE clause
     * matches on its description.
     */
    private Model modelInicial;

    @Override
    public void init() {
        setTitulo("Cadastro de Unidade");
    }

    @Override
    public void iniciarComponentes() {
        // The description, which is the key, accepts at most 3 characters.
        Formata.addLimiteTexto(tf_descricao, 3);
    }

    @Override
    @Deprecated
    public void show() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    @Override
    @Deprecated
    public void showAndWait() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Loading an existing row needs both a positive codigo and a parameter, because
        // parametros[0] is the description used to look the row up.
        if (codigo > 0 && parametros.length > 0) {
            try {
                modelInicial = SelectFactory.createSelect(Mdl_Col_tunidadeproduto.d_tun_descricao, parametros[0], new Mdl_Col[0]);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                // Returns before super.showAndWait, so the form is not shown after a failed
                // lookup.
                return 0;
            }
            
            tf_descricao.setValor(modelInicial.get(Mdl_Col_tunidadeproduto.d_tun_descricao));
            tf_complemento.setValor(modelInicial.get(Mdl_Col_tunidadeproduto.s_tun_complemento_desc));
        } else {
            // A new unit starts from an empty Model, and both fields start with the text passed by
            // the caller.
            modelInicial = new Model();
            
            tf_complemento.setValor(String.valueOf(parametros[0]));
            tf_descricao.setValor(String.valueOf(parametros[0]));
        }
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        // Returns null when validation fails, so the caller can tell invalid input apart from a
        // built model.
        if (!verificarCampos()) {
            return null;
        }
        
        Model modelFinal = new Model(Mdl_Tables.tunidadeproduto);
        
        modelFinal.put(Mdl_Col_tunidadeproduto.d_tun_descricao, tf_descricao.getText());
        modelFinal.put(Mdl_Col_tunidadeproduto.s_tun_complemento_desc, tf_complemento.getText());
        
        return modelFinal;
    }
    
    @Override
    protected void iniciarBotoes() {
        // The save result returned by handleSalvarString becomes the value showAndWaitRetorno
        // hands back.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvarString(this, Mdl_Col_tunidadeproduto.d_tun_descricao, modelInicial, cadastro()), KeyCode.F5);
        // Cancel is bound to F12 and Escape as well as the button.
        addButton(btn_cancelar, () -> Cadastravel.handleCancelar(this), KeyCode.F12, KeyCode.ESCAPE);
    }
    
    /**
     * Stops at the first empty field, so only one field is marked at a time. Text made only of
     * spaces passes because isEmpty is used.
     */
    private boolean verificarCampos() {
        if (tf_descricao.getText().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            return false;
        }
        Efeito.validaCampo(tf_descricao, null);
        
        if (tf_complemento.getText().isEmpty()) {
            Efeito.validaCampo(tf_complemento, TipoMensagem.OBRIGATORIO.getMensagem());
            return false;
        }
        Efeito.validaCampo(tf_complemento, null);
        
        return true;
    }
    
    private Cadastravel.InsertAndUpdate cadastro() {
        return new Cadastravel.InsertAndUpdate() {
            @Override
            public int insert() throws Exception {
                // The VALUES list has no column names, so it relies on the table's column order:
                // description, then complement.
                String query = "INSERT INTO tunidadeproduto VALUES (?, ?);";
                PreparedStatement preparedStatement = Conexao.get(query);
                preparedStatement.setObject(1, tf_descricao.getValor());
                preparedStatement.setObject(2, tf_complemento.getValor());
                OmmegaLog.sql(preparedStatement);
                preparedStatement.executeUpdate();
                // Returns 1 without checking how many rows executeUpdate reports.
                return 1;
            }

            @Override
            public int update() throws Exception {
                String query = "UPDATE tunidadeproduto SET d_tun_descricao = ?, s_tun_complemento_desc = ? WHERE d_tun_descricao = ?;";
                PreparedStatement preparedStatement = Conexao.get(query);
                preparedStatement.setObject(1, tf_descricao.getValor());
                preparedStatement.setObject(2, tf_complemento.getValor());
                // The WHERE clause uses the original description, so renaming the key still
                // updates the row that was loaded.
                preparedStatement.setObject(3, modelInicial.get(Mdl_Col_tunidadeproduto.d_tun_descricao));
                OmmegaLog.sql(preparedStatement);
                preparedStatement.executeUpdate();
                return 1;
            }
        };
    }
}
