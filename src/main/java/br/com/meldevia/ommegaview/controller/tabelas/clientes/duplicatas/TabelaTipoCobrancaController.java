/*
 * Lists billing types from the ttipcobranca table with a search field. The user can add, edit or
 * delete them through the Listavel helpers, and adding and editing open
 * CadastroTipoCobrancaController. When opened with show or showAndWait it acts as a maintenance
 * screen with the select button hidden. When opened with showAndWaitRetorno it also offers
 * selection and returns codRetorno, which changes only through setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes.duplicatas;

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

import static br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca.*;

public class TabelaTipoCobrancaController extends Controller implements Listavel {

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_cobranca;
    @FXML private TableColumn<Model, String> tb_cobranca_col_ccodcobranca;
    @FXML private TableColumn<Model, String> tb_cobranca_col_cdesccobranca;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_voltar;

    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Tipo Cobrança");
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, () -> {
            Listavel.handleSelecionar(this, tb_cobranca, ccodcobranca);
        }, KeyCode.F2);
        // The include call passes no key column, while the edit call below passes ccodcobranca.
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroTipoCobrancaController.class, tb_cobranca), KeyCode.F6);
        addButton(btn_alterar, () -> {
            Listavel.handleCadastrar(this, CadastroTipoCobrancaController.class, tb_cobranca, ccodcobranca);
        }, KeyCode.F7);
        addButton(btn_excluir, () -> {
            Listavel.handleExcluir(this, tb_cobranca, ccodcobranca);
        }, KeyCode.F8);
        addButton(btn_voltar, () -> {
            close();
        }, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_cobranca_col_ccodcobranca, ccodcobranca);
        CustomTableView.setCol(tb_cobranca_col_cdesccobranca, cdesccobranca);
        // Binds the table to ttipcobranca and to the search label and field that filter it.
        tb_cobranca.set(Mdl_Tables.ttipcobranca, lb_pesquisa, tf_pesquisa);
        Listavel.iniciarDoisCliquesTabela(tb_cobranca, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Override
    public void show() {
        // Each entry point sets all four button visibilities, so the mode of an earlier opening
        // does not carry over to this one.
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
        // Selection mode shows the select button, and F2 or the button hands the table and
        // ccodcobranca to handleSelecionar.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        // Returns whatever setCodRetorno last stored, or 0 if it was never called.
        return codRetorno;
    }
}
