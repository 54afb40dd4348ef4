/*
 * Lists payees from afavorecidos with their category from acategoria in a searchable, paged table,
 * and lets the user include, alter, delete or pick one. The table calls atualizarTabela to reload.
 * That method builds a SELECT, adds a WHERE from tipoFiltro, lets the CustomTableView append its
 * own search, order and paging clauses, and then loads each row into a Model. showAndWaitRetorno
 * sets tipoFiltro from its first parameter before the window opens. It returns whatever code was
 * stored through setCodRetorno while the window was open.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class TabelaFavorecidosController extends Controller implements Listavel
{
    @FXML private Label lb_pesquisa;
    @FXML private TextField tf_pesquisa;

    @FXML private CustomTableView<Model> tb_favorecido;
    @FXML private TableColumn<Model, String> tb_favorecido_col_nomeFavorecido;
    @FXML private TableColumn<Model, String> tb_favorecido_col_codigoFavorecido;
    @FXML private TableColumn<Model, String> tb_favorecido_col_tipo;
    @FXML private TableColumn<Model, String> tb_favorecido_col_nomeCategoria;
    @FXML private TableColumn<Model, String> tb_favorecido_col_codigoCategoria;

    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_sair;

    /**
     * Values 1 to 4 pick a WHERE branch in atualizarTabela; 0 or any other value adds no category
     * condition.
     */
    private int tipoFiltro = 0;

    private String tipoCategoria;
    private String nomeFavorecido;
    /**
     * Stays 0 unless setCodRetorno is called before the window closes, so callers get 0 when
     * nothing was stored.
     */
    private int codRetorno = 0;

    @Override
    public void init()
    {
        setTitulo("Tabela de Favorecidos");
    }

    public Button getBtn_selecionar()
    {
        return btn_selecionar;
    }

    public void setBotaoSelecionar()
    {
        btn_selecionar.setVisible(true);
    }

    /**
     * Reloads at once so the new filter takes effect without waiting for the next table refresh.
     */
    @Deprecated
    public void setTipoFiltro(int tipoFiltro)
    {
        this.tipoFiltro = tipoFiltro;
        atualizarTabela();
    }

    public int getTipoFiltro()
    {
        return tipoFiltro;
    }

    public String getTipoCategoria()
    {
        return tipoCategoria;
    }

    public String getNomeFavorecido()
    {
        return nomeFavorecido;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros)
    {
        btn_selecionar.setVisible(true);

        // The value goes through toString, so Integer 3 and String "3" both give filter 3;
        // non-numeric text throws NumberFormatException; a missing or null parameter keeps the
        // current filter.
        if(parametros != null && parametros.length > 0 && parametros[0] != null)
            tipoFiltro = Integer.parseInt(parametros[0].toString());

        // Blocks until the window closes, so codRetorno is read only after the user has finished.
        super.showAndWait();

        return codRetorno;    
    }

    @Override
    public void setCodRetorno(int codigo)
    {
        codRetorno = codigo;
    }

    @Override
    protected void iniciarTabelas()
    {
        CustomTableView.setCol(tb_favorecido_col_codigoCategoria, Mdl_Col_acategoria.ccodigocategoria);
        CustomTableView.setCol(tb_favorecido_col_codigoFavorecido, Mdl_Col_afavorecidos.ccodigofavorecido);
        CustomTableView.setCol(tb_favorecido_col_nomeCategoria, Mdl_Col_acategoria.cnomecategoria);
        CustomTableView.setCol(tb_favorecido_col_nomeFavorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_favorecido_col_tipo, Mdl_Col_acategoria.ctipocategoria);
        // Any value other than exactly "C" is shown as "Débito".
        tb_favorecido.substituirTextoColuna(tb_favorecido_col_tipo, item ->
            item.equals("C") ? "Crédito" : "Débito"
        );

        // Registers atualizarTabela as the reload callback, tied to the search label and field.
        tb_favorecido.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        Listavel.iniciarDoisCliquesTabela(tb_favorecido, btn_selecionar, btn_alterar);
    }

    @Override
    protected void iniciarBotoes()
    {
        // Hidden by default; only setBotaoSelecionar or showAndWaitRetorno make it visible, so
        // plain listing has no select action.
        btn_selecionar.setVisible(false);

        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_favorecido, Mdl_Col_afavorecidos.ccodigofavorecido), KeyCode.F2);
        addButton(btn_incluir, () ->
        {
            Listavel.handleCadastrar(this, CadastroFavorecidoController.class, tb_favorecido);
            // Resets the table after the registration screen returns, so the list reflects any
            // change.
            tb_favorecido.reset();
        }, KeyCode.F6);
        addButton(btn_alterar, () ->
        {
            Listavel.handleCadastrar(this, CadastroFavorecidoController.class, tb_favorecido, Mdl_Col_afavorecidos.ccodigofavorecido);
            tb_favorecido.reset();
        }, KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_favorecido, Mdl_Col_afavorecidos.ccodigofavorecido), KeyCode.F8);

        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    private void atualizarTabela()
    {
        tb_favorecido.clear();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");	
        query.append("cnomefavorecido, ccodcatefavo, ccodigofavorecido, i_afa_mostra_dup_receber_ret, i_afa_mostra_dup_pagar, ");
        query.append("ccodigocategoria, cnomecategoria, ctipocategoria ");
        query.append("FROM afavorecidos ");
        // A LEFT JOIN keeps payees without a matching category, with null category columns;
        // filters 1 to 4 test ctipocategoria, so they drop those rows.
        query.append("LEFT JOIN acategoria ON ccodcatefavo = ccodigocategoria ");

        // 1 = crédito, 2 = débito, 3 = crédito em duplicatas a receber, 4 = débito em duplicatas a pagar
        switch (tipoFiltro)
        {
            case 1:
                query.append("WHERE ctipocategoria = 'C'");
                break;
            case 2:
                query.append("WHERE ctipocategoria = 'D'");
                break;
            case 3:
                query.append("WHERE i_afa_mostra_dup_receber_ret = 1 ");
                query.append("AND ctipocategoria = 'C'");
                break;
            case 4:
                query.append("WHERE i_afa_mostra_dup_pagar = 1 ");
                query.append("AND ctipocategoria = 'D'");
                break;
        }

        // The clauses are appended in the order SQL needs them: conditions, then ORDER BY, then
        // limit, then offset.
        tb_favorecido.addWhere(query);
        tb_favorecido.addOrderBy(query);
        tb_favorecido.getLimit(query);
        tb_favorecido.getOffset(query);

        try (PreparedStatement preparedStatement = Conexao.get(query))
        {
            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery())
            {
                while (resultSet.next())
                {
                    Model model = new Model();

                    // The column array lists the same eight columns as the SELECT, so every
                    // selected value lands in the Model.
                    model.put(resultSet, new Mdl_Col[] 
                        {
                            Mdl_Col_afavorecidos.cnomefavorecido,            Mdl_Col_afavorecidos.ccodcatefavo,                   Mdl_Col_afavorecidos.ccodigofavorecido,
                            Mdl_Col_afavorecidos.i_afa_mostra_dup_receber_ret,           Mdl_Col_afavorecidos.i_afa_mostra_dup_pagar,
                            Mdl_Col_acategoria.ccodigocategoria,           Mdl_Col_acategoria.cnomecategoria,                 Mdl_Col_acategoria.ctipocategoria
                        }
                    );

                    tb_favorecido.add(model);
                }
            }
        }
        catch (SQLException ex)
        {
            // The table was cleared at the start, so after an error it holds only the rows read
            // before the failure.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
}
