/*
 * Runs a sales dashboard screen that opens its own database connection, builds its charts and
 * filters, then refreshes every panel from a background timer. Each refresh runs five SQL queries
 * one after another for the chosen date and company, where company 0 means all, and hands the
 * results to the JavaFX thread with Platform.runLater. Most results arrive as short Timeline
 * animations of chart data objects that are created once as fields and never replaced. The filter
 * handlers and the timer thread share dataFiltro, empresaSelecionada and atualizouData, and the
 * sales and target steps share vendas_dia and vendas_mes. Changing the date or the company stops
 * the timer and starts a new one, and closing stops it and disconnects under the lock that a
 * refresh holds.
 */
package br.com.meldevia.ommegaview.controller.gerencial;

import br.com.meldevia.dirpath.temporario.thread.ThreadWrapper;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.ConexaoAuxiliar;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Screen controller whose lifecycle entry points are init and close; every other method is reached
 * from init, from the timer thread or from JavaFX listeners registered in init.
 */
public class DashboardVendasController extends Controller {

    /**
     * Its action restarts the timer when the picked date differs from dataFiltro, and the timer
     * also writes the current date back into it through Platform.runLater.
     */
    @FXML private CustomDatePicker dp_data_filtro;
    /**
     * Shows "code - name" text and holds the company code as its value; the extra entry with value
     * 0 drives the "0 = ?" branch of every query, which turns the company filter off.
     */
    @FXML private ComboBoxValor<String, Integer> cb_empresa;
    @FXML private LabelValor<String> lb_data_atualizacao;
    @FXML private LabelValor<String> lb_hora_atualizacao;
    
    /**
     * When this StackPane changes width or height, the radius of circle_faturamento_dia is
     * recomputed from the pie's size; the other three pie groups are wired the same way.
     */
    @FXML private StackPane stack_faturamento_dia;
    @FXML private PieChart pie_faturamento_dia;
    @FXML private Circle circle_faturamento_dia;
    @FXML private LabelValor<Double> lb_vendas_dia;
    @FXML private LabelValor<String> lb_vendas_dia_aprazo;
    @FXML private LabelValor<String> lb_vendas_dia_avista;
    
    @FXML private StackPane stack_faturamento_mes;
    @FXML private PieChart pie_faturamento_mes;
    @FXML private Circle circle_faturamento_mes;
    @FXML private LabelValor<Double> lb_vendas_mes;
    @FXML private LabelValor<String> lb_vendas_mes_aprazo;
    @FXML private LabelValor<String> lb_vendas_mes_avista;
    
    @FXML private StackPane stack_meta_dia;
    @FXML private PieChart pie_meta_dia;
    @FXML private Circle circle_meta_dia;
    @FXML private LabelValor<String> lb_meta_dia_porcentagem;
    @FXML private LabelValor<Double> lb_meta_dia;
    
    @FXML private StackPane stack_meta_mes;
    @FXML private PieChart pie_meta_mes;
    @FXML private Circle circle_meta_mes;
    @FXML private LabelValor<String> lb_meta_mes_porcentagem;
    @FXML private LabelValor<Double> lb_meta_mes;
    
    /**
     * Its single series is replaced as a whole on each refresh, one point per month.
     */
    @FXML private LineChart<String, Number> chart_evolucao_venda_anual;
    
    @FXML private BarChart<String, Number> chart_recebido_pago;
    /**
     * Auto-ranging on these axes is switched off while the bar animation drives their bounds and
     * tick unit, and switched back on when it ends.
     */
    @FXML private NumberAxis chart_recebido_pago_number_axis;
    @FXML private BarChart<String, Number> chart_receber_pagar;
    @FXML private NumberAxis chart_receber_pagar_number_axis;
    /**
     * Made visible only when the bars of that chart are divided by 1000, so that the reader knows
     * the scale.
     */
    @FXML private Label lb_escala_recebido_pago;
    @FXML private Label lb_escala_receber_pagar;
    
    @FXML private LabelValor<String> lb_devolucoes_dia;
    @FXML private LabelValor<String> lb_devolucoes_mes;
    
    @FXML private LabelValor<Double> lb_peca_por_atendimento_valor;
    @FXML private Label lb_peca_por_atendimento;
    @FXML private LabelValor<Double> lb_ticket_medio_valor;
    @FXML private Label lb_ticket_medio;
    
    /**
     * Replaced by a new instance each time iniciarThread runs; the date and company handlers
     * interrupt the running one before that happens.
     */
    private ThreadWrapper threadExecutavel;
    /**
     * Pie data objects stay attached to their charts for the life of the screen, and refreshes
     * animate their values instead of swapping them, so slices move smoothly. Each "vazio" slice
     * starts at 100, so before the first refresh a pie draws as that single full slice.
     */
    private final PieChart.Data data_dia_vazio = new PieChart.Data("vazio", 100);
    private final PieChart.Data data_dia_av = new PieChart.Data("avista", 0);
    private final PieChart.Data data_dia_ap = new PieChart.Data("aprazo", 0);
    
    private final PieChart.Data data_mes_vazio = new PieChart.Data("vazio", 100);
    private final PieChart.Data data_mes_av = new PieChart.Data("avista", 0);
    private final PieChart.Data data_mes_ap = new PieChart.Data("aprazo", 0);
    
    /**
     * The target pies hold percentages: data_meta_dia is the share of the target reached and
     * data_meta_dia_vazio the remainder up to 100, whose value also picks the chart's style class.
     */
    private final PieChart.Data data_meta_dia_vazio = new PieChart.Data("vazio", 100);
    private final PieChart.Data data_meta_dia = new PieChart.Data("dia", 0);
    
    private final PieChart.Data data_meta_mes_vazio = new PieChart.Data("vazio", 100);
    private final PieChart.Data data_meta_mes = new PieChart.Data("mes", 0);
    
    /**
     * Bar values keep the number as X and the category as Y, and hold the amount divided by the
     * chart's current scale, 1 or 1000.
     */
    private final XYChart.Data<Number, String> data_receber = new XYChart.Data<>(0, "Receber");
    private final XYChart.Data<Number, String> data_pagar = new XYChart.Data<>(0, "Pagar");
    private final XYChart.Data<Number, String> data_recebido = new XYChart.Data<>(0, "Recebido");
    private final XYChart.Data<Number, String> data_pago = new XYChart.Data<>(0, "Pago");
    
