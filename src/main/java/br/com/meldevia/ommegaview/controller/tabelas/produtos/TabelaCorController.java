/*
 * Lists product colours from the tcor table with search, add, edit and delete, and can return a
 * chosen colour code. Button actions and function keys go through the Listavel helpers keyed on
 * i_tco2_codigo, with CadastroCorController as the form for add and edit. The three show methods
 * differ only in whether the select button is visible: show and showAndWait hide it, while
 * showAndWaitRetorno shows it, blocks until the window closes and returns codRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tcor;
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

public class TabelaCorController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_cor;
    @FXML
    private TableColumn<Model, String> tb_cor_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_cor_col_descricao;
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
     * Set by setCodRetorno and returned by showAndWaitRetorno; 0 means nothing was stored, and
     * nothing here resets it between showings, so a later pick-mode showing closed without a
     * choice returns the earlier code.
     */
    private int codRetorno = 0;
    @Override
    public void init() {
        setTitulo("Tabela de Cores dos Produtos");
        // Starts the search filter with empty text.
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_cor, Mdl_Col_tcor.i_tco2_codigo), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroCorController.class, tb_cor), KeyCode.F6);
        // Edit differs from add only by also passing the code column of the selected row.
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroCorController.class, tb_cor, Mdl_Col_tcor.i_tco2_codigo), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_cor, Mdl_Col_tcor.i_tco2_codigo), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_cor_col_codigo, Mdl_Col_tcor.i_tco2_codigo);
        CustomTableView.setCol(tb_cor_col_descricao, Mdl_Col_tcor.s_tco2_descricao);
        
        tb_cor.set(Mdl_Tables.tcor, lb_pesquisa, tf_pesquisa);
        
        // Double-click is routed to the select or the edit button, so which one acts follows their
        // visibility.
        Listavel.iniciarDoisCliquesTabela(tb_cor, btn_selecionar, btn_alterar);
    }
    
    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }
    
    @Override
    public void show() {
        // Resetting all four buttons here keeps a controller that was earlier opened in pick mode
        // from still showing select.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {
        // Same reset as show, but blocks the caller until the window closes.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }
    
     @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Add, edit and delete stay available in pick mode, so the user can create a colour and
        // then choose it.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

}
