/*
 * Edits or creates a color record in tcor. showAndWaitRetorno either loads the record with the
 * given code or starts from an empty Model, fills the fields, opens the window modally and returns
 * codRetorno. The save button sets codRetorno from Cadastravel.handleSalvar. getModelFinal
 * supplies the edited record, or null when validation fails.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tcor;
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

public class CadastroCorController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<Integer> tf_codigo;
    @FXML private TextFieldValor<String> tf_descricao;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    private Model modelInicial;
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Cor");
        // The code is never typed by the user; showAndWaitRetorno fills it from its argument.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        // handleSalvar receives the key column and the record loaded at open time. Its result
        // becomes codRetorno, which showAndWaitRetorno returns after the window closes.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tcor.i_tco2_codigo, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        super.close(true);
    }

    /**
     * Returning null signals invalid input. The model carries only the description.
     */
    @Override
    public Model getModelFinal() {
        if (!verificarCampos()) {
            return null;
        }

        Model modelFinal = new Model(Mdl_Tables.tcor);
        modelFinal.put(Mdl_Col_tcor.s_tco2_descricao, tf_descricao.getValor());
        return modelFinal;
    }

    /**
     * Input must be non-empty and at most 80 characters: 80 passes, 81 fails. Each failure marks
     * the field and puts focus on it.
     */
    private boolean verificarCampos() {
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        } else if (tf_descricao.getValor().length() > 80) {
            Efeito.validaCampo(tf_descricao, "Valor digitado maior que valor permitido 80 caracteres");
            tf_descricao.requestFocus();
            return false;
        }
        Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    /**
     * This method and showAndWait(int) always throw, so the form opens only through
     * showAndWaitRetorno.
     */
    @Deprecated
    @Override
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.produtos.CadastroCorController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.produtos.CadastroCorController.showAndWait()");
    }

    /**
     * A code of zero or less means a new record built on an empty Model. On a failed load, the
     * window is not opened and codRetorno is returned as it stands, which is 0 on a new instance.
     */
    @Override
    public int showAndWaitRetorno(final int codigo, Object... parametros) {
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tcor);
            ds.addWhere(null, Mdl_Col_tcor.i_tco2_codigo, Tipo_Operacao.IGUAL, codigo);

            try {
                // An empty result makes get(0) throw; the window then does not open either.
                modelInicial = ds.select().get(0);

            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // After a query error the window does not open.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }

        // The given code is shown even when it is 0 for a new record.
        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tcor.s_tco2_descricao));

        super.showAndWait();
        return codRetorno;
    }
}
