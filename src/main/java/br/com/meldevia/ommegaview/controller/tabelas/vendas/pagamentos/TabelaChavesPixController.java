/*
 * Lists Pix keys with code, key and type columns in a searchable table bound directly to the
 * chaves_pix table. Select, add, edit and delete are available on F2, F6, F7 and F8. The three
 * ways of opening the window differ only in the select button: plain show and showAndWait hide it,
 * while showAndWaitRetorno reveals it. showAndWaitRetorno also returns the code stored through
 * setCodRetorno once the window closes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_chaves_pix;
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

public class TabelaChavesPixController extends Controller implements Listavel {

    @FXML private LabelValor <String>lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_chavesPix;
    
    
    @FXML private TableColumn <Model, String>tb_chavesPix_col_codigo;
    @FXML private TableColumn <Model, String>tb_chavesPix_col_chave;
    @FXML private TableColumn <Model, String>tb_chavesPix_col_tipo;

    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_sair;
    
    private int codRetorno = 0;
    
    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Calls super.showAndWait() rather than this class's override, because the override would
        // hide the select button that was just made visible.
        this.btn_selecionar.setVisible(true);
        this.btn_incluir.setVisible(true);
        this.btn_alterar.setVisible(true);
        this.btn_excluir.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }
    
    @Override
    public void show() {
        // Non-returning openings hide the select button. The other three buttons are set visible
        // here as well, since every entry point sets all four explicitly.
        this.btn_selecionar.setVisible(false);
        this.btn_incluir.setVisible(true);
        this.btn_alterar.setVisible(true);
        this.btn_excluir.setVisible(true);
        super.show();
    }
    
    @Override
    public void showAndWait() {
        this.btn_selecionar.setVisible(false);
        this.btn_incluir.setVisible(true);
        this.btn_alterar.setVisible(true);
        this.btn_excluir.setVisible(true);
        super.showAndWait();
    }
    
    @Override
    public void init() {
        setTitulo("Tabela Chaves Pix");
        
        // Empties the search field during init, before the user has typed anything.
        tf_pesquisa.setValor("");
        
    }
    
    @Override
    protected void iniciarBotoes() {
         // Select, edit and delete identify the row by i_pix_codigo; new passes only the table.
         addButton(btn_selecionar, () -> Listavel.handleSelecionar(this,tb_chavesPix, Mdl_Col_chaves_pix.i_pix_codigo),
                KeyCode.F2);

        addButton(btn_incluir, () -> Listavel.handleCadastrar(this,CadastroChavePixController.class,tb_chavesPix),
                KeyCode.F6);

        addButton(btn_alterar, () -> Listavel.handleCadastrar(this,CadastroChavePixController.class, tb_chavesPix, Mdl_Col_chaves_pix.i_pix_codigo),
                KeyCode.F7);

        addButton(btn_excluir, () -> Listavel.handleExcluir(this ,tb_chavesPix,Mdl_Col_chaves_pix.i_pix_codigo),
                KeyCode.F8);

        addButtonSair(btn_sair);
        
        
    }

    @Override
    protected void iniciarTabelas() {
       
        CustomTableView.setCol(tb_chavesPix_col_codigo, Mdl_Col_chaves_pix.i_pix_codigo);
        CustomTableView.setCol(tb_chavesPix_col_chave, Mdl_Col_chaves_pix.s_pix_chave);
        // The type column shows s_pix_chave_desenvolvedor, and its text gets a substitution with
        // the arguments "", "Estático" and "Dinâmico".
        CustomTableView.setCol(tb_chavesPix_col_tipo, Mdl_Col_chaves_pix.s_pix_chave_desenvolvedor);
        CustomTableView.substituirTextoColuna(tb_chavesPix_col_tipo, "", "Estático", "Dinâmico");
    

        // Instead of a loader method, the table is given the chaves_pix table constant together
        // with the search label and field.
        tb_chavesPix.set(Mdl_Tables.chaves_pix, lb_pesquisa, tf_pesquisa);

        Listavel.iniciarDoisCliquesTabela(tb_chavesPix, btn_selecionar, btn_alterar);
       
    }
    
}
