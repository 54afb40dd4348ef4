/*
 * Lists brand records in a searchable table and wires shortcut buttons to the shared Listavel
 * helpers for selecting, adding, editing and deleting them. iniciarBotoes and iniciarTabelas
 * override Controller hooks: the first binds each button to a key, and the second binds the
 * columns and ties the table to Mdl_Tables.tmarca with the search label and field. The three show
 * variants differ only in whether the select button is visible. showAndWaitRetorno shows it and
 * then returns whatever value setCodRetorno has stored by the time the window closes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tmarca;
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

public class TabelaMarcaController extends Controller implements Listavel {

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_marca;
    @FXML private TableColumn<Model, String> tb_marca_col_codigo;
    @FXML private TableColumn<Model, String> tb_marca_col_descricao;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_voltar;
    /**
     * Code returned by showAndWaitRetorno. It stays 0 unless setCodRetorno is called, and nothing
     * here resets it between shows.
     */
    private int codRetorno = 0;

    @Override
    public void init(){
        setTitulo("Tabela de Marcas dos Produtos");
        tf_pesquisa.setValor("");
    }
 
    @Override
    protected void iniciarBotoes() {
        // Select (F2), alter (F7) and delete (F8) all identify the row by the ccodmarca column,
        // while include (F6) passes no key column.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_marca, Mdl_Col_tmarca.ccodmarca), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroMarcaController.class, tb_marca), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroMarcaController.class, tb_marca, Mdl_Col_tmarca.ccodmarca), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_marca, Mdl_Col_tmarca.ccodmarca), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_marca_col_codigo,Mdl_Col_tmarca.ccodmarca);
        CustomTableView.setCol(tb_marca_col_descricao,Mdl_Col_tmarca.cdesmarca);
        
        tb_marca.set(Mdl_Tables.tmarca, lb_pesquisa, tf_pesquisa);
        // Gives both the select and the alter buttons to the double-click handling, so a
        // double-click reaches one of those two actions.
        Listavel.iniciarDoisCliquesTabela(tb_marca, btn_selecionar, btn_alterar);
    }
    @Override
    public void setCodRetorno(int codRetorno) {
        this.codRetorno = codRetorno;
    }
    
    @Override
    public void show() {
        // A plain show hides select, leaving only the maintenance buttons; select appears only in
        // showAndWaitRetorno, where a code is returned.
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
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        // Returns 0 if setCodRetorno was never called on this controller; otherwise it returns the
        // last stored value, even one stored during an earlier show.
        return codRetorno;
    }
}
