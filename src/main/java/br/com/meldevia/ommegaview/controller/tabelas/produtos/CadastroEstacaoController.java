/*
 * Edits one station record, which holds only a description. showAndWaitRetorno loads the whole row
 * for a positive code, or an empty Model otherwise, fills the fields, blocks until the window
 * closes and returns codRetorno. The save action on F5 passes the controller, the code column and
 * modelInicial to Cadastravel.handleSalvar and keeps its result; F12 or Escape closes the window.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_testacao;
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

public class CadastroEstacaoController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<String> tf_descricao;
    @FXML
    private MaterialButton btn_cancelar, btn_salvar;

    /**
     * Loaded row or empty Model, handed to handleSalvar as the prior state; it is null until
     * showAndWaitRetorno assigns it.
     */
    private Model modelInicial;
    /**
     * Stays 0 unless a save on this instance stores the result of handleSalvar; returned once the
     * window closes.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Estação");

        // The code is display-only; it is set from the caller's argument.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, () -> {
            codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_testacao.i_tes_codigo, modelInicial);
        }, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // Null means the description failed validation and nothing is built.
        if (!verificarCampos()) {
            return null;
        }

        // Only the description goes into the model; the code column is passed to handleSalvar
        // separately.
        Model modelFinal = new Model(Mdl_Tables.testacao);
        modelFinal.put(Mdl_Col_testacao.s_tes_descricao, tf_descricao.getValor());

        return modelFinal;
    }

    private boolean verificarCampos() {
        // Emptiness is checked first, then the 50-character limit; each failure marks the field,
        // moves focus to it and stops.
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        } else {
            if (tf_descricao.getValor().length() > 50) {
                Efeito.validaCampo(tf_descricao, "Valor digitado maior que valor permitido 50 caracteres");
                tf_descricao.requestFocus();
                return false;
            }
        }
        // Reaching this point clears any earlier error mark on the field.
        Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    @Override
    @Deprecated
    public void show() {
        // Always throws; this form opens only through showAndWaitRetorno.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.testacao);
            ds.addWhere(null, Mdl_Col_testacao.i_tes_codigo, Tipo_Operacao.IGUAL, codigo);
            try {
                // Selects every column; when no row matches, get(0) throws
                // IndexOutOfBoundsException and the catch below handles it.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // If the select fails, the error is shown and the window does not open.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            // A code of zero or below starts a new station with an empty model.
            modelInicial = new Model();
        }
        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_testacao.s_tes_descricao));

        // Blocks until the window closes, so the returned codRetorno includes any save.
        super.showAndWait();
        return codRetorno;
    }

}
