/*
 * Lists preco_forma_pagto rows joined with tformapagto for the payment form description, with
 * include, alter and delete actions. atualizarTabela builds the query and lets the table add its
 * search, order and paging clauses. It then fills one Model per row and adds a text column
 * computed by setColuna. Include and alter open CadastroTabelasFormasPagamentoController modally
 * with 0 or with the selected row's i_pfp_codigo_tfo. Delete removes the selected row by
 * i_pfp_codigo after the user confirms. Every action reloads the table when it finishes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_preco_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaFormasPagamentoController extends Controller
{
    // CONTROLADORES
    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;

    @FXML private CustomTableView<Model> tb_tabela;
    @FXML private TableColumn<Model, String> tb_tabela_col_codigo;
    @FXML private TableColumn<Model, String> tb_tabela_col_codForma;
    @FXML private TableColumn<Model, String> tb_tabela_col_formaPagamento;
    @FXML private TableColumn<Model, String> tb_tabela_col_codTabela;
    @FXML private TableColumn<Model, String> tb_tabela_col_tabela;
    @FXML private TableColumn<Model, String> tb_tabela_col_formaPagtoPadrao;
    @FXML private TableColumn<Model, String> tb_tabela_col_padrao;

    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_sair;

    @Override
    public void init()
    {
        setTitulo("Tabela por Forma de Pagamento");
        // Starts with an empty search value.
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes()
    {
        addButton(btn_incluir, this::handleIncluir, KeyCode.F6);
        addButton(btn_alterar, this::handleAlterar, KeyCode.F7);
        addButton(btn_excluir, this::handleExcluir, KeyCode.F8);
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarTabelas()
    {
        CustomTableView.setCol
        (
                tb_tabela_col_codigo, Mdl_Col_preco_forma_pagto.i_pfp_codigo
        );
        CustomTableView.setCol
        (
                tb_tabela_col_codForma, Mdl_Col_preco_forma_pagto.i_pfp_codigo_tfo
        );
        CustomTableView.setCol
        (
                tb_tabela_col_formaPagamento, Mdl_Col_tformapagto.cdesformapgto
        );
        CustomTableView.setCol
        (
                tb_tabela_col_codTabela, Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr
        );
        CustomTableView.setCol
        (
                tb_tabela_col_tabela, Mdl_TabelaFormasPagamento.Loc_Descricao_Tabela
        );
        // This column and tb_tabela_col_padrao read the same field; only the padrao column gets
        // its text rewritten below, so this one keeps the raw integer.
        CustomTableView.setCol
        (
                tb_tabela_col_formaPagtoPadrao, Mdl_Col_preco_forma_pagto.i_pfp_cond_pagto_padrao
        );
        CustomTableView.setCol
        (
                tb_tabela_col_padrao, Mdl_Col_preco_forma_pagto.i_pfp_cond_pagto_padrao
        );
        // The padrao column is rewritten through substituirTextoColuna with the arguments "1",
        // "Sim" and "".
        CustomTableView.substituirTextoColuna(tb_tabela_col_padrao, "1", "Sim", "");

        // Loc_Descricao_Tabela is filled in Java by setColuna, and its getTable returns null, so
        // the SQL query has nothing to sort it by.
        tb_tabela_col_tabela.setSortable(false);
        tb_tabela_col_formaPagtoPadrao.setSortable(false);
        tb_tabela_col_padrao.setSortable(false);

        tb_tabela.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        // No select button exists here, so btn_alterar is passed for both button arguments.
        Listavel.iniciarDoisCliquesTabela(tb_tabela, btn_alterar, btn_alterar);
    }

    private void atualizarTabela()
    {
        tb_tabela.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("A.i_pfp_codigo, A.i_pfp_codigo_tfo, A.i_pfp_codigo_tab_apr, A.i_pfp_cond_pagto_padrao, ");
        query.append("B.ccodformapgto, B.cdesformapgto ");
        query.append("FROM preco_forma_pagto A ");
        // An inner JOIN hides any row whose i_pfp_codigo_tfo has no matching ccodformapgto.
        query.append("JOIN tformapagto B ON A.i_pfp_codigo_tfo = B.ccodformapgto ");

        tb_tabela.addWhere(query);
        tb_tabela.addOrderBy(query);
        tb_tabela.getLimit(query);
        tb_tabela.getOffset(query);
        // The semicolon goes after the paging clauses, so it ends the whole statement.
        query.append(";");

        OmmegaLog.sql(query);

        // Both the statement and the result set are closed automatically, in reverse order, even
        // when reading fails.
        try (PreparedStatement statement = Conexao.get(query);
             ResultSet resultSet = statement.executeQuery()
        )
        {
            while (resultSet.next())
            {
                Model model = new Model();

                // Values are read by column name; getInt returns 0 for SQL NULL, so a null code
                // shows as 0.
                model.put(Mdl_Col_preco_forma_pagto.i_pfp_codigo, resultSet.getInt("i_pfp_codigo"));
                model.put(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tfo, resultSet.getInt("i_pfp_codigo_tfo"));
                model.put(Mdl_Col_tformapagto.cdesformapgto, resultSet.getString("cdesformapgto"));
                model.put(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr, resultSet.getInt("i_pfp_codigo_tab_apr"));
                model.put(Mdl_Col_preco_forma_pagto.i_pfp_cond_pagto_padrao, resultSet.getInt("i_pfp_cond_pagto_padrao"));

                // Must run after i_pfp_codigo_tab_apr is stored, because setColuna reads that
                // value to compute the description.
                setColuna(model);
                tb_tabela.add(model);
            }
            // Preselects the first row so alter and delete have a target without a click; an empty
            // result leaves no selection.
            tb_tabela.getSelectionModel().selectFirst();
        }
        catch(SQLException ex)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait
            (
                    TipoMensagem.ERRO_ACESSAR_RECURSO, ex
            );
        }
    }

    private void handleIncluir()
    {
        CadastroTabelasFormasPagamentoController controller = setTela(CadastroTabelasFormasPagamentoController.class, stage);
        // Passes 0, where handleAlterar passes the selected row's i_pfp_codigo_tfo.
        controller.showAndWait(0);

        // Reloads after the dialog closes, whether or not anything was saved.
        atualizarTabela();
    }

    private void handleAlterar()
    {
        Model model = tb_tabela.getItem();
        if (model == null)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait
            (
                    TipoMensagem.NADA_SELECIONADO
            );
            return;
        }

        CadastroTabelasFormasPagamentoController controller = setTela(CadastroTabelasFormasPagamentoController.class, stage);
        // The code passed is the payment form code i_pfp_codigo_tfo, not the row key i_pfp_codigo
        // that handleExcluir deletes by.
        controller.showAndWait
        (
                model.getInteger(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tfo)
        );

        atualizarTabela();
    }

    private void handleExcluir()
    {
        Model model = tb_tabela.getItem();
        if (model == null)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait
            (
                    TipoMensagem.NADA_SELECIONADO
            );
            return;
        }

        // Anything other than a SIM answer cancels the delete.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait
            (
                        TipoMensagem.EXCLUIR.toString(), TipoBotao.SIM, TipoBotao.NAO
            ) != TipoBotao.SIM)
                return;

        try
        {
            // The WHERE matches i_pfp_codigo of the selected row only.
            Dao_Delete delete = new Dao_Delete(Mdl_Tables.preco_forma_pagto);

            delete.addWhere(null, Mdl_Col_preco_forma_pagto.i_pfp_codigo, Tipo_Operacao.IGUAL, model.getInteger(Mdl_Col_preco_forma_pagto.i_pfp_codigo));
            delete.delete();
        }
        catch (NoQueryException ex)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait
            (
                    TipoMensagem.ERRO_REMOVER_RECURSO, ex
            );
        }
        // Runs after both a successful delete and an error, so the list always shows the current
        // database state.
        atualizarTabela();
    }

    /**
     * Stores under Loc_Descricao_Tabela the name that Metodos.getNomeTabelaPreco returns for the
     * row's i_pfp_codigo_tab_apr.
     */
    private void setColuna(Model model)
    {
        model.put
        (
                Mdl_TabelaFormasPagamento.Loc_Descricao_Tabela,
                Metodos.getNomeTabelaPreco(model.getInteger(Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr))
        );
    }

///////////////////////////////// subClasses ////////////////////////////////////////////////
    private enum Mdl_TabelaFormasPagamento implements Mdl_Col
    {

        /**
         * A display-only column: getTable returns null, so it belongs to no database table and is
         * never read from the query.
         */
        Loc_Descricao_Tabela (Tipo_Coluna.STRING);

        private final Tipo_Coluna tipo_coluna;

        Mdl_TabelaFormasPagamento(Tipo_Coluna tipo_coluna)
        {
            this.tipo_coluna = tipo_coluna;
        }

        @Override
        public Tipo_Coluna getTipo()
        {
            return tipo_coluna;
        }

        @Override
        public Mdl_Table getTable()
        {
            return null;
        }
    }
}
