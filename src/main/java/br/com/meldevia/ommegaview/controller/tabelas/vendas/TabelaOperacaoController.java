/*
 * Lists operation natures from tnaturezaoperacao and lets the user pick, add, edit or delete one.
 * The table is not attached to a table definition. It gets atualizarTabela as its reload function,
 * and that function clears the rows and runs one of two hand-written queries. When
 * showAndWaitRetorno receives TipoTela.VENDA, that mode is stored in parametroSelectTabela.
 * Reloads then use selectOperacaoNotaFiscal, which lists only operations linked to the current
 * operator. Otherwise selectPadraoOperacao runs the paged, searchable query. Button wiring and
 * visibility follow the other list screens: select is shown only by showAndWaitRetorno, which
 * returns the code setCodRetorno stored.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_tnaturezaoperacao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;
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

/**
 *
 * FXML Controller class
 *
 */
public class TabelaOperacaoController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_tnaturezaoperacao;
    @FXML
    private TableColumn<Model, String> tb_tnaturezaoperacao_col_i_tna_codigo_operacao;
    @FXML
    private TableColumn<Model, String> tb_tnaturezaoperacao_col_cdesnatureza;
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
     * Returned by showAndWaitRetorno; 0 unless setCodRetorno was called.
     */
    private int codRetorno = 0;
    /**
     * Chooses the query in atualizarTabela; it is null until showAndWaitRetorno receives a
     * parameter, and it keeps its value on later calls that pass none.
     */
    private TipoTela parametroSelectTabela;

    @Override
    public void init() {
        setTitulo("Tabela de Operações");
        // Starts with empty search text; the field is the table's search input set in
        // iniciarTabelas.
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        // Keys: F2 select, F6 add, F7 edit, F8 delete, F12 or Escape close.
        this.addButton(btn_selecionar, () -> {
            Listavel.handleSelecionar(this, tb_tnaturezaoperacao, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao);
        }, new KeyCode[]{KeyCode.F2});

        this.addButton(btn_incluir, () -> {
            Listavel.handleCadastrar(this, CadastroOperacaoController.class, tb_tnaturezaoperacao);
        }, new KeyCode[]{KeyCode.F6});

        this.addButton(btn_alterar, () -> {
            Listavel.handleCadastrar(this, CadastroOperacaoController.class, tb_tnaturezaoperacao, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao);
        }, new KeyCode[]{KeyCode.F7});

        this.addButton(btn_excluir, () -> {
            Listavel.handleExcluir(this, tb_tnaturezaoperacao, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao);
        }, new KeyCode[]{KeyCode.F8});

        this.addButton(btn_voltar, () -> {
            this.close();
        }, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_tnaturezaoperacao_col_i_tna_codigo_operacao, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao);
        CustomTableView.setCol(tb_tnaturezaoperacao_col_cdesnatureza, Mdl_Col_tnaturezaoperacao.cdesnatureza);

        // The cast picks the overload that takes a reload function, so refreshing or searching
        // calls atualizarTabela instead of a generic table query.
        this.tb_tnaturezaoperacao.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);
        Listavel.iniciarDoisCliquesTabela(tb_tnaturezaoperacao, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public void show() {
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
        // Only the first parameter is read, and it must be a TipoTela or the cast throws
        // ClassCastException; with no parameters the previous mode is kept.
        if (parametros != null && parametros.length > 0) {
            parametroSelectTabela = (TipoTela) parametros[0];
        }
        // In VENDA mode the operator's operations load before the window opens. If none exist, the
        // exception escapes to the caller and the window is not shown; the catch rewraps it in a
        // new DevokRuntimeException.
        if (parametroSelectTabela == TipoTela.VENDA) {
            try {
                selectOperacaoNotaFiscal();
            } catch (DevokRuntimeException e) {
                throw new DevokRuntimeException(e);
            }

        }
        // The select button is shown in both modes.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

    /**
     * Default query: the table's own clause builders extend the base select with the search
     * filter, ordering, offset and limit, in the order SQL expects them after the FROM.
     */
    private void selectPadraoOperacao() throws DevokRuntimeException {
        StringBuilder query = new StringBuilder();
        query.append("select i_tna_codigo_operacao, cdesnatureza from tnaturezaoperacao ");
        tb_tnaturezaoperacao.addWhere(query);
        tb_tnaturezaoperacao.addOrderBy(query);
        tb_tnaturezaoperacao.getOffset(query);
        tb_tnaturezaoperacao.getLimit(query);
        // The statement and result set are closed by try-with-resources; a SQLException is
        // rethrown as DevokRuntimeException for atualizarTabela to show.
        try (PreparedStatement statement = Conexao.get(query)) {
            Model model;
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    model = new Model();
                    // Copies the two selected columns into a Model row keyed by the same Mdl_Col
                    // constants the table columns are bound to.
                    model.put(resultSet,
                            new Mdl_Col[]{Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao,
                                Mdl_Col_tnaturezaoperacao.cdesnatureza
                            });
                    tb_tnaturezaoperacao.add(model);
                }
            }
        } catch (SQLException ex) {
            throw new DevokRuntimeException(ex);
        }
    }

    /**
     * Restricted query: joins toperacaousuario and keeps only operations whose i_top_codigo_par
     * equals the logged-in operator, ordered by code. It applies no search filter and no paging
     * clauses.
     */
    private void selectOperacaoNotaFiscal() throws DevokRuntimeException {
        String query = "select i_tna_codigo_operacao, cdesnatureza from tnaturezaoperacao inner join toperacaousuario on i_tna_codigo_operacao = i_top_codigo_operacao_tna where i_top_codigo_par = ? order by i_tna_codigo_operacao ";
        try (PreparedStatement statement = Conexao.get(query)) {
            // Fills the single placeholder with the operator id from Globais; setObject lets the
            // driver pick the SQL type.
            statement.setObject(1, Globais.getInteger(Glo.OPERADOR));
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model();
                    model.put(resultSet,
                            new Mdl_Col[]{Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao,
                                Mdl_Col_tnaturezaoperacao.cdesnatureza
                            });
                    tb_tnaturezaoperacao.add(model);
                }
            }
        } catch (SQLException ex) {
            throw new DevokRuntimeException(ex);
        }
        // An empty result counts as an error only on the first page. For example, an operator with
        // no linked operations gets 0 rows at offset 0 and this throws, while an empty result at
        // offset 20 does not.
        if (tb_tnaturezaoperacao.getItems().isEmpty() && tb_tnaturezaoperacao.getOffset() == 0) {
            throw new DevokRuntimeException("Nenhum emissor válido cadastrado.");
        }
    }

    /**
     * Called by the table on refresh. It clears the rows first so that a query appends into an
     * empty list.
     */
    private void atualizarTabela() {
        tb_tnaturezaoperacao.clear();
        try {
            if (parametroSelectTabela == TipoTela.VENDA) {
                selectOperacaoNotaFiscal();
            } else {
                selectPadraoOperacao();
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

}