    /**
     * Read by every query step of a refresh; written by the date picker handler on the JavaFX
     * thread and by the timer when atualizouData is false.
     */
    private LocalDate dataFiltro;
    /**
     * Net day and month sales kept as fields because the target step reads them after the sales
     * step has filled them in.
     */
    private double vendas_dia = 0;
    private double vendas_mes = 0;
    /**
     * Set by the date picker handler just before it starts a new timer, so the first run of that
     * timer keeps the chosen date instead of moving back to the current date.
     */
    private boolean atualizouData = false;
    /**
     * Company code bound into every "0 = ? OR ... = ?" pair; 0 disables the company filter.
     */
    private int empresaSelecionada = 0;
    /**
     * A connection of its own built from the ConfigConexao settings; every query gets its JDBC
     * Connection from here, init connects it and close disconnects it.
     */
    private final ConexaoAuxiliar conexaoAuxiliar = new ConexaoAuxiliar(
        ConfigConexao.SERVIDOR.get(),
        ConfigConexao.PORTA.get(),
        ConfigConexao.USUARIO.get(),
        ConfigConexao.SENHA.get(),
        ConfigConexao.BANCO.get());
    
    /**
     * The order matters: the connection must work before anything else, filters set dataFiltro and
     * empresaSelecionada before the timer first reads them, and charts get their data objects
     * before any refresh animates them.
     */
    @Override
    public void init() {
        try {
            // If connecting or the connection test fails, the error is shown in a modal message
            // and then rethrown, so the screen goes no further into setup.
            conexaoAuxiliar.conectar();
            conexaoAuxiliar.testarConexao();
        } catch (Exception e) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(e);
            throw new RuntimeException(e.getMessage());
        }
        
        setTitulo("Dashboard Vendas");
        // Both F12 and Escape route to this class's close, so the timer is stopped and the
        // connection released on either key.
        addFunction(this::close, KeyCode.F12, KeyCode.ESCAPE);
        
        barra.setPermiteMaximizar(false);
        barra.setForceMax(true);
        
        OmmegaLog.debug("Iniciando Labels...");
        iniciarLabel();
        
        OmmegaLog.debug("Iniciando Gráficos...");
        iniciarGraficos();
        
        OmmegaLog.debug("Iniciando Filtros...");
        iniciarFiltros();
        
        OmmegaLog.debug("Iniciando Thread...");
        iniciarThread();
        
