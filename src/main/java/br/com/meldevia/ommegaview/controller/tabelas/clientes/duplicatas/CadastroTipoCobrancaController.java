/*
 * Edits one billing-type record of the ttipcobranca table in a modal form. A caller opens it
 * through showAndWaitRetorno. A positive code loads that row into modelInicial and the fields, any
 * other code starts from an empty model, and the window then blocks until it is closed. The save
 * button passes this form, the key column and modelInicial to Cadastravel.handleSalvar, and keeps
 * the code it returns in codRetorno. That code becomes the result of showAndWaitRetorno.
 * getModelFinal supplies the row to save, or null when the description is missing.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes.duplicatas;

import br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca;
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
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

import static br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca.*;

public class CadastroTipoCobrancaController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<Integer> tf_codigo;
    @FXML private TextFieldValor<String> tf_descricao;
    @FXML private ComboBoxValor<String, Integer> cb_formaEnvio;
    @FXML private ComboBoxValor<String, Integer> cb_formaPagto;
    @FXML private TextFieldValor<String> tf_mensagem1;
    @FXML private TextFieldValor<String> tf_mensagem2;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Row loaded when the form opened, or an empty Model for a new record; it is passed to
     * handleSalvar on every save.
     */
    private Model modelInicial;
    /**
     * Result of the last save as returned by handleSalvar. It stays 0 when the window closes
     * without a save, and callers receive it from showAndWaitRetorno.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Tipo Cobrança");
        // The code comes from showAndWaitRetorno and cannot be edited, but getModelFinal still
        // copies it into the final model under ccodcobranca.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, () -> {
            codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_ttipcobranca.ccodcobranca, modelInicial);
        }, KeyCode.F5);
        addButton(btn_cancelar, () -> {
            close();
        }, KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * getModelFinal writes the stored integers, not the labels: envio 0 is Normal and 1 is
     * Eletrônica, pagamento 0 is Normal and 1 is Cheque. Both combos start on 0 until
     * showAndWaitRetorno selects the stored values.
     */
    @Override
    protected void iniciarComponentes() {
        cb_formaEnvio.add("Normal", 0);
        cb_formaEnvio.add("Eletrônica", 1);
        cb_formaEnvio.selectValue(0);
        cb_formaPagto.add("Normal", 0);
        cb_formaPagto.add("Cheque", 1);
        cb_formaPagto.selectValue(0);
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // When validation fails it returns null, so no model is built for an invalid form.
        if (!verificarCampos()) return null;
        Model modelFinal = new Model(Mdl_Tables.ttipcobranca);
        modelFinal.put(ccodcobranca, tf_codigo.getValor());
        modelFinal.put(cdesccobranca, tf_descricao.getValor());
        modelFinal.put(s_tti2_mensagem1, tf_mensagem1.getValor());
        modelFinal.put(s_tti2_mensagem2, tf_mensagem2.getValor());
        modelFinal.put(i_tti2_forma_envio, cb_formaEnvio.getSelectedValue());
        modelFinal.put(forma_pgt_cobranca, cb_formaPagto.getSelectedValue());
        return modelFinal;
    }

    /**
     * Only the description is required. On failure the field is marked with the mandatory-field
     * message and gets focus. On success, passing null clears any earlier mark, so a corrected
     * field loses its warning on the next save.
     */
    private boolean verificarCampos() {
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        } else Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    @Deprecated
    @Override
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.clientes.duplicatas.CadastroTipoCobrancaController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.clientes.duplicatas.CadastroTipoCobrancaController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Only positive codes are looked up, and 0 or a negative code means a new record. Example:
        // showAndWaitRetorno(7) loads row 7, while showAndWaitRetorno(0) opens blank with code 0
        // in tf_codigo.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.ttipcobranca);
            ds.addWhere(null, ccodcobranca, Tipo_Operacao.IGUAL, codigo);
            try {
                // Takes the first row for the code. If the select throws, the error is shown and
                // the form is not opened, returning 0 as when closed without saving.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // IndexOutOfBoundsException is caught here too, so a code with no matching row
                // gets the same error dialog and 0 result as a failed query.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return 0;
            }
        } else modelInicial = new Model();
        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(cdesccobranca));
        tf_mensagem1.setValor(modelInicial.get(s_tti2_mensagem1));
        tf_mensagem2.setValor(modelInicial.get(s_tti2_mensagem2));
        // The combos are set from the stored integers, which replaces the 0 chosen in
        // iniciarComponentes.
        cb_formaEnvio.selectValue(modelInicial.getInteger(i_tti2_forma_envio));
        cb_formaPagto.selectValue(modelInicial.getInteger(forma_pgt_cobranca));
        // Blocks until the window closes; codRetorno is read only afterwards, once a save may have
        // set it.
        super.showAndWait();
        return codRetorno;
    }
}
