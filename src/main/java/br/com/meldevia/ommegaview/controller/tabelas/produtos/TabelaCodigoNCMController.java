/*
 * Lists records of the ncm table with a search filter, add, edit and delete actions, and an
 * optional pick mode that returns a code. It overrides Controller hooks to wire buttons with their
 * function keys and to bind the two columns and the search label and field to the table. The
 * Listavel helpers do the work, keyed on i_ncm_codigo, opening CadastroNCMController for add and
 * edit. showAndWaitRetorno shows the select button, blocks until the window closes and returns
 * whatever setCodRetorno last stored.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_ncm;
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

public class TabelaCodigoNCMController extends Controller implements Listavel {

    // Tabelas
    @FXML
    private CustomTableView<Model>          tb_ncm;
    @FXML
    private TableColumn<Model, String>      tb_ncm_col_i_ncm_codigo;
    @FXML
    private TableColumn<Model, String>      tb_ncm_col_i_ncm_nome;
    
    // Botões
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_voltar;
   
    // Filtro de Pesquisa
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    
    /**
     * Value stored by setCodRetorno; as an int field it starts at 0, which showAndWaitRetorno
     * returns if nothing was stored.
     */
    private int codigo;

    @Override
    public void init() {
        setTitulo("Tabela de NCM's");
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codigo = codigo;
    }
    
     @Override
    public int showAndWaitRetorno(Object... parametros) {
        // This class has no show or showAndWait override, so the button stays visible in any later
        // showing of the same controller.
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codigo;
    }

    @Override
    protected void iniciarBotoes() {
       // Hidden by default, so the plain window offers only add, edit, delete and back.
       btn_selecionar.setVisible(false);
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_ncm, Mdl_Col_ncm.i_ncm_codigo), KeyCode.F2);
        addButton(btn_incluir, () ->  Listavel.handleCadastrar(this, CadastroNCMController.class, tb_ncm), KeyCode.F6);
        addButton(btn_alterar, () ->  Listavel.handleCadastrar(this, CadastroNCMController.class, tb_ncm, Mdl_Col_ncm.i_ncm_codigo), KeyCode.F7);
        addButton(btn_excluir, () ->  Listavel.handleExcluir(this, tb_ncm, Mdl_Col_ncm.i_ncm_codigo), KeyCode.F8);
        // Closing through back, F12 or Escape leaves codigo unchanged.
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
     protected void iniciarTabelas() {
        CustomTableView.setCol(tb_ncm_col_i_ncm_codigo, Mdl_Col_ncm.i_ncm_codigo);
        CustomTableView.setCol(tb_ncm_col_i_ncm_nome, Mdl_Col_ncm.i_ncm_nome);
        
        tb_ncm.set(Mdl_Tables.ncm, lb_pesquisa, tf_pesquisa);
        
        // Double-clicking a row goes through the select or the edit button, which is why both are
        // passed.
        Listavel.iniciarDoisCliquesTabela(tb_ncm, btn_selecionar, btn_alterar);
    }
    
}
