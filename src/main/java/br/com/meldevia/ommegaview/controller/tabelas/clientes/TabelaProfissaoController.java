/*
 * Lists the tprofissao records with code, description and diaprofissao columns, and supports both
 * editing and picking. Buttons are bound to function keys, and each button action hands the table
 * and the codprofissao key column to a Listavel helper. The show methods toggle only the select
 * button, so include, alter and delete keep the visibility the FXML gives them in both modes.
 * showAndWaitRetorno returns the code last stored through setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tprofissao;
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

public class TabelaProfissaoController extends Controller implements Listavel {
    
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_profissao;
    @FXML
    private TableColumn<Model, String> tb_profissao_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_profissao_col_descricao;
    @FXML
    private TableColumn<Model, String> tb_profissao_col_diaProfissao;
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
        setTitulo("Tabela de Profissões");
        // Empties the search field so the list starts unfiltered.
        tf_pesquisa.setValor("");
    }
    
    @Override
    protected void iniciarBotoes() {
        // Keys are F2 select, F6 include, F7 alter, F8 delete, and F12 or Escape to close. Include
        // and alter share CadastroProfissaoController, and only alter passes codprofissao to
        // identify the selected row.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_profissao, Mdl_Col_tprofissao.codprofissao), new KeyCode[]{KeyCode.F2});
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroProfissaoController.class, tb_profissao), new KeyCode[]{KeyCode.F6});
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroProfissaoController.class, tb_profissao, Mdl_Col_tprofissao.codprofissao), new KeyCode[]{KeyCode.F7});
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_profissao, Mdl_Col_tprofissao.codprofissao), new KeyCode[]{KeyCode.F8});
        addButton(btn_voltar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_profissao_col_codigo, Mdl_Col_tprofissao.codprofissao);
        CustomTableView.setCol(tb_profissao_col_descricao, Mdl_Col_tprofissao.desprofissao);
        CustomTableView.setCol(tb_profissao_col_diaProfissao, Mdl_Col_tprofissao.diaprofissao);
        // Links the table to Mdl_Tables.tprofissao and to the search controls.
        tb_profissao.set(Mdl_Tables.tprofissao, lb_pesquisa, tf_pesquisa);
        // The double-click wiring receives both select and alter, and which of them is visible
        // depends on the show method used.
        Listavel.iniciarDoisCliquesTabela(tb_profissao, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {   
        // Maintenance mode hides only select, and it must run before super.show.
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
