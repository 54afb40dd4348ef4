/*
 * A dialog for editing a sale's commission and observation. showAndWaitRetorno copies the given
 * pair into fields and controls, blocks in showAndWait until the window closes, then returns the
 * fields as a new pair. Only salvar copies the edited controls back into the fields, so closing
 * with Sair, F12 or Escape returns the values that were passed in.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.util.Pair;

public class DadosGeraisVendaController extends Controller {

    //#####################################################
    //#################    CAMPOS    ######################
    //#####################################################

    @FXML
    private TextFieldValor<Double> tf_comissao;

    @FXML
    private TextArea ta_observacao;

    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private MaterialButton btn_sair;

    //#####################################################
    //##############    VARIÁVEIS    ######################
    //#####################################################

    private Double comissao = 0.;

    private String observacao = "";

    //#####################################################
    //################    MÉTODOS    ######################
    //#####################################################

    @Override
    public void init() {
        setTitulo("Dados Gerais");
    }

    @Override
    protected void iniciarBotoes() {
        this.addButton(btn_salvar, this::salvar, KeyCode.F5);
        this.addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_comissao.setFormatacao(Formatacao.VALOR);
        // Shows the default commission; showAndWaitRetorno later overwrites it with the caller's
        // value.
        tf_comissao.setValor(comissao);
    }

    public Pair<Double, String> showAndWaitRetorno(Pair<Double, String> dadosGerais) {
        // The fields keep the caller's values so that closing without saving returns them
        // unchanged; for example, (5.0, "x") passed in gives (5.0, "x") back.
        comissao = dadosGerais.getKey();
        tf_comissao.setValor(dadosGerais.getKey());

        observacao = dadosGerais.getValue();
        ta_observacao.setText(dadosGerais.getValue());

        // Blocks until the window closes, whether through salvar or through the exit keys.
        super.showAndWait();

        return new Pair<>(comissao, observacao);
    }

    private void salvar() {
        // The controls are read before close so that the pending showAndWait returns the edited
        // pair.
        comissao = tf_comissao.getValor();
        observacao = ta_observacao.getText();
        close();
    }

}
