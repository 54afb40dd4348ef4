/*
 * Shows the product line table, searchable through its bound label and field. Select, include,
 * alter, delete and back are bound to F2, F6, F7, F8, and F12 or Escape. Opened with show or
 * showAndWait, it is a maintenance screen with the select button hidden. showAndWaitRetorno also
 * shows that button, blocks until the window closes and returns the line code stored through
 * setCodRetorno. The search field is emptied on each init.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tlinha;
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

/**
 * FXML Controller class
 */
public class TabelaLinhaController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_linha;
    @FXML
    private TableColumn<Model, String> tb_linha_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_linha_col_descricao;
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
     * Starts at 0 and is not cleared between openings, so a later call returns the previous code
     * unless setCodRetorno runs again.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Linhas dos Produtos");
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_linha, Mdl_Col_tlinha.ccodlinha), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroLinhaController.class, tb_linha), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroLinhaController.class, tb_linha, Mdl_Col_tlinha.ccodlinha), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_linha, Mdl_Col_tlinha.ccodlinha), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_linha_col_codigo, Mdl_Col_tlinha.ccodlinha);
        CustomTableView.setCol(tb_linha_col_descricao, Mdl_Col_tlinha.cdeslinha);
        // Loading and search are left to the table, bound here to the line table and the search
        // controls.
        tb_linha.set(Mdl_Tables.tlinha, lb_pesquisa, tf_pesquisa);
        // Double click is wired to both the select and the alter buttons.
        Listavel.iniciarDoisCliquesTabela(tb_linha, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Override
    public void show() {
        // Each opening method sets all four buttons, since the same instance may be opened in
        // either mode.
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
        // The only opening method that shows the select button.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }
}
