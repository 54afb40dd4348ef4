/*
 * Lets the user edit, in a modal window, the technical index rows of one product without writing
 * anything to the database. The rows passed in are loaded into an offline table, and include,
 * alter and delete then act only on that table, through CadastroIndicesTecnicosController and
 * confirmation dialogs. showAndWait(int, List) blocks until the window closes and then returns one
 * of two lists. After Save it returns the table's rows; after a cancel it returns the list it
 * received. codProduto and listaRetorno are the state that call shares with the button handlers.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_indices_tecnicos;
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

public class TabelaIndicesTecnicosController extends Controller {
    
    @FXML
    private CustomTableViewOffline<Model> tb_indicesTecnicos;
    @FXML
    private TableColumn<Model, String> tb_indicesTecnicos_i_int_codigo;
    @FXML
    private TableColumn<Model, String> tb_indicesTecnicos_i_int_codigo_apr;
    @FXML
    private TableColumn<Model, String> tb_indicesTecnicos_i_int_codigo_apr_baixar;
    @FXML
    private TableColumn<Model, String> tb_indicesTecnicos_cdesproduto;
    @FXML
    private TableColumn<Model, String> tb_indicesTecnicos_i_int_tipo;
    @FXML
    private TableColumn<Model, String> tb_indicesTecnicos_n_int_quantidade;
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
     * Product code forwarded to every include and alter dialog; it is set only by showAndWait(int,
     * List).
     */
    private int codProduto;
    /**
     * Holds the caller's list until Save replaces it with the table's items, and whatever it holds
     * when the window closes is what gets returned.
     */
    private List<Model> listaRetorno;

    @Override
    public void init() {
        setTitulo("Tabela Indices Tecnicos");
    }

    /**
     * Call this instead of the no-argument showAndWait, so that codProduto and the rows are in
     * place before the window blocks. A null list fails at forEach before anything is shown.
     */
    public List<Model> showAndWait(int p_codProduto, List<Model> IndicesTecnicos) {
        codProduto = p_codProduto;
        listaRetorno = IndicesTecnicos;
        listaRetorno.forEach(t -> tb_indicesTecnicos.add(t));
        // Rows added one by one appear only after this call, and each handler below repeats it
        // after it changes the table.
        tb_indicesTecnicos.setItemsTabela();
        super.showAndWait();
        // After a cancel this is the same list object that was received, because only handleSalvar
        // reassigns the field.
        return listaRetorno;
    }
    
    @Override
    public void close(){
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
        CustomTableViewOffline.setCol(tb_indicesTecnicos_i_int_codigo, Mdl_Col_indices_tecnicos.i_int_codigo);
        CustomTableViewOffline.setCol(tb_indicesTecnicos_i_int_codigo_apr, Mdl_Col_indices_tecnicos.i_int_codigo_apr);
        CustomTableViewOffline.setCol(tb_indicesTecnicos_i_int_codigo_apr_baixar, Mdl_Col_indices_tecnicos.i_int_codigo_apr_baixar);
        // The description column is read from the products model, so each row must carry
        // cdesproduto next to its index columns.
        CustomTableViewOffline.setCol(tb_indicesTecnicos_cdesproduto, Mdl_Col_aprodutos.cdesproduto);
        CustomTableViewOffline.setCol(tb_indicesTecnicos_i_int_tipo, Mdl_Col_indices_tecnicos.i_int_tipo);
        CustomTableViewOffline.setCol(tb_indicesTecnicos_n_int_quantidade, Mdl_Col_indices_tecnicos.n_int_quantidade);
        tb_indicesTecnicos.setAjusteAutomatico();
    }

    //Métodos dos botoes
    private void handleIncluir() {
        // The dialog yields the new row or null, and a null result leaves the table unchanged.
        Model item = setTela(br.com.meldevia.ommegaview.controller.produtos.CadastroIndicesTecnicosController.class, getStage(), false).showAndWaitRetorno(codProduto);
        if (item != null) {
            tb_indicesTecnicos.add(item);
            tb_indicesTecnicos.setItemsTabela();
        }
    }

    private void handleAlterar() {
        Model item = tb_indicesTecnicos.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // The return value is not used: the selected row object is handed to the dialog, and
        // afterwards the table is only redrawn.
        setTela(br.com.meldevia.ommegaview.controller.produtos.CadastroIndicesTecnicosController.class, getStage(), false).showAndWaitRetorno(codProduto, item);
        tb_indicesTecnicos.setItemsTabela();
    }

    private void handleExcluir() {
        Model item = tb_indicesTecnicos.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // The row is removed only when the answer is SIM; any other answer leaves it in place.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
            tb_indicesTecnicos.remove(item);
            tb_indicesTecnicos.setItemsTabela();
        }
        
    }

    private void handleSalvar() {
        // Assigned before closing, so that showAndWait(int, List) returns the edited rows,
        // including any additions and removals.
        listaRetorno = tb_indicesTecnicos.getItems();
        super.close();
    }
    
}
