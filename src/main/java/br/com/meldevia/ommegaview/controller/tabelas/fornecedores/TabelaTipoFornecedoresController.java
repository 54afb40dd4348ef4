/*
 * Lists supplier types in a searchable table that opens in two modes. show and showAndWait open it
 * for maintenance, hiding select and showing include, change and delete, which go through the
 * Listavel helpers with CadastroTipoFornecedoresController. showAndWaitRetorno opens it as a
 * picker with only select visible, blocks, and then returns codRetorno. That is the value last
 * passed to setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_tfornecedor;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaTipoFornecedoresController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    
    @FXML
    private CustomTableView<Model> tb_tipoFornecedor;
    @FXML
    private TableColumn<Model, String> tb_tipoFornecedor_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_tipoFornecedor_col_descricao;
    
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_voltar;
    
    /**
     * Value returned by showAndWaitRetorno; 0 until setCodRetorno is called, and not reset between
     * openings.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Tipos de Fornecedores");
        // The search field starts empty.
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        // F2 selects, F6 includes, F7 changes and F8 deletes. Include and change differ only in
        // that change also passes the key column.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_tipoFornecedor, Mdl_Col_tfornecedor.codtipofornecedor), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroTipoFornecedoresController.class, tb_tipoFornecedor), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroTipoFornecedoresController.class, tb_tipoFornecedor, Mdl_Col_tfornecedor.codtipofornecedor), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_tipoFornecedor, Mdl_Col_tfornecedor.codtipofornecedor), KeyCode.F8);
        addButton(btn_voltar, () -> this.close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_tipoFornecedor_col_codigo, Mdl_Col_tfornecedor.codtipofornecedor);
        CustomTableView.setCol(tb_tipoFornecedor_col_descricao, Mdl_Col_tfornecedor.destipfornecedor);
        // Binds the table to tfornecedor together with the search label and field.
        tb_tipoFornecedor.set(Mdl_Tables.tfornecedor, lb_pesquisa, tf_pesquisa);
        // Double clicks are set up with both the select and the change button.
        Listavel.iniciarDoisCliquesTabela(tb_tipoFornecedor, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {
        // Maintenance mode: select is hidden and all editing buttons are shown.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Picker mode hides include, change and delete, leaving only select and back.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        super.showAndWait();
        // Read after the blocking call, so it holds whatever setCodRetorno stored while the dialog
        // was open, or an earlier value.
        return codRetorno;
    }

}
