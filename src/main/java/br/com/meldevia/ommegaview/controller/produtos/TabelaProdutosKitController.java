/*
 * Edits, in a modal window and in memory only, the kit component rows of one product. The caller's
 * list is copied row by row into an offline table, and include, alter and delete change only that
 * table, with CadastroProdutosKitController as the row editor. showAndWait(int, List) blocks until
 * the window closes. It returns the table's items if Save was pressed, or otherwise the very list
 * it was given. codProduto and listaRetorno carry state from that entry call to the handlers.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_produtos_kit;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaProdutosKitController extends Controller{
    
    @FXML
    private CustomTableViewOffline<Model> tb_produtos_kit;
    @FXML
    private TableColumn<Model, String> tb_produtos_kit_i_prk_codigo;
    @FXML
    private TableColumn<Model, String> tb_produtos_kit_i_prk_codigo_apr;
    @FXML
    private TableColumn<Model, String> tb_produtos_kit_i_prk_codigo_apr_kit;
    @FXML
    private TableColumn<Model, String> tb_produtos_kit_cdesproduto;
    @FXML
    private TableColumn<Model, String> tb_produtos_kit_n_prk_qtde_baixar;
    @FXML
    private TableColumn<Model, String> tb_produtos_kit_n_prk_perc_desc_item;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Kit owner's product code, passed to the row editor on every include and alter.
     */
    private int codProduto;
    /**
     * Starts as the caller's list and is replaced by the table's items only on Save; its final
     * value is the method's result.
     */
    private List<Model> listaRetorno;
    
    @Override
    public void init() {
        setTitulo("Tabela Produtos Kit");
    }
    
    /**
     * Entry point that must be used instead of the inherited showAndWait so that the product code
     * and rows are set first. Passing a null list throws at forEach.
     */
    public List<Model> showAndWait(int p_codProduto, List<Model> produtosKit) {
        codProduto = p_codProduto;
        listaRetorno = produtosKit;
        listaRetorno.forEach(produtoKit -> tb_produtos_kit.add(produtoKit));
        // Needed so the rows added above are displayed, and the handlers call it again after every
        // change.
        tb_produtos_kit.setItemsTabela();
        super.showAndWait();
        // Unless Save ran, this returns the caller's own list object untouched by the edits.
        return listaRetorno;
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_incluir, this::handleIncluir, KeyCode.F6);
        addButton(btn_alterar, this::handleAlterar, KeyCode.F7);
        addButton(btn_excluir, this::handleExcluir, KeyCode.F8);
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableViewOffline.setCol(tb_produtos_kit_i_prk_codigo, Mdl_Col_produtos_kit.i_prk_codigo);
        CustomTableViewOffline.setCol(tb_produtos_kit_i_prk_codigo_apr, Mdl_Col_produtos_kit.i_prk_codigo_apr);
        CustomTableViewOffline.setCol(tb_produtos_kit_i_prk_codigo_apr_kit, Mdl_Col_produtos_kit.i_prk_codigo_apr_kit);
        // The description comes from the products model rather than the kit model, so rows need
        // cdesproduto as well.
        CustomTableViewOffline.setCol(tb_produtos_kit_cdesproduto, Mdl_Col_aprodutos.cdesproduto);
        CustomTableViewOffline.setCol(tb_produtos_kit_n_prk_qtde_baixar, Mdl_Col_produtos_kit.n_prk_qtde_baixar);
        CustomTableViewOffline.setCol(tb_produtos_kit_n_prk_perc_desc_item, Mdl_Col_produtos_kit.n_prk_perc_desc_item);
        tb_produtos_kit.setAjusteAutomatico();
    }

    //Métodos dos botoes
    private void handleIncluir() {
        // A null result from the editor adds nothing; otherwise the returned row is appended and
        // the table redrawn.
        Model item = setTela(br.com.meldevia.ommegaview.controller.produtos.CadastroProdutosKitController.class, getStage(), false).showAndWaitRetorno(codProduto);
        if (item != null) {
            tb_produtos_kit.add(item);
            tb_produtos_kit.setItemsTabela();
        }
    }
    
    private void handleAlterar() {
        Model item = tb_produtos_kit.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // The editor's return value is ignored: it receives the selected row itself, and this
        // method only redraws the table.
        setTela(br.com.meldevia.ommegaview.controller.produtos.CadastroProdutosKitController.class, getStage(), false).showAndWaitRetorno(codProduto, item);
        tb_produtos_kit.setItemsTabela();
    }
    
    private void handleExcluir() {
        Model item = tb_produtos_kit.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Deletion requires a SIM answer in the confirmation dialog.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
            tb_produtos_kit.remove(item);
            tb_produtos_kit.setItemsTabela();
        }
    }
    
    private void handleSalvar() {
        // Taken before closing so the caller receives the table's current rows instead of its
        // original list.
        listaRetorno = tb_produtos_kit.getItems();
        super.close();
    }
    
}