        OmmegaLog.debug("Carregamento concluído.");
    }
    
    @Override
    public void close() {
        // The timer is interrupted only when it exists and reports itself running; a close before
        // iniciarThread has run skips this step.
        if (threadExecutavel != null && threadExecutavel.rodando()) {
            OmmegaLog.debug("Finalizando Thread...");
            threadExecutavel.interromper();
        }
        // A refresh still running finishes first, as it would open the connection again.
        synchronized (this) {
            // The lock here is the same monitor that atualizarDashboard holds as a synchronized
            // method, so disconnecting waits for that refresh to return.
            conexaoAuxiliar.desconectar();
        }
        super.close();
    }
    
    /**
     * Only the Double-typed labels get a Formatacao; the String-typed labels are given text that
     * the refresh methods format themselves.
     */
    private void iniciarLabel() {
        lb_meta_dia.setFormatacao(Formatacao.REAIS);
        lb_meta_mes.setFormatacao(Formatacao.REAIS);
        lb_vendas_dia.setFormatacao(Formatacao.REAIS);
        lb_vendas_mes.setFormatacao(Formatacao.REAIS);
        lb_ticket_medio_valor.setFormatacao(Formatacao.VALOR);
        lb_peca_por_atendimento_valor.setFormatacao(Formatacao.VALOR);
    }
    
    /**
     * Attaches the data objects to the charts once, registers the style and resize listeners, and
     * turns off axis animation on the yearly chart.
     */
    private void iniciarGraficos() {
        // Both target pies start in the progresso0 style, the same one the listeners choose when
        // more than 66% of the target is still missing.
        pie_meta_dia.getStyleClass().clear();
        pie_meta_dia.getStyleClass().add("progresso0");
        
        pie_meta_mes.getStyleClass().clear();
        pie_meta_mes.getStyleClass().add("progresso0");
        
        // The style follows the remainder slice: 0 or less (target met or passed) gives
        // progresso3, up to 10 gives progresso2, up to 66 gives progresso1, and more gives
        // progresso0. For example, 700 sold against a 1000 target leaves 30, so progresso1. The
        // listener fires on every animated step, and the last step decides the style.
        data_meta_dia_vazio.pieValueProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            pie_meta_dia.getStyleClass().clear();
            
            if (((Number) newValue).doubleValue() <= 0) {
                pie_meta_dia.getStyleClass().add("progresso3");
            } else if (((Number) newValue).doubleValue() <= 10) {
                pie_meta_dia.getStyleClass().add("progresso2");
            } else if (((Number) newValue).doubleValue() <= 66) {
                pie_meta_dia.getStyleClass().add("progresso1");
            } else {
                pie_meta_dia.getStyleClass().add("progresso0");
            }
        });
        
        // Same thresholds as the daily pie, applied to the monthly remainder slice and
        // pie_meta_mes.
        data_meta_mes_vazio.pieValueProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            pie_meta_mes.getStyleClass().clear();
            
            if (((Number) newValue).doubleValue() <= 0) {
                pie_meta_mes.getStyleClass().add("progresso3");
            } else if (((Number) newValue).doubleValue() <= 10) {
                pie_meta_mes.getStyleClass().add("progresso2");
            } else if (((Number) newValue).doubleValue() <= 66) {
                pie_meta_mes.getStyleClass().add("progresso1");
            } else {
                pie_meta_mes.getStyleClass().add("progresso0");
            }
        });
        
        // Each sales pie gets three slices, the empty one, then "avista" and "aprazo"; all three
        // stay in the pie and only their values change.
        pie_faturamento_dia.getData().add(data_dia_vazio);
        pie_faturamento_dia.getData().add(data_dia_av);
        pie_faturamento_dia.getData().add(data_dia_ap);
        
        pie_faturamento_mes.getData().add(data_mes_vazio);
        pie_faturamento_mes.getData().add(data_mes_av);
        pie_faturamento_mes.getData().add(data_mes_ap);
        
        // The reached slice is added before the remainder slice, so the reached part is drawn
        // first in each target pie.
        pie_meta_dia.getData().add(data_meta_dia);
        pie_meta_dia.getData().add(data_meta_dia_vazio);
        
        pie_meta_mes.getData().add(data_meta_mes);
        pie_meta_mes.getData().add(data_meta_mes_vazio);
        
        // One series per bar chart, each holding two of the four bar data objects that
        // atualizarRecebimentoPagamento animates.
        XYChart.Series serie_recebido_pago = new XYChart.Series();
        XYChart.Series serie_receber_pagar = new XYChart.Series();
        
        serie_recebido_pago.getData().add(data_pago);
        serie_recebido_pago.getData().add(data_recebido);
        serie_receber_pagar.getData().add(data_pagar);
        serie_receber_pagar.getData().add(data_receber);
        
        chart_recebido_pago.getData().add(serie_recebido_pago);
        chart_receber_pagar.getData().add(serie_receber_pagar);
        
        //Listener para redimensionar os graficos
        stackFaturamentoDiaWidthListener();
        stackFaturamentoDiaHeightListener();
        stackFaturamentoMesWidthListener();
        stackFaturamentoMesHeightListener();
        stackMetaDiaWidthListener();
        stackMetaDiaHeightListener();
        stackMetaMesWidthListener();
        stackMetaMesHeightListener();
        
        // Each refresh clears the line chart and adds a new series, and with axis animation off
        // the axes jump straight to the new range.
        chart_evolucao_venda_anual.getXAxis().setAnimated(false);
        chart_evolucao_venda_anual.getYAxis().setAnimated(false);
    }
    
    /**
     * Builds and starts a new timer for the current filters; the configured interval is read as
     * minutes and converted to milliseconds.
     */
    private void iniciarThread() {
        int intervalo = Config.getInt(TipoConfig.INTERVALO_DASHBOARD);
        
        // Intervals under 10 are raised to 10, so a setting of 5 gives 10 minutes, which is 600000
        // ms after the conversion below.
        if (intervalo < 10) {
            intervalo = 10;
        }
        
        intervalo = 1000 * 60 * intervalo;
        
        OmmegaLog.debug("Intervalo", intervalo);

        // Each tick either keeps a date just chosen by the user or moves dataFiltro to the current
        // date, which also carries the dashboard over to a new day, and then refreshes.
        threadExecutavel = new ThreadWrapper(intervalo, () -> {
            OmmegaLog.debug("Thread principal", "Controle de data", dataFiltro, atualizouData);
            
            //Caso seja a troca da data, mantém a dataFiltro escolhida;
            if (atualizouData) {
                // The flag is consumed by this one run; later ticks of the same timer go back to
                // the current date.
                atualizouData = false;
            } //Chamada para atualizar o DataFiltro para a data atual; Caso seja virada de dia, vai mudar a data pra o dia atual;
            else {
                var dataAtual = DataWrapper.get(true).dataAtual;
                // dataFiltro is assigned before the picker gets the same value, so when the
                // picker's action runs it finds them equal and does not restart the timer.
                dataFiltro = dataAtual;
                Platform.runLater(() -> dp_data_filtro.setValue(dataAtual));
            }
            
            //Executa a atualização do dashboard;
            atualizarDashboard();
        });
        
        //Iniciando a thread
        threadExecutavel.iniciar();
    }
    
    /**
     * Sets the starting date and company and registers the handlers that restart the timer on a
     * change; the handlers are added after the starting values so that setting those values does
     * not trigger a restart.
     */
    private void iniciarFiltros() {
        // The field and the picker get the same value in one expression, so the picker's first
        // action sees no change.
        dp_data_filtro.setValue(dataFiltro = DataWrapper.get().dataAtual);
        dp_data_filtro.setAction(() -> {
            // A cleared picker or the date already in use is ignored, so no restart happens.
            if (dp_data_filtro.getValue() != null && !dp_data_filtro.getValue().equals(dataFiltro)) {
                OmmegaLog.debug("Troca de data");
                
                // The old timer is stopped before the new one is created, so two timers do not
                // refresh at the same time.
                if (threadExecutavel.rodando()) {
                    threadExecutavel.interromper();
                }
                
                dataFiltro = dp_data_filtro.getValue();
                // Picking a date keeps it only until the next tick after the first one, which goes
                // back to the current date.
                atualizouData = true;
                
                iniciarThread();
            }
        });
        
        // Added first so that "0 - Todas" heads the list; value 0 makes every query ignore the
        // company.
        cb_empresa.add("0 - Todas", 0);
        
        try {
            Dao_Select daoSelect = new Dao_Select(Mdl_Tables.tempresa);            
            daoSelect.addOrderBy(Mdl_Col_tempresa.ccodempresa, Tipo_Ordem.ORDEM_ASC);
            
            // Companies come back in ascending code order, and each is listed with its code as the
            // combo value.
            List<Model> empresas = daoSelect.select(Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.crazempresa);

            for (Model empresa : empresas) {
                cb_empresa.add(empresa.get(Mdl_Col_tempresa.ccodempresa) + " - "
                    + empresa.get(Mdl_Col_tempresa.crazempresa),
                    empresa.getInteger(Mdl_Col_tempresa.ccodempresa));
            }
            
            // The starting selection is the company held in Globais under GCEMP, stored in
            // empresaSelecionada in the same step.
            cb_empresa.selectValue(empresaSelecionada = Globais.getInteger(Glo.GCEMP));
        } catch (NoQueryException ex) {
            OmmegaLog.exception(ex);
            // If the company list cannot be read, only the "all companies" entry remains and it is
            // selected.
            cb_empresa.selectValue(empresaSelecionada = 0);
        }
        
        cb_empresa.setAction(() -> {
            // Reselecting the current company does nothing; a different one stops the timer and
            // starts a new one, and that new timer's first tick also resets the date to the
            // current day because atualizouData is not set here.
            if (empresaSelecionada != cb_empresa.getSelectedValue()) {
                OmmegaLog.debug("Troca de empresa");
                
                if (threadExecutavel.rodando()) {
                    threadExecutavel.interromper();
                }
                
                empresaSelecionada = cb_empresa.getSelectedValue();
                
                iniciarThread();
            }
        });
    }
    
    /**
     * Synchronized so that close can wait for it; the queries run on the calling timer thread, and
     * the screen is only touched through Platform.runLater. A SQLException in any step is rethrown
     * unchecked and skips the steps after it.
     */
    private synchronized void atualizarDashboard() {
        OmmegaLog.debug("Atualizando Dashboard...");
        
        // The refresh stamp is taken before the queries start, so the labels show when this
        // refresh began.
        var dataAtualizacao = DataWrapper.get().dataAtual;
        var horaAtualizacao = LocalTime.now();
        
        Platform.runLater(() -> {
            lb_data_atualizacao.setValor(dataAtualizacao.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            lb_hora_atualizacao.setValor(horaAtualizacao.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        });

        // atualizarMeta reads the sales fields that atualizarVendas sets, so these two calls keep
        // this order.
        atualizarVendas(dataFiltro);
        
        atualizarMeta(dataFiltro);
        
        atualizarRecebimentoPagamento(dataFiltro);
        
        atualizarTicketMedio(dataFiltro);
        
        atualizarGrafocaEvolucaoVendas(dataFiltro);
        
        OmmegaLog.debug("Dashboard Atualizado");
    }
    
    /**
     * A single query returns day and month-to-date totals: sales, their two payment-type splits
     * and returns; the results then go to labels and to the two sales pies.
     */
    private void atualizarVendas(LocalDate data) {
        StringBuilder query = new StringBuilder("SELECT ");
        // Net day sales: rows of the filter date add ctotsaidas when ctessaidas is 'S' and
        // subtract it when it is 'E', and rows of other dates give NULL, which SUM skips.
        query.append("SUM(case when cemisaidas = ? then case when ctessaidas = 'S' then ctotsaidas else case when ctessaidas = 'E' then -ctotsaidas else 0 end end end) AS vendas_dia, ");
        query.append("sum(case when ctessaidas = 'S' and caviaprsaidas = 'P' and cemisaidas = ? then ctotsaidas else 0 end) as vendas_dia_aprazo, ");
        query.append("SUM(case when ctessaidas = 'S' and caviaprsaidas = 'V' and cemisaidas = ? then ctotsaidas else 0 end) AS vendas_dia_avista, ");
        query.append("SUM(case when ctessaidas = 'E' and cemisaidas = ? then ctotsaidas else 0 end) AS devolucoes_dia, ");
        // The month columns carry no date test because the WHERE clause already limits rows to the
        // first of the month through the filter date; a filter on the 17th covers days 1 to 17.
        query.append("SUM(case when ctessaidas = 'S' then ctotsaidas else case when ctessaidas = 'E' then -ctotsaidas else 0 end end) AS vendas_mes, ");
        query.append("sum(case when ctessaidas = 'S' and caviaprsaidas = 'P' then ctotsaidas else 0 end) as vendas_mes_aprazo, ");
        query.append("sum(case when ctessaidas = 'S' and caviaprsaidas = 'V' then ctotsaidas else 0 end) AS vendas_mes_avista, ");
        query.append("sum(case when ctessaidas = 'E' then ctotsaidas else 0 end) AS devolucoes_mes ");
        query.append("FROM asaidas inner join tnaturezaoperacao on i_asa_codigo_tna = i_tna_codigo_operacao ");
        // The 0 = ? OR form lets one statement serve both one company and all of them, which is
        // why empresaSelecionada is bound twice.
        query.append("WHERE (cemisaidas >= ? AND cemisaidas <= ?) AND (0 = ? OR cempresasaidas = ?) ");
        // Rows count only when their operation nature has ctpvnatureza 'S' with ctranatureza 'SIM'
        // and no nonzero i_tna_tipo_cond_def, or has ctpvnatureza 'R'; the other queries on
        // asaidas use the same rule.
        query.append("and ((ctpvnatureza = 'S' AND ctranatureza = 'SIM' AND (COALESCE(i_tna_tipo_cond_def, 0) = 0)) OR (ctpvnatureza = 'R')) ");
        
        try (PreparedStatement preparedStatement = conexaoAuxiliar.getConnection().prepareStatement(query.toString())) {
            int i = 1;
            
            // The first four placeholders are the filter dates inside the four day columns, in
            // SELECT order, followed by the month range and the company pair.
            preparedStatement.setDate(i++, Date.valueOf(data));
            preparedStatement.setDate(i++, Date.valueOf(data));
            preparedStatement.setDate(i++, Date.valueOf(data));
            preparedStatement.setDate(i++, Date.valueOf(data));
            //primeiro dia do mes da data
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(1)));
            preparedStatement.setDate(i++, Date.valueOf(data));
            preparedStatement.setInt(i++, empresaSelecionada);
            preparedStatement.setInt(i++, empresaSelecionada);
            
            OmmegaLog.sql(preparedStatement);
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // An aggregate without GROUP BY returns one row even when nothing matches.
                if (resultSet.next()) {
                    // SQL NULL, as when no row matches, comes back as 0 from getDouble, so every
                    // total below is 0 rather than missing.
                    vendas_dia = resultSet.getDouble("vendas_dia");
                    var dia_av = resultSet.getDouble("vendas_dia_avista");
                    var dia_ap = resultSet.getDouble("vendas_dia_aprazo");
                    var dia_dev = resultSet.getDouble("devolucoes_dia");
                    vendas_mes = resultSet.getDouble("vendas_mes");
                    var mes_av = resultSet.getDouble("vendas_mes_avista");
                    var mes_ap = resultSet.getDouble("vendas_mes_aprazo");
                    var mes_dev = resultSet.getDouble("devolucoes_mes");
                    
                    // Labels are updated on the JavaFX thread; the day and month totals are read
                    // from the fields when this runs.
                    Platform.runLater(() -> {
                        lb_vendas_dia.setValor(vendas_dia);
                        
                        Utilitarios.setTooltip("Vendas do dia - Devoluções do dia", lb_vendas_dia);
                        lb_vendas_dia_aprazo.setValor("AP: " + Formatacao.REAIS.formata(dia_ap));
                        lb_vendas_dia_avista.setValor("AV: " + Formatacao.REAIS.formata(dia_av));
                        lb_devolucoes_dia.setValor(Formatacao.REAIS.formata(dia_dev));
                        
                        lb_vendas_mes.setValor(vendas_mes);
                        Utilitarios.setTooltip("Vendas do mês - Devoluções do mês", lb_vendas_mes);
                        lb_vendas_mes_aprazo.setValor("AP: " + Formatacao.REAIS.formata(mes_ap));
                        lb_vendas_mes_avista.setValor("AV: " + Formatacao.REAIS.formata(mes_av));
                        lb_devolucoes_mes.setValor(Formatacao.REAIS.formata(mes_dev));
                    });
                    
                    Platform.runLater(() -> {
                    // The empty slice is first set to the sales total and then animated to 0, or
                    // to 100 when the day has no sales. With 300 at "aprazo" and 200 at "avista"
                    // it starts at 500 and shrinks to 0 while the two sales slices grow to 300 and
                    // 200.
                    data_dia_vazio.setPieValue(dia_ap + dia_av);
                    
                    double vazio_dia = 100;
                    
                    // Only the sum of the two payment types decides emptiness, so a day with only
                    // returns still shows the full empty slice.
                    if (dia_ap + dia_av > 0) {
                        vazio_dia = 0;
                    }
                    
                    // All three key frames end at 100 ms, so the slices move together from their
                    // current values to the new ones.
                    Timeline task = new Timeline(
                            new KeyFrame(Duration.millis(100), new KeyValue(data_dia_vazio.pieValueProperty(), vazio_dia)),
                            new KeyFrame(Duration.millis(100), new KeyValue(data_dia_ap.pieValueProperty(), dia_ap)),
                            new KeyFrame(Duration.millis(100), new KeyValue(data_dia_av.pieValueProperty(), dia_av))
                    );
                    task.playFromStart();
                    
                    // The month pie follows the same steps as the day pie, using the month-to-date
                    // splits.
                    data_mes_vazio.setPieValue(mes_ap + mes_av);
                    
                    double vazio_mes = 100;
                    
                    if (mes_ap + mes_av > 0) {
                        vazio_mes = 0;
                    }
                    
                    task = new Timeline(
                            new KeyFrame(Duration.millis(100), new KeyValue(data_mes_vazio.pieValueProperty(), vazio_mes)),
                            new KeyFrame(Duration.millis(100), new KeyValue(data_mes_av.pieValueProperty(), mes_av)),
                            new KeyFrame(Duration.millis(100), new KeyValue(data_mes_ap.pieValueProperty(), mes_ap))
                    );
                    task.play();
                    });
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Computes the average value per sale and the average items per sale from the first of the
     * month to the filter date, and shows both with tooltips that spell out the division.
     */
    private void atualizarTicketMedio(LocalDate data){
        StringBuilder query = new StringBuilder();
        // The outer level adds up the per-seller rows, so the one row returned covers all sellers;
        // totalCreditoTroca is a constant 0.0 column.
        query.append("SELECT SUM(totalVendido) AS totalVendido, SUM(qtdItens) AS qtdItens, SUM(qtdVendas) AS qtdVendas, 0.0 AS totalCreditoTroca FROM ");
        query.append("(SELECT SUM(ctotsaidas) AS totalVendido, cnomvendedor, SUM(qtdItens) AS qtdItens, sum(qtdVendas) as qtdVendas FROM ");
        // The innermost level yields one row per sale document with its signed total, its item
        // count and 1 or 0 as a sale counter.
        query.append("(SELECT cidesaidas, cnomvendedor, ");
        query.append("(CASE WHEN ctessaidas = 'S' THEN ctotsaidas ELSE CASE WHEN ctessaidas = 'E' THEN -ctotsaidas ELSE 0 END END) as ctotsaidas, ");
        // Items per document are the sum of csaihisotorico in ahistorico rows linked by
        // cisahistorico; a document without such rows gets NULL, which the outer SUMs skip.
        query.append("(SELECT SUM(csaihisotorico) FROM ahistorico WHERE cisahistorico = b.cidesaidas) AS qtdItens, ");
        // Returns, where ctessaidas is 'E', lower the total through the signed ctotsaidas but do
        // not add to the sale count.
        query.append("(CASE WHEN ctessaidas = 'S' THEN 1 ELSE 0 END) AS qtdVendas ");
        query.append("FROM asaidas b ");
        query.append("INNER JOIN tvendedores ON cvensaidas = ccodvendedor ");
        query.append("INNER JOIN tnaturezaoperacao ON i_asa_codigo_tna = i_tna_codigo_operacao ");
        query.append("WHERE (cemisaidas >= ? AND cemisaidas <= ?) ");
        query.append("AND ((ctpvnatureza = 'S' AND ctranatureza = 'SIM' AND (COALESCE(i_tna_tipo_cond_def, 0) = 0)) OR (ctpvnatureza = 'R')) ");
        query.append("AND (0 = ? OR cempresasaidas = ?) ");
        query.append("GROUP BY cidesaidas, ctotsaidas, cnomvendedor, qtdItens ");
        query.append("ORDER BY cnomvendedor ");
        query.append(") AS teste ");
        // The middle level groups by seller and by the sale counter, so returns and sales of one
        // seller form separate rows before the outer sum.
        query.append("GROUP BY cnomvendedor, qtdVendas ");
        query.append("ORDER BY cnomvendedOR) AS dd;");
        try (PreparedStatement preparedStatement = conexaoAuxiliar.getConnection().prepareStatement(query.toString())) {
            int i = 1;
            
            //primeiro dia do mes da data
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(1)));
            // Placeholders in order: month start, filter date, then the company pair.
            preparedStatement.setDate(i++, Date.valueOf(data));
            preparedStatement.setInt(i++, empresaSelecionada);
            preparedStatement.setInt(i++, empresaSelecionada);
            
            OmmegaLog.sql(preparedStatement);
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    var totalVendido = resultSet.getDouble("totalvendido");
                    var qtdItens = resultSet.getDouble("qtdItens");
                    var qtdVendas = resultSet.getDouble("qtdVendas");
                    resultSet.getDouble("totalCreditoTroca");

                    Platform.runLater(() -> {
                        // Ticket is total over number of sales and items per sale is items over
                        // number of sales; for example 550 net over 3 sales gives 183.33, and 9
                        // items over 3 sales gives 3.
                        lb_ticket_medio_valor.setValor(totalVendido / qtdVendas);
                        lb_peca_por_atendimento_valor.setValor(qtdItens / qtdVendas);
                    });

                    // The value tooltips show the numerator and denominator that produced each
                    // average, and the caption tooltips name the formula.
                    Platform.runLater(() -> {
                    Utilitarios.setTooltip(Formatacao.VALOR.formata(qtdItens) + " / " + Formatacao.VALOR.formata(qtdVendas),
                        lb_peca_por_atendimento_valor);
                    Utilitarios.setTooltip("Peças / Atendimento", lb_peca_por_atendimento);
                    
                    Utilitarios.setTooltip(Formatacao.REAIS.formata(totalVendido) + " / " + Formatacao.VALOR.formata(qtdVendas),
                        lb_ticket_medio_valor);
                    Utilitarios.setTooltip("Valor Total / Quantidade de Vendas", lb_ticket_medio);
                    });
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Reads four month totals for the bar charts: open receivables and payables due in the whole
     * month, and amounts received and paid from the first of the month to the filter date; then
     * rescales and animates the bars.
     */
    private void atualizarRecebimentoPagamento(LocalDate data) {
        StringBuilder query = new StringBuilder("SELECT ");
        // Each total is its own scalar subquery with its own four placeholders, bound below in
        // groups of four in the same order; open items are those with no payment date.
        query.append("(SELECT SUM(cvprdupli) AS valor_areceber FROM asduplicatas WHERE cvendupli >= ? AND cvendupli <= ? AND cdpadupli IS NULL AND (0 = ? OR cempdupli = ?)), ");
        query.append("(SELECT SUM(cvpadupli) AS valor_recebido FROM asduplicatas WHERE cdpadupli >= ? AND cdpadupli <= ? AND (0 = ? OR cempdupli = ?)), ");
        query.append("(SELECT SUM(cvalduplicata) AS valor_apagar FROM aeduplicatas WHERE cvenduplicata >= ? AND cvenduplicata <= ? AND cdpaduplicata IS NULL AND (0 = ? OR cempduplicata = ?)), ");
        query.append("(SELECT SUM(cvapduplicata) AS valor_pago FROM aeduplicatas WHERE cdpaduplicata >= ? AND cdpaduplicata <= ? AND (0 = ? OR cempduplicata = ?));");
        
        try (PreparedStatement preparedStatement = conexaoAuxiliar.getConnection().prepareStatement(query.toString())) {
            int i = 1;
            
            //primeiro dia do mes da data
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(1)));
            // The last day comes from lengthOfMonth, which gives 30 for April and 29 for February
            // in a leap year.
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(data.lengthOfMonth())));
            preparedStatement.setInt(i++, empresaSelecionada);
            preparedStatement.setInt(i++, empresaSelecionada);
            //-----
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(1)));
            // Received and paid amounts stop at the filter date, unlike the open ones, which run
            // to the month's end.
            preparedStatement.setDate(i++, Date.valueOf(data));
            preparedStatement.setInt(i++, empresaSelecionada);
            preparedStatement.setInt(i++, empresaSelecionada);
            //-----
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(1)));
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(data.lengthOfMonth())));
            preparedStatement.setInt(i++, empresaSelecionada);
            preparedStatement.setInt(i++, empresaSelecionada);
            //-----
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(1)));
            preparedStatement.setDate(i++, Date.valueOf(data));
            preparedStatement.setInt(i++, empresaSelecionada);
            preparedStatement.setInt(i++, empresaSelecionada);
            
            OmmegaLog.sql(preparedStatement);
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // A subquery with no matching rows yields NULL, which getDouble turns into 0.
                    var valor_recebido = resultSet.getDouble("valor_recebido");
                    var valor_pago = resultSet.getDouble("valor_pago");
                    var valor_areceber = resultSet.getDouble("valor_areceber");
                    var valor_apagar = resultSet.getDouble("valor_apagar");
                    
                    Platform.runLater(() -> {
                    // Each chart's bound is the larger of its two values; with 25000 received and
                    // 18000 paid it is 25000.
                    double upperBoundRecebidoPago = valor_recebido;
                    double upperBoundReceberPagar = valor_areceber;
                    double escalaRecebidoPago;
                    double escalaReceberPagar;
                    
                    if (valor_pago > valor_recebido) {
                        upperBoundRecebidoPago = valor_pago;
                    }
                    
                    if (valor_apagar > valor_areceber) {
                        upperBoundReceberPagar = valor_apagar;
                    }
                    
                    // At 1000 and above bars are shown in thousands: 25000 received becomes a bar
                    // of 25 and 18000 paid a bar of 18, and the scale label appears.
                    if (upperBoundRecebidoPago < 1000) {
                        lb_escala_recebido_pago.setVisible(false);
                        escalaRecebidoPago = 1;
                    } else {
                        lb_escala_recebido_pago.setVisible(true);
                        escalaRecebidoPago = 1000;
                    }
                    
                    if (upperBoundReceberPagar < 1000) {
                        lb_escala_receber_pagar.setVisible(false);
                        escalaReceberPagar = 1;
                    } else {
                        lb_escala_receber_pagar.setVisible(true);
                        escalaReceberPagar = 1000;
                    }
                    
                    // While auto-ranging is on the axes set their own bounds, so it is turned off
                    // for the Timeline to drive them.
                    chart_recebido_pago_number_axis.setAutoRanging(false);
                    chart_receber_pagar_number_axis.setAutoRanging(false);
                    
                    // The first frame sets the axis bound and a tick unit of one fifth of it,
                    // giving five ticks (5000 for a bound of 25000); the second moves the bars to
                    // their scaled values over 200 ms.
                    Timeline timeline = new Timeline(
                            //define os ranges dos graphics
                            new KeyFrame(Duration.ONE,
                                    new KeyValue(chart_recebido_pago_number_axis.tickUnitProperty(), upperBoundRecebidoPago / 5),
                                    new KeyValue(chart_recebido_pago_number_axis.upperBoundProperty(), upperBoundRecebidoPago),
                                    new KeyValue(chart_receber_pagar_number_axis.tickUnitProperty(), upperBoundReceberPagar / 5),
                                    new KeyValue(chart_receber_pagar_number_axis.upperBoundProperty(), upperBoundReceberPagar)
                            ),
                            //define o tamanho das barras dos graphics
                            new KeyFrame(Duration.millis(200),
                                    new KeyValue(data_recebido.XValueProperty(), valor_recebido / escalaRecebidoPago),
                                    new KeyValue(data_pago.XValueProperty(), valor_pago / escalaRecebidoPago),
                                    new KeyValue(data_receber.XValueProperty(), valor_areceber / escalaReceberPagar),
                                    new KeyValue(data_pagar.XValueProperty(), valor_apagar / escalaReceberPagar)
                            )
                    );

                    // When the animation ends, auto-ranging returns and each bar gets a tooltip
                    // with its full unscaled value, since the bar nodes exist by then.
                    timeline.setOnFinished(
                            (ActionEvent e) -> {
                                chart_recebido_pago_number_axis.setAutoRanging(true);
                                chart_receber_pagar_number_axis.setAutoRanging(true);
                                Utilitarios.setTooltip("R$ " + Formatacao.REAIS.formata(valor_areceber),
                                    data_receber.getNode());
                                Utilitarios.setTooltip("R$ " + Formatacao.REAIS.formata(valor_apagar),
                                    data_pagar.getNode());
                                Utilitarios.setTooltip("R$ " + Formatacao.REAIS.formata(valor_recebido),
                                    data_recebido.getNode());
                                Utilitarios.setTooltip("R$ " + Formatacao.REAIS.formata(valor_pago),
                                    data_pago.getNode());
                            }
                    );

                    timeline.playFromStart();
                    });
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Builds the yearly sales line: one point per month from the first of the filter month a year
     * earlier up to the filter date, usually 13 points, each holding that month's net sales.
     */
    private void atualizarGrafocaEvolucaoVendas(LocalDate data) {
        StringBuilder query = new StringBuilder("SELECT ");
        // The label takes the first three characters of what the database function EXTRAI_MES
        // returns for the series date, and the year comes from EXTRACT.
        query.append("SUBSTRING(EXTRAI_MES(GENERATE_SERIES::DATE), 1, 3) AS mes, ");
        query.append("EXTRACT(YEAR FROM GENERATE_SERIES) AS ano, ");
        query.append("(SELECT SUM(CASE WHEN ctessaidas = 'S' THEN ctotsaidas ELSE CASE WHEN ctessaidas = 'E' THEN -ctotsaidas ELSE 0 END END) ");
        query.append("FROM asaidas ");
        query.append("inner join tnaturezaoperacao on i_asa_codigo_tna = i_tna_codigo_operacao ");
        // Sales are matched to a series row by equal month and year, so each point covers a whole
        // calendar month, including days after the filter date in the current month.
        query.append("WHERE ((EXTRACT(MONTH FROM cemisaidas) = EXTRACT(MONTH FROM GENERATE_SERIES) ");
        query.append("AND EXTRACT(YEAR FROM cemisaidas) = EXTRACT(YEAR FROM GENERATE_SERIES))) ");
        query.append("AND (0 = ? OR cempresasaidas = ?) ");
        query.append("and ((ctpvnatureza = 'S' AND ctranatureza = 'SIM' AND (COALESCE(i_tna_tipo_cond_def, 0) = 0)) OR (ctpvnatureza = 'R'))) AS totsaidas ");
        // generate_series steps one month from the lower date, so the current month is included as
        // long as the filter date is not before its first day.
        query.append("FROM GENERATE_SERIES(?::date, ?::date, '1 month')");
        query.append(";");
        
        try (PreparedStatement preparedStatement = conexaoAuxiliar.getConnection().prepareStatement(query.toString())) {
            int i = 1;
            
            // The company pair comes first because its placeholders appear in the SELECT list,
            // before the two dates in the FROM clause.
            preparedStatement.setInt(i++, empresaSelecionada);
            preparedStatement.setInt(i++, empresaSelecionada);
            //primeiro dia do mes da data no ano anterior |Ex.: 17/04/23 ------ voltar 01/04/22
            preparedStatement.setDate(i++, Date.valueOf(data.withDayOfMonth(1).withYear(data.getYear() - 1)));
            preparedStatement.setDate(i++, Date.valueOf(data));
            
            OmmegaLog.sql(preparedStatement);
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // The series is filled on the timer thread and only attached to the chart on the
                // JavaFX thread.
                XYChart.Series<String, Number> series1 = new XYChart.Series<>();
                
                while (resultSet.next()) {
                    String mes = resultSet.getString("mes");
                    String ano = resultSet.getString("ano");
                    // A month without matching sales has a NULL sum, read here as 0, so it is
                    // plotted at zero.
                    double totsaidas = resultSet.getDouble("totsaidas");

                    XYChart.Data<String, Number> data1 = new XYChart.Data<>(mes + "/" + ano, totsaidas);

                    // A data point's node exists only once the chart has drawn it, so the tooltip
                    // with the formatted value is attached when the node appears.
                    data1.nodeProperty().addListener((ObservableValue<? extends Node> ov, Node oldNode, Node newNode) -> {
                        if (newNode != null) {
                            Utilitarios.setTooltip(Formatacao.REAIS.formata(data1.getYValue()), data1.getNode());
                        }
                    });

                    series1.getData().add(data1);
                }
                
                //atualiza o grafico na thread do ThreadJavaFX
                Platform.runLater(() -> {
                    // Clearing first leaves exactly one series, the one built by this refresh.
                    chart_evolucao_venda_anual.getData().clear();
                    chart_evolucao_venda_anual.getData().add(series1);
                });
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Adds a text label with the point's Y value above a bar node and keeps it positioned as the
     * node's bounds change. The node must already exist and its parent must be a Group, since the
     * parent is cast to Group.
     */
    private void displayLabelForData(XYChart.Data<String, Number> data) {
        final Node node = data.getNode();
        
        // The pattern gives a "$" prefix, grouping and two decimals, so 1234.5 prints as $1,234.50
        // with the default locale's separators.
        final DecimalFormat df = new DecimalFormat("$###,##0.00");
        
        final Text dataText = new Text("" + df.format(data.getYValue()));
        
        // The text joins the node's parent group, so it is laid out in the same coordinates as the
        // bar.
        node.parentProperty().addListener((ChangeListener) (ov, oldParent, newParent) -> {
            if (null != newParent) {
                Group parentGroup = (Group) newParent;
                parentGroup.getChildren().add(dataText);
            }
        });
        
        //Define a posicao do label em cada barra
        node.boundsInParentProperty().addListener((ChangeListener) (ov, oldBounds, newBounds) -> {
            // The text is centered on the bar and raised by half its own height; a bar from x 40
            // to 60 with a 30-wide text gets x = 40 + 10 - 15 = 35.
            dataText.setLayoutX(
                    Math.round(((Bounds) newBounds).getMinX()
                            + ((Bounds) newBounds).getWidth() / 2
                            - dataText.prefWidth(-1) / 2)
            );
            
            dataText.setLayoutY(
                    Math.round(((Bounds) newBounds).getMinY()
                            - dataText.prefHeight(-1) * 0.5)
            );
        });
    }
    
    /**
     * Sums the daily and monthly targets of the sellers with i_tve_situacao_vendedor equal to 1,
     * turns them into percentages of the sales already loaded, and animates the target pies.
     */
    private void atualizarMeta(LocalDate data) {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("SUM(i_tve_meta_diaria) AS diaria, ");
        query.append("SUM(i_tve_meta_mensal) AS mensal ");
        query.append("FROM tvendedores ");
        query.append("WHERE i_tve_situacao_vendedor = 1");
        query.append(";");
        
        try (PreparedStatement preparedStatement = conexaoAuxiliar.getConnection().prepareStatement(query.toString())) {
            OmmegaLog.sql(preparedStatement);
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // The query aggregates without GROUP BY, so the loop body runs once.
                while (resultSet.next()) {
                    var meta_diaria = resultSet.getDouble("diaria");
                    var meta_mensal = resultSet.getDouble("mensal");                    
                    // Percentages use vendas_dia and vendas_mes as left by atualizarVendas;
                    // atualizarDashboard runs that first, so the order there must not change. A
                    // zero target gives 0%.
                    var meta_diaria_porcentagem = meta_diaria != 0 ? (vendas_dia * 100) / meta_diaria : 0;
                    var meta_mensal_porcentagem = meta_mensal != 0 ? (vendas_mes * 100) / meta_mensal : 0;
                    
                    Platform.runLater(() -> {
                        lb_meta_dia.setValor(meta_diaria);
                        lb_meta_mes.setValor(meta_mensal);
                        lb_meta_dia_porcentagem.setValor(Formatacao.VALOR.formata(meta_diaria_porcentagem) + "%");
                        lb_meta_mes_porcentagem.setValor(Formatacao.VALOR.formata(meta_mensal_porcentagem) + "%");
                    });
                    
                    // The remainder is clamped at 0: 1200 sold against a 1000 target gives 120%
                    // and a remainder of -20, drawn as 0, a full pie. A negative percentage, where
                    // returns exceed sales, draws a reached slice of 0 beside a remainder above
                    // 100.
                    double meta_vazia_dia = 100 - meta_diaria_porcentagem;
                    double meta_vazia_mes = 100 - meta_mensal_porcentagem;
                    
                    if (meta_vazia_dia < 0) {
                        meta_vazia_dia = 0;
                    }
                    
                    if (meta_vazia_mes < 0) {
                        meta_vazia_mes = 0;
                    }
                    
                    // One key frame moves all four slices together over 100 ms; the remainder
                    // values feed the style listeners set up in iniciarGraficos.
                    Timeline timeline = new Timeline();
                    timeline.getKeyFrames().add(new KeyFrame(Duration.millis(100),
                            new KeyValue(data_meta_dia.pieValueProperty(), meta_diaria_porcentagem > 0 ? meta_diaria_porcentagem : 0), //vendas/meta * 100
                            new KeyValue(data_meta_dia_vazio.pieValueProperty(), meta_vazia_dia), //100 - vendas/meta * 100
                            new KeyValue(data_meta_mes.pieValueProperty(), meta_mensal_porcentagem > 0 ? meta_mensal_porcentagem : 0), //vendas/meta * 100
                            new KeyValue(data_meta_mes_vazio.pieValueProperty(), meta_vazia_mes)) //100 - vendas/meta * 100
                    );
                    // The Timeline is built on the timer thread but started on the JavaFX thread,
                    // where the pie values it changes are read.
                    Platform.runLater(timeline::playFromStart);
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each of these eight methods reacts to one dimension of one StackPane and recomputes the
     * circle of the pie inside it, so width and height changes both resize the circle.
     */
    private void stackFaturamentoDiaWidthListener() {
        stack_faturamento_dia.widthProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            calcularRaio(pie_faturamento_dia, circle_faturamento_dia);
        });
    }

    private void stackFaturamentoDiaHeightListener() {
        stack_faturamento_dia.heightProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            calcularRaio(pie_faturamento_dia, circle_faturamento_dia);
        });
    }
    
    private void stackFaturamentoMesWidthListener() {
        stack_faturamento_mes.widthProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            calcularRaio(pie_faturamento_mes, circle_faturamento_mes);
        });
    }
    
    private void stackFaturamentoMesHeightListener() {
        stack_faturamento_mes.heightProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            calcularRaio(pie_faturamento_mes, circle_faturamento_mes);
        });
    }
    
    private void stackMetaDiaWidthListener() {
        stack_meta_dia.widthProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            calcularRaio(pie_meta_dia, circle_meta_dia);
        });
    }

    private void stackMetaDiaHeightListener() {
        stack_meta_dia.heightProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            calcularRaio(pie_meta_dia, circle_meta_dia);
        });
    }
    
    private void stackMetaMesWidthListener() {
        stack_meta_mes.widthProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            calcularRaio(pie_meta_mes, circle_meta_mes);
        });
    }
    
    private void stackMetaMesHeightListener() {
        stack_meta_mes.heightProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
            calcularRaio(pie_meta_mes, circle_meta_mes);
        });
    }
    
    /**
     * Radius is one third of the average of the pie's height and width; a 300 by 240 pie averages
     * 270, giving a radius of 90.
     */
    private void calcularRaio(PieChart pieChart, Circle circle) {
        double valor = (pieChart.getHeight() + pieChart.getWidth()) / 2;
        circle.setRadius(valor / 3);
    }
}
