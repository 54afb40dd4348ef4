/*
 * Lets the user pick a favorecido from a searchable, paged table and hands its code back to the
 * caller. showAndWaitReturn blocks until the window closes and returns the chosen code, or 0 when
 * nothing was selected. The table calls atualizarTabela whenever it needs data, passing its
 * search, order and paging state into the SQL text. Selection happens through the select button,
 * F2 or a double-click, and each of them goes through handleSelecionar.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_tabempfavorecido;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ConsultaFavorecidosController extends Controller

{
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_favorecidos;
    @FXML
    private TableColumn<Model, String> tb_favorecidos_col_dc;
    @FXML
    private TableColumn<Model, String> tb_favorecidos_col_favorecido;
    @FXML
    private TableColumn<Model, String> tb_favorecidos_col_categoria;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Stays 0 unless handleSelecionar runs with a row selected, so closing with Esc, F12 or the
     * exit button returns 0.
     */
    private int cod_favorecido = 0;

    @Override
    public void init()

    {
        setTitulo("Consulta Favorecidos");

        tf_pesquisa.setValor("");
    }

    public int showAndWaitReturn()

    {
        super.showAndWait();

        return cod_favorecido;
    }

    @Override
    protected void iniciarBotoes()

    {
        addButton(btn_selecionar, () -> handleSelecionar(), KeyCode.F2);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);

    }

    @Override
    protected void iniciarTabelas()

    {
        // The D/C column and the category column read their values from the ACATEGORIA fields
        // copied into each row model.
        CustomTableView.setCol(tb_favorecidos_col_dc, Mdl_Col_acategoria.ctipocategoria);
        CustomTableView.setCol(tb_favorecidos_col_favorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_favorecidos_col_categoria, Mdl_Col_acategoria.cnomecategoria);

        // Registers atualizarTabela as the table's reload function and ties the search label and
        // field to it.
        tb_favorecidos.set((CustomTableViewPai._CustomTableViewFuncao) () -> atualizarTabela(), lb_pesquisa, tf_pesquisa);

        // A double-click on a row fires btn_selecionar, so it follows the same path as the button.
        Listavel.iniciarDoisCliquesTabela(tb_favorecidos, btn_selecionar, null);
    }

    private void handleSelecionar()

    {
        // Without a selected row a warning is shown and the window stays open.
        if (tb_favorecidos.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);

            return;
        }

        cod_favorecido = tb_favorecidos.getItem().getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);

        // This close has no confirmation prompt, so the code is returned straight away.
        close();
    }

    private void atualizarTabela()

    {
        // The table is emptied first, so a failing query leaves it empty instead of showing old
        // rows.
        tb_favorecidos.clear();

        StringBuilder query = new StringBuilder();

        query.append("SELECT ");
        query.append("A.CCODIGOFAVORECIDO, A.CNOMEFAVORECIDO, A.CCODCATEFAVO, ");
        query.append("B.CCODIGOCATEGORIA, B.CNOMECATEGORIA, B.CTIPOCATEGORIA, ");
        query.append("C.I_TMF_CODIGO_EMP ");
        query.append("FROM AFAVORECIDOS A ");
        query.append("LEFT OUTER JOIN ACATEGORIA B ON A.CCODCATEFAVO = B.CCODIGOCATEGORIA ");
        // The WHERE filter on C.i_tmf_codigo_emp drops favorecidos that have no TABEMPFAVORECIDO
        // row, even though the join is outer.
        query.append("LEFT OUTER JOIN TABEMPFAVORECIDO C ON A.CCODIGOFAVORECIDO = C.I_TMF_CODIGO_FAVO ");

        // Only favorecidos with CBroCaixa 0 and category code other than 1, linked to company 1,
        // are listed.
        query.append("WHERE (CBroCaixa = 0 AND CCodCateFavo <> 1) AND C.i_tmf_codigo_emp = 1 ");

        // The table appends its own search condition, ordering, limit and offset, in that order,
        // after the fixed WHERE.
        tb_favorecidos.addWhere(query);
        tb_favorecidos.addOrderBy(query);
        tb_favorecidos.getLimit(query);
        tb_favorecidos.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query);)

        {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery();)

            {
                while (resultSet.next())

                {
                    Model model = new Model();

                    // Each result row is copied into a Model under the same column keys that the
                    // table columns and handleSelecionar read.
                    model.put(resultSet, Mdl_Col_afavorecidos.ccodigofavorecido,
                            Mdl_Col_afavorecidos.cnomefavorecido,
                            Mdl_Col_afavorecidos.ccodcatefavo,
                            Mdl_Col_acategoria.ccodigocategoria,
                            Mdl_Col_acategoria.cnomecategoria,
                            Mdl_Col_acategoria.ctipocategoria,
                            Mdl_Col_tabempfavorecido.i_tmf_codigo_emp);

                    tb_favorecidos.add(model);
                }
            }
        }

        catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
}
