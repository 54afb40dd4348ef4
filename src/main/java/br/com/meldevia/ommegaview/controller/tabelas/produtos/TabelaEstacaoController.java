/*
 * Lists product stations from the testacao table with a search filter, add, edit and delete
 * actions, and a pick mode that returns a station code. Button wiring goes through addButton with
 * a function key per action, using Listavel helpers keyed on i_tes_codigo and
 * CadastroEstacaoController as the form for add and edit. iniciarTabelas binds the two columns and
 * the search widgets. The show variants only toggle the select button; showAndWaitRetorno shows
 * it, blocks until close and returns codRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_testacao;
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

public class TabelaEstacaoController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_estacao;
    @FXML
    private TableColumn<Model, String> tb_estacao_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_estacao_col_descricao;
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
     * Filled by setCodRetorno and read by showAndWaitRetorno; stays 0 if nothing was set and keeps
     * its value across showings of the same controller.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Estações dos Produtos");
        // The search field starts with empty text.
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_estacao, Mdl_Col_testacao.i_tes_codigo), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroEstacaoController.class, tb_estacao), KeyCode.F6);
        // Same helper as add, plus the code column identifying the selected row.
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroEstacaoController.class, tb_estacao, Mdl_Col_testacao.i_tes_codigo), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_estacao, Mdl_Col_testacao.i_tes_codigo), KeyCode.F8);
        // Back is bound to both F12 and Escape and closes without storing a code.
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_estacao_col_codigo, Mdl_Col_testacao.i_tes_codigo);
        CustomTableView.setCol(tb_estacao_col_descricao, Mdl_Col_testacao.s_tes_descricao);
        
        tb_estacao.set(Mdl_Tables.testacao, lb_pesquisa, tf_pesquisa);
        
        // A double-click reaches whichever of the select or edit buttons applies.
        Listavel.iniciarDoisCliquesTabela(tb_estacao, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }
    
    @Override
    public void show() {
        // Hiding select here undoes a previous pick-mode showing; the other three buttons are made
        // visible on every showing.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {
        // Same setup as show, but the call blocks until the window is closed.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Select becomes visible only on this path; the method returns codRetorno once the window
        // closes.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }
}
