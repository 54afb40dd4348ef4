/*
 * Lists the tregiao records with code and description in a searchable table for editing and
 * picking. Setup binds the F-key buttons to Listavel helpers that receive the table and the
 * ccodregiao key column. Every show method sets include, alter and delete visible. Picker mode
 * therefore differs from maintenance mode only by also showing select, and it returns the code
 * stored by setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tregiao;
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

public class TabelaRegiaoController extends Controller implements Listavel{
    
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_regiao;
    @FXML
    private TableColumn<Model, String> tb_regiao_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_regiao_col_descricao;
    @FXML
    private MaterialButton btn_selecionar,
                            btn_incluir,
                            btn_alterar,
                            btn_excluir,
                            btn_voltar;
    
    /**
     * Returned by showAndWaitRetorno. It starts at 0 and changes only through setCodRetorno.
     */
    private int codRetorno = 0;
    
    @Override
    public void init() {
        setTitulo("Tabela de Região");
        // Clears the search text when init runs.
        tf_pesquisa.setValor("");
    }
    
    @Override
    protected void iniciarBotoes() {
        // Keys are F2 select, F6 include, F7 alter, F8 delete, and F12 or Escape to close. Include
        // and alter share CadastroRegiaoController, and only alter passes ccodregiao for the
        // selected row.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_regiao, Mdl_Col_tregiao.ccodregiao), new KeyCode[]{KeyCode.F2});
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroRegiaoController.class, tb_regiao), new KeyCode[]{KeyCode.F6});
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroRegiaoController.class, tb_regiao, Mdl_Col_tregiao.ccodregiao), new KeyCode[]{KeyCode.F7});
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_regiao, Mdl_Col_tregiao.ccodregiao), new KeyCode[]{KeyCode.F8});
        addButton(btn_voltar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_regiao_col_codigo, Mdl_Col_tregiao.ccodregiao);
        CustomTableView.setCol(tb_regiao_col_descricao, Mdl_Col_tregiao.cdesregiao);
        // Ties the table to Mdl_Tables.tregiao and the search label and field.
        tb_regiao.set(Mdl_Tables.tregiao, lb_pesquisa, tf_pesquisa);
        // Both select and alter go to the double-click wiring.
        Listavel.iniciarDoisCliquesTabela(tb_regiao, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {  
        // Visibility is set explicitly for all four buttons before super.show, so an earlier
        // picker opening does not leave select showing.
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
        // Picker mode keeps the editing buttons visible next to select, and codRetorno is read
        // once super.showAndWait returns.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait(); 
        return codRetorno;
    }
}
