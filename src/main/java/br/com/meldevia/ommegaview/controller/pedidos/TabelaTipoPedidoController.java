/*
 * Lists order-status records, each with a code and a description, in a paged and searchable table.
 * The rows come from a select on the pedido_status table, built from the table's current filter,
 * sort order, limit and offset. init wires the columns, the double-click behaviour and the reload
 * callback. The buttons hand select, include, alter and delete over to the shared Listavel
 * helpers. When the screen is opened through showAndWaitRetorno, the select button is shown and
 * the code reported through setCodRetorno is returned to the caller.
 */
package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.mkcode.models.Mdl_Col_pedido_status;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

public class TabelaTipoPedidoController extends Controller implements Listavel {

    @FXML
    private GridPane gp_gridPane;
    @FXML
    private Label lb_pesquisar;
    @FXML
    private TextFieldValor<String> tf_pesquisar;

    @FXML
    private CustomTableView<Model> tb_pedido_status;
    @FXML
    private TableColumn<Model, String> tb_pedido_status_col_i_pds_codigo; 
    @FXML
    private TableColumn<Model, String> tb_pedido_status_col_s_pds_descricao;

    

    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_sair;
    
    private int codigoSelecionado = 0;
    /**
     * Value returned by showAndWaitRetorno; it stays 0 unless setCodRetorno is called, so a caller
     * that gets 0 should treat it as no choice made.
     */
    private int codRetorno = 0;

    @Override
    public void init() { 
        setTitulo("Tabela Tipo de Pedido");
        iniciarTabela();
        tf_pesquisar.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        // The code column is passed so the helper can read the code from the selected row; F2 is
        // the keyboard shortcut.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_pedido_status, Mdl_Col_pedido_status.i_pds_codigo), KeyCode.F2);
        // Include and alter open the same form; the only difference is that alter also passes the
        // code column of the selected row.
        addButton(btn_incluir,    () -> Listavel.handleCadastrar(this, CadastroTipoPedidoController.class, tb_pedido_status), KeyCode.F6);
        addButton(btn_alterar,    () -> Listavel.handleCadastrar(this, CadastroTipoPedidoController.class, tb_pedido_status, Mdl_Col_pedido_status.i_pds_codigo), KeyCode.F7);
        addButton(btn_excluir,    () -> Listavel.handleExcluir(this, tb_pedido_status, Mdl_Col_pedido_status.i_pds_codigo), KeyCode.F8);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        
        // Hidden by default, so a plain listing cannot pick a record; setSelecionar or
        // showAndWaitRetorno make it visible again.
        btn_selecionar.setVisible(false);
    }
   
    public void iniciarTabela() { // Funcao de Iniciar a tabela
        CustomTableView.setCol(tb_pedido_status_col_i_pds_codigo, Mdl_Col_pedido_status.i_pds_codigo); 
        CustomTableView.setCol(tb_pedido_status_col_s_pds_descricao, Mdl_Col_pedido_status.s_pds_descricao);
        // Double-clicking a row is tied to the select and alter buttons.
        Listavel.iniciarDoisCliquesTabela(tb_pedido_status, btn_selecionar, btn_alterar);
        // attList is registered as the function the table calls whenever it needs to reload, for
        // example when the search field changes or the page changes.
        tb_pedido_status.set((CustomTableViewPai._CustomTableViewFuncao) () -> attList(), lb_pesquisar, tf_pesquisar);
    }

    /**
     * Rebuilds the visible rows. The query takes its filter and sort order from the table itself,
     * and its limit and offset from the table's current page.
     */
    private void attList() {
        tb_pedido_status.getItems().clear();
        Dao_Select ds = new Dao_Select(Mdl_Tables.pedido_status);
        tb_pedido_status.addWhere(ds);
        tb_pedido_status.addOrderBy(ds);
        ds.setLimit(tb_pedido_status.getLimit());
        ds.setOffset(tb_pedido_status.getOffset());
        try{
            tb_pedido_status.getItems().clear();
            // Only the code and description columns are requested, matching the two columns set up
            // in iniciarTabela.
            tb_pedido_status.getItems().addAll(ds.selectObservableList(Mdl_Col_pedido_status.i_pds_codigo, Mdl_Col_pedido_status.s_pds_descricao));
        } catch (NoQueryException ex) {
            // If the query fails, an error dialog is shown and the table stays empty, because it
            // was cleared before the query ran.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    public void setSelecionar(boolean visible) {
        btn_selecionar.setVisible(visible);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

}
