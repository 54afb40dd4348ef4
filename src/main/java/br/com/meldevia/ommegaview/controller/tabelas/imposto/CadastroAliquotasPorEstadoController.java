/*
 * Edits one row of the aliquotasestado table: the ICMS, ICMS-ST and imported-ICMS percentages for
 * a pair of origin and destination states. showAndWaitRetorno is the only working entry point. It
 * loads modelInicial by code, or starts an empty Model for a new row, then fills the fields and
 * blocks on the window. The save button passes the form to Cadastravel.handleSalvar along with
 * modelInicial and the code column. getModelFinal builds the row from the fields only after
 * verificarCampos passes, and returns null otherwise. Whatever handleSalvar returns is kept in
 * codRetorno and returned once the window closes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.imposto;

import br.com.meldevia.mkcode.models.Mdl_Col_aliquotasestado;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

import org.controlsfx.control.ToggleSwitch;

public class CadastroAliquotasPorEstadoController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private ComboBoxValor<String, String> cb_ufOrigem;
    @FXML
    private ComboBoxValor<String, String> cb_ufDestino;
    @FXML
    private TextFieldValor<Double> tf_icms;
    @FXML
    private TextFieldValor<Double> tf_redIcms;
    @FXML
    private TextFieldValor<Double> tf_icmsst;
    @FXML
    private TextFieldValor<Double> tf_redIcmsst;
    @FXML
    private TextFieldValor<Double> tf_icmsImportado;
    @FXML
    private ToggleSwitch ts_estadoCalculoSt;

    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Holds the row as it was when the form opened. showAndWaitRetorno sets it before the window
     * shows, and the save handler and verificarCampos both read it, the latter to tell an
     * inclusion (code 0) from an edit.
     */
    private Model modelInicial;

    /**
     * Starts at 0, so a window closed without saving makes showAndWaitRetorno return 0; only the
     * save button overwrites it.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Alíquotas por Estado");
    }

    @Override
    protected void iniciarBotoes() {
        // The save result goes into codRetorno, which showAndWaitRetorno returns after the window
        // closes; F5 triggers the same action.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_aliquotasestado.i_ale_codigo, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes() {
        cb_ufOrigem.getItems().addAll(ItemComboboxUF.values());
        cb_ufDestino.getItems().addAll(ItemComboboxUF.values());

        // The code is only displayed: it comes from the showAndWaitRetorno argument and
        // getModelFinal never reads it back.
        tf_codigo.setDisable(true);
        tf_icms.setFormatacao(Formatacao.VALOR);
        tf_redIcms.setFormatacao(Formatacao.VALOR);
        tf_icmsst.setFormatacao(Formatacao.VALOR);
        tf_redIcmsst.setFormatacao(Formatacao.VALOR);
        tf_icmsImportado.setFormatacao(Formatacao.VALOR);
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        if (verificarCampos()) {
            // The code column is left out of this model because the save handler receives
            // i_ale_codigo and modelInicial separately.
            Model modelFinal = new Model(Mdl_Tables.aliquotasestado);
            modelFinal.put(Mdl_Col_aliquotasestado.s_ale_uf_destino, cb_ufDestino.getSelectedValue());
            modelFinal.put(Mdl_Col_aliquotasestado.s_ale_uf_origem, cb_ufOrigem.getSelectedValue());
            modelFinal.put((Mdl_Col) Mdl_Col_aliquotasestado.n_ale_percentual_icms, (Object) tf_icms.getValor());
            modelFinal.put((Mdl_Col) Mdl_Col_aliquotasestado.n_ale_perc_red_icms, (Object) tf_redIcms.getValor());
            modelFinal.put((Mdl_Col) Mdl_Col_aliquotasestado.n_ale_percentual_st, (Object) tf_icmsst.getValor());
            modelFinal.put((Mdl_Col) Mdl_Col_aliquotasestado.n_ale_perc_red_st, (Object) tf_redIcmsst.getValor());
            modelFinal.put((Mdl_Col) Mdl_Col_aliquotasestado.n_ale_perc_icms_import, (Object) tf_icmsImportado.getValor());
            // The switch is stored as 1 or 0, and showAndWaitRetorno turns it back on only when
            // the stored value is exactly 1.
            modelFinal.put(Mdl_Col_aliquotasestado.i_ale_calculo_st, (ts_estadoCalculoSt.isSelected() ? 1 : 0));
            return modelFinal;
        } else {
            return null;
        }
    }

    /**
     * Não usar
     */
    @Deprecated
    @Override
    public void show() {
        // Throws so the form cannot open unless showAndWaitRetorno has first set modelInicial,
        // which verificarCampos and the save handler dereference.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    /**
     * Não usar
     */
    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code loads that row for editing; 0 or a negative code starts an inclusion
        // with an empty Model.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.aliquotasestado);
            ds.addWhere(null, Mdl_Col_aliquotasestado.i_ale_codigo, Tipo_Operacao.IGUAL, codigo);
            try {
                // Takes the first result only; an empty result is handled like a query failure.
                // Leaving out i_ale_codigo from this list would make verificarCampos run the
                // duplicate check on every edit.
                modelInicial = ds.select(Mdl_Col_aliquotasestado.i_ale_codigo,
                        Mdl_Col_aliquotasestado.s_ale_uf_destino,
                        Mdl_Col_aliquotasestado.n_ale_percentual_icms,
                        Mdl_Col_aliquotasestado.n_ale_perc_red_icms,
                        Mdl_Col_aliquotasestado.n_ale_percentual_st,
                        Mdl_Col_aliquotasestado.n_ale_perc_red_st,
                        Mdl_Col_aliquotasestado.i_ale_calculo_st,
                        Mdl_Col_aliquotasestado.n_ale_perc_icms_import,
                        Mdl_Col_aliquotasestado.s_ale_uf_origem
                ).get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // After a query failure the form is not opened and 0 is returned, as when the
                // window is closed without saving.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return 0;
            }
        } else {
            modelInicial = new Model();
        }

        tf_codigo.setValor(codigo);
        // The destination is applied only when one is stored, so new rows start with the combo
        // unselected; valueOf needs the stored text to match an ItemComboboxUF constant name.
        if (!modelInicial.get(Mdl_Col_aliquotasestado.s_ale_uf_destino).isEmpty()) {
            cb_ufDestino.setValue(ItemComboboxUF.valueOf(modelInicial.get(Mdl_Col_aliquotasestado.s_ale_uf_destino)));
        }
        if (!modelInicial.get(Mdl_Col_aliquotasestado.s_ale_uf_origem).isEmpty()) {
            try {
                cb_ufOrigem.setValue(ItemComboboxUF.valueOf(modelInicial.get(Mdl_Col_aliquotasestado.s_ale_uf_origem)));
            } catch (Exception ex) {
                // A stored origin that is not an ItemComboboxUF constant makes valueOf throw; the
                // origin is then cleared instead of the load being aborted.
                cb_ufOrigem.getSelectionModel().select(-1);
            }
        }
        tf_icms.setValor(modelInicial.getDouble(Mdl_Col_aliquotasestado.n_ale_percentual_icms));
        tf_redIcms.setValor(modelInicial.getDouble(Mdl_Col_aliquotasestado.n_ale_perc_red_icms));
        tf_icmsst.setValor(modelInicial.getDouble(Mdl_Col_aliquotasestado.n_ale_percentual_st));
        tf_redIcmsst.setValor(modelInicial.getDouble(Mdl_Col_aliquotasestado.n_ale_perc_red_st));
        tf_icmsImportado.setValor(modelInicial.getDouble(Mdl_Col_aliquotasestado.n_ale_perc_icms_import));
        ts_estadoCalculoSt.setSelected(modelInicial.getInteger(Mdl_Col_aliquotasestado.i_ale_calculo_st) == 1);

        // Blocks until the window closes; in the meantime the save button may set codRetorno.
        super.showAndWait();
        return codRetorno;
    }

    /**
     * The checks run in order and stop at the first failure, each showing a message and focusing
     * the destination combo. First a destination is required, then the origin must differ from it,
     * then on inclusion no row may already exist for the same pair. The origin is optional: with
     * destination SP and no origin, equals(null) is false and the second check passes.
     */
    private boolean verificarCampos() {
        if (cb_ufDestino.getSelectedValue() == null) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Selecione um estado de destino.", new TipoBotao[0]);
            cb_ufDestino.requestFocus();
            return false;
        }
        // For example, destination SP with origin SP is rejected here.
        if (cb_ufDestino.getSelectedValue().equals(cb_ufOrigem.getSelectedValue())) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Selecione estados diferentes.", new TipoBotao[0]);
            cb_ufDestino.requestFocus();
            return false;
        }

        // Em inclusão, impede duplicar a combinação de estados de origem e destino
        if (modelInicial.getInteger(Mdl_Col_aliquotasestado.i_ale_codigo) == 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.aliquotasestado);
            ds.addWhere(null, Mdl_Col_aliquotasestado.s_ale_uf_destino, Tipo_Operacao.IGUAL, Utilitarios.nullPorVazio(cb_ufDestino.getSelectedValue()));
            // The stored origin is passed through Coalesce with a default, so rows without an
            // origin are still compared against the selected origin using the same conversion
            // applied to the destination.
            ds.addWhere(Tipo_Condicao.AND, Coalesce.get(Mdl_Col_aliquotasestado.s_ale_uf_origem, ""), Tipo_Operacao.IGUAL, Utilitarios.nullPorVazio(cb_ufOrigem.getSelectedValue()));
            try {
                List<Model> verificacao = ds.select(Mdl_Col_aliquotasestado.s_ale_uf_destino,
                        Mdl_Col_aliquotasestado.s_ale_uf_origem
                );
                // Any matching row blocks the inclusion; only the two state columns are fetched
                // because only the presence of a match matters.
                if (!verificacao.isEmpty()) {
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Alíquota já cadastrada para este estado.", new TipoBotao[0]);
                    cb_ufDestino.requestFocus();
                    return false;
                }
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
            }
        }

        return true;
    }

}
