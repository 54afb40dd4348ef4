/*
 * Edits one installment (duplicata) of a purchase order in a modal window. showAndWait fills the
 * fields from the given model and blocks until the window closes, then returns the model built by
 * a successful save, or null if the window was cancelled. handleSalvar checks the value and due
 * date, copies the order number and installment id from the initial model, and maps the selected
 * radio button back to "AVISTA" or "DUPLICATA". The window-close request, the title-bar close and
 * the cancel button all go through the same confirmation prompt.
 */
package br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.duplicatas;

import br.com.meldevia.mkcode.models.Mdl_Col_apdupcompra;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;

public class CadastroDuplicatasPedidoCompraController extends Controller {

    @FXML
    private RadioButton rb_a_vista;
    @FXML
    private RadioButton rb_duplicata;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    @FXML
    private TextFieldValor<Integer> tf_numParcela_i_apd_num_parcela;
    @FXML
    private TextFieldValor<Double> tf_valorDuplicata_n_apd_valor_duplicata;
    @FXML
    private CustomDatePicker dp_dataVencimento_d_apd_vencto_duplicata;

    /**
     * Model passed to showAndWait; handleSalvar reads the order number and installment id from it,
     * so a save depends on showAndWait having set it.
     */
    private Model duplicata_inicial;
    /**
     * Assigned only by a successful save, so it stays null when the window is closed through
     * cancel, and showAndWait returns that null.
     */
    private Model duplicata_retorno;

    @Override
    public void init() {
        setTitulo("Cadastro de Duplicata do Pedido de Compra");
        tf_numParcela_i_apd_num_parcela.setValor(0);
        tf_valorDuplicata_n_apd_valor_duplicata.setValor(0D);

        // Consuming the event keeps the window open; it closes only if the user answers yes inside
        // handleCancelar.
        stage.setOnCloseRequest(t -> {
            handleCancelar();
            t.consume();
        });

        barra.setClose(t -> handleCancelar());

        // Grouping makes the two radio buttons mutually exclusive, so at most one of them is
        // selected when the save runs.
        ToggleGroup tg_duplicatas = new ToggleGroup();
        rb_a_vista.setToggleGroup(tg_duplicatas);
        rb_duplicata.setToggleGroup(tg_duplicatas);

        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButton(btn_cancelar, () -> handleCancelar(), KeyCode.F12, KeyCode.ESCAPE);

        tf_valorDuplicata_n_apd_valor_duplicata.setValor(0D);

    }

    public Model showAndWait(Model p_duplicata) {
        duplicata_inicial = p_duplicata;

        tf_numParcela_i_apd_num_parcela.setValor(duplicata_inicial.getInteger(Mdl_Col_apdupcompra.i_apd_num_parcela));
        tf_valorDuplicata_n_apd_valor_duplicata.setValor(duplicata_inicial.getDouble(Mdl_Col_apdupcompra.n_apd_valor_duplicata));
        dp_dataVencimento_d_apd_vencto_duplicata.setValue(duplicata_inicial.getLocalDate(Mdl_Col_apdupcompra.d_apd_vencto_duplicata));

        // The type must be exactly "DUPLICATA" or "AVISTA"; any other string throws before the
        // window is shown, and a null type makes the String switch throw NullPointerException.
        switch (duplicata_inicial.get(Mdl_Col_apdupcompra.s_apd_tipo_duplicata)) {
            case "DUPLICATA":
                rb_duplicata.setSelected(true);
                break;
            case "AVISTA":
                rb_a_vista.setSelected(true);
                break;
            default:
                throw new RuntimeException("Erro: tipo duplicatra: " + duplicata_inicial.get(Mdl_Col_apdupcompra.s_apd_tipo_duplicata));
        }

        // Blocks until close() runs from either save or a confirmed cancel.
        super.showAndWait();
        return duplicata_retorno;

    }

    private void handleSalvar() {
        boolean isValido = true;
        Model model = new Model(Mdl_Tables.apdupcompra);

        // A value of zero or below, or no due date, rejects the save and shows the invalid-input
        // message; the parcel number is not validated.
        if (tf_valorDuplicata_n_apd_valor_duplicata.getValor() <= 0 || dp_dataVencimento_d_apd_vencto_duplicata.getValue() == null) {
            isValido = false;
        }

        if (isValido) {
            // Parcel number and value are stored as the fields' displayed text, not as the typed
            // numbers.
            model.put(Mdl_Col_apdupcompra.i_apd_num_parcela, tf_numParcela_i_apd_num_parcela.getText());
            model.put(Mdl_Col_apdupcompra.n_apd_valor_duplicata, tf_valorDuplicata_n_apd_valor_duplicata.getText());
            // The due date is known to be set here, since the check above rejects a null value.
            model.put(Mdl_Col_apdupcompra.d_apd_vencto_duplicata, dp_dataVencimento_d_apd_vencto_duplicata.getValue().toString());

            // Order number and installment id are copied unchanged, so the returned model refers
            // to the same installment as the one passed in.
            model.put(Mdl_Col_apdupcompra.s_apd_num_pedido, duplicata_inicial.get(Mdl_Col_apdupcompra.s_apd_num_pedido));
            model.put(Mdl_Col_apdupcompra.i_apd_ide_duplicata, duplicata_inicial.get(Mdl_Col_apdupcompra.i_apd_ide_duplicata));

            // One button is already selected by showAndWait, so the throwing branch is reached
            // only if the selection was cleared.
            if (rb_a_vista.isSelected())
                model.put(Mdl_Col_apdupcompra.s_apd_tipo_duplicata, "AVISTA");
            else if (rb_duplicata.isSelected())
                model.put(Mdl_Col_apdupcompra.s_apd_tipo_duplicata, "DUPLICATA");
            else
                throw new RuntimeException("RADIOBUTTON INVALIDO: A VISTA OU DUPLICATA");

            duplicata_retorno = model;
            close();
        } else {
            // On invalid input the message is shown and the window stays open for correction.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.INVALIDO);
        }

    }

    private void handleCancelar() {
        // Any answer other than SIM leaves the dialog open with its current values.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            close();
        }
    }

}
