/*
 * Shows a breakdown of a single day's cash flow. It has sales totals split into cash and term
 * sales, and category and payee tables for sales, receipt and manual entries, all read by SELECT
 * queries. showAndWait stores the day, the operator code and the account text before opening the
 * window, and every query filters on that stored day together with settings read from Globais.
 * iniciarTabelas binds the columns and registers a load method with each table; the sales category
 * loader also refreshes the summary labels, and selecting a sales category reloads the sales payee
 * table. Five history queries share one 21-placeholder filter filled by setPreparedStatement,
 * while the sales payee query binds the same values inline after a leading category code.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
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
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ResumoDetalhadoController extends Controller {

    /**
     * Sales category table; its selected row supplies the category code that the sales payee query
     * filters on.
     */
    @FXML
    private CustomTableView<Model> tb_categoriaLancamentosVendas;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosVendasNomeCategoria;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosVendasCodigo;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosVendasTipoCategoria;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosVendasTotal;

    /**
     * Receipt category table, loaded by atualizaTabelaCategoriaRecebimento; it has no selection
     * action, so picking a row here filters nothing.
     */
    @FXML
    private CustomTableView<Model> tb_categoriaLancamentosRecebimentos;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosRecebimentosNomeCategoria;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosRecebimentosCodigo;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosRecebimentosTipoCategoria;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosRecebimentosTotal;

    /**
     * Manual-entry category table, loaded by atualizaTabelaCategoriaManual; like the receipt
     * table, it has no selection action.
     */
    @FXML
    private CustomTableView<Model> tb_categoriaLancamentosManuais;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosManuaisNomeCategoria;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosManuaisCodigo;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosManuaisTipoCategoria;
    @FXML
    private TableColumn<Model, String> tb_categoriaLancamentosManuaisTotal;

    /**
     * Sales payee table; it stays empty until a row is selected in the sales category table.
     */
    @FXML
    private CustomTableView<Model> tb_favorecidoLancamentosVendas;
    @FXML
    private TableColumn<Model, String> tb_favorecidoLancamentosVendasNomeFavorecido;
    @FXML
    private TableColumn<Model, String> tb_favorecidoLancamentosVendasCodigo;
    @FXML
    private TableColumn<Model, String> tb_favorecidoLancamentosVendasTotal;

    /**
     * Receipt payee table, listing every matching payee for the day regardless of any category
     * selection.
     */
    @FXML
    private CustomTableView<Model> tb_favorecidosLancamentosRecebimentos;
    @FXML
    private TableColumn<Model, String> tb_favorecidosLancamentosRecebimentosNomeFavorecido;
    @FXML
    private TableColumn<Model, String> tb_favorecidosLancamentosRecebimentosCodigo;
    @FXML
    private TableColumn<Model, String> tb_favorecidosLancamentosRecebimentosTotal;

    /**
     * Manual-entry payee table, also unfiltered by category selection.
     */
    @FXML
    private CustomTableView<Model> tb_favorecidosLancamentosManuais;
    @FXML
    private TableColumn<Model, String> tb_favorecidosLancamentosManuaisNomeFavorecido;
    @FXML
    private TableColumn<Model, String> tb_favorecidosLancamentosManuaisCodigo;
    @FXML
    private TableColumn<Model, String> tb_favorecidosLancamentosManuaisTotal;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Credit, debit and result labels, written only by atualizaTabelaCategoriaVenda from the
     * per-type sums of its rows.
     */
    @FXML
    private LabelValor<Double> lb_creditos;
    @FXML
    private LabelValor<Double> lb_debitos;
    @FXML
    private LabelValor<Double> lb_resultados;
    /**
     * Sales labels filled by atualizaLabels; subtotal and total are derived from the cash and term
     * values after both queries run.
     */
    @FXML
    private LabelValor<Double> lb_vendaAVista;
    @FXML
    private LabelValor<Double> lb_devolucoes;
    @FXML
    private LabelValor<Double> lb_entradaPrazo;
    @FXML
    private LabelValor<Double> lb_subtotal;
    @FXML
    private LabelValor<Double> lb_saldoAPrazo;
    @FXML
    private LabelValor<Double> lb_totalVendas;
    /**
     * Account text and formatted day, both set only by showAndWait.
     */
    @FXML
    private LabelValor<String> lb_conta;
    @FXML
    private LabelValor<String> lb_resumoCaixaDia;
    /**
     * Per-section totals, each the sum of the Total column of its category table after a load.
     */
    @FXML
    private LabelValor<Double> lb_lancamentoVendas;
    @FXML
    private LabelValor<Double> lb_lancamentoRecebimento;
    @FXML
    private LabelValor<Double> lb_lancamentoManuais;

    /**
     * The one day every query filters on; it stays null until showAndWait assigns it, so loaders
     * must not run before that.
     */
    LocalDate dataFluxoGlobal;
    /**
     * Operator code bound to A.COPCAHIS in the account-visibility branches where ver_flu is 0; it
     * keeps 0 until showAndWait sets it.
     */
    int operador = 0;
    int tipo_conta = 0;
    int tipo_lanc = 0;

    /**
     * Only sets the window title; data loading is left to the table load methods.
     */
    @Override
    public void init() {
        setTitulo("Resumo Detalhado");
    }

    @Override
    protected void iniciarBotoes() {
        // The exit button closes the window, and F12 or Escape trigger the same action.
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * Seeds every Double label with 0 so the getValor() additions in the loaders and
     * atualizaLabels have a number to start from, even when a query fails before writing its
     * label.
     */
    @Override
    protected void iniciarComponentes() {
        lb_conta.setValor("");
        lb_creditos.setValor(0d);
        lb_debitos.setValor(0d);
        lb_devolucoes.setValor(0d);
        lb_entradaPrazo.setValor(0d);
        lb_lancamentoManuais.setValor(0d);
        lb_lancamentoRecebimento.setValor(0d);
        lb_lancamentoVendas.setValor(0d);
        lb_resultados.setValor(0d);
        lb_resumoCaixaDia.setValor("");
        lb_saldoAPrazo.setValor(0d);
        lb_subtotal.setValor(0d);
        lb_totalVendas.setValor(0d);
        lb_vendaAVista.setValor(0d);
    }

    @Override
    protected void iniciarTabelas() {
        // The Total column shows csaldocategoria, which each category query fills with the credit
        // sum for type 'C' categories and the debit sum for all others.
        CustomTableView.setCol(tb_categoriaLancamentosVendasNomeCategoria, Mdl_Col_acategoria.cnomecategoria);
        CustomTableView.setCol(tb_categoriaLancamentosVendasCodigo, Mdl_Col_acategoria.ccodigocategoria);
        CustomTableView.setCol(tb_categoriaLancamentosVendasTipoCategoria, Mdl_Col_acategoria.ctipocategoria);
        CustomTableView.setCol(tb_categoriaLancamentosVendasTotal, Mdl_Col_acategoria.csaldocategoria);
        // Registers the loader with the table, and makes a category selection reload the sales
        // payee table through atualizaTabelaFavorecidosVenda.
        tb_categoriaLancamentosVendas.set(this::atualizaTabelaCategoriaVenda);
        tb_categoriaLancamentosVendas.setAcaoSelecionarItem(this::atualizaTabelaFavorecidosVenda);

        // The receipt and manual category tables use the same four columns as the sales table but
        // get no selection action.
        CustomTableView.setCol(tb_categoriaLancamentosRecebimentosNomeCategoria, Mdl_Col_acategoria.cnomecategoria);
        CustomTableView.setCol(tb_categoriaLancamentosRecebimentosCodigo, Mdl_Col_acategoria.ccodigocategoria);
        CustomTableView.setCol(tb_categoriaLancamentosRecebimentosTipoCategoria, Mdl_Col_acategoria.ctipocategoria);
        CustomTableView.setCol(tb_categoriaLancamentosRecebimentosTotal, Mdl_Col_acategoria.csaldocategoria);
        tb_categoriaLancamentosRecebimentos.set(this::atualizaTabelaCategoriaRecebimento);

        CustomTableView.setCol(tb_categoriaLancamentosManuaisNomeCategoria, Mdl_Col_acategoria.cnomecategoria);
        CustomTableView.setCol(tb_categoriaLancamentosManuaisCodigo, Mdl_Col_acategoria.ccodigocategoria);
        CustomTableView.setCol(tb_categoriaLancamentosManuaisTipoCategoria, Mdl_Col_acategoria.ctipocategoria);
        CustomTableView.setCol(tb_categoriaLancamentosManuaisTotal, Mdl_Col_acategoria.csaldocategoria);
        tb_categoriaLancamentosManuais.set(this::atualizaTabelaCategoriaManual);

        // Payee tables show cvaltot as their Total, computed in each payee query as the credit sum
        // when positive and the debit sum otherwise.
        CustomTableView.setCol(tb_favorecidoLancamentosVendasNomeFavorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_favorecidoLancamentosVendasCodigo, Mdl_Col_afavorecidos.ccodigofavorecido);
        CustomTableView.setCol(tb_favorecidoLancamentosVendasTotal, Mdl_Col_afavorecidos.cvaltot);
        tb_favorecidoLancamentosVendas.set(this::atualizaTabelaFavorecidosVenda);

        CustomTableView.setCol(tb_favorecidosLancamentosRecebimentosNomeFavorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_favorecidosLancamentosRecebimentosCodigo, Mdl_Col_afavorecidos.ccodigofavorecido);
        CustomTableView.setCol(tb_favorecidosLancamentosRecebimentosTotal, Mdl_Col_afavorecidos.cvaltot);
        tb_favorecidosLancamentosRecebimentos.set(this::atualizaTabelaFavorecidosRecebimento);


        CustomTableView.setCol(tb_favorecidosLancamentosManuaisNomeFavorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_favorecidosLancamentosManuaisCodigo, Mdl_Col_afavorecidos.ccodigofavorecido);
        CustomTableView.setCol(tb_favorecidosLancamentosManuaisTotal, Mdl_Col_afavorecidos.cvaltot);
        tb_favorecidosLancamentosManuais.set(this::atualizaTabelaFavorecidosManual);
    }

    /**
     * Runs two aggregate queries over asaidas for the stored day, one for term sales and one for
     * cash sales, then derives the subtotal and total labels. It is called at the start of each
     * sales category load.
     */
    private void atualizaLabels() {
        StringBuilder queryAprazo = new StringBuilder();
        // coluna1 is the term total minus its entry amounts, going to lb_saldoAPrazo, and coluna2
        // is the entry sum, going to lb_entradaPrazo.
        queryAprazo.append("SELECT (sum(ctotsaidas) - sum(centsaidas)) AS coluna1,").append("\n");
        queryAprazo.append("sum(centsaidas) AS coluna2").append("\n");
        queryAprazo.append("FROM asaidas").append("\n");
        queryAprazo.append("INNER JOIN tnaturezaoperacao ON i_asa_codigo_tna = i_tna_codigo_operacao").append("\n");
        queryAprazo.append("WHERE ctranatureza = 'SIM'").append("\n");
        // Rows marked 'P' feed the term labels; the second query uses 'V' rows for the cash label.
        queryAprazo.append("AND caviaprsaidas = 'P'").append("\n");
        queryAprazo.append("AND ctessaidas = 'S'").append("\n");
        // Both bounds receive dataFluxoGlobal, so the range covers one stored day.
        queryAprazo.append("AND cemisaidas >= ? AND cemisaidas <= ?").append("\n");
        // The company code is bound twice; when it is 0 the second comparison holds, so rows from
        // every company pass.
        queryAprazo.append("AND (? = cempresasaidas OR 0 = ?)").append("\n");
        queryAprazo.append("AND (1 = 1 OR copcsaidas = ?)").append("\n");

        try (
                PreparedStatement statement = Conexao.get(queryAprazo);) {
            // Five placeholders, bound in order: day, day, company, company, operator.
            int i = 1;
            statement.setObject(i++, dataFluxoGlobal);
            statement.setObject(i++, dataFluxoGlobal);
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, operador);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                // An aggregate without GROUP BY returns one row even on an empty day, and SUM over
                // no rows is SQL NULL, which getDouble reads as 0, so both labels become 0 when
                // nothing matches.
                if (resultSet.next()) {
                    lb_saldoAPrazo.setValor(resultSet.getDouble(1));
                    lb_entradaPrazo.setValor(resultSet.getDouble(2));
                }
            }

        } catch (SQLException ex) {
            // After an error the term labels keep their previous values, and the cash query below
            // still runs.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        StringBuilder queryAvista = new StringBuilder();
        queryAvista.append("SELECT sum(ctotsaidas) AS coluna1").append("\n");
        queryAvista.append("FROM asaidas").append("\n");
        queryAvista.append("INNER JOIN tnaturezaoperacao ON i_asa_codigo_tna = i_tna_codigo_operacao").append("\n");
        queryAvista.append("WHERE ctranatureza = 'SIM'").append("\n");
        queryAvista.append("AND caviaprsaidas = 'V'").append("\n");
        queryAvista.append("AND ctessaidas ='S'").append("\n");
        queryAvista.append("AND cemisaidas >= ? AND cemisaidas <= ?").append("\n");
        queryAvista.append("AND (? = cempresasaidas OR 0 = ?)").append("\n");
        queryAvista.append("AND (1 = 1 OR copcsaidas = ?)").append("\n");

        try (
                PreparedStatement statement = Conexao.get(queryAvista);) {
            int i = 1;
            statement.setObject(i++, dataFluxoGlobal);
            statement.setObject(i++, dataFluxoGlobal);
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, operador);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // Same NULL rule: a day with no cash sales sets this label to 0.
                    lb_vendaAVista.setValor(resultSet.getDouble(1));
                }
            }

        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // For example, cash 100 and term entries 30 give a subtotal of 130.
        lb_subtotal.setValor(lb_vendaAVista.getValor() + lb_entradaPrazo.getValor());
        // Continuing the example, a remaining term balance of 70 gives a total of 200, which
        // equals cash sales plus the full term total, since entries plus the remaining balance
        // make up the term total.
        lb_totalVendas.setValor(lb_subtotal.getValor() + lb_saldoAPrazo.getValor());
    }

    private void atualizaTabelaCategoriaVenda() {
        // The sales summary labels are recomputed on every reload of this table. lb_creditos,
        // lb_debitos, lb_resultados and lb_lancamentoVendas are zeroed here and then accumulated
        // over the loaded rows.
        atualizaLabels();
        tb_categoriaLancamentosVendas.clear();
        lb_creditos.setValor(0d);
        lb_debitos.setValor(0d);
        lb_resultados.setValor(0d);
        lb_lancamentoVendas.setValor(0d);
        StringBuilder query = new StringBuilder();
        query.append("SELECT B.cnomecategoria, B.ccodigocategoria, B.ctipocategoria,").append("\n");
        // One row per category carries its total in csaldocategoria, picking credits or debits by
        // category type.
        query.append("CASE WHEN B.ctipocategoria = 'C' THEN sum(A.cvalorcreditohistorico) ELSE sum(A.cvalordebitohistorico) END AS csaldocategoria,")
                .append("\n");
        // Per-type sums are aliased into the cvalordezembro and cvalornovembro columns so the
        // Model can hold them; each is NULL for rows of the other type.
        query.append("CASE WHEN B.ctipocategoria = 'C' THEN sum(A.cvalorcreditohistorico) END AS cvalordezembro,").append("\n");
        query.append("CASE WHEN B.ctipocategoria = 'D' THEN sum(A.cvalordebitohistorico) END AS cvalornovembro").append("\n");
        // acategoria and afavorecidos are comma-joined, and their join conditions come in the
        // first two WHERE lines.
        query.append("FROM AHcontas A JOIN acontas C ON A.CCodigoContaHistorico = C.CCodigoConta").append("\n");
        query.append("LEFT OUTER JOIN asaidas E ON A.CIdeSaiVenHist = E.CIdeSaidas, acategoria B, afavorecidos D").append("\n");
        query.append("WHERE B.ccodigocategoria = A.ccodigocategoriahistorico").append("\n");
        query.append("AND D.ccodigofavorecido = A.ccodigofavorecidohistorico").append("\n");
        // Only categories with CParticipaResultadosCategoria set to 1 are counted.
        query.append("AND B.CParticipaResultadosCategoria = 1").append("\n");
        query.append("AND A.cdatahistorico = ?").append("\n");
        query.append("AND (? = A.ccodigoemprehistorico OR ? = 0)").append("\n");
        // History rows with a nonzero transfer control are left out.
        query.append("AND A.CControleTransferenciaHistorico = 0").append("\n");
        query.append("AND C.tipo_conta = 1").append("\n");
        // Account-visibility matrix keyed by ver_flu and i_par_permite_ver_todas_contas. With both
        // 0, the default account and operator must match; ver_flu 0 with permission 1 matches the
        // operator only; ver_flu 1 with permission 0 matches the default account only; both 1
        // matches everything. Any other flag value matches no branch, so the query returns no
        // rows.
        query.append("AND (((? = 0 AND ? = 0 AND A.CCodigoContaHistorico = ? AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 0 AND ? = 1 AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 0 AND A.CCodigoContaHistorico = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 1))").append("\n");
        query.append("AND (? = 0 OR (? = A.CCodigoEmpreHistorico)) AND (tipo_conta = 1 AND A.CDataHistorico = ?)").append("\n");
        // ACE_FLUX 1 or 3 lets all entries through, while 2 keeps only rows with ctipolanc 0 and
        // origin 'F'. Any other value returns no rows.
        query.append("AND (? = 1 OR (? = 2 AND A.ctipolanc = 0 AND A.COrigemCadastro= 'F') OR ? = 3)").append("\n");
        query.append("AND csaldofavorecido = 0)").append("\n");
        // Grouping yields one row per category, so the table cannot list a category twice for the
        // day.
        query.append("GROUP BY B.ccodigocategoria, B.cnomecategoria, B.ctipocategoria").append("\n");
        try (PreparedStatement statement = Conexao.get(query)) {
            // Binds the 21 shared filter values in placeholder order.
            setPreparedStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row becomes an acategoria Model holding the three descriptive columns,
                    // the chosen total and both per-type sums.
                    Model model = new Model(Mdl_Tables.acategoria);
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_acategoria.cnomecategoria, Mdl_Col_acategoria.ccodigocategoria,
                            Mdl_Col_acategoria.ctipocategoria, Mdl_Col_acategoria.csaldocategoria,
                            Mdl_Col_acategoria.cvalornovembro, Mdl_Col_acategoria.cvalordezembro});
                    tb_categoriaLancamentosVendas.add(model);
                    // Debit amounts are stored positive, so the result is credits minus debits. For
                    // example, credits 500 and debits 200 give a result of 300. A NULL credit or
                    // debit column is read through getDouble, as the row falls on one side only.
                    lb_creditos.setValor(lb_creditos.getValor() + model.getDouble(Mdl_Col_acategoria.cvalordezembro));
                    lb_debitos.setValor(lb_debitos.getValor() + model.getDouble(Mdl_Col_acategoria.cvalornovembro));
                    lb_resultados.setValor(lb_creditos.getValor() - lb_debitos.getValor());
                    // Adds the chosen total regardless of type, so a 'C' row of 500 and a 'D' row
                    // of 200 bring this label to 700, not the net 300.
                    lb_lancamentoVendas.setValor(lb_lancamentoVendas.getValor() + model.getDouble(Mdl_Col_acategoria.csaldocategoria));
                }
            }
        } catch (SQLException ex) {
            // Rows and label sums gathered before the failure stay on screen.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Loads the receipt categories for the day with the shared filter and sums their totals into
     * lb_lancamentoRecebimento.
     */
    private void atualizaTabelaCategoriaRecebimento() {
        tb_categoriaLancamentosRecebimentos.clear();
        lb_lancamentoRecebimento.setValor(0d);
        StringBuilder query = new StringBuilder();
        query.append("SELECT B.cnomecategoria, B.ccodigocategoria, B.ctipocategoria,").append("\n");
        query.append("CASE WHEN B.ctipocategoria = 'C' THEN sum(A.cvalorcreditohistorico) ELSE sum(A.cvalordebitohistorico) END AS csaldocategoria")
                .append("\n");
        query.append("FROM AHcontas A").append("\n");
        query.append("JOIN acontas C ON A.CCodigoContaHistorico = C.CCodigoConta").append("\n");
        // Payees are inner-joined, so history rows without a matching payee are dropped before
        // grouping.
        query.append("INNER JOIN afavorecidos D ON CCodigoFavorecido = CCodigoFavorecidoHistorico").append("\n");
        query.append("LEFT OUTER JOIN asaidas E ON A.CIdeSaiVenHist = E.CIdeSaidas, acategoria B").append("\n");
        query.append("WHERE B.ccodigocategoria = A.ccodigocategoriahistorico").append("\n");
        query.append("AND B.CParticipaResultadosCategoria = 1").append("\n");
        query.append("AND A.cdatahistorico = ?").append("\n");
        query.append("AND (? = A.ccodigoemprehistorico OR ? = 0)").append("\n");
        query.append("AND A.CControleTransferenciaHistorico = 0").append("\n");
        query.append("AND C.tipo_conta = 1").append("\n");
        query.append("AND (((? = 0 AND ? = 0 AND A.CCodigoContaHistorico = ? AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 0 AND ? = 1 AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 0 AND A.CCodigoContaHistorico = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 1))").append("\n");
        query.append("AND (? = 0 OR (? = A.CCodigoEmpreHistorico))").append("\n");
        query.append("AND (tipo_conta = 1 AND A.CDataHistorico = ?)").append("\n");
        query.append("AND (? = 1 OR (? = 2 AND A.ctipolanc = 0 AND A.COrigemCadastro= 'F') OR ? = 3)").append("\n");
        query.append("AND csaldofavorecido = 0)").append("\n");
        // Only payees with CBroRece equal to 1 count as receipts.
        query.append("AND (d.CBroRece = 1)").append("\n");
        // History rows with a zero cidedupvenhist are excluded.
        query.append("AND cidedupvenhist <> 0").append("\n");
        query.append("GROUP BY B.ccodigocategoria, B.cnomecategoria, B.ctipocategoria").append("\n");

        try (PreparedStatement statement = Conexao.get(query);) {
            setPreparedStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.acategoria);
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_acategoria.cnomecategoria, Mdl_Col_acategoria.ccodigocategoria,
                            Mdl_Col_acategoria.ctipocategoria, Mdl_Col_acategoria.csaldocategoria});
                    tb_categoriaLancamentosRecebimentos.add(model);
                    // This accumulates onto the label's current value in the same way as the sales
                    // total. It is zeroed at the start of each load.
                    lb_lancamentoRecebimento.setValor(lb_lancamentoRecebimento.getValor() + model.getDouble(Mdl_Col_acategoria.csaldocategoria));

                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Loads the manual-entry categories with the shared filter and sums their totals into
     * lb_lancamentoManuais.
     */
    private void atualizaTabelaCategoriaManual() {
        tb_categoriaLancamentosManuais.clear();
        lb_lancamentoManuais.setValor(0d);
        StringBuilder query = new StringBuilder();
        query.append("SELECT B.cnomecategoria, B.ccodigocategoria, B.ctipocategoria,").append("\n");
        query.append("CASE WHEN B.ctipocategoria = 'C' THEN sum(A.cvalorcreditohistorico) ELSE sum(A.cvalordebitohistorico) END AS csaldocategoria")
                .append("\n");
        query.append("FROM AHcontas A").append("\n");
        query.append("JOIN acontas C ON A.CCodigoContaHistorico = C.CCodigoConta").append("\n");
        query.append("INNER JOIN afavorecidos D ON CCodigoFavorecido = CCodigoFavorecidoHistorico").append("\n");
        query.append("LEFT OUTER JOIN asaidas E ON A.CIdeSaiVenHist = E.CIdeSaidas, acategoria B").append("\n");
        query.append("WHERE B.ccodigocategoria = A.ccodigocategoriahistorico").append("\n");
        query.append("AND B.CParticipaResultadosCategoria = 1").append("\n");
        query.append("AND A.cdatahistorico = ?").append("\n");
        query.append("AND (? = A.ccodigoemprehistorico OR ? = 0)").append("\n");
        query.append("AND A.CControleTransferenciaHistorico = 0 AND C.tipo_conta = 1").append("\n");
        query.append("AND (((? = 0 AND ? = 0 AND A.CCodigoContaHistorico = ? AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 0 AND ? = 1 AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 0 AND A.CCodigoContaHistorico = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 1))").append("\n");
        query.append("AND (? = 0 OR (? = A.CCodigoEmpreHistorico))").append("\n");
        query.append("AND (tipo_conta = 1 AND A.CDataHistorico = ?)").append("\n");
        query.append("AND (? = 1 OR (? = 2 AND A.ctipolanc = 0 AND A.COrigemCadastro= 'F') OR ? = 3) AND csaldofavorecido = 0)").append("\n");
        // coalesce turns a NULL flag into 0, so a payee with CBroRece NULL and cbrovenda 0 is
        // kept, while one with either flag nonzero is left out of this table.
        query.append("AND (coalesce(d.CBroRece, 0) = 0 AND coalesce(d.cbrovenda, 0) = 0)").append("\n");
        query.append("GROUP BY B.ccodigocategoria, B.cnomecategoria, B.ctipocategoria").append("\n");

        try (PreparedStatement statement = Conexao.get(query);) {
            setPreparedStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.acategoria);
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_acategoria.cnomecategoria, Mdl_Col_acategoria.ccodigocategoria,
                            Mdl_Col_acategoria.ctipocategoria, Mdl_Col_acategoria.csaldocategoria});
                    tb_categoriaLancamentosManuais.add(model);
                    // The section total is the running sum of each category's chosen credit or
                    // debit total.
                    lb_lancamentoManuais.setValor(lb_lancamentoManuais.getValor() + model.getDouble(Mdl_Col_acategoria.csaldocategoria));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Lists the payees for the category selected in the sales table and is also registered as that
     * table's own load action.
     */
    private void atualizaTabelaFavorecidosVenda() {
        tb_favorecidoLancamentosVendas.clear();
        // With no category selected, the cleared table stays empty and no query runs.
        if (tb_categoriaLancamentosVendas.getItem() == null) {
            return;
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT cnomefavorecido, ccodigofavorecido, ");
        // For example, credits 50 and debits 80 give cvaltot 50. Credits 0 and debits 80 give 80.
        // A NULL credit sum also falls to the ELSE branch.
        query.append("CASE WHEN sum(cvalorcreditohistorico) > 0 THEN sum(cvalorcreditohistorico) ");
        query.append("ELSE sum(cvalordebitohistorico) END AS cvaltot, ccodcatefavo, cnomecategoria ");
        query.append("FROM AHcontas A JOIN acontas D ON A.CCodigoContaHistorico = D.CCodigoConta ");
        query.append("LEFT OUTER JOIN asaidas E ON A.CIdeSaiVenHist = E.CIdeSaidas, afavorecidos B, acategoria C ");
        query.append("WHERE D.tipo_conta = 1 AND C.CParticipaResultadosCategoria = 1 ");
        // The category filter compares the payee's own ccodcatefavo with the selected category
        // code.
        query.append("AND C.ccodigocategoria = A.ccodigocategoriahistorico AND B.ccodcatefavo = ? ");
        query.append("AND B.ccodigofavorecido = A.CCodigoFavorecidoHistorico AND A.cdatahistorico = ? ");
        query.append("AND (? = A.ccodigoemprehistorico OR ? = 0) ");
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
        query.append("A.COrigemCadastro= 'F') OR ? = 3) ");
        query.append("AND csaldofavorecido = 0) ");
        // Grouping gives one row per payee and category pair.
        query.append("GROUP BY cnomefavorecido, ccodigofavorecido, ccodcatefavo, cnomecategoria ");

        try (PreparedStatement statement = Conexao.get(query);) {
            int i = 1;
            // The leading category code shifts the filter by one position, so this query binds its
            // 22 values inline. The rest follow the same order as setPreparedStatement.
            statement.setObject(i++, tb_categoriaLancamentosVendas.getItem().getInteger(Mdl_Col_acategoria.ccodigocategoria));
            statement.setObject(i++, dataFluxoGlobal);
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, Globais.getInteger(Glo.ver_flu));
            statement.setObject(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            statement.setObject(i++, Globais.getInteger(Glo.cta_padrao_front));
            statement.setObject(i++, operador);
            statement.setObject(i++, Globais.getInteger(Glo.ver_flu));
            statement.setObject(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            statement.setObject(i++, operador);
            statement.setObject(i++, Globais.getInteger(Glo.ver_flu));
            statement.setObject(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            statement.setObject(i++, Globais.getInteger(Glo.cta_padrao_front));
            statement.setObject(i++, Globais.getInteger(Glo.ver_flu));
            statement.setObject(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, dataFluxoGlobal);
            statement.setObject(i++, Globais.getInteger(Glo.ACE_FLUX));
            statement.setObject(i++, Globais.getInteger(Glo.ACE_FLUX));
            statement.setObject(i++, Globais.getInteger(Glo.ACE_FLUX));
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.afavorecidos);
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_afavorecidos.cnomefavorecido, Mdl_Col_afavorecidos.ccodigofavorecido,
                            Mdl_Col_afavorecidos.cvaltot, Mdl_Col_afavorecidos.ccodcatefavo});
                    tb_favorecidoLancamentosVendas.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Lists every receipt payee for the day, applying the same payee flag and duplicate-id rules
     * as the receipt category query.
     */
    private void atualizaTabelaFavorecidosRecebimento() {

    tb_favorecidosLancamentosRecebimentos.clear();
    StringBuilder query = new StringBuilder();
        query.append("SELECT B.cnomefavorecido, B.ccodigofavorecido,").append("\n");
        query.append("CASE WHEN sum(A.cvalorcreditohistorico) > 0 THEN sum(A.cvalorcreditohistorico) else sum(A.cvalordebitohistorico) END AS cvaltot,").append("\n");
        query.append("B.ccodcatefavo, C.CNomeCategoria").append("\n");
        query.append("FROM AHcontas A").append("\n");
        query.append("JOIN acontas D ON A.CCodigoContaHistorico = D.CCodigoConta").append("\n");
        query.append("LEFT OUTER JOIN asaidas E ON A.CIdeSaiVenHist = E.CIdeSaidas, afavorecidos B, acategoria C").append("\n");
        query.append("WHERE D.tipo_conta = 1").append("\n");
        query.append("AND C.CParticipaResultadosCategoria = 1").append("\n");
        query.append("AND C.ccodigocategoria = A.ccodigocategoriahistorico").append("\n");
        query.append("AND B.ccodigofavorecido = A.CCodigoFavorecidoHistorico").append("\n");
        query.append("AND A.cdatahistorico = ?").append("\n");
        query.append("AND (? = A.ccodigoemprehistorico OR ? = 0)").append("\n");
        query.append("AND A.CControleTransferenciaHistorico = 0").append("\n");
        query.append("AND (((? = 0 AND ? = 0 AND A.CCodigoContaHistorico = ? AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 0 AND ? = 1 AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 0 AND A.CCodigoContaHistorico = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 1))").append("\n");
        query.append("AND (? = 0 OR (? = A.CCodigoEmpreHistorico))").append("\n");
        query.append("AND (tipo_conta = 1 AND A.CDataHistorico = ?)").append("\n");
        query.append("AND (? = 1 OR (? = 2 AND A.ctipolanc = 0 AND A.COrigemCadastro= 'F') OR ? = 3)").append("\n");
        query.append("AND csaldofavorecido = 0)").append("\n");
        // The flag is read from the payee table, aliased B here.
        query.append("AND (b.CBroRece = 1)").append("\n");
        query.append("AND cidedupvenhist <> 0").append("\n");
        query.append("GROUP BY B.ccodigofavorecido, B.cnomefavorecido, B.ccodcatefavo, C.CNomeCategoria").append("\n");

    try (
            PreparedStatement statement = Conexao.get(query);) {
        // This query's 21 placeholders follow the shared order, so the common binder fills them.
        setPreparedStatement(statement);
        OmmegaLog.sql(statement);
        try (ResultSet resultSet = statement.executeQuery();) {
            while (resultSet.next()) {
                Model model = new Model(Mdl_Tables.afavorecidos);
                model.put(resultSet, new Mdl_Col[]{Mdl_Col_afavorecidos.cnomefavorecido, Mdl_Col_afavorecidos.ccodigofavorecido,
                    Mdl_Col_afavorecidos.cvaltot, Mdl_Col_afavorecidos.ccodcatefavo});
                    tb_favorecidosLancamentosRecebimentos.add(model);
                }
            }
        } catch (SQLException ex) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Lists every manual-entry payee for the day, using the same NULL-as-0 flag rule as the manual
     * category query.
     */
    private void atualizaTabelaFavorecidosManual() {
        tb_favorecidosLancamentosManuais.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT B.cnomefavorecido, B.ccodigofavorecido,").append("\n");
        query.append("CASE WHEN sum(A.cvalorcreditohistorico) > 0 THEN sum(A.cvalorcreditohistorico) ELSE sum(A.cvalordebitohistorico) END AS cvaltot,").append("\n");
        query.append("B.ccodcatefavo, C.CNomeCategoria").append("\n");
        query.append("FROM AHcontas A").append("\n");
        query.append("JOIN acontas D ON A.CCodigoContaHistorico = D.CCodigoConta").append("\n");
        query.append("LEFT OUTER JOIN asaidas E ON A.CIdeSaiVenHist = E.CIdeSaidas, afavorecidos B, acategoria C").append("\n");
        query.append("WHERE D.tipo_conta = 1").append("\n");
        query.append("AND C.CParticipaResultadosCategoria = 1").append("\n");
        query.append("AND C.ccodigocategoria = A.ccodigocategoriahistorico").append("\n");
        query.append("AND B.ccodigofavorecido = A.CCodigoFavorecidoHistorico").append("\n");
        query.append("AND A.cdatahistorico = ?").append("\n");
        query.append("AND (? = A.ccodigoemprehistorico OR ? = 0)").append("\n");
        query.append("AND A.CControleTransferenciaHistorico = 0").append("\n");
        query.append("AND (((? = 0 AND ? = 0 AND A.CCodigoContaHistorico = ? AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 0 AND ? = 1 AND A.COPCAHIS = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 0 AND A.CCodigoContaHistorico = ?)").append("\n");
        query.append("OR (? = 1 AND ? = 1))").append("\n");
        query.append("AND (? = 0 OR (? = A.CCodigoEmpreHistorico))").append("\n");
        query.append("AND (tipo_conta = 1 AND A.CDataHistorico = ?)").append("\n");
        query.append("AND (? = 1 OR (? = 2 AND A.ctipolanc = 0 AND A.COrigemCadastro= 'F') OR ? = 3) AND csaldofavorecido = 0)").append("\n");
        // A payee with either flag nonzero is excluded here, mirroring the manual category query.
        query.append("AND (coalesce(B.CBroRece, 0) = 0 AND coalesce(B.cbrovenda, 0) = 0)").append("\n");
        query.append("GROUP BY B.ccodigofavorecido, B.cnomefavorecido, B.ccodcatefavo, C.CNomeCategoria").append("\n");
        try (PreparedStatement statement = Conexao.get(query);) {
            // Binds the same 21 values in the shared order.
            setPreparedStatement(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.afavorecidos);
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_afavorecidos.cnomefavorecido, Mdl_Col_afavorecidos.ccodigofavorecido,
                            Mdl_Col_afavorecidos.cvaltot, Mdl_Col_afavorecidos.ccodcatefavo});
                    tb_favorecidosLancamentosManuais.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Binds the 21 values shared by five history queries: day, company twice, then the
     * account-visibility matrix (flags, default account, operator), company twice, day, and the
     * ACE_FLUX value three times. Every one of those queries must keep its placeholders in exactly
     * this order; an added or removed placeholder shifts every later value.
     */
    private void setPreparedStatement(PreparedStatement statement) throws SQLException {
        int i = 1;
        statement.setObject(i++, dataFluxoGlobal);
        statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
        statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
        statement.setObject(i++, Globais.getInteger(Glo.ver_flu));
        statement.setObject(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
        statement.setObject(i++, Globais.getInteger(Glo.cta_padrao_front));
        statement.setObject(i++, operador);
        statement.setObject(i++, Globais.getInteger(Glo.ver_flu));
        statement.setObject(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
        statement.setObject(i++, operador);
        statement.setObject(i++, Globais.getInteger(Glo.ver_flu));
        statement.setObject(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
        statement.setObject(i++, Globais.getInteger(Glo.cta_padrao_front));
        statement.setObject(i++, Globais.getInteger(Glo.ver_flu));
        statement.setObject(i++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
        statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
        statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
        statement.setObject(i++, dataFluxoGlobal);
        statement.setObject(i++, Globais.getInteger(Glo.ACE_FLUX));
        statement.setObject(i++, Globais.getInteger(Glo.ACE_FLUX));
        statement.setObject(i++, Globais.getInteger(Glo.ACE_FLUX));
    }

    /**
     * Stores the account text, day, operator and the two type codes, then opens the window.
     * dataFluxo is formatted directly, so a null day throws before the window opens.
     */
    public void showAndWait(String conta, LocalDate dataFluxo, int operador, int tipo_conta, int tipo_lanc) {
        lb_conta.setValor(conta);
        dataFluxoGlobal = dataFluxo;
        // The day is shown as a two-digit day, two-digit month and four-digit year separated by
        // slashes.
        lb_resumoCaixaDia.setValor(dataFluxo.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        this.operador = operador;
        this.tipo_conta = tipo_conta;
        this.tipo_lanc = tipo_lanc;
        // Called last so the fields read by the loaders are set before the window is shown.
        super.showAndWait();
    }

}
