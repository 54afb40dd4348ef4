/*
 * Edits one row of tconvenios through a modal form whose code field is display-only and whose
 * single editable field is stored in cnomconvenio. For a positive code, showAndWaitRetorno reads
 * the row whose ccodconvenio equals it; otherwise it uses an empty Model. It then fills both
 * fields and opens the form. Save, by button or F5, hands this controller, ccodconvenio and the
 * loaded row to Cadastravel.handleSalvar. Its result becomes the value returned to the caller,
 * which is 0 when nothing was saved.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tconvenios;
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

public class CadastroConvenioController extends Controller implements Cadastravel{
    
    @FXML private TextFieldValor<Integer> tf_codigo;
    @FXML private TextFieldValor<String>  tf_descricao;

    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    private Model modelInicial;
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Convênio");

        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar,
                () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tconvenios.ccodconvenio, modelInicial),
                KeyCode.F5);
        // Cancel, F12 and Escape close the form without changing codRetorno.
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // A failed check returns null instead of a model.
        if (!verificarCampos()) return null;

        Model modelFinal = new Model(Mdl_Tables.tconvenios);
        // The model holds only cnomconvenio; the key is not included here.
        modelFinal.put(Mdl_Col_tconvenios.cnomconvenio, tf_descricao.getValor());

        return modelFinal;
    }

    /**
     * The required-field mark and the focus point the user at the empty field; after a valid
     * entry, passing null removes the mark.
     */
    private boolean verificarCampos() {
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        }
        Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    /**
     * Always throws; only showAndWaitRetorno loads modelInicial before opening the form.
     */
    @Deprecated
    @Override
    public void show() {throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");}

    @Deprecated
    public void showAndWait(int codigo) {throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");}

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Only positive codes are looked up; for example, codigo 5 selects the row with
        // ccodconvenio 5, while 0 or below starts blank.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tconvenios);

            ds.addWhere(null, Mdl_Col_tconvenios.ccodconvenio, Tipo_Operacao.IGUAL, codigo);

            try {
                // Takes the first row only; if no row matches, the dialog is not opened.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // After a query error the dialog is not opened.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }

        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tconvenios.cnomconvenio));

        // codRetorno is returned only after super.showAndWait comes back, so a save made in the
        // meantime is reflected.
        super.showAndWait();

        return codRetorno;
    }
}
