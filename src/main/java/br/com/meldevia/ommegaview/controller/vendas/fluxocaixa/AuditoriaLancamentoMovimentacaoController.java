/*
 * Shows an audit of one day's cash flow. One table lists that day's account-history entries. A
 * second table lists per-sale and per-installment rows from a temporary table, RESULTADO, which is
 * rebuilt for the day. Labels show the totals and a coloured status line that compares the two
 * sides. showAndWait(LocalDate) stores the date and rebuilds RESULTADO before the window opens.
 * Each table loader fills its table and then calls carrega_status, which runs calcular to refresh
 * the shared Loc_ totals, lets display write them to the labels, and then sets the status message.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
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
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class AuditoriaLancamentoMovimentacaoController extends Controller {

    //<editor-fold defaultstate="collapsed" desc="Atributos Locais">
    @FXML private CustomTableView<Model> tb_List;
    @FXML private TableColumn<Model, String> tb_List_col_AHC_IDHISTORICO;
    @FXML private TableColumn<Model, String> tb_List_col_AFA_CCodigoFavorecido;
    @FXML private TableColumn<Model, String> tb_List_col_AFA_CNomeFavorecido;

    @FXML private TableColumn<Model, String> tb_List_col_AHC_CDescricaoHistorico;
    @FXML private TableColumn<Model, String> tb_List_col_AHC_CValorCreditoHistorico;
    @FXML private TableColumn<Model, String> tb_List_col_AHC_CValorDebitoHistorico;

    @FXML private LabelValor<Double> lb_Loc_Soma_Creditos;
    @FXML private LabelValor<Double> lb_Loc_Soma_Debitos;

    @FXML private CustomTableView<Model> tb_List2;
    @FXML private TableColumn<Model, String> tb_List2_col_RES_coluna5;
    @FXML private TableColumn<Model, String> tb_List2_col_RES_coluna2;
    @FXML private TableColumn<Model, String> tb_List2_col_RES_coluna1;

    @FXML private TableColumn<Model, String> tb_List2_col_RES_coluna6;
    @FXML private TableColumn<Model, String> tb_List2_col_RES_coluna3;
    @FXML private TableColumn<Model, String> tb_List2_col_RES_coluna7;
    @FXML private TableColumn<Model, String> tb_List2_col_RES_coluna8;

    @FXML private LabelValor<Double> lb_Loc_Soma_Notas;
    @FXML private LabelValor<Double> lb_Loc_Soma_Creditos_Cliente;
    @FXML private LabelValor<Double> lb_Loc_Soma_Sinal;
    @FXML private LabelValor<Double> lb_Loc_Soma_Entradas;
    @FXML private LabelValor<Double> lb_Loc_Soma_Duplicatas;
    @FXML private LabelValor<Double> lb_Loc_Total_Transacoes;

    @FXML private LabelValor<String> lb_Loc_Status_Fluxo;

    @FXML private MaterialButton btn_sair;

    /**
     * Totals shared by calcular, display and carrega_status; each aggregate query in calcular
     * overwrites its group, and the values persist between refreshes.
     */
    private double Loc_Soma_Creditos = 0;
    private double Loc_Soma_Debitos = 0;
    /**
     * Starts at 0 and is subtracted from Loc_Soma_Creditos in every comparison made by
     * carrega_status.
     */
    private double Loc_Saldo_Fluxo = 0;
    private double Loc_Soma_Notas = 0;
    private double Loc_Soma_Entradas = 0;
    private double Loc_Soma_Duplicatas = 0;
    private double Loc_Total_Transacoes = 0;
    private String Loc_Status_Fluxo = "";
    private double Loc_Soma_Creditos_Cliente = 0;
    private double Loc_Soma_Sinal = 0;
    /**
     * Day under audit, set by showAndWait(LocalDate); attList, calcular and carregatabela
     * dereference it, so they need that call first. It enters each query as the yyyy-MM-dd text
     * from LocalDate.toString().
     */
    private LocalDate p_data;

    /**
     * Column keys for rows of the temporary RESULTADO table; the declared types describe the
     * columns to the model layer, while attList2 reads every value with getDouble.
     */
    private enum Mdl_Col_RES implements Mdl_Col{

        coluna1(Tipo_Coluna.NUMERIC),
        coluna2(Tipo_Coluna.NUMERIC),
        coluna3(Tipo_Coluna.NUMERIC),
        coluna4(Tipo_Coluna.NUMERIC),
        coluna5(Tipo_Coluna.INTEGER),
        coluna6(Tipo_Coluna.NUMERIC),
        coluna7(Tipo_Coluna.NUMERIC),
        coluna8(Tipo_Coluna.NUMERIC);

        private final Tipo_Coluna tipo_coluna;

        private Mdl_Col_RES(Tipo_Coluna tipo_coluna) {
            this.tipo_coluna = tipo_coluna;
        }

        @Override
        public Tipo_Coluna getTipo() {
            return tipo_coluna;
        }

        @Override
        public Mdl_Table getTable() {
            // These columns belong to no Mdl_Table, matching the table-less Model instances that
            // attList2 builds.
            return null;
        }
    }
    //</editor-fold>


    @Override
    public void init(){
        setTitulo("Auditoria Lançamento Movimentação");
        // Binds the exit button and the F12 and Escape keys to close.
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);

        // Paints the labels with the zero defaults and an empty status before any query has run.
        display();
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_List_col_AHC_IDHISTORICO, Mdl_Col_ahcontas.idhistorico);
        CustomTableView.setCol(tb_List_col_AFA_CCodigoFavorecido, Mdl_Col_afavorecidos.ccodigofavorecido);
        CustomTableView.setCol(tb_List_col_AFA_CNomeFavorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_List_col_AHC_CDescricaoHistorico, Mdl_Col_ahcontas.cdescricaohistorico);
        CustomTableView.setCol(tb_List_col_AHC_CValorCreditoHistorico, Mdl_Col_ahcontas.cvalorcreditohistorico);
        CustomTableView.setCol(tb_List_col_AHC_CValorDebitoHistorico, Mdl_Col_ahcontas.cvalordebitohistorico);
        // Registers attList as the loader callback of the history table.
        tb_List.set(this::attList);

        // coluna4 gets no view column; its total reaches the screen only through the SUM in
        // calcular.
        CustomTableView.setCol(tb_List2_col_RES_coluna5, Mdl_Col_RES.coluna5);
        CustomTableView.setCol(tb_List2_col_RES_coluna2, Mdl_Col_RES.coluna2);
        CustomTableView.setCol(tb_List2_col_RES_coluna1, Mdl_Col_RES.coluna1);
        CustomTableView.setCol(tb_List2_col_RES_coluna6, Mdl_Col_RES.coluna6);
        CustomTableView.setCol(tb_List2_col_RES_coluna3, Mdl_Col_RES.coluna3);
        CustomTableView.setCol(tb_List2_col_RES_coluna7, Mdl_Col_RES.coluna7);
        CustomTableView.setCol(tb_List2_col_RES_coluna8, Mdl_Col_RES.coluna8);
        tb_List2.set(this::attList2);

    }

    /**
     * Entry point for a given day. The date must be stored before carregatabela uses it to build
     * RESULTADO, and RESULTADO must exist before anything reads it.
     */
    public void showAndWait(LocalDate p_data){
        this.p_data = p_data;
        carregatabela();
        super.showAndWait();
    }

    /**
     * Reloads the history table for p_data under the user's visibility settings, then refreshes
     * totals and status.
     */
    private void attList(){
        tb_List.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("A.IDHISTORICO, A.CDESCRICAOHISTORICO, A.CVALORCREDITOHISTORICO, A.CVALORDEBITOHISTORICO, A.CCODIGOFAVORECIDOHISTORICO, ");
        query.append("B.CCODIGOFAVORECIDO, B.CNOMEFAVORECIDO ");
        query.append("FROM AHCONTAS A ");
        query.append("LEFT OUTER JOIN AFAVORECIDOS B ON A.CCODIGOFAVORECIDOHISTORICO = B.CCODIGOFAVORECIDO ");
        // The settings are spliced in as integer literals, so each branch reduces to constant
        // tests plus row filters. ver_flu/permite 0/0 restricts to the default account and the
        // operator; 0/1 restricts to the operator only; 1/0 restricts to the default account only;
        // 1/1 applies no restriction. Any other flag value matches no branch and returns no rows.
        query.append("WHERE (((").append(Globais.getInteger(Glo.ver_flu)).append(" = 0 ");
        query.append("AND ").append(Globais.getInteger(Glo.i_par_permite_ver_todas_contas)).append(" = 0 ");
        query.append("AND a.CCodigoContaHistorico = ").append(Globais.getInteger(Glo.cta_padrao_front)).append(" ");
        query.append("AND a.COPCAHIS = ").append(Globais.getInteger(Glo.OPERADOR)).append(") ");
        query.append("OR ("); query.append(Globais.getInteger(Glo.ver_flu)).append(" = 0 ");
        query.append("AND ").append(Globais.getInteger(Glo.i_par_permite_ver_todas_contas)).append(" = 1 ");
        query.append("AND a.COPCAHIS = ").append(Globais.getInteger(Glo.OPERADOR)).append(") ");
        query.append("OR (").append(Globais.getInteger(Glo.ver_flu)).append(" = 1 ");
        query.append("AND ").append(Globais.getInteger(Glo.i_par_permite_ver_todas_contas)).append(" = 0 ");
        query.append("AND a.CCodigoContaHistorico = ").append(Globais.getInteger(Glo.cta_padrao_front)).append(") ");
        query.append("OR ("); query.append(Globais.getInteger(Glo.ver_flu)).append(" = 1 ");
        query.append("AND ").append(Globais.getInteger(Glo.i_par_permite_ver_todas_contas)).append(" = 1)) ");
        // A company value of 0 admits every company; any other value keeps only entries of that
        // company.
        query.append("AND (").append(Globais.getInteger(Glo.GCEMP)).append(" = 0 ");
        query.append("OR (").append(Globais.getInteger(Glo.GCEMP)).append(" = a.CCodigoEmpreHistorico)) ");
        query.append("AND (a.CDataHistorico = '").append(p_data.toString()).append("') ");
        // ACE_FLUX 1 or 3 admits all entries; 2 admits only entries with ctipolanc 0 that
        // originate from 'F'.
        query.append("AND (").append(Globais.getInteger(Glo.ACE_FLUX)).append(" = 1 ");
        query.append("OR ( "); query.append(Globais.getInteger(Glo.ACE_FLUX)).append(" = 2 ");
        query.append("AND a.ctipolanc = 0 ");
        query.append("AND a.COrigemCadastro = 'F') ");
        query.append("OR "); query.append(Globais.getInteger(Glo.ACE_FLUX)).append(" = 3 ) ");
        // Excludes entries flagged as favoured balance, credit control, service sign or transfer,
        // and those with a null or zero ctipolanc.
        query.append("AND COALESCE (csaldofavorecido, 0) = 0 ");
        query.append("AND COALESCE (i_ahc_controle_credito, 0) = 0 ");
        query.append("AND COALESCE (i_ahc_ide_oservico, 0) = 0 ");
        query.append("AND COALESCE (ccontroletransferenciahistorico, 0) = 0 ");
        query.append("AND COALESCE (ctipolanc, 0) <> 0)");

        // Ordering and paging come from the table component, so the listed rows can be a subset of
        // those summed by calcular, whose copy of this filter has no limit or offset.
        tb_List.addOrderBy(query);
        tb_List.getLimit(query);
        tb_List.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    // Each row carries both the history fields and the joined favoured fields;
                    // with no matching favoured record the LEFT JOIN yields a null name and a code
                    // read as 0.
                    Model model = new Model(Mdl_Tables.ahcontas);
                    model.put(Mdl_Col_ahcontas.idhistorico, resultSet.getString("IDHISTORICO"));
                    model.put(Mdl_Col_ahcontas.cdescricaohistorico, resultSet.getString("CDESCRICAOHISTORICO"));
                    model.put(Mdl_Col_ahcontas.cvalorcreditohistorico, resultSet.getString("CVALORCREDITOHISTORICO"));
                    model.put(Mdl_Col_ahcontas.cvalordebitohistorico, resultSet.getDouble("CVALORDEBITOHISTORICO"));
                    model.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, resultSet.getInt("CCODIGOFAVORECIDOHISTORICO"));
                    model.put(Mdl_Col_afavorecidos.ccodigofavorecido, resultSet.getInt("CCODIGOFAVORECIDO"));
                    model.put(Mdl_Col_afavorecidos.cnomefavorecido, resultSet.getString("CNOMEFAVORECIDO"));
                    tb_List.add(model);
                }
            }
        } catch (SQLException ex) {
            // Failure shows an error dialog; the table stays cleared, and the status is still
            // recomputed below.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        // Totals and status are recomputed after every reload, each time running both aggregate
        // queries in calcular.
        carrega_status();
    }

    /**
     * Reloads the summary table from RESULTADO with the component's ordering and paging, then
     * refreshes totals and status.
     */
    private void attList2(){
        tb_List2.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("A.COLUNA1, A.COLUNA2, A.COLUNA3, A.COLUNA4, A.COLUNA5, A.COLUNA6, A.COLUNA7, A.COLUNA8 ");
        query.append("FROM RESULTADO A ");

        tb_List2.addOrderBy(query);
        tb_List2.getLimit(query);
        tb_List2.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    Model model = new Model();
                    model.put(Mdl_Col_RES.coluna1, resultSet.getDouble("coluna1"));
                    model.put(Mdl_Col_RES.coluna2, resultSet.getDouble("coluna2"));
                    model.put(Mdl_Col_RES.coluna3, resultSet.getDouble("coluna3"));
                    model.put(Mdl_Col_RES.coluna4, resultSet.getDouble("coluna4"));
                    model.put(Mdl_Col_RES.coluna5, resultSet.getDouble("coluna5"));
                    model.put(Mdl_Col_RES.coluna6, resultSet.getDouble("coluna6"));
                    model.put(Mdl_Col_RES.coluna7, resultSet.getDouble("coluna7"));
                    model.put(Mdl_Col_RES.coluna8, resultSet.getDouble("coluna8"));
                    tb_List2.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        carrega_status();
    }

    /**
     * Rebuilds RESULTADO for p_data in three statements: ensure the table exists, drop it, then
     * recreate it from the day's sales and installments. Every SQLException in these steps is
     * caught without a message.
     */
    private void carregatabela() {

        // Limpeza e criação da TABELA TEMP (resultado), garantindo que exista antes do DROP
        tb_List.clear();
        StringBuilder query = new StringBuilder();

        // Creates the table when it is absent; if it already exists this fails and is ignored.
        // Either way the DROP below always finds a table to drop.
        query.append("SELECT 1 INTO TEMP TABLE resultado;");

        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery();) {

                resultSet.next();
            }
        } catch (SQLException ex) {
        }

        //Drop Table Temp
        query = new StringBuilder();
        query.append("DROP TABLE resultado;");
        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);

            statement.execute();
        } catch (SQLException ex) {
        }

        // Criação da Tabela com os resultados
        query = new StringBuilder();
        // Per source row: coluna2 is totais minus credito when credito is positive. A sale with
        // total 100 and credit 30 gives coluna2 70. A null credito fails the test and leaves
        // totais.
        query.append("SELECT entradas AS coluna1, ");
        query.append("CASE WHEN credito > 0 THEN (totais - credito) ELSE totais END AS coluna2, ");
        query.append("parcelas AS coluna3, ");
        // coluna4 subtracts credito first and sinal only when there is no positive credit. Total
        // 100 with sinal 20 and no credit gives 80. An entrada of 40 on a 'P' sale, or an
        // installment of 50, passes straight through as 40 or 50.
        query.append("((CASE WHEN credito > 0 THEN (totais - credito) ELSE (CASE WHEN sinal > 0 THEN (totais - sinal) ELSE totais END) END) + entradas + parcelas) AS coluna4, ");
        query.append("nota AS coluna5, ");
        query.append("credito AS coluna6, ");
        query.append("cheque AS coluna7, ");
        query.append("sinal AS coluna8 ");
        query.append("INTO TEMP TABLE resultado FROM ");
        // One row per sale issued on p_data with ctessaidas 'S': the entry amount counts only for
        // type 'P', and the full total only for type 'V'.
        query.append("((SELECT CASE WHEN caviaprsaidas = 'P' THEN centsaidas ELSE 0 END AS entradas, ");
        query.append("CASE WHEN caviaprsaidas = 'V' THEN ctotsaidas ELSE 0 END AS totais, ");
        query.append("0 AS parcelas, ");
        query.append("cnotsaidas AS nota, ");
        // A scalar subquery may match at most one credit-control entry per sale. More than one
        // makes the whole statement fail, leaving RESULTADO dropped, so later reads of it raise
        // the error dialog.
        query.append("(SELECT cvalorcreditohistorico FROM ahcontas ");
        query.append("WHERE i_ahc_controle_credito = 2 AND cidesaivenhist = cidesaidas) AS credito, ");
        // cheque sums the sale's credit entries with a non-empty bank field, and sinal sums those
        // with a service id. Both are null when nothing matches, and SUM later ignores nulls.
        query.append("(SELECT SUM (cvalorcreditohistorico) FROM ahcontas ");
        query.append("WHERE cidesaivenhist = cidesaidas ");
        query.append("AND COALESCE (cbanhis, '') <> '') AS cheque, ");
        query.append("(SELECT SUM (cvalorcreditohistorico) FROM ahcontas ");
        query.append("WHERE cidesaivenhist = cidesaidas AND COALESCE (i_ahc_ide_oservico, 0) <> 0) AS sinal FROM asaidas ");
        // With VER_TUD other than 1 both selects return nothing, RESULTADO is created empty, and
        // every total becomes 0.
        query.append("WHERE CEmiSaidas = '").append(p_data.toString()).append("' AND (").append(Globais.getInteger(Glo.VER_TUD)).append(" = 1) AND (ctessaidas = 'S') ");
        query.append("ORDER BY cidesaidas) ");

        // Installments due on p_data, matched by position: parcelas takes cvpadupli and nota takes
        // cnotdupli, with zero entradas, totais, credito, cheque and sinal.
        query.append("UNION ALL (SELECT 0, 0, cvpadupli, cnotdupli, 0, 0, 0 FROM asduplicatas ");
        query.append("WHERE cdpadupli = '").append(p_data.toString()).append("' AND ((").append(Globais.getInteger(Glo.VER_TUD)).append(" = 1)) ");
        query.append("ORDER BY cisadupli)) AS x;");

        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery();) {

                resultSet.next();
            }
        } catch (SQLException ex) {
        }

    }

    /**
     * Refreshes the totals, then classifies the difference between credits and total transactions.
     * Red means below, orange means above, green means equal.
     */
    private void carrega_status(){
        calcular();

        // Example: credits 150, Loc_Saldo_Fluxo 0 and total transactions 100 give 150 > 100, so
        // the orange "superior" message.
        if (Loc_Soma_Creditos - Loc_Saldo_Fluxo < Loc_Total_Transacoes) {
            Loc_Status_Fluxo = "O saldo do fluxo é inferior ao total das transações.";
            lb_Loc_Status_Fluxo.setStyle("-fx-text-fill: -cor-vermelho;");
        } else if (Loc_Soma_Creditos - Loc_Saldo_Fluxo > Loc_Total_Transacoes) {
            Loc_Status_Fluxo = "O saldo do fluxo é superior ao total das transações.";
            lb_Loc_Status_Fluxo.setStyle("-fx-text-fill: -cor-laranja;");
        } else if (Loc_Soma_Creditos - Loc_Saldo_Fluxo == Loc_Total_Transacoes) {
            Loc_Status_Fluxo = "O saldo do fluxo corresponde ao total das transações.";
            lb_Loc_Status_Fluxo.setStyle("-fx-text-fill: -cor-verde;");
        }

        // Font and text are reapplied on each call; display has already written the previous
        // status text, which this replaces.
        lb_Loc_Status_Fluxo.setFont(Font.font("Arial", FontWeight.BOLD, 20));
        lb_Loc_Status_Fluxo.setText(Loc_Status_Fluxo);

    }

    @Override
    public void close(){
        super.close();
    }

    /**
     * Loads both groups of totals from the database, then pushes them to the labels.
     */
    private void calcular() {
        // 1. Soma de RESULTADO (Coluna 1 a 4, Coluna 6, Coluna 8)
        StringBuilder query = new StringBuilder();
        // The fields are read by position, so the SELECT order defines the mapping. coluna1 goes
        // to entradas, coluna2 to notas, coluna3 to duplicatas, coluna4 to total transacoes,
        // coluna6 to creditos cliente and coluna8 to sinal.
        query.append("SELECT ");
        query.append("SUM(A.coluna1), ");
        query.append("SUM(A.coluna2), ");
        query.append("SUM(A.coluna3), ");
        query.append("SUM(A.coluna4), ");
        query.append("SUM(A.coluna6), ");
        query.append("SUM(A.coluna8) ");
        query.append("FROM RESULTADO A");
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery();) {
                // An aggregate always yields one row. A SUM over no rows is null, which getDouble
                // returns as 0.
                if (resultSet.next()) {
                    Loc_Soma_Entradas = resultSet.getDouble(1);
                    Loc_Soma_Notas = resultSet.getDouble(2);
                    Loc_Soma_Duplicatas = resultSet.getDouble(3);
                    Loc_Total_Transacoes = resultSet.getDouble(4);
                    Loc_Soma_Creditos_Cliente = resultSet.getDouble(5);
                    Loc_Soma_Sinal = resultSet.getDouble(6);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // 2. Soma de AHCONTAS (Crédito e Débito)
        query = new StringBuilder();
        // Same filter as attList but without paging, so these sums cover every matching entry for
        // the day, not just the rows shown.
        query.append("SELECT ");
        query.append("SUM(A.CValorCreditoHistorico), ");
        query.append("SUM(A.CValorDebitoHistorico) ");
        query.append("FROM AHCONTAS A ");
        query.append("LEFT OUTER JOIN AFAVORECIDOS B ON A.CCODIGOFAVORECIDOHISTORICO = B.CCODIGOFAVORECIDO ");
        query.append("WHERE (((").append(Globais.getInteger(Glo.ver_flu)).append(" = 0 ");
        query.append("AND ").append(Globais.getInteger(Glo.i_par_permite_ver_todas_contas)).append(" = 0 ");
        query.append("AND a.CCodigoContaHistorico = ").append(Globais.getInteger(Glo.cta_padrao_front)).append(" ");
        query.append("AND a.COPCAHIS = ").append(Globais.getInteger(Glo.OPERADOR)).append(") ");
        query.append("OR (").append(Globais.getInteger(Glo.ver_flu)).append(" = 0 ");
        query.append("AND ").append(Globais.getInteger(Glo.i_par_permite_ver_todas_contas)).append(" = 1 ");
        query.append("AND a.COPCAHIS = ").append(Globais.getInteger(Glo.OPERADOR)).append(") ");
        query.append("OR (").append(Globais.getInteger(Glo.ver_flu)).append(" = 1 ");
        query.append("AND ").append(Globais.getInteger(Glo.i_par_permite_ver_todas_contas)).append(" = 0 ");
        query.append("AND a.CCodigoContaHistorico = ").append(Globais.getInteger(Glo.cta_padrao_front)).append(") ");
        query.append("OR (").append(Globais.getInteger(Glo.ver_flu)).append(" = 1 ");
        query.append("AND ").append(Globais.getInteger(Glo.i_par_permite_ver_todas_contas)).append(" = 1)) ");
        query.append("AND (").append(Globais.getInteger(Glo.GCEMP)).append(" = 0 ");
        query.append("OR (").append(Globais.getInteger(Glo.GCEMP)).append(" = a.CCodigoEmpreHistorico)) ");
        query.append("AND (a.CDataHistorico = '").append(p_data.toString()).append("') ");
        query.append("AND (").append(Globais.getInteger(Glo.ACE_FLUX)).append(" = 1 ");
        query.append("OR ( "); query.append(Globais.getInteger(Glo.ACE_FLUX)).append(" = 2 ");
        query.append("AND a.ctipolanc = 0 ");
        query.append("AND a.COrigemCadastro = 'F') ");
        query.append("OR "); query.append(Globais.getInteger(Glo.ACE_FLUX)).append(" = 3 ) ");
        query.append("AND COALESCE (csaldofavorecido, 0) = 0 ");
        query.append("AND COALESCE (i_ahc_controle_credito, 0) = 0 ");
        query.append("AND COALESCE (i_ahc_ide_oservico, 0) = 0 ");
        query.append("AND COALESCE (ccontroletransferenciahistorico, 0) = 0 ");
        query.append("AND COALESCE (ctipolanc, 0) <> 0)");
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery();) {
                if (resultSet.next()) {
                    Loc_Soma_Creditos = resultSet.getDouble(1);
                    Loc_Soma_Debitos =resultSet.getDouble(2);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        // Labels are updated even when a query failed; the failed group then keeps its previous
        // values.
        display();
    }

    /**
     * Formats every cached total as a currency-style value and writes it to its label; it performs
     * no queries.
     */
    private void display() {
        // Atualiza os rótulos com os valores calculados
        lb_Loc_Soma_Creditos.setText(Formatacao.VALOR.formata(Loc_Soma_Creditos));
        lb_Loc_Soma_Debitos.setText(Formatacao.VALOR.formata(Loc_Soma_Debitos));
        lb_Loc_Soma_Notas.setText(Formatacao.VALOR.formata(Loc_Soma_Notas));
        lb_Loc_Soma_Entradas.setText(Formatacao.VALOR.formata(Loc_Soma_Entradas));
        lb_Loc_Soma_Duplicatas.setText(Formatacao.VALOR.formata(Loc_Soma_Duplicatas));
        lb_Loc_Total_Transacoes.setText(Formatacao.VALOR.formata(Loc_Total_Transacoes));
        // Writes whatever status is cached; carrega_status sets the new message right after this
        // call returns.
        lb_Loc_Status_Fluxo.setText(Loc_Status_Fluxo);
        lb_Loc_Soma_Creditos_Cliente.setText(Formatacao.VALOR.formata(Loc_Soma_Creditos_Cliente));
        lb_Loc_Soma_Sinal.setText(Formatacao.VALOR.formata(Loc_Soma_Sinal));
    }
}
