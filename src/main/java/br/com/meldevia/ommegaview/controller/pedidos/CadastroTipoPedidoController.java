/*
 * Edits one order status record in a form with a code field and a description field.
 * showAndWaitRetorno either loads the row for a positive code or starts from an empty Model, fills
 * both fields, and blocks until the window closes. The save button hands this controller, the key
 * column and the loaded model to Cadastravel.handleSalvar, and keeps the number it returns.
 * showAndWaitRetorno then returns that number to its caller. getModelFinal builds the record to
 * save from the description, or returns null when the description is blank.
 */
package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.mkcode.models.Mdl_Col_pedido_status;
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
import javafx.scene.layout.GridPane;

public class CadastroTipoPedidoController extends Controller implements Cadastravel {

    @FXML
    private GridPane gp_gridPane;
    @FXML
    private TextFieldValor<Integer> tf_i_pds_codigo;
    @FXML
    private TextFieldValor<String> tf_s_pds_descricao;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    private boolean isInsert = true;
    /**
     * Record loaded when the form opens, or an empty Model for a new record. It fills the fields
     * and is passed to handleSalvar on save.
     */
    private Model model_inicial;
    /**
     * Returned by showAndWaitRetorno. It stays 0 unless the save action ran and stored
     * handleSalvar's result.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro Tipo de Pedido");
        iniciarBotao();
    }

    private void iniciarBotao() {
        // The button and F5 both save. The code handleSalvar returns is kept so showAndWaitRetorno
        // can return it after the window closes.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_pedido_status.i_pds_codigo, model_inicial), KeyCode.F5);
        // F12 and Escape close the form the same way as the cancel button.
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code opens an existing status for editing. Zero or a negative code opens an
        // empty form for a new one.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.pedido_status);
            ds.addWhere(null, Mdl_Col_pedido_status.i_pds_codigo, Tipo_Operacao.IGUAL, codigo);
            try {
                // If the select throws or does not find the code, the error is shown and the form
                // is not opened.
                model_inicial = ds.select(
                        Mdl_Col_pedido_status.i_pds_codigo,
                        Mdl_Col_pedido_status.s_pds_descricao
                ).get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                // Returning 0 without opening the window gives the caller the same result as
                // closing without saving.
                return 0;
            }
        } else {
            model_inicial = new Model();
        }
        tf_i_pds_codigo.setValor(model_inicial.getInteger(Mdl_Col_pedido_status.i_pds_codigo));
        tf_s_pds_descricao.setValor(model_inicial.get(Mdl_Col_pedido_status.s_pds_descricao));

        // Blocks until the window closes, so the codRetorno read below already holds what the save
        // action stored.
        super.showAndWait();

        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        boolean isValido = true;
        // Only the description is put into the model; the code field is never copied into it.
        Model model_final = new Model(Mdl_Tables.pedido_status);

        // An empty description marks the field as required and returns null, so nothing is saved.
        if (tf_s_pds_descricao.getValor().isEmpty()) {
            isValido = false;
            Efeito.validaCampo(tf_s_pds_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            model_final.put(Mdl_Col_pedido_status.s_pds_descricao, tf_s_pds_descricao.getValor());
            Efeito.validaCampo(tf_s_pds_descricao, null);
        }

        if (!isValido) {
            return null;
        }

        return model_final;
    }

}
