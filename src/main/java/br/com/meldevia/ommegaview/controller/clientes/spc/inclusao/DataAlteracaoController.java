package br.com.meldevia.ommegaview.controller.clientes.spc.inclusao;

import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

/**
 * Asks for one date (the SPC inclusion or baixa date of the manual SPC records). The caller reads
 * setarValor() after showAndWait and, when true, the chosen date from getData().
 */
public class DataAlteracaoController extends Controller {

    @FXML private Label                 lb_titulo;
    @FXML private CustomDatePicker      dp_data;
    @FXML private MaterialButton        btn_confirmar;
    @FXML private MaterialButton        btn_cancelar;

    private boolean                     setarValor = false;

    @Override
    public void init() {
        setTitulo("Data de Altera\u00e7\u00e3o");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_confirmar, this::confirmar, KeyCode.F5);
        addButtonSair(btn_cancelar);
    }

    @Override
    protected void iniciarComponentes() {
        // Starts on the current date from DataWrapper, so confirming without touching the picker
        // still gives a date.
        dp_data.setValue(DataWrapper.get().dataAtual);
    }

    public void setLabelTitulo(String titulo) {
        lb_titulo.setText(titulo);
    }

    /**
     * True only when the window was closed through Confirmar with a date filled in.
     */
    public boolean setarValor() {
        return setarValor;
    }

    /**
     * Returns the picker value even after Cancelar, when it still holds the initial date; check
     * setarValor() first.
     */
    public LocalDate getData() {
        return dp_data.getValue();
    }

    private void confirmar() {
        // An empty date marks the field and keeps the window open. Closing through Cancelar leaves
        // setarValor false.
        if (dp_data.getValue() == null) {
            Efeito.validaCampo(dp_data, TipoMensagem.OBRIGATORIO.getMensagem());
            return;
        }
        // Clears a mark left by an earlier empty try.
        Efeito.validaCampo(dp_data, null);
        setarValor = true;
        close();
    }
}
