/*
 * Lists payment conditions from tformapagto with code, description and type columns, and opens the
 * condition register for adding or editing. The select button is hidden once the buttons are set
 * up. Only showAndWaitRetorno shows it again; that method blocks until the window closes and then
 * returns the code last given to setCodRetorno, or 0 if none was given.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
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

public class TabelaCondicaoPagamentoController extends Controller implements Listavel{

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_condPag;
    @FXML
    private TableColumn <Model, String> tb_col_codigo;
    @FXML
    private TableColumn <Model, String> tb_col_descricao;
    @FXML
    private TableColumn <Model, String> tb_col_tipo;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_sair;
    
    private int codRetorno = 0;
    
    @Override
    public void init() {
        setTitulo("Tabela de Condições de Pagamento");
    }

    @Override
    protected void iniciarBotoes() {
        
        // Select, edit and delete key on ccodformapgto, and F2, F6, F7 and F8 trigger them just as
        // the buttons do.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_condPag, Mdl_Col_tformapagto.ccodformapgto),
                KeyCode.F2);
        
        addButton(btn_incluir,() -> Listavel.handleCadastrar(this, CadastroCondicaoPagamentoController.class, tb_condPag),
                KeyCode.F6);
        
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroCondicaoPagamentoController.class, tb_condPag, Mdl_Col_tformapagto.ccodformapgto),
                KeyCode.F7);
        
        addButton(btn_excluir,() -> Listavel.handleExcluir(this, tb_condPag, Mdl_Col_tformapagto.ccodformapgto),
                KeyCode.F8);
        
        addButtonSair(btn_sair);
        
        // This runs after the select action is registered. The button stays hidden for ordinary
        // openings until showAndWaitRetorno makes it visible.
        this.btn_selecionar.setVisible(false);
        
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_col_codigo, Mdl_Col_tformapagto.ccodformapgto);
        CustomTableView.setCol(tb_col_descricao, Mdl_Col_tformapagto.cdesformapgto);
        CustomTableView.setCol(tb_col_tipo, Mdl_Col_tformapagto.ctipformapagto);
        
        tb_condPag.set(Mdl_Tables.tformapagto, lb_pesquisa, tf_pesquisa);
        Listavel.iniciarDoisCliquesTabela(tb_condPag, btn_selecionar, btn_alterar);
        
        // The type column receives the match value "0" with the texts "A Vista" and "Falso". This
        // call comes after the table is bound to tformapagto, not before.
        CustomTableView.substituirTextoColuna(tb_col_tipo, "0", "A Vista", "Falso"); 
    }
    
    
    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
       
        // The select button is revealed only for this blocking call. codRetorno is read only after
        // super.showAndWait() returns.
        this.btn_selecionar.setVisible(true);

        super.showAndWait();

        return codRetorno;
        
    }
    
    
}
