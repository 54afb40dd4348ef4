/*
 * Shows a yearly analysis of one product: a month-by-month line chart of entry and exit
 * quantities, yearly totals, average cost and net values with their margin, the values stored in
 * the product record with their margin, and how long since the last sale. showAndWait(int) stores
 * the product code, runs attDadosProduto (chart, then history totals, then days without sale) plus
 * the product-record lookup, and only then opens the window. The chart step must run before the
 * history step, because it fills the totSaida and totEntrada fields that the averages divide by.
 * Changing the year re-runs attDadosProduto but not the product-record lookup, and the print
 * button sends the same year and product to a PDF report.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Month;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.util.Duration;

public class AnaliseProdutoController extends Controller {

    @FXML
    private LineChart<String, Double> graficoProduto;
    @FXML
    private TextFieldValor<Integer> tf_ano;
    @FXML
    private Label lb_totEntrada,
            lb_totSaida,
            lb_totCusto,
            lb_totLiquido,
            lb_valorMedioCusto,
            lb_valorMedioLiquido,
            lb_valorRentabilidadeHistorico,
            lb_percRentabilidadeHistorico,
            lb_valorCusto,
            lb_valorLiquido,
            lb_valorRentabilidadeCadastro,
            lb_percRentabilidadeCadastro,
            lb_diasSemVender,
            lb_dataUltVenda,
            lb_dataCadastro;
    @FXML
    private MaterialButton btn_imprimir,
            btn_sair;
    @FXML
    private Label lb_nomeProduto;

    /**
     * codProduto is set only by showAndWait(int); anoTemp holds the year last loaded, so the year
     * field reloads only when its value really changes.
     */
    private int codProduto, anoTemp;
    /**
     * Running sums of the monthly exit and entry columns, filled by attGrafico;
     * buscaDadosProdutoHistorico divides by them, so they describe the current year only after
     * attGrafico has run for it.
     */
    private double totSaida = 0;
    private double totEntrada = 0;

    /**
     * Tooltip show delay in milliseconds, passed to Duration.millis for every chart point.
     */
    private static final double SHOW_DELAY = 50;

    @Override
    public void init() {
        setTitulo("Análise do Produto");
        graficoProduto.setLegendVisible(true);
        graficoProduto.getXAxis().setLabel("Mês");
        graficoProduto.getYAxis().setLabel("Qtde.");
        anoTemp = DataWrapper.get().dataAtual.getYear();
        tf_ano.setValor(anoTemp);

        // Losing focus fires the same handler as pressing Enter, so a typed year is applied either
        // way; getOnAction is read when focus is lost, so it finds the handler set below.
        tf_ano.focusedProperty().addListener((obVal, oldVal, newVal) -> {
            if (!newVal) {
                tf_ano.getOnAction().handle(null);
            }
        });

        tf_ano.setOnAction(event -> {
            // Reloads only for a positive year different from the one loaded, and updates anoTemp
            // afterwards; entering the loaded year again, 0 or a negative value does nothing.
            if (tf_ano.getValor() != anoTemp && tf_ano.getValor() > 0) {
                attDadosProduto();
                anoTemp = tf_ano.getValor();
            }
        });
    }

    @Override
    protected void iniciarBotoes() {
        // F2 prints the report; F12 or Escape closes the window.
        addButton(btn_imprimir, this::imprimeRelatorio, KeyCode.F2);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    private void attGrafico() {
        PreparedStatement ps;
        ResultSet rs;

        try {
            Conexao.conectar();
            // Builds one row per month with generate_series from January 1 to December 31 of the
            // chosen year in one-month steps, each with the summed exit column and summed entry
            // column of matching history rows in that month and year, or 0.00 when none match.
            // Both subqueries skip type 'A' rows and rows with I_AHI_IDE_ROMANEIO set, and keep
            // rows whose cbaiesthistorico is 0 or that are type 'S' with it at 1. The year is
            // written into the SQL text; the other values are bound.
            ps = Conexao.getConnection().prepareStatement("select extrai_mes(generate_series::date) as descricaoMes, \n"
                    + "extract(month from generate_series) as mes, \n"
                    + "coalesce("
                    + "   (select sum(csaihisotorico) \n"
                    + "       from ahistorico \n"
                    + "       where ((extract(month from cemihistorico) = extract(month from generate_series) and extract(year from cemihistorico) = extract(year from generate_series)) \n"
                    + "           and (? = 0 or ? = cemphistorico) and cprohistorico = ? and ctiphistorico <> 'A' and I_AHI_IDE_ROMANEIO IS NULL \n"
                    + "           and (cbaiesthistorico = 0 or (ctiphistorico  = 'S' and cbaiesthistorico = 1 )) \n"
                    + "   )\n"
                    + "), 0.00) as totSaida,\n"
                    + "coalesce(\n"
                    + "   (select sum(centhistorico) \n"
                    + "       from ahistorico \n"
                    + "       where ((extract(month from cemihistorico) = extract(month from generate_series) and extract(year from cemihistorico) = extract(year from generate_series)) \n"
                    + "           and (? = 0 or ? = cemphistorico) and I_AHI_IDE_ROMANEIO IS NULL and cprohistorico = ? and ctiphistorico <> 'A' \n"
                    + "           and (cbaiesthistorico = 0 or (ctiphistorico = 'S' and cbaiesthistorico = 1 )) \n"
                    + "   )\n"
                    + "), 0.00) as totEntrada from generate_series('" + tf_ano.getValor() + "-01-01', '" + tf_ano.getValor() + "-12-31'::date, '1 month') order by mes");
            // Parameters 1 to 3 belong to the exit subquery and 4 to 6 to the entry one: the GCEMP
            // global twice, where 0 turns off the cemphistorico filter, then the product code.
            ps.setInt(1, Globais.getInteger(Glo.GCEMP));
            ps.setInt(2, Globais.getInteger(Glo.GCEMP));
            ps.setInt(3, codProduto);

            ps.setInt(4, Globais.getInteger(Glo.GCEMP));
            ps.setInt(5, Globais.getInteger(Glo.GCEMP));
            ps.setInt(6, codProduto);

            OmmegaLog.sql(ps);

            rs = ps.executeQuery();

            XYChart.Series dataSaida = new XYChart.Series();
            dataSaida.setName("Saídas");
            XYChart.Series dataEntrada = new XYChart.Series();
            dataEntrada.setName("Entradas");

            // Clearing first keeps a year change from stacking new series on top of the old ones.
            graficoProduto.getData().clear();

            totSaida = 0;
            totEntrada = 0;
            while (rs.next()) {
                totSaida += rs.getDouble("totSaida");
                // The x value is the first three characters of the month description from
                // extrai_mes; both series use the same category, so entry and exit points line up
                // per month.
                dataSaida.getData().add(new XYChart.Data(rs.getString("descricaoMes").substring(0, 3), rs.getDouble("totSaida")));
                totEntrada += rs.getDouble("totEntrada");
                dataEntrada.getData().add(new XYChart.Data(rs.getString("descricaoMes").substring(0, 3), rs.getDouble("totEntrada")));
            }

            // Entries are added before exits, which fixes their order in the legend.
            graficoProduto.getData().add(dataEntrada);
            graficoProduto.getData().add(dataSaida);

            lb_totSaida.setText(Formatacao.REAIS.formata(totSaida));
            lb_totEntrada.setText(Formatacao.REAIS.formata(totEntrada));
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados do gráfico.", ex);
        }

        // Runs after the try, so tooltips go on whatever data the chart holds; the point nodes are
        // read only once the series belong to the chart. Each tooltip shows series name, month and
        // the value formatted with REAIS.
        graficoProduto.getData().forEach(serie -> serie.getData().forEach(newData -> {
            Node node = newData.getNode();
            Tooltip toolTip = new Tooltip(serie.getName() + "\n" + newData.getXValue() + "\n" + Formatacao.REAIS.formata(newData.getYValue()));
            toolTip.setShowDelay(Duration.millis(SHOW_DELAY));
            Tooltip.install(node, toolTip);
        }));
    }

    /**
     * Divides the year's cost total by totEntrada and net total by totSaida to get per-unit
     * averages, then their difference and percentage. Example: totCusto 500 with totEntrada 100
     * gives 5.00; totLiquido 900 with totSaida 120 gives 7.50; margin 2.50 and (7.50 / 5.00 - 1) *
     * 100 = 50.
     */
    private void buscaDadosProdutoHistorico() {
        PreparedStatement ps;

        try {
            Conexao.conectar();

            double percRentabilidade;
            double rentabilidade;
            double valorMedioLiquido = 0;
            double valorMedioCusto = 0;

            // Cost total sums cvcuhistorico * centhistorico over type 'E' rows of the year, using
            // the same GCEMP filter as the chart.
            ps = Conexao.getConnection().prepareStatement("select coalesce(sum(cvcuhistorico * centhistorico), 0.00) as totCusto "
                    + "from ahistorico where ctiphistorico = 'E' and extract(year from cemihistorico) = ? and cprohistorico = ? "
                    + "and (? = 0 or ? = cemphistorico)");
            ps.setInt(1, tf_ano.getValor());
            ps.setInt(2, codProduto);
            ps.setInt(3, Globais.getInteger(Glo.GCEMP));
            ps.setInt(4, Globais.getInteger(Glo.GCEMP));

            OmmegaLog.sql(ps);

            ResultSet rsCusto = ps.executeQuery();

            if (rsCusto.next()) {
                lb_totCusto.setText(Formatacao.REAIS.formata(rsCusto.getDouble("totCusto")));

                // With no entries the average cost stays 0 instead of dividing by zero.
                if (totEntrada > 0) {
                    valorMedioCusto = rsCusto.getDouble("totCusto") / totEntrada;
                }

                lb_valorMedioCusto.setText(Formatacao.REAIS.formata(valorMedioCusto));
            }

            // Net total sums n_ahi_valor_tot_nota over type 'S' rows of the year.
            ps = Conexao.getConnection().prepareStatement("select coalesce(sum(n_ahi_valor_tot_nota), 0.00) as totLiquido "
                    + "from ahistorico where ctiphistorico = 'S' and extract(year from cemihistorico) = ? and cprohistorico = ? "
                    + "and (? = 0 or ? = cemphistorico)");
            ps.setInt(1, tf_ano.getValor());
            ps.setInt(2, codProduto);
            ps.setInt(3, Globais.getInteger(Glo.GCEMP));
            ps.setInt(4, Globais.getInteger(Glo.GCEMP));

            OmmegaLog.sql(ps);

            ResultSet rsLiquido = ps.executeQuery();

            if (rsLiquido.next()) {
                lb_totLiquido.setText(Formatacao.REAIS.formata(rsLiquido.getDouble("totLiquido")));

                if (totSaida > 0) {
                    valorMedioLiquido = rsLiquido.getDouble("totLiquido") / totSaida;
                }
                lb_valorMedioLiquido.setText(Formatacao.REAIS.formata(valorMedioLiquido));
            }

            rentabilidade = valorMedioLiquido - valorMedioCusto;

            lb_valorRentabilidadeHistorico.setText(Formatacao.REAIS.formata(rentabilidade));

            // The percentage is computed only when both totals are positive, from averages rounded
            // to two decimals; otherwise 0 is shown.
            if (rsLiquido.getDouble("totLiquido") > 0 && rsCusto.getDouble("totCusto") > 0) {
                percRentabilidade = ((Utilitarios.round(valorMedioLiquido, 2) / Utilitarios.round(valorMedioCusto, 2)) - 1) * 100;
                lb_percRentabilidadeHistorico.setText(Formatacao.REAIS.formata(percRentabilidade));
            } else {
                lb_percRentabilidadeHistorico.setText(Formatacao.REAIS.formata(0d));
            }

            // When the rounded net total equals the rounded margin and both are positive, the
            // percentage text is replaced with "100.00".
            if (Utilitarios.round(rsLiquido.getDouble("totLiquido"), 2) == Utilitarios.round(rentabilidade, 2) && rsLiquido.getDouble("totLiquido") > 0 && rentabilidade > 0) {
                lb_percRentabilidadeHistorico.setText("100.00");
            }
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados do histórico do produto.", ex);
        }
    }

    /**
     * Reads the description and two price columns of the codProduto row, taking the first result,
     * and shows the difference of the two prices rounded to two decimals. Example: cpveproduto
     * 12.00 and cpcuproduto 8.00 give a margin of 4.00 and (12 / 8 - 1) * 100 = 50.
     */
    private void buscaDadosProdutoCadastro() {
        try {
            double rentabilidade;
            double percRentabilidade;
            Dao_Select daoSelect = new Dao_Select(Mdl_Tables.aprodutos);
            daoSelect.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProduto);
            Model produto = daoSelect.select(Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.cpveproduto, Mdl_Col_aprodutos.cpcuproduto).get(0);

            lb_nomeProduto.setText(codProduto + " - " + produto.get(Mdl_Col_aprodutos.cdesproduto));
            lb_valorCusto.setText(Formatacao.REAIS.formata(produto.getDouble(Mdl_Col_aprodutos.cpcuproduto)));
            lb_valorLiquido.setText(Formatacao.REAIS.formata(produto.getDouble(Mdl_Col_aprodutos.cpveproduto)));
            rentabilidade = Utilitarios.round(produto.getDouble(Mdl_Col_aprodutos.cpveproduto), 2) - Utilitarios.round(produto.getDouble(Mdl_Col_aprodutos.cpcuproduto), 2);
            lb_valorRentabilidadeCadastro.setText(Formatacao.REAIS.formata(rentabilidade));

            // If either price is zero or negative, the percentage label keeps whatever text it
            // already had.
            if (produto.getDouble(Mdl_Col_aprodutos.cpveproduto) > 0 && produto.getDouble(Mdl_Col_aprodutos.cpcuproduto) > 0) {
                percRentabilidade = ((Utilitarios.round(produto.getDouble(Mdl_Col_aprodutos.cpveproduto), 2) / Utilitarios.round(produto.getDouble(Mdl_Col_aprodutos.cpcuproduto), 2)) - 1) * 100;
                lb_percRentabilidadeCadastro.setText(Formatacao.REAIS.formata(percRentabilidade));
            }

            // When the whole sale price is profit (cost 0 but sale price positive), the percentage
            // shown is forced to "100.00".
            if (Utilitarios.round(produto.getDouble(Mdl_Col_aprodutos.cpveproduto), 2) == Utilitarios.round(rentabilidade, 2) && produto.getDouble(Mdl_Col_aprodutos.cpveproduto) > 0 && rentabilidade > 0) {
                lb_percRentabilidadeCadastro.setText("100.00");
            }

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados do cadastro do produto. ", ex);
        }
    }

    /**
     * Not filtered by year. The left join keeps a product with no history; 'S' rows count days
     * from cemihistorico, other rows from cdtcadproduto, and ascending order with limit 1 picks
     * the smallest. Example: a sale 10 days ago and registration 300 days ago give 10 with that
     * sale's date; with no sales, days since registration and an empty sale date.
     */
    private void buscaDiasSemVender() {
        PreparedStatement ps;
        ResultSet rs;

        try {
            Conexao.conectar();
            ps = Conexao.getConnection().prepareStatement("select case when ctiphistorico = 'S' then to_char(cemihistorico,'dd/mm/yyyy') else '' end as dataUltVenda,"
                    + " to_char(cdtcadproduto,'dd/mm/yyyy') as dataCadastro, "
                    + "case when ctiphistorico = 'S' then (current_date - cemihistorico) else (current_date - cdtcadproduto) end as numDias "
                    + "from aprodutos left join ahistorico on cprohistorico = ccodproduto where ccodproduto = " + codProduto + " order by numDias limit 1");

            OmmegaLog.sql(ps);

            rs = ps.executeQuery();
            if (rs.next()) {
                lb_dataUltVenda.setText(rs.getString("dataUltVenda"));
                lb_dataCadastro.setText(rs.getString("dataCadastro"));
                lb_diasSemVender.setText(rs.getString("numDias"));
            }
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados das ulimas vendas do produto.", ex);
        }
    }

    /**
     * attGrafico must come first, since the history step reads the totals it computes.
     */
    private void attDadosProduto() {
        attGrafico();
        buscaDadosProdutoHistorico();
        buscaDiasSemVender();
    }

    private void imprimeRelatorio() {
        // Prints only for a nonzero year not after the current one; otherwise shows a message and
        // returns focus to the year field.
        if (tf_ano.getValor() <= DataWrapper.get().dataAtual.getYear() && tf_ano.getValor() != 0) {

            Map<String, Object> parametros = new HashMap<String, Object>();
            parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
            parametros.put("ano", tf_ano.getValor());
            parametros.put("codProduto", codProduto);
            // Dates go to the report as ISO text wrapped in single quotes, such as 'Y-01-01' and
            // 'Y-12-31' for year Y.
            parametros.put("dataDe", "'" + LocalDate.of(tf_ano.getValor(), Month.JANUARY, 1).toString() + "'");
            parametros.put("dataAte", "'" + LocalDate.of(tf_ano.getValor(), Month.DECEMBER, 31).toString() + "'");

            try {
                FuncaoRelatorio.visualizarPDF(getStage(), "PRO-Analise-Produto", parametros);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
            }

        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Ano inválido.");
            tf_ano.requestFocus();
        }

    }

    /**
     * The product-record lookup runs only here, not on a year change; the call blocks until the
     * window closes.
     */
    public void showAndWait(int cod) {
        codProduto = cod;
        attDadosProduto();
        buscaDadosProdutoCadastro();
        super.showAndWait();
    }

}
