/*
 * Edits one region record in a modal dialog. `showAndWaitRetorno` either loads the row for a
 * positive code or starts from an empty `Model`. It then fills the fields, blocks in `showAndWait`
 * and returns `codRetorno`. The save button sets `codRetorno` from `Cadastravel.handleSalvar`,
 * passing the code column and `modelInicial`. `getModelFinal` builds the region `Model` from the
 * form after checking that the description is not empty.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tregiao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroRegiaoController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;

    @FXML
    private TextFieldValor<String> tf_descricao;
    
    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * Holds the row as loaded, or an empty `Model` when the code is 0 or less. It is assigned in
     * `showAndWaitRetorno` before the dialog opens.
     */
    private Model modelInicial;
    /**
     * Stays 0 unless the save action runs on this instance. It is not reset between calls.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Região");

        // The code is shown but not editable. Its value comes only from the `codigo` argument of
        // `showAndWaitRetorno`.
        this.tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        // The lambda reads `modelInicial` when the button fires, not when it is registered, so it
        // sees the value assigned later in `showAndWaitRetorno`.
        addButton(this.btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this,
                Mdl_Col_tregiao.ccodregiao, modelInicial), new KeyCode[]{KeyCode.F5});
        addButton(this.btn_cancelar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    public void close() {
        super.close(true);
    }
    
    @Override
    public Model getModelFinal() {
        if (!verificarCampos()) {
            // `null` means the description check failed. The field has already been marked and
            // focused by `verificarCampos`.
            return null;
        }
        
        // Only the description is put in the model. The code column reaches `handleSalvar`
        // separately, through the save lambda.
        Model modelFinal = new Model(Mdl_Tables.tregiao);

        modelFinal.put(Mdl_Col_tregiao.cdesregiao,
                tf_descricao.getValor());
        
        return modelFinal;
    }
    
    private boolean verificarCampos() {
        // `isEmpty` rejects only the empty string, so a description made of spaces passes.
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        } else {
            // Passing `null` clears any mark left on the field by an earlier failed save.
            Efeito.validaCampo(tf_descricao, null);
        }
        
        return true;
    }

    @Override
    @Deprecated
    public void show() {
        // Both deprecated entry points throw. Opening the dialog goes through
        // `showAndWaitRetorno`, which supplies the code.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A code of 0 or less opens a blank form for a new record. A positive code loads that row
        // first.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tregiao);
            ds.addWhere(null, Mdl_Col_tregiao.ccodregiao, Tipo_Operacao.IGUAL, codigo);
            
            try {
                // get(0) takes the first row for the code. If the query throws, the error is shown
                // and the dialog is not opened; a missing row also leaves it closed.
                modelInicial = ds.select(new Mdl_Col[]{Mdl_Col_tregiao.ccodregiao, Mdl_Col_tregiao.cdesregiao}).get(0);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return 0;
            } catch (IndexOutOfBoundsException ex) {
                return 0;
            }
        } else {
            // A new record starts from an untyped empty `Model`, so the description is read from
            // it just like a loaded row.
            modelInicial = new Model();
        }

        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tregiao.cdesregiao));

        // Blocks until the dialog closes, so `codRetorno` below reflects whatever the save action
        // stored meanwhile.
        super.showAndWait();
        
        return this.codRetorno;
    }
}
