/*
 * Lists agreements in a searchable table bound to the agreements table, with each button and key
 * handed to a `Listavel` helper. Include and alter open `CadastroConvenioController`, and select,
 * alter and delete identify rows by the agreement code column. `show` and `showAndWait` hide the
 * select button for plain browsing. `showAndWaitRetorno` shows it, blocks, and returns the value
 * last given to `setCodRetorno`.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tconvenios;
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

public class TabelaConvenioController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;

    @FXML
    private TextFieldValor<String> tf_pesquisa;

    @FXML
    private CustomTableView<Model> tb_convenio;

    @FXML
    private TableColumn<Model, String> tb_convenio_col_codigo;

    @FXML
    private TableColumn<Model, String> tb_convenio_col_descricao;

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
     * Starts at 0. It keeps the last value set even if the window is opened again.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Convênios");

        // An empty, non-`null` search value is set before the table is bound to this field.
        this.tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(this.btn_selecionar, () -> Listavel.handleSelecionar(this,
                this.tb_convenio, Mdl_Col_tconvenios.ccodconvenio), new KeyCode[]{KeyCode.F2});
        // No key column is passed for include. Alter passes the code column to locate the selected
        // agreement.
        addButton(this.btn_incluir, () -> Listavel.handleCadastrar(this,
                CadastroConvenioController.class, this.tb_convenio), new KeyCode[]{KeyCode.F6});
        addButton(this.btn_alterar, () -> Listavel.handleCadastrar(this,
                CadastroConvenioController.class, this.tb_convenio,
                Mdl_Col_tconvenios.ccodconvenio), new KeyCode[]{KeyCode.F7});
        // Delete acts on the table's selected row, identified by the agreement code column.
        addButton(this.btn_excluir, () -> Listavel.handleExcluir(this,
                this.tb_convenio, Mdl_Col_tconvenios.ccodconvenio), new KeyCode[]{KeyCode.F8});
        addButton(this.btn_voltar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(this.tb_convenio_col_codigo, Mdl_Col_tconvenios.ccodconvenio);
        CustomTableView.setCol(this.tb_convenio_col_descricao, Mdl_Col_tconvenios.cnomconvenio);

        // The search label and field are handed to the table so that searching filters this list.
        this.tb_convenio.set(Mdl_Tables.tconvenios, this.lb_pesquisa, this.tf_pesquisa);

        // Double-click is connected to both the select and alter buttons.
        Listavel.iniciarDoisCliquesTabela(this.tb_convenio, this.btn_selecionar, this.btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        // The value stored here is what `showAndWaitRetorno` returns.
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {
        // Hidden each time, since the button may have been left visible by an earlier call to
        // `showAndWaitRetorno`.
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
        // The select button is visible only in this mode. The code is read after the window
        // closes.
        this.btn_selecionar.setVisible(true);
        super.showAndWait();
        return this.codRetorno;
    }
}
