/*
 * Lists product departments from the tdepartamento table with a search filter, add, edit and
 * delete, and a pick mode that returns a department code. Each button gets a function key and a
 * Listavel helper keyed on ccoddepartamento, with CadastroDepartamentoController for add and edit.
 * iniciarTabelas binds the code and description columns and the search widgets to the table. show
 * and showAndWait hide the select button; showAndWaitRetorno makes it visible, waits for the
 * window to close and returns the last value handed to setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tdepartamento;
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

public class TabelaDepartamentosController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_departamento;
    @FXML
    private TableColumn<Model, String> tb_departamento_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_departamento_col_descricao;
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
     * Last value given to setCodRetorno, 0 until then; it is not cleared when the window is shown
     * again, so a pick-mode showing closed without a choice returns the earlier code.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Departamentos dos Produtos");
        // Opens with empty search text.
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        // F2 selects, F6 adds, F7 edits, F8 deletes, and F12 or Escape closes; every action except
        // close works on tb_departamento through ccoddepartamento.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_departamento, Mdl_Col_tdepartamento.ccoddepartamento), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroDepartamentoController.class, tb_departamento), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroDepartamentoController.class, tb_departamento, Mdl_Col_tdepartamento.ccoddepartamento), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_departamento, Mdl_Col_tdepartamento.ccoddepartamento), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_departamento_col_codigo, Mdl_Col_tdepartamento.ccoddepartamento);
        CustomTableView.setCol(tb_departamento_col_descricao, Mdl_Col_tdepartamento.cdesdepartamento);
        
        // Binds the table to tdepartamento together with the search label and field.
        tb_departamento.set(Mdl_Tables.tdepartamento, lb_pesquisa, tf_pesquisa);
        
        // Both select and edit buttons are passed so a double-click can act through whichever
        // applies.
        Listavel.iniciarDoisCliquesTabela(tb_departamento, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }
    
    @Override
    public void show() {
        // Only select is hidden; the other three are set visible again in case an earlier showing
        // changed them.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {
        // Same button setup as show, but waits until the window closes.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Pick mode keeps editing available along with select, then returns codRetorno after the
        // blocking call ends.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }
}
