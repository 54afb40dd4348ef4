/*
 * Modal dialog that edits one kit component of a product: the component product, the quantity to
 * deduct and a discount percentage for the item. showAndWaitRetorno fills the fields from the
 * model it is given, or from an empty model for a new component, looks up the main product's
 * description, waits for the window to close and returns retorno. Saving validates, copies the
 * fields into retorno and closes. Cancelling returns the model as it was passed in, which is null
 * for a new component.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_produtos_kit;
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
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroProdutosKitController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<Integer> tf_codigoProduto;
    @FXML
    private LabelValor<String> lb_descricaoProduto;
    @FXML
    private TextFieldValor<Integer> tf_produtoKit;
    @FXML
    private MaterialButton btn_produtoKit;
    @FXML
    private LabelValor<String> lb_produtoKit;
    @FXML
    private TextFieldValor<Double> tf_quantidadeABaixar;
    @FXML
    private TextFieldValor<Double> tf_descontoItem;

    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    private final Validador validador = new Validador();
    /**
     * Result for the caller: the passed model, filled in place on save, or a model created on save
     * when none was passed.
     */
    private Model retorno;

    @Override
    public void init() {
        setTitulo("Cadastro Produtos Kit");
    }

    public Model showAndWaitRetorno(int codProduto) {
        return showAndWaitRetorno(codProduto, null);
    }
    
    /**
     * item is stored in retorno before the null check, so the empty model made here only provides
     * default field values and is never returned.
     */
    public Model showAndWaitRetorno(int codProduto, Model item) {
        this.retorno = item;
        if (item == null) {
            item = new Model(Mdl_Tables.produtos_kit);
        }
        tf_codigo.setValor(item.getInteger(Mdl_Col_produtos_kit.i_prk_codigo));
        tf_codigoProduto.setValor(codProduto);
        tf_produtoKit.setValor(item.getInteger(Mdl_Col_produtos_kit.i_prk_codigo_apr_kit));
        tf_produtoKit.getChamaBanco();
        tf_quantidadeABaixar.setValor(item.getDouble(Mdl_Col_produtos_kit.n_prk_qtde_baixar));
        tf_descontoItem.setValor(item.getDouble(Mdl_Col_produtos_kit.n_prk_perc_desc_item));

        try {
            // Unlike the technical index dialog, this lookup always runs, even when the code is
            // zero. An exception is shown, and the dialog opens anyway.
            lb_descricaoProduto.setValor(SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codProduto, new Mdl_Col[]{Mdl_Col_aprodutos.cdesproduto}).get(Mdl_Col_aprodutos.cdesproduto));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // Waits for save or cancel. retorno is read only after the window has closed.
        super.showAndWait();
        return this.retorno;
    }

    @Override
    public void close() {
        // Cancel, F12 and Escape come here and pass true to the base close. Saving calls the base
        // close() directly instead.
        close(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_produtoKit.setValor(0);
        tf_quantidadeABaixar.setValor(0D);
        tf_descontoItem.setValor(0D);
    }

    @Override
    protected void iniciarComponentes() {
        TipoHandle.PRODUTO.set(this, tf_produtoKit, btn_produtoKit, lb_produtoKit);

        // The kit component may not be the product itself; for example, component 8 on product 8
        // fails with INVALIDO. The component and the quantity to deduct must also be above zero.
        // The discount has no rule, so zero is accepted.
        validador.add(tf_produtoKit, TipoMensagem.INVALIDO.getMensagem(),
                () -> !tf_produtoKit.getValor().equals(tf_codigoProduto.getValor()),
                () -> true);
        validador.add(tf_produtoKit, TipoValidacao.MAIOR_QUE_ZERO);
        validador.add(tf_quantidadeABaixar, TipoValidacao.MAIOR_QUE_ZERO);
    }

    private void handleSalvar() {
        // A failed validation keeps the dialog open and leaves retorno unchanged.
        if (!validador.validar()) {
            return;
        }
        if (retorno == null) {
            retorno = new Model(Mdl_Tables.produtos_kit);
        }
        //preenches dados
        retorno.put(Mdl_Col_produtos_kit.i_prk_codigo_apr, tf_codigoProduto.getValor());
        retorno.put(Mdl_Col_produtos_kit.i_prk_codigo_apr_kit, tf_produtoKit.getValor());
        // The label's description of the component is copied under the aprodutos description
        // column, so the caller gets it alongside the kit codes.
        retorno.put(Mdl_Col_aprodutos.cdesproduto, lb_produtoKit.getValor());
        retorno.put(Mdl_Col_produtos_kit.n_prk_qtde_baixar, tf_quantidadeABaixar.getValor());
        retorno.put(Mdl_Col_produtos_kit.n_prk_perc_desc_item, tf_descontoItem.getValor());
        super.close();
    }
}
