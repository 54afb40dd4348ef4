/*
 * Lists the fonte_indicacao records in a searchable table and runs in one of two modes. In
 * maintenance mode, opened by show or showAndWait, the include, alter and delete buttons are
 * shown. In picker mode, opened by showAndWaitRetorno, only select and back are shown and a code
 * is returned. Every button action passes the table and the i_fon_codigo key column to a static
 * Listavel helper. The returned number is whatever setCodRetorno last stored.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_fonte_indicacao;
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

public class TabelaIndicacaoController extends Controller implements Listavel { 
    
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_fonteIndicacao;
    @FXML
    private TableColumn<Model, String> tb_fonteIndicacao_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_fonteIndicacao_col_descricao;
    @FXML
    private MaterialButton btn_selecionar,
                            btn_incluir,
                            btn_alterar,
                            btn_excluir,
                            btn_voltar;
    
    /**
     * Code returned by showAndWaitRetorno. It starts at 0 and changes only through setCodRetorno,
     * so a window closed without a selection returns 0 or the value stored last.
     */
    private int codRetorno = 0;
    
    @Override
    public void init() {
        setTitulo("Tabela de Indicação");
        // The search text starts empty each time init runs.
        tf_pesquisa.setValor(""); 
    }
    
    @Override
    protected void iniciarBotoes() {
        // Keys are F2 select, F6 include, F7 alter, F8 delete, and F12 or Escape to close. Include
        // and alter open the same CadastroIndicacaoController form. Only the alter call also
        // passes the key column, which identifies the selected row.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_fonteIndicacao, Mdl_Col_fonte_indicacao.i_fon_codigo), new KeyCode[]{KeyCode.F2});
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroIndicacaoController.class, tb_fonteIndicacao), new KeyCode[]{KeyCode.F6});
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroIndicacaoController.class, tb_fonteIndicacao, Mdl_Col_fonte_indicacao.i_fon_codigo), new KeyCode[]{KeyCode.F7});
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_fonteIndicacao, Mdl_Col_fonte_indicacao.i_fon_codigo), new KeyCode[]{KeyCode.F8});
        addButton(btn_voltar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});      
    }

    @Override
    protected void iniciarTabelas() {        
        CustomTableView.setCol(tb_fonteIndicacao_col_codigo, Mdl_Col_fonte_indicacao.i_fon_codigo);
        CustomTableView.setCol(tb_fonteIndicacao_col_descricao, Mdl_Col_fonte_indicacao.s_fon_descricao);
        // The table is tied to Mdl_Tables.fonte_indicacao together with the search label and
        // field, so the search box filters this table.
        tb_fonteIndicacao.set(Mdl_Tables.fonte_indicacao, lb_pesquisa, tf_pesquisa);
        // Both the select and the alter buttons go to the double-click wiring, and the show
        // methods decide which of them is visible.
        Listavel.iniciarDoisCliquesTabela(tb_fonteIndicacao, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }
    
    @Override
    public void show() {  
        // Maintenance mode hides select before the window appears, because visibility must be set
        // before super.show.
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
        // Picker mode hides every editing button, and codRetorno is read only after
        // super.showAndWait returns.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        super.showAndWait();
        return codRetorno;
    }
}
