/*
 * Lists the rows of the tconfcobrebem table in a table with a search label and field, and works in
 * two modes. Plain show and showAndWait offer include, alter and delete, while showAndWaitRetorno
 * offers only selection and returns a stored code. Button actions and double-click are delegated
 * to Listavel helpers, and atualizarTabela is registered as the table's reload function.
 * verificacao refuses entry unless the global componente_boletos_cobrebem flag equals 1.
 */
package br.com.meldevia.ommegaview.controller.tabelas.boletos;

import br.com.meldevia.mkcode.models.Mdl_Col_tconfcobrebem;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaCobrebemController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_cobrebem;
    @FXML
    private TableColumn<Model, String> tb_cobrebem_col_identificacao;
    @FXML
    private TableColumn<Model, String> tb_cobrebem_col_n_titulo;
    @FXML
    private TableColumn<Model, String> tb_cobrebem_col_licensa;
    @FXML
    private TableColumn<Model, String> tb_cobrebem_col_agencia;
    @FXML
    private TableColumn<Model, String> tb_cobrebem_col_conta_corrente;
    @FXML
    private TableColumn<Model, String> tb_cobrebem_col_cod_cedente;
    @FXML
    private TableColumn<Model, String> tb_cobrebem_col_valor_adicional_boleto;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Code returned by showAndWaitRetorno; it stays 0 unless setCodRetorno is called while the
     * window is open.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela Cobrebem");
    }

    protected boolean verificacao() {
        // Any flag value other than 1, including 0, shows a refusal message and makes the check
        // return false.
        if (Globais.getInteger(Glo.componente_boletos_cobrebem) != 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é permitido entrar na tela.");
            return false;
        }
        return true;
    }

    @Override
    public void show() {
        // Maintenance mode: the select button is hidden and include, alter and delete are shown.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {
        // Same maintenance setup as show(), applied before the blocking call.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Selection mode shows the opposite set of buttons, then blocks until the window closes
        // before returning codRetorno.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public void setCodRetorno(int codigo) {
        // Stores the code that a later showAndWaitRetorno returns.
        codRetorno = codigo;
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_cobrebem_col_identificacao, Mdl_Col_tconfcobrebem.s_tco1_identificacao);
        CustomTableView.setCol(tb_cobrebem_col_n_titulo, Mdl_Col_tconfcobrebem.s_tco1_titulo);
        CustomTableView.setCol(tb_cobrebem_col_licensa, Mdl_Col_tconfcobrebem.s_tco1_licenca);
        CustomTableView.setCol(tb_cobrebem_col_agencia, Mdl_Col_tconfcobrebem.s_tco1_agencia);
        CustomTableView.setCol(tb_cobrebem_col_conta_corrente, Mdl_Col_tconfcobrebem.s_tco1_cco);
        CustomTableView.setCol(tb_cobrebem_col_cod_cedente, Mdl_Col_tconfcobrebem.s_tco1_cedente);
        CustomTableView.setCol(tb_cobrebem_col_valor_adicional_boleto, Mdl_Col_tconfcobrebem.n_tco1_valor_adicional);

        // Registers atualizarTabela as the function the table calls to reload, together with the
        // search label and field it is paired with.
        tb_cobrebem.set((CustomTableViewPai._CustomTableViewFuncao) () -> atualizarTabela(), lb_pesquisa, tf_pesquisa);
        
        // Double-click is tied to both the select and the alter button so that it serves either
        // mode; which one applies is left to Listavel.
        Listavel.iniciarDoisCliquesTabela(tb_cobrebem, btn_selecionar, btn_alterar);
    }

    @Override
    protected void iniciarTextFields() {
        // Gives the search field an empty starting value.
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        // Selection reads i_tco1_codigo from the chosen row.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_cobrebem, Mdl_Col_tconfcobrebem.i_tco1_codigo), KeyCode.F2);
        // Passing 0 where alter passes the key column is the only difference between including and
        // altering through the shared handleCadastrar.
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroCobrebemController.class, tb_cobrebem, 0), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroCobrebemController.class, tb_cobrebem, Mdl_Col_tconfcobrebem.i_tco1_codigo), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_cobrebem, Mdl_Col_tconfcobrebem.i_tco1_codigo), KeyCode.F8);
        // F12 and Escape also close the window.
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    private void atualizarTabela() {
        // Cleared first so that each reload replaces the rows instead of appending to them.
        tb_cobrebem.clear();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        // i_tco1_codigo has no visible column, but it is selected because select, alter and delete
        // all pass it as the key column.
        query.append("i_tco1_codigo, s_tco1_identificacao, s_tco1_titulo, s_tco1_licenca, s_tco1_agencia, s_tco1_cco, s_tco1_cedente, n_tco1_valor_adicional ");
        query.append("FROM tconfcobrebem ");

        // The table appends its clauses into the same builder. The call order (where, order by,
        // limit, offset) mirrors the clause order SQL requires, so it must not be rearranged.
        tb_cobrebem.addWhere(query);
        tb_cobrebem.addOrderBy(query);
        tb_cobrebem.getLimit(query);
        tb_cobrebem.getOffset(query);
        query.append(";");

        // try-with-resources closes the statement and the result set even when reading fails
        // partway.
        try ( PreparedStatement preparedStatement = Conexao.get(query)) {
            // Logs the prepared statement before it runs.
            OmmegaLog.sql(preparedStatement);
            try ( ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model();
                    // The column array lists the same eight columns as the SELECT, in the same
                    // order, and each row becomes one Model holding them.
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_tconfcobrebem.i_tco1_codigo, Mdl_Col_tconfcobrebem.s_tco1_identificacao, Mdl_Col_tconfcobrebem.s_tco1_titulo, Mdl_Col_tconfcobrebem.s_tco1_licenca, Mdl_Col_tconfcobrebem.s_tco1_agencia, Mdl_Col_tconfcobrebem.s_tco1_cco, Mdl_Col_tconfcobrebem.s_tco1_cedente, Mdl_Col_tconfcobrebem.n_tco1_valor_adicional});
                    tb_cobrebem.add(model);
                }
            }
        } catch (SQLException ex) {
            // A failure is shown in a dialog instead of being thrown, and rows added before it
            // stay in the table.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
}
