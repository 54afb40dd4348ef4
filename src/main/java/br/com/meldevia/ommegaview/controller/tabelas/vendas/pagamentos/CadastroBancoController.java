/*
 * Creates or edits a bank record made of a code of at most three characters, a name and an entity
 * type. showAndWaitRetorno starts a new record when the code is blank or "0"; otherwise it loads
 * the existing row. It then fills the fields and blocks until the window closes. F5 runs salvar,
 * which validates through getModelFinal and then inserts or updates inside a transaction,
 * depending on whether the loaded code is positive. The result goes into codRetorno. modelInicial
 * is shared between loading and saving, so showAndWaitRetorno must run before any save.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_tbanco;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxBancoTipoEntidade;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formata;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class CadastroBancoController extends Controller implements Cadastravel {

    @FXML
    private TextField tf_ccodbanco;
    @FXML
    private TextField tf_cnombanco;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    @FXML
    private ComboBoxValor<String, String> cb_ctipentidade;

    private Model modelInicial;
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Banco");
        // Caps the bank code at three characters as the user types.
        Formata.addLimiteTexto(tf_ccodbanco, 3);
        cb_ctipentidade.getItems().addAll(ItemComboboxBancoTipoEntidade.values());
    }

    @Override
    protected void iniciarBotoes() {
        // The code returned by salvar becomes the value this dialog hands back; a failed
        // validation stores 0.
        addButton(btn_salvar, () -> codRetorno = salvar(), KeyCode.F5);
        // Cancel closes directly, with no confirmation prompt.
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * Checks both fields without stopping at the first failure, so every empty field gets marked
     * at once. Passing null clears the mark on a field that is now filled.
     */
    private boolean verificarCampos() {
        boolean isValido = true;
        if (tf_ccodbanco.getText().isEmpty()) {
            isValido = false;
            Efeito.validaCampo(tf_ccodbanco, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_ccodbanco, null);
        }
        if (tf_cnombanco.getText().isEmpty()) {
            isValido = false;
            Efeito.validaCampo(tf_cnombanco, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_cnombanco, null);
        }
        return isValido;
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // The bank code is read as text from parametros[0]; the codigo argument is only logged
        // here.
        OmmegaLog.debug(codigo, parametros);
        String codigoBanco = "";
        if (parametros != null && parametros.length > 0) {
            codigoBanco = parametros[0].toString();
        }
        // Either "" (no parameter) or "0" means a new bank, so an empty Model stands in for the
        // initial state.
        if (codigoBanco.isEmpty() || codigoBanco.equals("0")) {
            modelInicial = new Model();
        } else {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tbanco);
            ds.addWhere(null, Mdl_Col_tbanco.ccodbanco, Tipo_Operacao.IGUAL, codigoBanco);
            try {
                // On a query error or a missing code the form is not shown.
                modelInicial = ds.select(Mdl_Col_tbanco.ccodbanco, Mdl_Col_tbanco.cnombanco, Mdl_Col_tbanco.ctipentidade).get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                return 0;
            }
        }

        tf_ccodbanco.setText(modelInicial.get(Mdl_Col_tbanco.ccodbanco));
        tf_cnombanco.setText(modelInicial.get(Mdl_Col_tbanco.cnombanco));
        // A null or empty stored type falls back to Banco, so the combo never opens empty.
        if (modelInicial.get(Mdl_Col_tbanco.ctipentidade) != null && !modelInicial.get(Mdl_Col_tbanco.ctipentidade).isEmpty()) {
            cb_ctipentidade.selectValue(modelInicial.get(Mdl_Col_tbanco.ctipentidade));
        } else {
            cb_ctipentidade.setValue(ItemComboboxBancoTipoEntidade.Banco);
        }
        super.showAndWait();
        // Returns the code set by salvar.
        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        // Returning null tells salvar to stop before opening any transaction.
        if (!verificarCampos()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
            return null;
        }
        Model modelFinal = new Model(Mdl_Tables.tbanco);
        modelFinal.put(Mdl_Col_tbanco.cnombanco, tf_cnombanco.getText());
        modelFinal.put(Mdl_Col_tbanco.ccodbanco, tf_ccodbanco.getText());
        modelFinal.put(Mdl_Col_tbanco.ctipentidade, cb_ctipentidade.getValue().getValue());
        return modelFinal;
    }

    private int salvar() {
        Model modelFinal = getModelFinal();
        if (modelFinal == null) {
            return 0;
        }
        int codigo = 0;
        try {
            Conexao.conectar();
            Conexao.begin();
            TipoMensagem tipoMensagem;
            // A positive loaded code means the row exists and is updated; otherwise the record is
            // inserted and the generated code is taken from the insert.
            if (modelInicial.getInteger(Mdl_Col_tbanco.ccodbanco) <= 0) {
                Dao_Insert insert = new Dao_Insert(Mdl_Tables.tbanco);
                codigo = insert.insert(modelFinal);
                tipoMensagem = TipoMensagem.SUCESSO_SALVAR;
            } else {
                tipoMensagem = TipoMensagem.SUCESSO_ALTERAR;
                // The WHERE clause uses the code as loaded, not the edited field. If the user
                // changes "001" to "002", the row with code "001" is the one updated.
                codigo = modelInicial.getInteger(Mdl_Col_tbanco.ccodbanco);
                Dao_Update update = new Dao_Update(Mdl_Tables.tbanco);
                update.addWhere(null, Mdl_Col_tbanco.ccodbanco, Tipo_Operacao.IGUAL, modelInicial.get(Mdl_Col_tbanco.ccodbanco));
                update.update(modelInicial, modelFinal);
            }
            Conexao.commit();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(tipoMensagem);
            // Closes the window only after a successful commit; on failure the form stays open for
            // correction.
            close(false);
            return codigo;
        } catch (NoQueryException ex) {
            // Undoes the partial insert or update before reporting the error.
            Conexao.rollback();
            // A database message containing "valor duplicado" means the code already exists, which
            // gets its own "already registered" message instead of the generic insert error.
            if (ex.getMessage().toLowerCase().contains("valor duplicado")) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Banco j\u00e1 cadastrado.", new TipoBotao[0]);
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
            }
            // An insert that fails returns 0, but a failed update returns the loaded code, because
            // codigo is set before the update runs.
            return codigo;
        }
    }

}
