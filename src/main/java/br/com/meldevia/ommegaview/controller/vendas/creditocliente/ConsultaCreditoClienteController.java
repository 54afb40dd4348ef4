/*
 * JavaFX screen that lists customer credit entries from ahcontas (rows flagged
 * i_ahc_controle_credito = 1), joined with their company and customer, and lets the user print
 * reports or reverse a credit. The table's refresh routine builds a paged query from the shared
 * FROM/WHERE fragment in getQuery, whose two placeholders getStatement fills. After loading,
 * calcularTotal sums the same filtered rows into the total label. Reversing a credit deletes the
 * selected ahcontas row and writes an audit row to estornos inside one transaction, committing
 * both or rolling back on failure.
 */
package br.com.meldevia.ommegaview.controller.vendas.creditocliente;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_estornos;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menucontexto.MenuDeContextoPaf;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ConsultaCreditoClienteController extends Controller
{

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private MaterialButton btn_menuFiscal;
    @FXML
    private CustomTableView<Model> tb_credito;
    @FXML
    private TableColumn<Model, String> tb_credito_col_codCliente;
    @FXML
    private TableColumn<Model, String> tb_credito_col_cliente;
    @FXML
    private TableColumn<Model, String> tb_credito_col_emissao;
    @FXML
    private TableColumn<Model, String> tb_credito_col_valorCredito;
    @FXML
    private TableColumn<Model, String> tb_credito_col_codHis;
    @FXML
    private TableColumn<Model, String> tb_credito_col_ep;
    @FXML
    private TableColumn<Model, String> tb_credito_col_empresa;
    @FXML
    private TableColumn<Model, String> tb_credito_col_codUsuario;
    @FXML
    private TableColumn<Model, String> tb_credito_col_usuario;
    @FXML
    private TableColumn<Model, String> tb_credito_col_hora;
    /**
     * Shows the sum over every row matching the filter, not only the page currently in the table,
     * because calcularTotal adds the table's WHERE but no limit or offset.
     */
    @FXML
    private LabelValor<Double> lb_totalCreditos;
    @FXML
    private MaterialButton btn_imprimeCreditos;
    @FXML
    private MaterialButton btn_imprimeExtrato;
    @FXML
    private MaterialButton btn_estornaCredito;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init()
    {
        setTitulo("Consulta Crédito Cliente");
    }

    @Override
    public void setTitulo(String p_titulo)
    {
        setTituloSimples(p_titulo);
    }

    @Override
    protected void iniciarBotoes()
    {
        addButtonMenuContextoPaf(btn_menuFiscal);
        // F2, F3 and F6 trigger the print and reversal actions; closing is bound to both F12 and
        // ESCAPE.
        addButton(btn_imprimeCreditos, this::imprimirCreditos, KeyCode.F2);
        addButton(btn_imprimeExtrato, this::imprimirExtrato, KeyCode.F3);
        addButton(btn_estornaCredito, this::estornarCredito, KeyCode.F6);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
        // The fiscal context-menu button stays hidden whenever MenuDeContextoPaf.getMenu() returns
        // null.
        btn_menuFiscal.setVisible(MenuDeContextoPaf.getMenu() != null);
    }

    @Override
    protected void iniciarTextFields()
    {
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarComponentes()
    {
        lb_totalCreditos.setFormatacao(Formatacao.REAIS);
        // Starts at zero until the first successful total query replaces it.
        lb_totalCreditos.setValor(0d);
    }

    @Override
    protected void iniciarTabelas()
    {
        // Each column reads its value from the model under the given column key, so these keys
        // must match the ones stored per row in atualizarTabela.
        CustomTableView.setCol(tb_credito_col_codCliente, Mdl_Col_aclientes.ccodigo);
        CustomTableView.setCol(tb_credito_col_cliente, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_credito_col_emissao, Mdl_Col_ahcontas.cdatahistorico);
        CustomTableView.setCol(tb_credito_col_valorCredito, Mdl_Col_ahcontas.cvalorcreditohistorico);
        CustomTableView.setCol(tb_credito_col_codHis, Mdl_Col_ahcontas.idhistorico);
        CustomTableView.setCol(tb_credito_col_ep, Mdl_Col_tempresa.ccodempresa);
        // The company column displays s_tem_descr_estoque from tempresa, next to the company code
        // from the same join.
        CustomTableView.setCol(tb_credito_col_empresa, Mdl_Col_tempresa.s_tem_descr_estoque);
        CustomTableView.setCol(tb_credito_col_codUsuario, Mdl_Col_ahcontas.copcahis);
        CustomTableView.setCol(tb_credito_col_usuario, Mdl_Col_ahcontas.cuscahis);
        CustomTableView.setCol(tb_credito_col_hora, Mdl_Col_ahcontas.chocahis);

        // Hands the table this refresh routine together with the search label and field, so paging
        // and searching reuse atualizarTabela.
        tb_credito.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);
    }

    private StringBuilder getQuery()
    {
        StringBuilder query = new StringBuilder();
        // Shared by the listing and the total so both apply the same joins and filter; it has no
        // trailing semicolon so callers can append more clauses.
        query.append("FROM ahcontas A ");
        query.append("JOIN tempresa B ON A.ccodigoemprehistorico = B.ccodempresa ");
        query.append("JOIN aclientes C ON A.cod_cli_his = C.ccodigo ");
        // The first placeholder switches the company filter off: with a company code of 3 only
        // rows whose ccodigoemprehistorico is 3 match, while a code of 0 makes "? = 0" true and
        // lets every company through.
        query.append("WHERE i_ahc_controle_credito = 1 AND (? = 0 or (ccodigoemprehistorico = ?)) ");
        return query;
    }

    private PreparedStatement getStatement(PreparedStatement statement) throws SQLException
    {
        // Parameters 1 and 2 match the two placeholders of getQuery in order and both take the
        // same global company code; the select lists in front of the fragment contain no
        // placeholders, so the indices hold.
        statement.setInt(1, Globais.getInteger(Glo.GCEMP));
        statement.setInt(2, Globais.getInteger(Glo.GCEMP));
        return statement;
    }

    private void atualizarTabela()
    {
        // The selected columns must cover every key that model.put reads below, otherwise reading
        // the row fails.
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.idhistorico, A.cvalorcreditohistorico, A.cdatahistorico, ");
        query.append("A.ccodigoemprehistorico, A.chocahis, A.copcahis, A.cuscahis, A.cod_cli_his, ");
        query.append("B.ccodempresa, B.s_tem_descr_estoque, C.ccodigo, C.cnomecliente ");
        query.append(getQuery());
        // Search condition, ordering, limit and offset are appended in this order because SQL
        // requires WHERE before ORDER BY before LIMIT and OFFSET.
        tb_credito.addWhere(query);
        tb_credito.addOrderBy(query);
        tb_credito.getLimit(query);
        tb_credito.getOffset(query);
        query.append(";");

        // Clearing first means a failed query leaves an empty table rather than stale rows.
        tb_credito.clear();
        try (PreparedStatement statement = getStatement(Conexao.get(query)))
        {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next())
                {
                    // Each row is a model of ahcontas that also carries the joined tempresa and
                    // aclientes columns, which the column bindings and the reversal description
                    // read.
                    Model model = new Model(Mdl_Tables.ahcontas);
                    model.put(resultSet, Mdl_Col_ahcontas.idhistorico,
                            Mdl_Col_ahcontas.cvalorcreditohistorico,
                            Mdl_Col_ahcontas.cdatahistorico,
                            Mdl_Col_ahcontas.ccodigoemprehistorico,
                            Mdl_Col_ahcontas.chocahis, Mdl_Col_ahcontas.copcahis,
                            Mdl_Col_ahcontas.cuscahis, Mdl_Col_ahcontas.cod_cli_his,
                            Mdl_Col_tempresa.ccodempresa,
                            Mdl_Col_tempresa.s_tem_descr_estoque,
                            Mdl_Col_aclientes.ccodigo,
                            Mdl_Col_aclientes.cnomecliente);
                    tb_credito.add(model);
                }
            }
            // Selecting the first row gives the print and reversal actions an item to work with;
            // the total is only recalculated when the load succeeded.
            tb_credito.getSelectionModel().selectFirst();
            calcularTotal();
        } catch (SQLException ex)
        {
            // On a database error the user sees an access-error dialog and the table stays
            // cleared.
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void calcularTotal()
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT sum(cvalorcreditohistorico) AS totalCreditos ");
        query.append(getQuery());
        // Only the WHERE is added, with no ordering or paging, so the sum covers all filtered rows
        // across pages.
        tb_credito.addWhere(query);
        query.append(";");

        try (PreparedStatement statement = getStatement(Conexao.get(query)))
        {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery())
            {
                // An aggregate returns one row even with no matches; a NULL sum is read by
                // getDouble as 0, so the label then shows zero.
                if (resultSet.next())
                {
                    lb_totalCreditos.setValor(resultSet.getDouble("totalCreditos"));
                }
            }
        } catch (SQLException ex)
        {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void imprimirCreditos()
    {
        // Verificando se pode imprimir
        if (tb_credito.getItem() == null)
        {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Setando os parametros
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("gcemp", Globais.getInteger(Glo.GCEMP));

        // Definindo o relatorio
        String relatorio = "";
        // The button captions are set on the shared TipoBotao constants right before the dialog
        // that uses them.
        TipoBotao.CUSTOM_1.setTexto("Jato de Tinta");
        TipoBotao.CUSTOM_2.setTexto("Não Fiscal");
        // The chosen button picks the report: CUSTOM_1 the inkjet layout, CUSTOM_2 the non-fiscal
        // one.
        switch (MensagemConfirmacaoController.criar(getStage())
                .showAndWait("Escolha um relatório:", TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2))
        {
            case CUSTOM_1:
                relatorio = "CLI-Consulta-Credito";
                break;

            case CUSTOM_2:
                relatorio = "CLI-Consulta-Credito-Nao-Fiscal";
                break;

        }
        try
        {
            // Any exception while generating or showing the PDF is reported in a report-error
            // dialog instead of propagating.
            FuncaoRelatorio.visualizarPDF(getStage(), relatorio, parametros);
        } catch (Exception ex)
        {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
        }
    }

    private void imprimirExtrato()
    {
        // Verificando se pode imprimir
        if (tb_credito.getItem() == null)
        {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Setando os parametros
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("gcemp", Globais.getInteger(Glo.GCEMP));
        // The customer code comes from cod_cli_his of the selected row, so the extract covers that
        // customer within the current company.
        parametros.put("codCliente", tb_credito.getItem().getInteger(Mdl_Col_ahcontas.cod_cli_his));

        // Definindo o relatorio
        String relatorio = "";
        TipoBotao.CUSTOM_1.setTexto("Jato de Tinta");
        TipoBotao.CUSTOM_2.setTexto("Não Fiscal");
        switch (MensagemConfirmacaoController.criar(getStage())
                .showAndWait("Escolha um relatório:", TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2))
        {
            case CUSTOM_1:
                relatorio = "CLI-Extrato-Credito";
                break;

            case CUSTOM_2:
                relatorio = "CLI-Extrato-Credito-Nao-Fiscal";
                break;

        }

        try
        {
            FuncaoRelatorio.visualizarPDF(getStage(), relatorio, parametros);
        } catch (Exception ex)
        {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
        }
    }

    private void estornarCredito()
    {
        // Verificando se há crédito selecionado
        if (tb_credito.getItem() == null)
        {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Any answer other than SIM cancels without touching the database.
        if (MensagemConfirmacaoController.criar(getStage())
                .showAndWait("Deseja estornar crédito do cliente?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM)
        {
            return;
        }

        try
        {
            // The delete and the audit insert share this transaction, so a failure in either is
            // rolled back in the catch block.
            Conexao.begin();
            // The id is read before the delete because it also goes into the audit row.
            int idhistorico = tb_credito.getItem().getInteger(Mdl_Col_ahcontas.idhistorico);

            Dao_Delete dao_Delete = new Dao_Delete(Mdl_Tables.ahcontas);
            // Both conditions restrict the delete to the selected row and only while it is still a
            // credit entry.
            dao_Delete.addWhere(null, Mdl_Col_ahcontas.i_ahc_controle_credito, Tipo_Operacao.IGUAL, 1);
            dao_Delete.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, idhistorico);
            dao_Delete.delete();

            Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.estornos);
            // ide_estornos is declared as the primary key column for the inserted audit row.
            dao_Insert.setPrimaryKey(Mdl_Col_estornos.ide_estornos);

            // The description is built from the in-memory model of the selected row, which still
            // holds its values after the database delete, giving text such as "Estorno Crédito
            // Cliente: 15 - <customer>. Valor Crédito: 50.0. Emissão Crédito: " followed by the
            // date in dd/mm/aaaa.
            String descricaoEstorno = "Estorno Crédito Cliente: ";
            descricaoEstorno += tb_credito.getItem().get(Mdl_Col_aclientes.ccodigo);
            descricaoEstorno += " - " + tb_credito.getItem().get(Mdl_Col_aclientes.cnomecliente);
            descricaoEstorno += ". Valor Crédito: " + tb_credito.getItem().get(Mdl_Col_ahcontas.cvalorcreditohistorico);
            descricaoEstorno += ". Emissão Crédito: " + Formatacao.DATA_PARA_DD_MM_AAAA.formata(tb_credito.getItem().get(Mdl_Col_ahcontas.cdatahistorico));

            Model estornoInsert = new Model(Mdl_Tables.estornos);
            estornoInsert.put(Mdl_Col_estornos.data_estorno, DataWrapper.getDataAtualToString());
            estornoInsert.put(Mdl_Col_estornos.hora_estorno, Utilitarios.getHoraAtual());
            estornoInsert.put(Mdl_Col_estornos.ope_estorno, Globais.getInteger(Glo.OPERADOR));
            estornoInsert.put(Mdl_Col_estornos.usu_estorno, Globais.getString(Glo.USUARIO));
            // Table name and row id together record which ahcontas entry was removed.
            estornoInsert.put(Mdl_Col_estornos.tab_estorno, "AHCONTAS");
            estornoInsert.put(Mdl_Col_estornos.ide_tab_estorno, idhistorico);
            estornoInsert.put(Mdl_Col_estornos.des_estorno, descricaoEstorno);
            // The audit row takes its company from the COD_EMPR global, while the listing filter
            // uses GCEMP.
            estornoInsert.put(Mdl_Col_estornos.emp_estorno, Globais.getInteger(Glo.COD_EMPR));
            estornoInsert.put(Mdl_Col_estornos.mod_estorno, "F");
            estornoInsert.put(Mdl_Col_estornos.s_est_tipo_estorno, "Estorno Crédito");
            estornoInsert.put(Mdl_Col_estornos.i_est_codigo_principal, 0);
            dao_Insert.insert(estornoInsert);

            // The success message and the table reset run only after the commit has gone through.
            Conexao.commit();
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO)
                    .showAndWait("Crédito estornado com sucesso.");

            tb_credito.reset();
        } catch (NoQueryException ex)
        {
            // Undoing the transaction restores the deleted credit row when the audit insert fails;
            // only NoQueryException is handled here.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
        }
    }
}
