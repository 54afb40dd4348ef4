/*
 * Lists client classes in a searchable table and routes each button and function key to a shared
 * `Listavel` helper. Include and alter open `CadastroClasseClienteController`, and select and
 * delete act on the table using the class code column. Opened through `show` or `showAndWait`, it
 * is a browse screen with the select button hidden. Opened through `showAndWaitRetorno`, select is
 * visible and the method returns the code last stored through `setCodRetorno`.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tclasse_cliente;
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

public class TabelaClasseClienteController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;

    @FXML
    private TextFieldValor<String> tf_pesquisa;

    @FXML
    private CustomTableView<Model> tb_classeCliente;

    @FXML
    private TableColumn<Model, String> tb_classeCliente_col_codigo;

    @FXML
    private TableColumn<Model, String> tb_classeCliente_col_descricao;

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
     * 0 until `setCodRetorno` is called. It is not cleared between openings of the same instance.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Classe de Cliente");

        // The search field starts as an empty string, so it is never `null` when the table is
        // bound to it.
        this.tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(this.btn_selecionar, () -> Listavel.handleSelecionar(this,
                this.tb_classeCliente, Mdl_Col_tclasse_cliente.i_tcc_codigo), new KeyCode[]{KeyCode.F2});
        // Include passes no key column. Alter, below, also passes the code column so the selected
        // row can be identified.
        addButton(this.btn_incluir, () -> Listavel.handleCadastrar(this,
                CadastroClasseClienteController.class, this.tb_classeCliente), new KeyCode[]{KeyCode.F6});
        addButton(this.btn_alterar, () -> Listavel.handleCadastrar(this,
                CadastroClasseClienteController.class, this.tb_classeCliente,
                Mdl_Col_tclasse_cliente.i_tcc_codigo), new KeyCode[]{KeyCode.F7});
        addButton(this.btn_excluir, () -> Listavel.handleExcluir(this,
                this.tb_classeCliente, Mdl_Col_tclasse_cliente.i_tcc_codigo), new KeyCode[]{KeyCode.F8});
        addButton(this.btn_voltar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(this.tb_classeCliente_col_codigo, Mdl_Col_tclasse_cliente.i_tcc_codigo);
        CustomTableView.setCol(this.tb_classeCliente_col_descricao, Mdl_Col_tclasse_cliente.i_tcc_descricao);

        // Binds the table to the client class table, with the search label and field driving its
        // filtering.
        this.tb_classeCliente.set(Mdl_Tables.tclasse_cliente, this.lb_pesquisa, this.tf_pesquisa);

        // Double-click is wired with both the select and alter buttons.
        Listavel.iniciarDoisCliquesTabela(this.tb_classeCliente, this.btn_selecionar, this.btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        // Whatever is stored here is what `showAndWaitRetorno` returns after the window closes.
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {
        // Visibility is set on every opening because the same button is shown or hidden depending
        // on which entry point was used.
        this.btn_selecionar.setVisible(false);
        super.show();
    }

    @Override
    public void showAndWait() {
        this.btn_selecionar.setVisible(false);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Selection mode: the button is visible and the window blocks until closed, then the
        // stored code is returned.
        this.btn_selecionar.setVisible(true);
        super.showAndWait();
        return this.codRetorno;
    }
}
