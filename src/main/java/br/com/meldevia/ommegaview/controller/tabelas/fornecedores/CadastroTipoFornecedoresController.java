/*
 * Edits one supplier-type record in a modal dialog. showAndWaitRetorno loads the row for a
 * positive code into modelInicial, or starts an empty Model for zero or below, then fills the
 * fields and blocks until the dialog closes. Saving goes through Cadastravel.handleSalvar with
 * this controller, the key column and modelInicial. Its int result is kept in codRetorno and
 * returned afterwards. getModelFinal is this class's Cadastravel hook: it builds the edited
 * values, or returns null when the description is empty.
 */
package br.com.meldevia.ommegaview.controller.tabelas.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_tfornecedor;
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

public class CadastroTipoFornecedoresController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<String> tf_descricao;
    
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * Row as loaded when the dialog opened, or an empty Model for a new record; handed to
     * handleSalvar on every save.
     */
    private Model modelInicial;
    /**
     * Result of the last save and the value returned by showAndWaitRetorno; stays 0 if nothing was
     * saved, and a failed load also returns it.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Tipo de Fornecedor");
        // The code is read-only here; showAndWaitRetorno sets it from its argument.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        // Each press of save, or F5, overwrites codRetorno with the handleSalvar result. F12 and
        // Escape also cancel.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tfornecedor.codtipofornecedor, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> this.close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        super.close(true);
    }
    
    @Override
    public Model getModelFinal() {
        // A failed check returns null instead of a Model, with the field already marked and
        // focused.
        if (!verificarCampos()) {
            return null;
        }
        // Only the description goes into the new Model; the key column reaches handleSalvar
        // separately, together with modelInicial.
        Model modelFinal = new Model(Mdl_Tables.tfornecedor);
        modelFinal.put(Mdl_Col_tfornecedor.destipfornecedor, tf_descricao.getValor());
        
        return modelFinal;
    }
    
    private boolean verificarCampos() {
        // Only an empty string fails this check.
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        }
        // Passing null clears an earlier required-field mark once the value is valid.
        Efeito.validaCampo(tf_descricao, null);

        return true;
    }

    @Deprecated
    @Override
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }
    
    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A code of zero or less means a new record: no query runs and the dialog starts from an
        // empty Model.
        if(codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tfornecedor);
            // Filters on codtipofornecedor equal to codigo, reads code and description, and takes
            // the first row.
            ds.addWhere(null, Mdl_Col_tfornecedor.codtipofornecedor, Tipo_Operacao.IGUAL, codigo);
            try {
                // With no row for the code the dialog is not opened.
                modelInicial= ds.select(new Mdl_Col[]{Mdl_Col_tfornecedor.codtipofornecedor, Mdl_Col_tfornecedor.destipfornecedor}).get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // If the query fails, the dialog is not opened.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                // Returns the current codRetorno without ever showing the dialog.
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }
        // For a new record this shows the code that was passed, for example 0.
        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tfornecedor.destipfornecedor));
        // Blocks until the dialog closes, so the return below sees the last save result.
        super.showAndWait();
        return codRetorno;
    }

}
