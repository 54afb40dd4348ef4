/*
 * Edits one row of the cstestado table, linking a product to a destination state with a CST code
 * and a CSOSN value. Callers must use showAndWaitRetorno, which loads an existing row by code (or
 * starts an empty model when the code is not positive), fills the form with it plus the product
 * code and label passed as parameters, and blocks until the window closes. Saving builds the row
 * with getModelFinal and hands it with the initial model to Cadastravel.handleSalvar, whose result
 * is what showAndWaitRetorno returns; without a save it returns 0.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_tsittributaria;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.ConsultaSituacaoTributariaController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class CadastroCstPorEstadoController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo, tf_produto;
    @FXML
    private Label lb_produto;
    @FXML
    private ComboBoxValor<String, String> cb_ufDestino;
    @FXML
    private TextFieldValor<String> tf_cstRevenda;
    @FXML
    private MaterialButton btn_cstRevenda;
    @FXML
    private Label lb_cstRevenda;
    @FXML
    private TextFieldValor<Integer> tf_csosnRevenda;
    @FXML
    private MaterialButton btn_csosnRevenda;
    @FXML
    private Label lb_csosnRevenda;
    @FXML
    private MaterialButton btn_salvar, btn_cancelar;

    private Model modelInicial;
    /**
     * Value returned by showAndWaitRetorno; stays 0 until the save handler assigns it.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro CST por Estado");
    }

    @Override
    @Deprecated
    public void show() {
        // Both plain opening methods throw, so the window can only be opened through
        // showAndWaitRetorno with its parameters.
        throw new RuntimeException();
    }

    @Override
    @Deprecated
    public void showAndWait() {
        throw new RuntimeException();
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code loads that row; if loading fails an error is shown and 0 is returned
        // without opening the window.
        if (codigo > 0) {
            try {
                modelInicial = SelectFactory.createSelect(
                        Mdl_Col_cstestado.i_cst_codigo, codigo,
                        new Mdl_Col[]{
                            Mdl_Col_cstestado.i_cst_codigo,
                            Mdl_Col_cstestado.i_cst_codigo_apr,
                            Mdl_Col_cstestado.s_cst_uf,
                            Mdl_Col_cstestado.s_cst_cst,
                            Mdl_Col_cstestado.i_cst_csosn_revenda
                        }
                );
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            modelInicial = new Model(Mdl_Tables.cstestado);
        }

        tf_codigo.setValor(codigo);
        cb_ufDestino.selectValue(modelInicial.get(Mdl_Col_cstestado.s_cst_uf));
        tf_cstRevenda.setValor(modelInicial.get(Mdl_Col_cstestado.s_cst_cst));
        tf_csosnRevenda.setValor(modelInicial.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
        // parametros[0] must parse as an int, the product code, and parametros[1] supplies the
        // product label text.
        tf_produto.setValor(Integer.parseInt(parametros[0].toString()));
        lb_produto.setText(parametros[1].toString());
        tf_cstRevenda.getChamaBanco();
        tf_csosnRevenda.getChamaBanco();
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        Model modelFinal = new Model(Mdl_Tables.cstestado);

        modelFinal.put(Mdl_Col_cstestado.i_cst_codigo, tf_codigo.getValor());
        modelFinal.put(Mdl_Col_cstestado.i_cst_codigo_apr, tf_produto.getValor());
        modelFinal.put(Mdl_Col_cstestado.s_cst_uf, cb_ufDestino.getSelectedValue());
        // Dots are stripped from the CST text, undoing the formatting handleCst adds, so "0.60" is
        // stored as "060".
        modelFinal.put(Mdl_Col_cstestado.s_cst_cst, tf_cstRevenda.getValor().replace(".", ""));
        // The consumo columns are always written as an empty string and 0; only the revenda values
        // come from the form.
        modelFinal.put(Mdl_Col_cstestado.s_cst_cst_consumo, "");
        modelFinal.put(Mdl_Col_cstestado.i_cst_csosn_revenda, tf_csosnRevenda.getValor());
        modelFinal.put(Mdl_Col_cstestado.i_cst_csosn_consumo, 0);

        return modelFinal;
    }

    @Override
    protected void iniciarBotoes() {
        // CSOSN field, button and label are wired by TipoHandle.CSOSN, while the CST field is
        // linked to the tsittributaria code and description shown in lb_cstRevenda.
        addButton(btn_cstRevenda, () -> handleCst());

        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_cstestado.i_cst_codigo, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);

        TipoHandle.CSOSN.set(this, tf_csosnRevenda, btn_csosnRevenda, lb_csosnRevenda);
        tf_cstRevenda.setChamaBanco(null, lb_cstRevenda, Mdl_Col_tsittributaria.s_tsi_codigo, Mdl_Col_tsittributaria.s_tsi_descricao);
    }

    @Override
    protected void iniciarComponentes() {
        tf_codigo.setDisable(true);
        tf_produto.setDisable(true);
        cb_ufDestino.getItems().addAll(ItemComboboxUF.values());
        // The first UF is the default for a new row; an existing row's UF replaces it through
        // selectValue.
        cb_ufDestino.getSelectionModel().selectFirst();
    }

    /**
     * A blank result leaves the field unchanged. Otherwise the raw code is set and getChamaBanco
     * runs on it before a dot is inserted after the first character, so "060" becomes "0.60".
     */
    private void handleCst() {
        String cst = setTela(ConsultaSituacaoTributariaController.class, stage).showAndWaitRetornoString();

        if (!cst.isBlank()) {
            tf_cstRevenda.setValor(cst);
            tf_cstRevenda.getChamaBanco();
            cst = cst.charAt(0) + "." + cst.substring(1);
            tf_cstRevenda.setValor(cst);
        }
    }

}
