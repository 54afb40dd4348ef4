/*
 * Builds a one-day cash flow summary window: totals per result category in one grid, totals per
 * payee of the chosen category in a second grid, and balance labels, with buttons that send the
 * same figures to PDF reports. The caller supplies the account, day, operator and opening and
 * current balances through showAndWait, and every query and report reads those fields afterwards.
 * Both grid queries share one placeholder layout, filled by setPreparedStatement, whose visibility
 * rules come from global settings. Selecting a category row reloads the payee grid, and each
 * category reload also refreshes the a-prazo label.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_acontas;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * Opened through showAndWait(...), which stores the filter state before the window is shown.
 */
public class ResumoCategoriaController extends Controller {

    @FXML
    private CustomTableView<Model> tb_categoria;

    @FXML
    private TableColumn<Model, String> tb_nomeCategoria;

    @FXML
    private TableColumn<Model, String> tb_codCategoria;

    @FXML
    private TableColumn<Model, String> tb_tipoCategoria;

    @FXML
    private TableColumn<Model, String> tb_totalCategoria;

    @FXML
    private CustomTableView<Model> tb_favorecido;

    @FXML
    private TableColumn<Model, String> tb_nomeFavorecido;

    @FXML
    private TableColumn<Model, String> tb_codFavorecido;

    @FXML
    private TableColumn<Model, String> tb_totalFavorecido;

    @FXML
    private LabelValor<String> lb_dataFluxo;

    @FXML
    private LabelValor<String> lb_conta;

    @FXML
    private LabelValor<Double> lb_creditos;

    @FXML
    private LabelValor<Double> lb_debitos;

    @FXML
    private LabelValor<Double> lb_resultados;

    @FXML
    private LabelValor<Double> lb_saldoAtual;

    @FXML
    private LabelValor<Double> lb_transferencias;

    @FXML
    private LabelValor<Double> lb_saldoAnterior;

    @FXML
    private MaterialButton btn_imprimeResumoDetalhado;
    @FXML
    private MaterialButton btn_imprimeResumoSimples;

    @FXML
    private LabelValor<Double> lb_saldoAPrazo;

    @FXML
    private MaterialButton btn_imprimeFluxoDeCaixa;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Holds the single day that every query bounds and every report receives; it stays null until
     * showAndWait assigns it.
     */
    LocalDate dataFluxoGlobal;

    /**
     * The operator code is bound into the account-visibility branches and the a-prazo query, and
     * passed to every report; it is zero until showAndWait sets it.
     */
    int operador = 0;
    int tipo_conta = 0;
    int tipo_lanc = 0;

    /**
     * Account code taken from the account label; 0 is used when the label reads "Todas".
     */
    int conta = 0;

    @Override
    public void init()
    {
        setTitulo("Resumo Categoria");
    }

    @Override
    protected void iniciarBotoes() {
        // F3 and F4 open the detailed and simple summary prompts, F5 the cash flow report.
        addButton(btn_imprimeResumoDetalhado, () -> imprimeResumoDetalhado(), new KeyCode[]{KeyCode.F3});
        addButton(btn_imprimeResumoSimples, () -> imprimeResumoSimples(), new KeyCode[]{KeyCode.F4} );

        addButton(btn_imprimeFluxoDeCaixa, () -> imprimeRelatorioFluxoDeCaixa(), new KeyCode[]{KeyCode.F5} );

        // Both F12 and Escape close the window.
        addButton(btn_sair, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_nomeCategoria, Mdl_Col_acategoria.cnomecategoria);
        CustomTableView.setCol(tb_codCategoria, Mdl_Col_acategoria.ccodigocategoria);
        CustomTableView.setCol(tb_tipoCategoria, Mdl_Col_acategoria.ctipocategoria);
        CustomTableView.setCol(tb_totalCategoria, Mdl_Col_acategoria.csaldocategoria);

        // Registers the category reload as this grid's refresh action.
        tb_categoria.set(() -> atualizarTabelaCategoria());
        // Choosing a category row reloads the payee grid for that category's code.
        tb_categoria.setAcaoSelecionarItem(() -> atualizarTabelaFavorecido());

        CustomTableView.setCol(tb_nomeFavorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_codFavorecido, Mdl_Col_afavorecidos.ccodigofavorecido);
        CustomTableView.setCol(tb_totalFavorecido, Mdl_Col_afavorecidos.cvaltot);

        // The payee grid's own refresh reruns the same lookup against the current category
        // selection.
        tb_favorecido.set(() -> atualizarTabelaFavorecido());
    }

