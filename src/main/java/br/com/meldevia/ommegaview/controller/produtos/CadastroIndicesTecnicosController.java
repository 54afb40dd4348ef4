/*
 * Modal dialog that edits one technical index entry of a product: a second product to deduct, a
 * quantity and an operation type. showAndWaitRetorno fills the fields from the model it is given,
 * or from an empty model when creating, loads the main product's description, blocks until the
 * window closes and then returns retorno. Saving validates, writes the field values into retorno
 * and closes. Cancelling leaves retorno as the model that was passed in, so a new entry comes back
 * as null.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_indices_tecnicos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.validacao.TipoValidacao;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxIndicesTecnicos;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroIndicesTecnicosController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<Integer> tf_codigoProduto;
    @FXML
    private LabelValor<String> lb_descricaoProduto;
    @FXML
    private TextFieldValor<Integer> tf_produtoBaixar;
    @FXML
    private MaterialButton btn_produtoBaixar;
    @FXML
    private LabelValor<String> lb_produtoBaixar;
    @FXML
    private TextFieldValor<Double> tf_quantidade;
    @FXML
    private ComboBoxValor<String, Integer> cb_tipoOperacao;

    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    private final Validador validador = new Validador();
    /**
     * Model handed back to the caller. It is the object passed to showAndWaitRetorno and is filled
     * in place on save, or it is created on save when none was passed.
     */
    private Model retorno;

    @Override
    public void init() {
        setTitulo("Cadastro Índices Técnicos");
    }

    public Model showAndWaitRetorno(int codProduto) {
        return showAndWaitRetorno(codProduto, null);
    }
    
    /**
     * The null check runs after item is stored in retorno, so the empty model built here only
     * supplies starting field values and is never returned.
     */
    public Model showAndWaitRetorno(int codProduto, Model item) {
        this.retorno = item;
        if (item == null) {
            item = new Model(Mdl_Tables.produtos_kit);
        }
        tf_codigo.setValor(item.getInteger(Mdl_Col_indices_tecnicos.i_int_codigo));
        tf_codigoProduto.setValor(codProduto);
        tf_produtoBaixar.setValor(item.getInteger(Mdl_Col_indices_tecnicos.i_int_codigo_apr_baixar));
        tf_produtoBaixar.getChamaBanco();
        tf_quantidade.setValor(item.getDouble(Mdl_Col_indices_tecnicos.n_int_quantidade));
        cb_tipoOperacao.selectValue(item.getInteger(Mdl_Col_indices_tecnicos.i_int_tipo));
        
        try {
            // A product code of zero skips the description lookup and leaves the label as it was.
            // A failed lookup shows the error, and the dialog still opens.
            if(codProduto != 0)
                lb_descricaoProduto.setValor(SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codProduto, new Mdl_Col[]{Mdl_Col_aprodutos.cdesproduto}).get(Mdl_Col_aprodutos.cdesproduto));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // Blocks until the window closes by save or by cancel. Only after that is retorno read, so
        // the caller sees the saved values.
        super.showAndWait();
        return this.retorno;
    }

    @Override
    public void close() {
        // Cancel, F12 and Escape all end up here and pass true to the base close. Saving skips
        // this override and calls the base close() directly.
        close(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_produtoBaixar.setValor(0);
        tf_quantidade.setValor(0D);
    }

    @Override
    protected void iniciarComponentes() {
        // The combo is filled with every ItemComboboxIndicesTecnicos value here, so the
        // selectValue in showAndWaitRetorno can pick the stored type among them.
        cb_tipoOperacao.getItems().addAll(ItemComboboxIndicesTecnicos.values());
        TipoHandle.PRODUTO.set(this, tf_produtoBaixar, btn_produtoBaixar, lb_produtoBaixar);

        // Rejects a product to deduct that equals the main product; for example, 15 and 15 fail
        // with the INVALIDO message. The next two rules require the product and the quantity to be
        // above zero.
        validador.add(tf_produtoBaixar, TipoMensagem.INVALIDO.getMensagem(),
                () -> !tf_produtoBaixar.getValor().equals(tf_codigoProduto.getValor()),
                () -> true);
        validador.add(tf_produtoBaixar, TipoValidacao.MAIOR_QUE_ZERO);
        validador.add(tf_quantidade, TipoValidacao.MAIOR_QUE_ZERO);
    }

    private void handleSalvar() {
        // When validation fails, the dialog stays open and retorno is left untouched.
        if (!validador.validar()) {
            return;
        }
        if (retorno == null) {
            retorno = new Model(Mdl_Tables.produtos_kit);
        }
        //preenches dados
        retorno.put(Mdl_Col_indices_tecnicos.i_int_codigo_apr, tf_codigoProduto.getValor());
        retorno.put(Mdl_Col_indices_tecnicos.i_int_codigo_apr_baixar, tf_produtoBaixar.getValor());
        // Also stores the label's description of the product to deduct under the aprodutos
        // description column, so the caller receives it together with the codes.
        retorno.put(Mdl_Col_aprodutos.cdesproduto, lb_produtoBaixar.getValor());
        retorno.put(Mdl_Col_indices_tecnicos.n_int_quantidade, tf_quantidade.getValor());
        retorno.put(Mdl_Col_indices_tecnicos.i_int_tipo, cb_tipoOperacao.getSelectedValue());
        super.close();
    }
}
