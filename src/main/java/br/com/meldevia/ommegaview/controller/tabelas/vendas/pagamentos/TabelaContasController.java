/*
 * Lists accounts from acontas with code, name and participation columns, and supports pick, add,
 * edit and delete through the shared Listavel handlers. Closing uses a direct close() bound to F12
 * and Escape rather than addButtonSair. The picked code comes back through setCodRetorno. It is
 * then read either by showAndWaitRetorno after the modal window closes or by getSelectedItemCod.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_acontas;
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
import javafx.scene.layout.GridPane;

public class TabelaContasController extends Controller implements Listavel {

    @FXML private GridPane gp_gridPane;
    @FXML private LabelValor lb_pesquisa;
    @FXML private TextFieldValor tf_pesquisar;
    @FXML private CustomTableView<Model>tb_acontas;
    @FXML private TableColumn<Model, String> tb_acontas_col_ccodigoconta;
    @FXML private TableColumn<Model, String> tb_acontas_col_cnomeconta;
    @FXML private TableColumn<Model, String> tb_acontas_col_cparticipaconta;

    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_sair;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Contas");
    }

    @Override
    protected void iniciarBotoes() {

        // Select, edit and delete identify the row by ccodigoconta; new passes only the table.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, this.tb_acontas, Mdl_Col_acontas.ccodigoconta),
                KeyCode.F2);
        
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroContasController.class, this.tb_acontas),
                KeyCode.F6);
        
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroContasController.class, this.tb_acontas, Mdl_Col_acontas.ccodigoconta),
                KeyCode.F7);
        
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, this.tb_acontas, Mdl_Col_acontas.ccodigoconta),
               KeyCode.F8);
        
        // The exit button calls close() directly and answers to both F12 and Escape.
        addButton(btn_sair, () -> this.close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // The select button is shown only for this blocking call, and the code is read after
        // super.showAndWait() returns.
        this.btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

    @Override
    protected void iniciarTabelas() {
        
         CustomTableView.setCol(tb_acontas_col_ccodigoconta, Mdl_Col_acontas.ccodigoconta);
        CustomTableView.setCol(tb_acontas_col_cnomeconta, Mdl_Col_acontas.cnomeconta);
        CustomTableView.setCol(tb_acontas_col_cparticipaconta, Mdl_Col_acontas.cparticipaconta);
        
        // Double-click wiring receives both the select and the alter buttons. It is attached
        // before the table is bound to acontas and the search controls.
        Listavel.iniciarDoisCliquesTabela(tb_acontas, btn_selecionar, btn_alterar);
        tb_acontas.set(Mdl_Tables.acontas, lb_pesquisa, tf_pesquisar);

    }
    
    /**
     * Returns 0 when the table has no current item. Otherwise it returns the stored codRetorno,
     * not a value read from that item, so the result reflects only what setCodRetorno last
     * received. For example, with a row selected but no code ever set, the result is still 0.
     */
    public int getSelectedItemCod() {
        if (this.tb_acontas.getItem() == null) {
            return 0;
        }
        return this.codRetorno;
    }
    
    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }
}