    @Override
    protected void iniciarComponentes() {
        // Text labels start blank and money labels at zero until showAndWait fills the context and
        // the grid query accumulates totals.
        lb_conta.setValor("");
        lb_dataFluxo.setValor("");

        lb_creditos.setValor(0.00);
        lb_debitos.setValor(0.00);
        lb_resultados.setValor(0.00);

        lb_saldoAPrazo.setValor(0.00);
        lb_saldoAnterior.setValor(0.00);
        lb_saldoAtual.setValor(0.00);
        lb_transferencias.setValor(0.00);
    }

    /**
     * Reloads the category grid for the single day in dataFluxoGlobal. It refreshes the a-prazo
     * label first. Credit, debit and result labels are accumulated row by row, starting from
     * zero.
     */
    private void atualizarTabelaCategoria()
    {
        // Refreshes the a-prazo figure from sales data independently of the grid rows loaded
        // below.
        atualizaLabels();
        tb_categoria.clear();
        // Reset before the loop so a reload does not add onto the previous run's totals.
        lb_creditos.setValor(0.00);
        lb_debitos.setValor(0.00);
        lb_resultados.setValor(0.00);

        StringBuilder query = new StringBuilder();
        query.append("SELECT B.cnomecategoria, B.ccodigocategoria, B.ctipocategoria, c.ccodigoconta,\n" );
        // For a 'C' category, csaldocategoria and cvalordezembro both carry the credit sum and
        // cvalornovembro is NULL; for a 'D' category the debit sum fills csaldocategoria and
        // cvalornovembro instead.
        query.append("CASE WHEN B.ctipocategoria = 'C' THEN sum(A.cvalorcreditohistorico) ELSE sum(A.cvalordebitohistorico) END AS csaldocategoria,\n");
        query.append("CASE WHEN B.ctipocategoria = 'C' THEN sum(A.cvalorcreditohistorico) END AS cvalordezembro,\n");
        query.append("CASE WHEN B.ctipocategoria = 'D' THEN sum(A.cvalordebitohistorico) END AS cvalornovembro\n");
        query.append("FROM AHcontas A\n");
        query.append("JOIN acontas C on A.CCodigoContaHistorico = c.CCodigoConta\n");
        // acategoria and afavorecidos enter as comma joins narrowed by the WHERE equalities; the
        // left outer join keeps history rows that have no matching sale.
        query.append("LEFT OUTER JOIN asaidas E on A.CIdeSaiVenHist = E.CIdeSaidas, acategoria B, afavorecidos D\n");
        query.append("WHERE B.ccodigocategoria = A.ccodigocategoriahistorico\n");
        query.append("AND D.ccodigofavorecido = A.ccodigofavorecidohistorico\n");
        query.append("AND B.CParticipaResultadosCategoria = 1\n" );
        // setPreparedStatement always fills this first placeholder, and this query passes 0, so
        // the condition holds; the payee query uses the same slot for the category code.
        query.append("AND 0 = ?\n");
        query.append("AND A.cdatahistorico = ?\n");
        query.append("AND (? = A.CCODIGOEMPREHISTORICO OR ? = 0)\n");
        query.append("AND A.CControleTransferenciaHistorico = 0\n");
        query.append("AND c.tipo_conta = 1\n");
        // Visibility branches chosen by ver_flu and permite_ver_todas_contas: 0/0 limits to the
        // default account and this operator, 0/1 to the operator only, 1/0 to the default account
        // only, 1/1 applies no limit.
        query.append("AND (((? = 0 AND ? = 0 AND A.CCodigoContaHistorico = ? AND A.COPCAHIS = ?)\n");
        query.append("OR (? = 0 AND ? = 1 AND A.COPCAHIS = ?)\n");
        query.append("OR (? = 1 AND ? = 0 AND A.CCodigoContaHistorico = ?)\n");
        query.append("OR (? = 1 AND ? = 1))\n");
        // A company code of 0 lifts the company filter; any other value must match the history
        // row's company.
        query.append("AND (? = 0 OR (? = A.CCodigoEmpreHistorico))\n");
        query.append("AND (tipo_conta = 1 AND A.CDataHistorico = ?)\n");
        // The ACE_FLUX value 1 or 3 accepts every launch; 2 keeps only launches with ctipolanc 0
        // whose origin is 'F'.
        query.append("AND (? = 1 OR (? = 2 AND A.ctipolanc = 0 AND A.COrigemCadastro = 'F') OR ? = 3)\n");
        query.append("AND csaldofavorecido = 0)\n");
        // Grouping also by account code means one category can appear as several rows, one per
        // account.
        query.append("GROUP BY B.ccodigocategoria, B.cnomecategoria, B.ctipocategoria, C.ccodigoconta\n");

        try (PreparedStatement preparedStatement = Conexao.get(query)) {

            // Passing 0 fills the first placeholder that this query compares with the literal 0.
            setPreparedStatement(preparedStatement,0);

            OmmegaLog.sql(preparedStatement);


                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        Model model = new Model(Mdl_Tables.resultado);

                        model.put(resultSet, new Mdl_Col[]{
                                Mdl_Col_acategoria.cnomecategoria,
                                Mdl_Col_acategoria.ccodigocategoria,
                                Mdl_Col_acategoria.ctipocategoria,
                                Mdl_Col_acategoria.csaldocategoria,
                                Mdl_Col_acontas.ccodigoconta,
                                Mdl_Col_acategoria.cvalornovembro,
                                Mdl_Col_acategoria.cvalordezembro
                        });

                        tb_categoria.getItems().add(model);

                        // The labels accumulate row by row from the zero set before the query.
                        // A NULL type-specific column contributes
                        // whatever getDouble returns for a missing value.
                        lb_creditos.setValor(lb_creditos.getValor() + model.getDouble(Mdl_Col_acategoria.cvalordezembro));
                        lb_debitos.setValor(lb_debitos.getValor() + model.getDouble(Mdl_Col_acategoria.cvalornovembro));
                        // Debit amounts are stored positive, so the result is credits minus debits.
                        lb_resultados.setValor(lb_creditos.getValor() - lb_debitos.getValor());
                    }
                }
            } catch (SQLException ex) {
            // A failed read shows the error dialog; rows and totals added before the failure stay
            // on screen.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void atualizaLabels()
    {
        StringBuilder queryAprazo = new StringBuilder();
        // coluna1 is the outstanding term amount, total minus down payment: totals of 1000 with
        // entries of 300 give 700.
        queryAprazo.append("SELECT (sum(ctotsaidas) - sum(centsaidas)) AS coluna1,\n");
        queryAprazo.append("sum(centsaidas) AS coluna2\n");
        queryAprazo.append("FROM asaidas\n");
        queryAprazo.append("INNER JOIN tnaturezaoperacao ON i_asa_codigo_tna = i_tna_codigo_operacao\n");
        queryAprazo.append("WHERE ctranatureza = 'SIM' AND caviaprsaidas = 'P'\n");
        queryAprazo.append("AND ctessaidas ='S'\n");
        // Both bounds take dataFluxoGlobal, so the range covers that one issue day.
        queryAprazo.append("AND cemisaidas >= ? AND cemisaidas <= ?\n");
        queryAprazo.append("AND (? = cempresasaidas OR 0 = ?)\n");
        // Because 1 = 1 is always true, the bound operator code does not narrow the rows, but the
        // placeholder still needs a value.
        queryAprazo.append("AND (1 = 1 OR copcsaidas = ?)\n");

        try (PreparedStatement statement = Conexao.get(queryAprazo)) {
            // Binding order follows the placeholders: date, date, company twice, operator.
            int i = 1;
            statement.setObject(i++, dataFluxoGlobal);
            statement.setObject(i++, dataFluxoGlobal);
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, operador);

            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                // An aggregate without GROUP BY returns one row; when no sale matches, the SQL
                // NULL sum reads as 0 through getDouble.
                if(resultSet.next()){
                    lb_saldoAPrazo.setValor(resultSet.getDouble(1));
                }
            }
        }catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void atualizarTabelaFavorecido()
    {
        // Cleared first so that with no category selected the payee grid is left empty.
        tb_favorecido.clear();

        if (tb_categoria.getItem() == null)
            return;

        StringBuilder query = new StringBuilder();
        query.append("SELECT cnomefavorecido, ccodigofavorecido, ");
        // cvaltot takes the credit sum when it is positive, otherwise the debit sum: credits 80
        // give 80, credits 0 with debits 150 give 150.
        query.append("CASE WHEN sum(cvalorcreditohistorico) > 0 THEN sum(cvalorcreditohistorico) ");
        query.append("ELSE sum(cvalordebitohistorico) END AS cvaltot, ccodcatefavo, cnomecategoria ");
        query.append("FROM AHcontas A join acontas D on A.CCodigoContaHistorico = D.CCodigoConta ");
        query.append("LEFT OUTER JOIN asaidas E on A.CIdeSaiVenHist = E.CIdeSaidas, afavorecidos B, acategoria C ");
        query.append("WHERE D.tipo_conta = 1 AND C.CParticipaResultadosCategoria = 1 ");
        // The first placeholder takes the selected category code and is matched against the
        // payee's own category, ccodcatefavo.
        query.append("AND C.ccodigocategoria = A.ccodigocategoriahistorico AND B.ccodcatefavo = ? ");
        query.append("AND B.ccodigofavorecido = A.CCodigoFavorecidoHistorico AND A.cdatahistorico = ? ");
        query.append("AND (? = A.CCODIGOEMPREHISTORICO OR ? = 0) ");
        query.append("AND A.CControleTransferenciaHistorico = 0 ");
        query.append("AND (((? = 0 AND ? = 0 ");
        query.append("AND A.CCodigoContaHistorico = ? ");
        query.append("AND A.COPCAHIS = ?) OR (? = 0 AND ? = 1 ");
        query.append("AND A.COPCAHIS = ?) OR (? = 1 AND ? = 0 ");
        query.append("AND A.CCodigoContaHistorico = ?) ");
        query.append("OR (? = 1 AND ? = 1)) ");
        query.append("AND (? = 0 OR (? = A.CCodigoEmpreHistorico)) ");
        query.append("AND (tipo_conta = 1 AND A.CDataHistorico = ?) ");
        query.append("AND (? = 1 OR (? = 2 AND A.ctipolanc = 0 AND ");
        query.append("A.COrigemCadastro = 'F') OR ? = 3) ");
        query.append("AND csaldofavorecido = 0) ");
        query.append("GROUP BY cnomefavorecido, ccodigofavorecido, ccodcatefavo, cnomecategoria ");


        try(PreparedStatement preparedStatement = Conexao.get(query))
        {
            // The selected row's category code goes into the first placeholder; the other 21
            // placeholders are filled as in the category query.
            setPreparedStatement(preparedStatement,
                    tb_categoria.getItem().getInteger(Mdl_Col_acategoria.ccodigocategoria));

            OmmegaLog.sql(preparedStatement);

            try(ResultSet resultSet = preparedStatement.executeQuery())
            {
                while(resultSet.next())
                {
                    // Each row keeps name, code, total and the payee's category code; the selected
                    // category name returned by the query is not stored.
                    Model model = new Model(Mdl_Tables.afavorecidos);

                    model.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_afavorecidos.cnomefavorecido,
                            Mdl_Col_afavorecidos.ccodigofavorecido,
                            Mdl_Col_afavorecidos.cvaltot,
                            Mdl_Col_afavorecidos. ccodcatefavo
                    });
                    tb_favorecido.add(model);
                }
            }
        }catch(SQLException ex)
        { MensagemConfirmacaoController.criar(getStage()).showAndWait(ex); }
    }

    private void imprimeRelatorioFluxoDeCaixa()
    {
        // LocalDate's ISO text is wrapped in single quotes, so the report gets a quoted yyyy-MM-dd
        // literal for both date bounds.
        String dataFluxoDetalhado = "'" + dataFluxoGlobal+ "'";

        Map<String, Object> parametros = new HashMap<>();
        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        // "Todas" in the account label means all accounts and is sent as 0. Any other label sends
        // the code of the account it shows.
        parametros.put("codConta", lb_conta.getValor().equals("Todas") ? 0 : conta);

        parametros.put("codOperador", operador );

        // The "Show" parameters carry the dd/MM/yyyy label text for display, while dataDe and
        // dataAte carry the quoted value for filtering.
        parametros.put("dataDeShow", lb_dataFluxo.getValor());
        parametros.put("dataAteShow", lb_dataFluxo.getValor());

        parametros.put("dataDe", dataFluxoDetalhado);
        parametros.put("dataAte", dataFluxoDetalhado);

        try {
            FuncaoRelatorio.visualizarPDF(stage, "FLU-Fluxo-Caixa", parametros);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
        }
    }

    private void imprimeResumoDetalhado()
    {
        // These calls rename shared enum constants, so the labels are set again before each prompt
        // in case other screens changed them.
        TipoBotao.CUSTOM_1.setTexto("Jato de tinta");
        TipoBotao.CUSTOM_2.setTexto("Não fiscal");

        TipoBotao tipoRelatorio = MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.INTERROGACAO)
                .showAndWait("Qual tipo de relatório deseja imprimir?", new TipoBotao[]{
                        TipoBotao.CUSTOM_1,
                        TipoBotao.CUSTOM_2,
                        TipoBotao.CANCELAR
                });

        OmmegaLog.debug(new Object[] {"dataFluxo", dataFluxoGlobal});

        // The parameter map is built even when the user cancels; no report opens unless a custom
        // option was picked.
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        parametros.put("dataFluxo", dataFluxoGlobal);
        parametros.put("dataFluxoShow", lb_dataFluxo.getValor());
        parametros.put("conta", lb_conta.getValor().equals("Todas") ? 0 : conta);

        parametros.put("operador", operador );
        // Balances are sent as Double text, so a balance of 1234.5 arrives as "1234.5".
        parametros.put("transferencia", lb_transferencias.getValor().toString());
        parametros.put("saldoAtual", lb_saldoAtual.getValor().toString());
        parametros.put("saldoAnterior", lb_saldoAnterior.getValor().toString());
        parametros.put("saldoAprazo", lb_saldoAPrazo.getValor().toString());

        // CANCELAR and any other choice match no case and end the method without a report.
        switch (tipoRelatorio)
        {
            case CUSTOM_1:
                try {
                    // CUSTOM_1 opens the FLU-Resumo layout, and CUSTOM_2 the non-fiscal detailed
                    // layout.
                    FuncaoRelatorio.visualizarPDF(getStage(), "FLU-Resumo", parametros);
                }
                catch (Exception e)
                {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
                }
                break;
            case CUSTOM_2:
                try {
                    FuncaoRelatorio.visualizarPDF(stage, "FLU-Resumo-Detalhado-Nao-Fiscal", parametros);
                }
                catch (Exception e)
                {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
                }
                break;
        }
    }

    private void imprimeResumoSimples()
    {
        TipoBotao.CUSTOM_1.setTexto("Jato de tinta");
        TipoBotao.CUSTOM_2.setTexto("Não fiscal");

        TipoBotao tipoRelatorio = MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.INTERROGACAO)
                .showAndWait("Qual tipo de relatório deseja imprimir?", new TipoBotao[]{
                        TipoBotao.CUSTOM_1,
                        TipoBotao.CUSTOM_2,
                        TipoBotao.CANCELAR
                });

        Map<String, Object> parametros = new HashMap<>();
        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        parametros.put("dataFluxo", dataFluxoGlobal);
        parametros.put("dataFluxoShow", lb_dataFluxo.getValor());
        parametros.put("conta", lb_conta.getValor().equals("Todas") ? 0 : conta);

        parametros.put("operador", operador );
        parametros.put("transferencia", lb_transferencias.getValor().toString());
        parametros.put("saldoAtual", lb_saldoAtual.getValor().toString());

        // Unlike the detailed summary, this report gets the visibility and launch-filter settings
        // instead of the opening and a-prazo balances.
        parametros.put("verFlu", Globais.getInteger(Glo.ver_flu));
        parametros.put("permiteVerContas", Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
        parametros.put("aceFlux", Globais.getInteger(Glo.ACE_FLUX));

        // As in the detailed summary, only the two custom choices open a report.
        switch (tipoRelatorio)
        {
            case CUSTOM_1:
                try {
                    FuncaoRelatorio.visualizarPDF(getStage(), "FLU-ResumoSimples", parametros);
                }
                catch (Exception e)
                {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
                }
                break;
            case CUSTOM_2:
                try {
                    FuncaoRelatorio.visualizarPDF(stage, "FLU-Resumo-Simples-Nao-Fiscal", parametros);
                }
                catch (Exception e)
                {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
                }

                break;
        }
    }

    /**
     * Stores the account text, day, operator and balances for the queries and reports, then opens
     * the window; a null account or date throws here before the window opens.
     */
    public void showAndWait(String conta, LocalDate dataFluxo, int operador, int tipo_conta, int tipo_lanc, Double saldoAnterior, Double saldoAtual)
    {
        lb_conta.setValor(conta);
        // The label reads "Todas" or the chosen account as "0007 - name"; the reports get that code.
        this.conta = conta.equals("Todas") ? 0 : Integer.parseInt(conta.split(" - ")[0]);
        // The unformatted date is kept for query binding and report parameters, while the label
        // below shows it as dd/MM/yyyy.
        dataFluxoGlobal = dataFluxo;
        lb_dataFluxo.setValor(dataFluxo.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        this.operador = operador;
        this.tipo_conta = tipo_conta;
        this.tipo_lanc = tipo_lanc;

        // Opening and current balances come from the caller and are passed to the reports
        // unchanged.
        lb_saldoAnterior.setValor(saldoAnterior);
        lb_saldoAtual.setValor(saldoAtual);

        // All fields are assigned before this call so any grid refresh or report during display
        // reads this call's context.
        super.showAndWait();
    }

    /**
     * Fills the 22 placeholders shared by the category and payee queries in their textual order;
     * adding or moving a placeholder in either query requires changing this sequence and the other
     * query to match.
     */
    private void setPreparedStatement(PreparedStatement statement, int primeiro_parametro) throws SQLException {

        int i = 1;
        statement.setObject(i ++, primeiro_parametro); //0 ou código da categoria filtrada
        statement.setObject(i ++, dataFluxoGlobal);
        // The company code goes in twice for the "matches or is 0" test.
        statement.setObject(i ++, Globais.getInteger(Glo.GCEMP));
        statement.setObject(i ++, Globais.getInteger(Glo.GCEMP));

        // Four slots for the branch where both visibility flags are 0: the flags, the default
        // account and the operator.
        statement.setObject(i ++, Globais.getInteger(Glo.ver_flu));
        statement.setObject(i ++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
        statement.setObject(i ++, Globais.getInteger(Glo.cta_padrao_front));
        statement.setObject(i ++, operador);

        // Three slots for the operator-only branch, then three for the account-only branch.
        statement.setObject(i ++, Globais.getInteger(Glo.ver_flu));
        statement.setObject(i ++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
        statement.setObject(i ++, operador);

        statement.setObject(i ++, Globais.getInteger(Glo.ver_flu));
        statement.setObject(i ++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));

        statement.setObject(i ++, Globais.getInteger(Glo.cta_padrao_front));

        // Both flags again for the branch that applies no account limit.
        statement.setObject(i ++, Globais.getInteger(Glo.ver_flu));
        statement.setObject(i ++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));

        // Second company test, again a match or 0.
        statement.setObject(i ++, Globais.getInteger(Glo.GCEMP));
        statement.setObject(i ++, Globais.getInteger(Glo.GCEMP));

        // The day bound by the repeated tipo_conta and date condition.
        statement.setObject(i ++, dataFluxoGlobal);

        // ACE_FLUX fills all three comparisons of the launch filter, so only one of the values 1,
        // 2 or 3 applies.
        statement.setObject(i ++, Globais.getInteger(Glo.ACE_FLUX));
        statement.setObject(i ++, Globais.getInteger(Glo.ACE_FLUX));
        statement.setObject(i, Globais.getInteger(Glo.ACE_FLUX));
    }
}
