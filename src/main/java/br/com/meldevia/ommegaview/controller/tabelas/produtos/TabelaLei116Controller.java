/*
 * Shows the Lei 116 table as a searchable, read-only list. Include, alter and delete are disabled
 * and hidden, leaving only back and, when opened through showAndWaitRetorno, a select button. That
 * method blocks until the window closes and returns the code stored through setCodRetorno, or 0 if
 * none was set. The table loads and searches its rows through the bound search label and field.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_lei116;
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
public class TabelaLei116Controller extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_lei116;
    @FXML
    private TableColumn<Model, String> tb_lei116_col_s_lei_codigo;
    @FXML
    private TableColumn<Model, String> tb_lei116_col_s_lei_descricao;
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
     * Keeps its last value across openings unless setCodRetorno changes it.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela Lei 116");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_lei116, Mdl_Col_lei116.s_lei_codigo), KeyCode.F2);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        
        // Both disabled and hidden, and no action or key is registered for them, so this window
        // offers no editing.
        btn_incluir.setDisable(true);
        btn_alterar.setDisable(true);
        btn_excluir.setDisable(true);
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_lei116_col_s_lei_codigo, Mdl_Col_lei116.s_lei_codigo);
        CustomTableView.setCol(tb_lei116_col_s_lei_descricao, Mdl_Col_lei116.s_lei_descricao);
        
        tb_lei116.set(Mdl_Tables.lei116, lb_pesquisa, tf_pesquisa);
        // The alter button passed here is the disabled one set up in iniciarBotoes.
        Listavel.iniciarDoisCliquesTabela(tb_lei116, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // The only place the select button is shown; the other buttons keep the hidden state from
        // iniciarBotoes.
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }
}
