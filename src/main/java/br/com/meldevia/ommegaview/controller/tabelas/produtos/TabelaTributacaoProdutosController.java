/*
 * Lists tax-rule (tributação) records in a searchable table bound to Mdl_Tables.ttributacao, with
 * F-key buttons that hand the selected row to the shared Listavel helpers for selecting, editing,
 * including and deleting. The window opens in one of two modes: show and showAndWait hide the
 * Selecionar button, while showAndWaitRetorno shows it and returns a code. That code lives in
 * codRetorno and is written through setCodRetorno, so showAndWaitRetorno returns whatever was
 * stored between its reset and the window closing.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaTributacaoProdutosController extends Controller implements Listavel {

    /**
     * The search label and field are passed to tb_tributacao.set in iniciarTabelas, which links
     * them to the table.
     */
    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    
    /**
     * Its columns are each bound to a Mdl_Col_ttributacao field in iniciarTabelas.
     */
    @FXML private CustomTableView<Model> tb_tributacao;
    @FXML private TableColumn<Model, String> tb_tributacao_col_codigo;
    @FXML private TableColumn<Model, String> tb_tributacao_col_descricao;
    @FXML private TableColumn<Model, String> tb_tributacao_col_cst;
    @FXML private TableColumn<Model, String> tb_tributacao_col_cstConsumo;
    @FXML private TableColumn<Model, String> tb_tributacao_col_csosn;
    @FXML private TableColumn<Model, String> tb_tributacao_col_csosnConsumo;
    @FXML private TableColumn<Model, String> tb_tributacao_col_percIcms;
    @FXML private TableColumn<Model, String> tb_tributacao_col_percIpi;
    
    /**
     * Its visibility is the only thing that differs between the viewing and the returning modes.
     */
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_voltar;
    
    /**
     * Starts at 0 and is reset to 0 on each showAndWaitRetorno, so a caller that closes without
     * selecting gets 0 back.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Tributações");
    }

    /** Guarda o código a ser retornado por showAndWaitRetorno */
    @Override
    public void setCodRetorno(int codigo) {
        // A stored value reaches a caller only if it is written after showAndWaitRetorno resets
        // the field and before the window closes.
        this.codRetorno = codigo;
    }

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

    /** Retorna o código do registro selecionado */
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Força modo de seleção se for chamado explicitamente
        btn_selecionar.setVisible(true); // Selecionar
        btn_incluir.setVisible(true); // Incluir
        btn_alterar.setVisible(true); // Alterar
        btn_excluir.setVisible(true); // Excluir
        // The reset keeps an earlier opening's code from leaking out: if a previous selection
        // stored 7 and this time the user leaves with Voltar, 0 is returned instead of 7.
        codRetorno = 0;
        // Blocks until the window closes, so the return below reads the value stored during this
        // opening.
        super.showAndWait();
        return codRetorno;
    }

    // -----------------------------------------
    // AUTOMATIZADO: Define Botões via código
    // -----------------------------------------
    @Override
    protected void iniciarBotoes() {
        // Seleciona o item da tabela e retorna o código
        addButton(btn_selecionar, () -> {
            // The code column ccodtributacao is passed as the key to read from the selected row.
            Listavel.handleSelecionar(this, tb_tributacao, Mdl_Col_ttributacao.ccodtributacao);
        }, KeyCode.F2);
        
        // Incluir novo item
        addButton(btn_incluir, () -> {
            // Inclusion passes no key column, unlike Alterar below, which passes ccodtributacao so
            // the form opens for the selected record.
            Listavel.handleCadastrar(this, CadastroTributacaoProdutosController.class, tb_tributacao);
        }, KeyCode.F6);
        
        // Alterar item
        addButton(btn_alterar, () -> {
            Listavel.handleCadastrar(this, CadastroTributacaoProdutosController.class, tb_tributacao, Mdl_Col_ttributacao.ccodtributacao);
        }, KeyCode.F7);
        
        // Excluir item
        addButton(btn_excluir, () -> {
            Listavel.handleExcluir(this, tb_tributacao, Mdl_Col_ttributacao.ccodtributacao);
        }, KeyCode.F8);
        
        // Voltar
        addButton(btn_voltar, () -> {
            // Both F12 and Escape close the window, which also ends a blocking showAndWait or
            // showAndWaitRetorno.
            close();
        }, KeyCode.F12, KeyCode.ESCAPE);
    }

    // ------------------------------------------------
    // AUTOMATIZADO: Configura Tabelas via código
    // ------------------------------------------------
    @Override
    protected void iniciarTabelas() {
        // Configura colunas das tributações
        CustomTableView.setCol(tb_tributacao_col_codigo, Mdl_Col_ttributacao.ccodtributacao);
        CustomTableView.setCol(tb_tributacao_col_descricao, Mdl_Col_ttributacao.cdestributacao);
        // Only the two CST columns get the Formatacao.CST formatter; the CSOSN and percentage
        // columns show their raw values.
        CustomTableView.setCol(tb_tributacao_col_cst, Mdl_Col_ttributacao.csittributacao, Formatacao.CST);
        CustomTableView.setCol(tb_tributacao_col_cstConsumo, Mdl_Col_ttributacao.s_atr_cst_consumo, Formatacao.CST);
        CustomTableView.setCol(tb_tributacao_col_csosn, Mdl_Col_ttributacao.i_atr_csosn);
        CustomTableView.setCol(tb_tributacao_col_csosnConsumo, Mdl_Col_ttributacao.i_atr_csosn_consumo);
        CustomTableView.setCol(tb_tributacao_col_percIcms, Mdl_Col_ttributacao.n_atr_red_base_icm_compra);
        CustomTableView.setCol(tb_tributacao_col_percIpi, Mdl_Col_ttributacao.cipitributacao);        
        
        // Binds the table to the ttributacao model together with the search controls declared
        // above.
        tb_tributacao.set(Mdl_Tables.ttributacao, lb_pesquisa, tf_pesquisa);
        
        // Ação de Duplo Clique NA TABELA (Usa o helper)
        Listavel.iniciarDoisCliquesTabela(tb_tributacao, btn_selecionar, btn_alterar);
    }

    @Override
    protected void iniciarTextFields() {
        // The search text starts empty on initialisation.
        tf_pesquisa.setValor("");
    }
}
