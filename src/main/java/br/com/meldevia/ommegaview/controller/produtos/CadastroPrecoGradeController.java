/*
 * Loads a parent product and its grade variants into a paged table and lets the user set sale and
 * purchase prices on one row or on all of them. init opens the auxiliary connection and begins its
 * transaction. showAndWait resolves the parent code through the main connection, blocks while the
 * window is open, then commits or rolls back according to the salvar flag and disconnects. Every
 * table read and price write goes through conexaoAuxiliar, and each change ends with
 * tb_itensGrade.reset(), so the uncommitted prices are what the table shows.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.ConexaoAuxiliar;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

/**
 * Price editor for a product and all its grade variants; price updates share one transaction that
 * is committed when the user saves or opens the stock adjustment.
 */
public class CadastroPrecoGradeController extends Controller {

    @FXML
    private CustomTableView<Model> tb_itensGrade;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_descricao;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_grade;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_precoVenda;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_precoCompra;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_precoCusto;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_qtde;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_unidade;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_referencia;
    @FXML
    private TableColumn<Model, String> tb_itensGrade_col_codBarras;

    @FXML
    private TextFieldValor<Double> tf_precoVenda;
    @FXML
    private TextFieldValor<Double> tf_precoCompra;

    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_aplicarSelecionado;
    @FXML
    private MaterialButton btn_aplicarTodos;
    @FXML
    private MaterialButton btn_manipulacao;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Parent product code that every table query and the apply-to-all update filter on. It stays 0
     * when the lookup in showAndWait finds no row.
     */
    private int codigo = 0;
    /**
     * Set only by handleSalvar. After the window closes it decides between commit and rollback,
     * and it decides which base close variant runs.
     */
    private boolean salvar = false;

    /**
     * Built from the connection settings and kept apart from Conexao, which showAndWait uses for
     * its lookup. Its single transaction spans the whole life of the window.
     */
    private final ConexaoAuxiliar conexaoAuxiliar = new ConexaoAuxiliar(ConfigConexao.SERVIDOR.get(), ConfigConexao.PORTA.get(), ConfigConexao.USUARIO.get(), ConfigConexao.SENHA.get(), ConfigConexao.BANCO.get());

