/*
 * Creates or edits a category made of a name of at most 20 characters, a type, a fixed or variable
 * kind, and three switches stored as 1 or 0. showAndWaitRetorno loads the row when given a
 * positive code. Otherwise it sets the defaults Credito and Variavel with an empty initial model,
 * then blocks until the window closes. F5 hands this controller and modelInicial to
 * Cadastravel.handleSalvar and stores the result in codRetorno, which is what the dialog returns.
 * Closing always asks for confirmation first.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxCategoriaFixoVariavel;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoCategoria;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

import org.controlsfx.control.ToggleSwitch;

public class CadastroCategoriaController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_ccodigocategoria;
    @FXML
    private TextFieldValor<String> tf_cnomecategoria;
    @FXML
    private ComboBoxValor<String, String> cb_ctipocategoria;

    @FXML
    private ComboBoxValor<String, String> cb_cfixovariavel;
    @FXML
    private ToggleSwitch cb_cparticiparesultadoscategoria;
    @FXML
    private ToggleSwitch cb_cdetalharesumo;
    @FXML
    private ToggleSwitch cb_creceitadespefinan;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    private Model modelInicial;

    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Categoria");
    }

    @Override
    public void close() {
        // Closing goes ahead only when the user answers SIM; any other answer keeps the form open
        // with its data.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    @Override
    protected void iniciarBotoes() {
        // The lambda reads modelInicial when the key is pressed, so it sees the model set by
        // showAndWaitRetorno rather than the null present at setup.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(CadastroCategoriaController.this, Mdl_Col_acategoria.ccodigocategoria, modelInicial), KeyCode.F5);
        addButtonSair(btn_cancelar);
    }

    @Override
    protected void iniciarComponentes() {
        // Resets the fields before any record is loaded, so the code field shows 0 for a new
        // category.
        tf_ccodigocategoria.setValor(0);
        tf_cnomecategoria.setValor("");
        // Caps the category name at 20 characters as the user types.
        Formata.addLimiteTexto(tf_cnomecategoria, 20);
        cb_ctipocategoria.getItems().addAll(ItemComboboxTipoCategoria.values());
        cb_cfixovariavel.getItems().addAll(ItemComboboxCategoriaFixoVariavel.values());
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Zero or a negative code opens a new category; only a positive code triggers the lookup.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.acategoria);
            ds.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, codigo);
            try {
                // A missing row or a failed select shows the error and leaves the form closed.
                modelInicial = ds.select(Mdl_Col_acategoria.ccodigocategoria, Mdl_Col_acategoria.cnomecategoria, Mdl_Col_acategoria.ctipocategoria, Mdl_Col_acategoria.cfixovariavel, Mdl_Col_acategoria.cparticiparesultadoscategoria, Mdl_Col_acategoria.cdetalharesumo, Mdl_Col_acategoria.creceitadespefinan).get(0);
                tf_ccodigocategoria.setValor(modelInicial.getInteger(Mdl_Col_acategoria.ccodigocategoria));
                tf_cnomecategoria.setValor(modelInicial.get(Mdl_Col_acategoria.cnomecategoria));
                cb_ctipocategoria.selectValue(modelInicial.get(Mdl_Col_acategoria.ctipocategoria));
                cb_cfixovariavel.selectValue(modelInicial.get(Mdl_Col_acategoria.cfixovariavel));
                // A switch is on only when the stored value is exactly 1; 0 or any other number
                // leaves it off.
                cb_cparticiparesultadoscategoria.setSelected(modelInicial.getInteger(Mdl_Col_acategoria.cparticiparesultadoscategoria) == 1);
                cb_cdetalharesumo.setSelected(modelInicial.getInteger(Mdl_Col_acategoria.cdetalharesumo) == 1);
                cb_creceitadespefinan.setSelected(modelInicial.getInteger(Mdl_Col_acategoria.creceitadespefinan) == 1);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ATUALIZAR_RECURSO, ex);
                // Returns codRetorno without showing the form, which is 0 unless an earlier save
                // in this controller set it.
                return codRetorno;
            }
        } else {
            tf_ccodigocategoria.setValor(0);
            // A new category starts as a credit with a variable kind.
            cb_ctipocategoria.getSelectionModel().select(ItemComboboxTipoCategoria.Credito);
            cb_cfixovariavel.getSelectionModel().select(ItemComboboxCategoriaFixoVariavel.Variavel);
            modelInicial = new Model();
        }
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        if (!verificarCampos()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
            return null;
        }
        Model categoriaFinal = new Model(Mdl_Tables.acategoria);
        categoriaFinal.put(Mdl_Col_acategoria.cnomecategoria, tf_cnomecategoria.getValor());
        categoriaFinal.put(Mdl_Col_acategoria.ctipocategoria, cb_ctipocategoria.getSelectedValue());
        categoriaFinal.put(Mdl_Col_acategoria.cfixovariavel, cb_cfixovariavel.getSelectedValue());
        // Each switch is saved as 1 when on and 0 when off, matching the == 1 test used when
        // loading.
        categoriaFinal.put(Mdl_Col_acategoria.cparticiparesultadoscategoria, cb_cparticiparesultadoscategoria.isSelected() ? 1 : 0);
        categoriaFinal.put(Mdl_Col_acategoria.cdetalharesumo, cb_cdetalharesumo.isSelected() ? 1 : 0);
        categoriaFinal.put(Mdl_Col_acategoria.creceitadespefinan, cb_creceitadespefinan.isSelected() ? 1 : 0);
        return categoriaFinal;
    }

    private boolean verificarCampos() {
        boolean isValido = true;
        // isBlank rejects names made only of spaces, such as "   ", not just empty ones.
        if (tf_cnomecategoria.getValor().isBlank()) {
            isValido = false;
            Efeito.validaCampo(tf_cnomecategoria, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_cnomecategoria, null);
        }
        return isValido;
    }
}
