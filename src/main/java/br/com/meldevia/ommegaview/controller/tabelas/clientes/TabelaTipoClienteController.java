/*
 * Lists the tcliente records, meaning customer types, in a searchable table that can be edited or
 * used to pick a code. Setup binds F-key buttons to Listavel helpers keyed by codtipocliente and
 * links the table to its search controls. init hides the select button, and the show methods then
 * set it per mode. Picker mode shows it and returns the code last stored by setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tcliente;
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

public class TabelaTipoClienteController extends Controller implements Listavel{
    
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_tipoCliente;
    @FXML
    private TableColumn<Model, String> tb_tipoCliente_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_tipoCliente_col_descricao;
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
        setTitulo("Tabela de Tipo de Cliente");
        // Here init hides select instead of clearing the search field, and each show method sets
        // select's visibility again afterwards.
        btn_selecionar.setVisible(false);
    }
    
    @Override
    protected void iniciarBotoes() {
        // Keys are F2 select, F6 include, F7 alter, F8 delete, and F12 or Escape to close. Include
        // and alter share CadastroTipoClienteController, and only alter passes codtipocliente.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_tipoCliente, Mdl_Col_tcliente.codtipocliente), new KeyCode[]{KeyCode.F2});
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroTipoClienteController.class, tb_tipoCliente), new KeyCode[]{KeyCode.F6});
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroTipoClienteController.class, tb_tipoCliente, Mdl_Col_tcliente.codtipocliente), new KeyCode[]{KeyCode.F7});
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_tipoCliente, Mdl_Col_tcliente.codtipocliente), new KeyCode[]{KeyCode.F8});
        addButton(btn_voltar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_tipoCliente_col_codigo, Mdl_Col_tcliente.codtipocliente);
        CustomTableView.setCol(tb_tipoCliente_col_descricao, Mdl_Col_tcliente.destipcliente);
        // Links the table to Mdl_Tables.tcliente and the search label and field.
        tb_tipoCliente.set(Mdl_Tables.tcliente, lb_pesquisa, tf_pesquisa);        
        // The double-click wiring gets both select and alter.
        Listavel.iniciarDoisCliquesTabela(tb_tipoCliente, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {  
        // Hides select before the window appears. Include, alter and delete keep their FXML
        // visibility.
        btn_selecionar.setVisible(false);
        super.show(); 
    }

    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false);
        super.showAndWait(); 
    }        

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Picker mode shows select, and codRetorno is read after super.showAndWait returns.
        btn_selecionar.setVisible(true);
        super.showAndWait(); 
        return codRetorno;
    }
}
