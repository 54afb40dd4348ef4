/*
 * Edits one brand record in a modal form that has a read-only code field and a description field.
 * showAndWaitRetorno either loads the row whose code matches its argument or starts from an empty
 * Model. It then fills the fields and blocks in showAndWait until the window closes. The save
 * button hands the loaded model to Cadastravel.handleSalvar, which gets the edited values back
 * through getModelFinal. handleSalvar's result is stored in codRetorno, and showAndWaitRetorno
 * returns it after the form closes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tmarca;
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

public class CadastroMarcaController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<Integer> tf_codigo;
    @FXML private TextFieldValor<String> tf_descricao;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Baseline for the save: the loaded row when editing, or an empty Model when creating. It is
     * set only in showAndWaitRetorno, so that method must run before a save is possible.
     */
    private Model modelInicial;
    /**
     * Value returned to the caller. It stays 0 unless a save assigns it, so cancelling or a failed
     * load gives 0.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Marca");
        // The code is never typed by the user; the field only shows the value passed to
        // showAndWaitRetorno.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        // The lambda reads modelInicial when the button is pressed, not when it is registered, so
        // it sees the model set later by showAndWaitRetorno.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tmarca.ccodmarca, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // A null result means validation failed, and the offending field has already been marked
        // and focused.
        if (!verificarCampos()) {
            return null;
        }
        // Only the description goes into the model; the code column is not written here.
        Model modelFinal = new Model(Mdl_Tables.tmarca);
        modelFinal.put(Mdl_Col_tmarca.cdesmarca, tf_descricao.getValor());
        return modelFinal;
    }

    /**
     * Checks stop at the first failure, marking the field and focusing it; passing both checks
     * clears any earlier mark by passing null.
     */
    private boolean verificarCampos() {
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        }
        // The bound is inclusive: a 40-character description passes, while 41 characters passes
        // the empty check and fails here.
        if (tf_descricao.getValor().length() > 40) {
            Efeito.validaCampo(tf_descricao, "Valor digitado maior que valor permitido 40 caracteres");
            tf_descricao.requestFocus();
            return false;
        }
        Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    @Override
    @Deprecated
    public void show() {
        // Both legacy entry points always throw, so the form can only be opened through
        // showAndWaitRetorno.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code edits an existing brand; zero or a negative value opens an empty form
        // for a new one.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tmarca);
            ds.addWhere(null, Mdl_Col_tmarca.ccodmarca, Tipo_Operacao.IGUAL, codigo);
            try {
                // Takes the first row matching the code. If the select fails, the error is shown
                // and the form is not opened.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }
        // The code field shows the argument as given, so a new brand displays the zero or negative
        // value that was passed.
        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tmarca.cdesmarca));
        // Blocks until the window closes, so the return below reflects any save made while the
        // form was open.
        super.showAndWait();
        return codRetorno;
    }

}
