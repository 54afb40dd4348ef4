package br.com.meldevia.ommegaview.controller.tabelas.promocoes;

import br.com.meldevia.mkcode.models.Mdl_Col_tpromocao;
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
 * Lists promotions; showAndWaitRetorno returns the i_tpp_codigo of the chosen one.
 */
public class TabelaPromocaoController extends Controller implements Listavel {

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    
    @FXML private CustomTableView<Model> tb_promocoes;
    @FXML private TableColumn<Model, String> tb_promocoes_col_codigo;
    @FXML private TableColumn<Model, String> tb_promocoes_col_descricao;
    @FXML private TableColumn<Model, String> tb_promocoes_col_status;

    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_voltar;
    
    /**
     * Stays 0 unless setCodRetorno runs, and it is cleared on each showAndWaitRetorno opening.
     */
    private int codRetorno = 0;

    // --- CICLO DE VIDA ---
    @Override
    public void init() {
        setTitulo("Tabela de Promoções");
        
        // Limpa o filtro de pesquisa
        lb_pesquisa.setValor("");
        tf_pesquisa.setValor("");
    }

    // -----------------------------------------
    // AUTOMATIZADO: Define Botões via código
    // -----------------------------------------
    @Override
    protected void iniciarBotoes() {
        
        // Ação: Selecionar o item na tabela e retornar o código
        addButton(btn_selecionar, () -> {
            Listavel.handleSelecionar(this, tb_promocoes, Mdl_Col_tpromocao.i_tpp_codigo);
        }, KeyCode.F2);

        // Ação: Abrir a tela de cadastro em modo de INCLUSÃO
        addButton(btn_incluir, () -> {
            Listavel.handleCadastrar(this, CadastroPromocaoController.class, tb_promocoes);
        }, KeyCode.F6);

        // Ação: Abrir a tela de cadastro em modo de ALTERAÇÃO com o código selecionado
        addButton(btn_alterar, () -> {
            Listavel.handleCadastrar(this, CadastroPromocaoController.class, tb_promocoes, Mdl_Col_tpromocao.i_tpp_codigo);
        }, KeyCode.F7);

        // Ação: Excluir item na tabela
        addButton(btn_excluir, () -> {
            Listavel.handleExcluir(this, tb_promocoes, Mdl_Col_tpromocao.i_tpp_codigo);
        }, KeyCode.F8);

        // Ação: Fechar a tela
        addButtonSair(btn_voltar);
    }

    // ------------------------------------------------
    // AUTOMATIZADO: Configura Tabelas via código
    // ------------------------------------------------
    @Override
    protected void iniciarTabelas() {
        // Configura colunas da promoção
        CustomTableView.setCol(tb_promocoes_col_codigo, Mdl_Col_tpromocao.i_tpp_codigo);
        CustomTableView.setCol(tb_promocoes_col_descricao, Mdl_Col_tpromocao.s_tpp_descricao);
        CustomTableView.setCol(tb_promocoes_col_status, Mdl_Col_tpromocao.i_tpp_status);
        // The status cell shows "Ativo" only for the value "1"; any other value, 0 included, shows
        // "Inativo".
        CustomTableView.substituirTextoColuna(tb_promocoes_col_status, "1", "Ativo", "Inativo");
        
        // Binding after setting up the columns makes the loaded rows use the status text above.
        tb_promocoes.set(Mdl_Tables.tpromocao, lb_pesquisa, tf_pesquisa);
        
        // Ação de Duplo Clique na linha da tabela (Executa Selecionar ou Alterar)
        Listavel.iniciarDoisCliquesTabela(tb_promocoes, btn_selecionar, btn_alterar);
    }

    /** Guarda o código a ser retornado por showAndWaitRetorno */
    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    /**
     * Hides Selecionar on every plain opening, undoing an earlier showAndWaitRetorno on the same
     * instance.
     */
    @Override
    public void show() {
        // Esconde botão selecionar se estiver apenas visualizando
        btn_selecionar.setVisible(false); // Selecionar
        btn_incluir.setVisible(true); // Incluir
        btn_alterar.setVisible(true); // Alterar
        btn_excluir.setVisible(true); // Excluir
        super.show();
    }

    @Override
    public void showAndWait() {
        // Esconde botão selecionar se estiver apenas visualizando
        btn_selecionar.setVisible(false); // Selecionar
        btn_incluir.setVisible(true); // Incluir
        btn_alterar.setVisible(true); // Alterar
        btn_excluir.setVisible(true); // Excluir
        super.showAndWait();
    }

    /** Retorna o código do registro selecionado na tabela */
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Força modo de seleção se for chamado explicitamente
        btn_selecionar.setVisible(true); // Selecionar
        btn_incluir.setVisible(true); // Incluir
        btn_alterar.setVisible(true); // Alterar
        btn_excluir.setVisible(true); // Excluir
        // The return value is read only after the modal window closes.
        codRetorno = 0;
        super.showAndWait();
        
        // Retorna o código definido por setCodRetorno
        return codRetorno;
    }
}
