/*
 * Edits one material record, with a read-only code and a description of at most 50 characters.
 * showAndWaitRetorno loads the row for a positive code or uses an empty Model, fills the fields
 * and waits for the window to close. Saving is delegated to Cadastravel.handleSalvar, which
 * receives the loaded model as its baseline and reads the edited values from getModelFinal.
 * handleSalvar's result becomes codRetorno, which is returned after closing. F5 saves, and F12 or
 * Escape closes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tmaterial;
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
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroMaterialController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<Integer> tf_codigo;
    @FXML private TextFieldValor<String> tf_descricao;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Row the save compares against: the loaded record for an edit, or an empty Model for a new
     * material. It is assigned only by showAndWaitRetorno.
     */
    private Model modelInicial;
    /**
     * Returned by showAndWaitRetorno; it remains 0 unless the save button assigns handleSalvar's
     * result.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Material");
        // The user cannot type the code; it only displays the argument given to
        // showAndWaitRetorno.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        // modelInicial is read when the lambda runs, so the button uses the model that
        // showAndWaitRetorno set, not the null present at registration.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tmaterial.i_tmat_codigo, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // Returning null tells the save path to stop; the description field has already been
        // flagged by verificarCampos.
        if(!verificarCampos()) {
            return null;
        }
        // Only the description column is filled; the code is not put into the model.
        Model modelFinal = new Model(Mdl_Tables.tmaterial);
        modelFinal.put(Mdl_Col_tmaterial.s_tmat_descricao, tf_descricao.getValor());
        return modelFinal;
    }

    /**
     * The first failing check marks the field, moves focus to it and returns false; when both
     * pass, the mark is cleared with null.
     */
    private boolean verificarCampos() {
        if(tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        }
        // Limit is 50 inclusive: 50 characters are accepted and 51 are rejected.
        if (tf_descricao.getValor().length() > 50) {
            Efeito.validaCampo(tf_descricao, "Valor digitado maior que valor permitido 50 caracteres");
            tf_descricao.requestFocus();
            return false;
        }
        Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    @Override
    @Deprecated
    public void show() {
        // Both legacy entry points always throw; open this form with showAndWaitRetorno instead.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Codes above zero edit an existing material; zero or less starts a new one from an empty
        // Model.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tmaterial);
            ds.addWhere(null, Mdl_Col_tmaterial.i_tmat_codigo, Tipo_Operacao.IGUAL, codigo);
            try {
                // Uses the first matching row. On a query error a message is shown and the form is
                // not opened.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }
        // The argument is displayed unchanged, so a new material shows the zero or negative value
        // passed in.
        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tmaterial.s_tmat_descricao));
        // Waits for the window to close, so codRetorno already holds any save result when it is
        // returned.
        super.showAndWait();
        return codRetorno;
    }

}