    @Override
    public void init() {
        setTitulo("Cadastro de Preços por Grade");
        try {
            // Connect must come before begin, because the transaction is opened on that
            // connection. A failure in either step shows the error, and the screen still opens.
            conexaoAuxiliar.conectar();
            conexaoAuxiliar.begin();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * The first row, in ascending code order, decides the parent. For example, if the parent is 10
     * and its variants are 5 and 12: passing 12 matches row 12, whose parent column holds 10.
     * Passing 10 matches rows 5, 10 and 12, and the first row is 5, also with parent 10. Either
     * way codigo becomes 10.
     */
    public void showAndWait(int codigo) {
        //Verifica o código PAI.
        String query = "SELECT ccodproduto, i_apr_codigo_apr FROM aprodutos WHERE ccodproduto = ? OR i_apr_codigo_apr = ? ORDER BY ccodproduto ASC;";

        try (PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query);) {
            preparedStatement.setInt(1, codigo);
            preparedStatement.setInt(2, codigo);
            OmmegaLog.sql(preparedStatement);

            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                // A null or empty parent column marks a main product, so its own code is taken.
                if (resultSet.getString("i_apr_codigo_apr") == null || resultSet.getString("i_apr_codigo_apr").isEmpty()) {
                    //É principal
                    this.codigo = resultSet.getInt("ccodproduto");
                } else {
                    //É Grade
                    this.codigo = resultSet.getInt("i_apr_codigo_apr");
                }
            }
            
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // Blocks until the window closes. The transaction is then ended before the connection is
        // released, so nothing is left open on disconnect.
        super.showAndWait();
        if (salvar) {
            conexaoAuxiliar.commit();
        } else {
            conexaoAuxiliar.rollback();
        }
        try {
            conexaoAuxiliar.desconectar();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    @Override
    public void close() {
        // Only the save path reaches the base close(); a plain exit passes true instead.
        if (salvar) {
            super.close();
        } else {
            super.close(true);
        }
    }

    @Override
    protected void iniciarTextFields() {
        // Both price fields use currency formatting and start at zero until the user types.
        tf_precoVenda.setFormatacao(Formatacao.VALOR);
        tf_precoCompra.setFormatacao(Formatacao.VALOR);

        tf_precoVenda.setValor(0D);
        tf_precoCompra.setValor(0D);
    }

    @Override
    protected void iniciarBotoes() {
        // Unlike the other dialogs here, these buttons get no shortcut keys.
        addButton(btn_salvar, () -> handleSalvar());
        addButton(btn_aplicarSelecionado, () -> handleAplicarSelecionado());
        addButton(btn_aplicarTodos, () -> handleAplicarTodos());
        addButton(btn_manipulacao, () -> handleManipulacao());
        addButton(btn_sair, () -> close());
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_itensGrade_col_codigo, Mdl_Col_aprodutos.ccodproduto);
        CustomTableView.setCol(tb_itensGrade_col_descricao, Mdl_Col_aprodutos.cdesproduto);
        CustomTableView.setCol(tb_itensGrade_col_grade, Mdl_Col_aprodutos.s_apr_descricao_grades);
        CustomTableView.setCol(tb_itensGrade_col_precoVenda, Mdl_Col_aprodutos.cpveproduto);
        CustomTableView.setCol(tb_itensGrade_col_precoCompra, Mdl_Col_aprodutos.cpcoproduto);
        CustomTableView.setCol(tb_itensGrade_col_precoCusto, Mdl_Col_aprodutos.cpcuproduto);
        CustomTableView.setCol(tb_itensGrade_col_qtde, Mdl_Col_aprodutos.cqtdproduto);
        CustomTableView.setCol(tb_itensGrade_col_unidade, Mdl_Col_aprodutos.cuniproduto);
        CustomTableView.setCol(tb_itensGrade_col_referencia, Mdl_Col_aprodutos.crefporduto);
        CustomTableView.setCol(tb_itensGrade_col_codBarras, Mdl_Col_aprodutos.cbarproduto);

        // Registers atualizarTabela as the table's loader, which each handler triggers by calling
        // reset() after a change.
        tb_itensGrade.set(() -> atualizarTabela());
    }

    /**
     * Builds the query in this order: selected columns, parent-or-variant filter, then the table's
     * ORDER BY, LIMIT and OFFSET. A limit or offset of zero adds no clause. For example, a limit
     * of 50 and an offset of 100 produce "... LIMIT 50 OFFSET 100;".
     */
    private void atualizarTabela() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ccodproduto, cdesproduto, s_apr_descricao_grades, cpveproduto, cpcoproduto, cpcuproduto, cqtdproduto, ");
        query.append("cuniproduto, crefporduto, cbarproduto ");
        query.append("FROM aprodutos ");
        query.append("WHERE (ccodproduto = ? OR i_apr_codigo_apr = ?) ");
        // The ORDER BY must be appended before LIMIT and OFFSET, as SQL requires that sequence.
        tb_itensGrade.addOrderBy(query);

        if (tb_itensGrade.getLimit() > 0) {
            query.append(" LIMIT ").append(tb_itensGrade.getLimit());
        }

        if (tb_itensGrade.getOffset() > 0) {
            query.append(" OFFSET ").append(tb_itensGrade.getOffset());
        }

        query.append(";");

        // Read through conexaoAuxiliar, so the prices applied and not yet saved are shown.
        try (PreparedStatement preparedStatement = conexaoAuxiliar.getConnection().prepareStatement(query.toString());) {
            preparedStatement.setInt(1, codigo);
            preparedStatement.setInt(2, codigo);
            OmmegaLog.sql(preparedStatement);

            ResultSet resultSet = preparedStatement.executeQuery();

            // Items are cleared only after the query has run, so a failed query leaves the
            // previous rows in place.
            tb_itensGrade.getItems().clear();

            while (resultSet.next()) {
                Model produto = new Model(Mdl_Tables.aprodutos);
                // Copies the ten selected columns of each row into a fresh aprodutos model that
                // backs the table columns.
                produto.put(resultSet, new Mdl_Col[]{
                    Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.s_apr_descricao_grades, Mdl_Col_aprodutos.cpveproduto, Mdl_Col_aprodutos.cpcoproduto, Mdl_Col_aprodutos.cpcuproduto,
                    Mdl_Col_aprodutos.cqtdproduto, Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.crefporduto, Mdl_Col_aprodutos.cbarproduto
                });

                tb_itensGrade.getItems().add(produto);
            }

        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleSalvar() {
        this.salvar = true;
        close();
    }

    /**
     * Writes both price fields to the selected row only. An SQL error is shown, and the table is
     * reloaded whatever the outcome.
     */
    private void handleAplicarSelecionado() {
        if (tb_itensGrade.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        String query = "UPDATE aprodutos SET cpveproduto = ?, cpcoproduto = ? WHERE ccodproduto = ?;";

        // Runs through conexaoAuxiliar, where commit and rollback also act.
        try (PreparedStatement statement = conexaoAuxiliar.getConnection().prepareStatement(query);) {

            statement.setDouble(1, tf_precoVenda.getValor());
            statement.setDouble(2, tf_precoCompra.getValor());
            statement.setInt(3, tb_itensGrade.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto));

            OmmegaLog.sql(statement);

            statement.executeUpdate();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        tb_itensGrade.reset();
    }

    /**
     * Writes both prices to the parent and to every variant of codigo, not just the selected row.
     * A row must still be selected before the update runs.
     */
    private void handleAplicarTodos() {
        if (tb_itensGrade.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        String query = "UPDATE aprodutos SET cpveproduto = ?, cpcoproduto = ? WHERE (ccodproduto = ? OR i_apr_codigo_apr = ?);";

        try (PreparedStatement statement = conexaoAuxiliar.getConnection().prepareStatement(query);) {

            statement.setDouble(1, tf_precoVenda.getValor());
            statement.setDouble(2, tf_precoCompra.getValor());
            statement.setInt(3, codigo);
            statement.setInt(4, codigo);

            OmmegaLog.sql(statement);

            statement.executeUpdate();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        tb_itensGrade.reset();
    }

    /**
     * Because of the commit below, prices applied before opening stock adjustment stay saved even
     * if the user later leaves without saving. Only changes made after returning can still be
     * rolled back.
     */
    private void handleManipulacao() {
        if (tb_itensGrade.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        
        // Opens stock adjustment for the selected variant with mode 2, then reloads the table to
        // show new quantities. That screen writes the same rows through the main connection, so
        // the prices applied so far are committed first and a new transaction begins after it.
        conexaoAuxiliar.commit();
        setTela(ManipulacaoEstoqueController.class, stage, false).showAndWait(tb_itensGrade.getItem().getInteger(Mdl_Col_aprodutos.ccodproduto), 2);
        try {
            // A new transaction begins once the stock screen closes, so later price changes are
            // again held until save or exit. If begin fails, the error is shown and the table is
            // still reloaded.
            conexaoAuxiliar.begin();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        tb_itensGrade.reset();
    }
}
