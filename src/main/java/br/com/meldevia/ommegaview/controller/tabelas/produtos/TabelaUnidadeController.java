package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tunidadeproduto;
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
 * Lists product units; the description serves as the key for select, edit and delete.
 */
public class TabelaUnidadeController extends Controller implements Listavel {

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    
    @FXML private CustomTableView<Model> tb_unidade;
    @FXML private TableColumn<Model, String> tb_unidade_col_descicao;
    @FXML private TableColumn<Model, String> tb_unidade_col_complemento;
    
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_voltar;
    
    private int codRetorno = 0;

    @Override
    public void init() {
        // Selecionar is hidden only once, at init, and only showAndWaitRetorno makes it visible
        // again, so a later plain opening keeps it.
        setTitulo("Tabela de Unidades dos Produtos");
        
        // Selecionar só aparece quando aberto por showAndWaitRetorno
        btn_selecionar.setVisible(false);
    }

    // -----------------------------------------
    // AUTOMATIZADO: Define Botões via código
    // -----------------------------------------
    @Override
    protected void iniciarBotoes() {
        // Seleciona o item da tabela e retorna o código
        addButton(btn_selecionar, () -> {
            // The key here is the description column, while the code returned through
            // setCodRetorno is an int.
            Listavel.handleSelecionar(this, tb_unidade, Mdl_Col_tunidadeproduto.d_tun_descricao);
        }, KeyCode.F2);
        
        // Incluir novo item
        addButton(btn_incluir, () -> {
            // The 0 passed here, and the 1 in Alterar, are handed to the form along with the
            // table.
            Listavel.handleCadastrar(this, CadastroUnidadeController.class, tb_unidade, 0);
        }, KeyCode.F6);
        
        // Alterar item
        addButton(btn_alterar, () -> {
            // Reads the description from the selected item directly; does nothing when no row
            // is selected as F7 or a double click fires.
            if (tb_unidade.getItem() == null) return;
            Listavel.handleCadastrar(this, CadastroUnidadeController.class, tb_unidade, 1, new Object[]{tb_unidade.getItem().get(Mdl_Col_tunidadeproduto.d_tun_descricao)});
        }, KeyCode.F7);
        
        // Excluir item
        addButton(btn_excluir, () -> {
            // Deletion is keyed on the description, as selection is.
            Listavel.handleExcluir(this, tb_unidade, Mdl_Col_tunidadeproduto.d_tun_descricao);
        }, KeyCode.F8);
        
        // Voltar
        addButton(btn_voltar, () -> {
            close();
        }, KeyCode.F12, KeyCode.ESCAPE);
    }

    // ------------------------------------------------
    // AUTOMATIZADO: Configura Tabelas via código
    // ------------------------------------------------
    @Override
    protected void iniciarTabelas() {
        // Configura colunas da unidade
        CustomTableView.setCol(tb_unidade_col_descicao, Mdl_Col_tunidadeproduto.d_tun_descricao);
        CustomTableView.setCol(tb_unidade_col_complemento, Mdl_Col_tunidadeproduto.s_tun_complemento_desc);

        
        // Binds the table to tunidadeproduto with search; the columns set above must already
        // exist.
        tb_unidade.set(Mdl_Tables.tunidadeproduto, lb_pesquisa, tf_pesquisa);
        
        // Ação de Duplo Clique NA TABELA (Usa o helper)
        Listavel.iniciarDoisCliquesTabela(tb_unidade, btn_selecionar, btn_alterar);
    }

    /** Guarda o código a ser retornado por showAndWaitRetorno */
    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }


    /** Retorna o código do registro selecionado */
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Força modo de seleção se for chamado explicitamente
        btn_selecionar.setVisible(true);
        // Blocks until close, then returns the stored code, which is 0 if nothing was
        // selected in this opening.
        codRetorno = 0;
        super.showAndWait();
        return codRetorno;
    }

}
