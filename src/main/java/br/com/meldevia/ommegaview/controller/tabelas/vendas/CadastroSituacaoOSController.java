/*
 * Dialog form for creating or editing one row of situacao_ordem, which holds a code and a
 * description. showAndWaitRetorno loads the row for a positive code or starts from an empty model,
 * fills both fields, and blocks until the window closes. The save button (or F5) passes this
 * controller, the key column and the loaded model to Cadastravel.handleSalvar. Its result is kept
 * as the value showAndWaitRetorno returns, which stays 0 if no save runs.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_situacao_ordem;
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

public class CadastroSituacaoOSController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<String> tf_situacao;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    private Model modelInicial;
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Situação OS");
        // The code field is disabled once, at init, so it only displays the key set in
        // showAndWaitRetorno.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_situacao_ordem.i_sit_codigo, modelInicial), new KeyCode[]{KeyCode.F5});
        addButton(btn_cancelar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        if (!verificarCampos()) {
            return null;
        }
        // Only the description goes into the final model; the key column is not set here, unlike
        // in the message form.
        Model modelFinal = new Model(Mdl_Tables.situacao_ordem);
        modelFinal.put(Mdl_Col_situacao_ordem.s_sit_descricao, tf_situacao.getValor());
        return modelFinal;
    }

    private boolean verificarCampos() {
        // isEmpty rejects only the empty string, so a description made of spaces passes this
        // check.
        if (tf_situacao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_situacao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_situacao.requestFocus();
            return false;
        } else {
            Efeito.validaCampo(tf_situacao, null);
            return true;
        }
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Positive codes load the existing row; any other value opens a blank form.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.situacao_ordem);
            ds.addWhere(null, Mdl_Col_situacao_ordem.i_sit_codigo, Tipo_Operacao.IGUAL, codigo);
            try {
                // An empty result or a query error shows the error and leaves the form closed.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                // This leaves without calling showAndWait, so the form never appears and a fresh
                // controller returns 0.
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }
        tf_codigo.setValor(codigo);
        tf_situacao.setValor(modelInicial.get(Mdl_Col_situacao_ordem.s_sit_descricao));
        // This blocks until the window closes, so codRetorno already holds any save result when it
        // is returned.
        super.showAndWait();
        return codRetorno;
    }
}
