/*
 * Settles one client instalment in full or in part, then collects the amount through payment forms
 * on a second tab. The caller passes the instalment to setBaixa and then calls start, which loads
 * the instalment, its company and client, computes late charges or an early discount and fills the
 * first tab. Saving that tab updates or splits the instalment, writes its cash-flow entries, and
 * then closes or moves to the payment tab depending on the mode. Static totals and a queue of
 * settled ids outlive each instance, so several instalments can share one payment. Saving the
 * payment tab creates a transaction number and stamps it on every queued instalment and its
 * entries.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_boletoscobrebem;
import br.com.meldevia.mkcode.models.Mdl_Col_estornos;
import br.com.meldevia.mkcode.models.Mdl_Col_seq_transacao_fin;
import br.com.meldevia.mkcode.models.Mdl_Col_tconfcobrebem;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.pagamento.RegistroChequeCartaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaRapidaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.classes.DevokParcelamento;
import br.com.meldevia.ommegaview.util.classes.Parcela;
import br.com.meldevia.ommegaview.util.classes.QueuPagto;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

/**
 * The caller picks the mode through PAR_MAN. With 9 only the payment tab is shown, for the amount
 * PAR_VPAGO. With 0 the instalment is settled, appended to the caller's QUE_BAIXAS list, and the
 * screen moves on to payment. With 1 it is settled and getLoc_retorno reports 1, and the screen
 * moves to payment only when PAR_ULTIMA is 1. With any other value the instalment is still settled
 * on save, but no follow-up step runs.
 */
public class BaixaRecebimentoPrestacoesController extends Controller {

    /**
     * Net amount to collect, summed over every instalment settled since the last reset. Each "S"
     * instalment adds its cvpadupli and each "E" instalment subtracts it. It becomes loc_val_pag
     * on the payment tab and picks "S" or "E" for the payment-form dialog. It is static, so it is
     * shared by every instance in the JVM until resetBaixaRecebimento runs or a payment save
     * zeroes it.
     */
    private static double GLO_PARA_TROCO;
    /**
     * Running credit total, raised by each "S" instalment's cvpadupli and shown in lb_GLO_fgt_cre.
     * Because it is static, a new screen starts out showing the sum left by earlier screens.
     */
    private static double GLO_fgt_cre;
    /**
     * Running debit total. It is lowered by each "E" instalment's cvpadupli, so it holds zero or a
     * negative number.
     */
    private static double GLO_fgt_deb;
    /**
     * Cheque records matched by Q_id against a payment's que_id when that payment is removed in
     * ESTORNO_FORMA_PGTO.
     */
    private static List<CHEQUE> QUE_CHEQUE;
    /**
     * Ids of instalments settled since the last payment save, added by PAGTO_TOTAL and
     * PAGTO_PARCIAL. The payment-tab save walks this list to stamp the transaction number and then
     * clears it. close() clears it too, so cancelling drops the queued ids.
     */
    private static List<Integer> GLO_QUEU_TRANSACAO;

    /**
     * Starts a fresh batch. init only recreates the lists when they are null and never zeroes the
     * three doubles, so without this call the totals of an earlier batch carry into the next
     * screen.
     */
    public static void resetBaixaRecebimento() {
        GLO_PARA_TROCO = 0;
        GLO_fgt_cre = 0;
        GLO_fgt_deb = 0;
        QUE_CHEQUE = new ArrayList<>();
        GLO_QUEU_TRANSACAO = new ArrayList<>();
    }

    @FXML
    private GridPane gridpane;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tab1;
    @FXML
    private Label LOC_NOM_CLI;
    @FXML
    private TextField tf_ASD_CNotDupli;
    @FXML
    private TextField tf_ASD_CSerDupli;
    @FXML
    private TextField tf_ASD_CNprDupli;
    @FXML
    private MaterialButton btn_Button4;
    @FXML
    private Label lb_LOC_DIAS_ANT;
    @FXML
    private Label lb_LOC_DIAS_ATR;
    @FXML
    private Label lb_TEM_CDiasEmpresa;
    @FXML
    private ComboBox<ItemCombobox> cb_ASD_CTpgDupli;
    @FXML
    private CustomDatePicker dtp_ASD_CDpaDupli;
    @FXML
    private TextField tf_ASD_CVenDupli;
    @FXML
    private Label lb_ASD_d_asd_segundo_vencto_Prompt;
    @FXML
    private TextField tf_ASD_d_asd_segundo_vencto;
    @FXML
    private TextFieldValor<Double> tf_ASD_CVprDupli;
    @FXML
    private TextFieldValor<Double> tf_ASD_CcjuDupli;
    @FXML
    private TextFieldValor<Double> tf_ASD_CMulDupli;
    @FXML
    private TextFieldValor<Double> tf_ASD_CCorDupli;
    @FXML
    private TextFieldValor<Double> tf_ASD_CJurDupli;
    @FXML
    private TextFieldValor<Double> tf_ASD_CDesDupli;
    @FXML
    private MaterialButton btn_Button8;
    @FXML
    private Label lb_String25;
    @FXML
    private Label lb_String27;
    @FXML
    private Label lb_String28;
    @FXML
    private Label lb_ASD_CVpaDupli;
    @FXML
    private TextFieldValor<Double> tf_loc_val_pag;
    @FXML
    private Tab tab2;
    @FXML
    private Label lb_loc_val_pag;
    @FXML
    private TextFieldValor<Double> tf_pagto_outras;
    @FXML
    private MaterialButton btn_Button11;
    @FXML
    private MaterialButton btn_Button12;
    @FXML
    private TableView<QueuPagto> tb_list1;
    @FXML
    private TableColumn<QueuPagto, String> tb_list1_col_forma;
    @FXML
    private TableColumn<QueuPagto, String> tb_list1_col_valor;
    @FXML
    private TableColumn<QueuPagto, Integer> tb_list1_col_favorecido;
    @FXML
    private Label lb_GLO_fgt_cre;
    @FXML
    private Label lb_GLO_fgt_deb;
    @FXML
    private MaterialButton btn_Button14;
    @FXML
    private Label lb_tot_que_cre;
    @FXML
    private Label lb_tot_que_deb;
    @FXML
    private Label lb_loc_val_falta;
    @FXML
    private Label lb_loc_pago;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Caller-owned list. On PAR_MAN 0 each save appends a pair holding the instalment id and
     * cvpadupli read as an integer.
     */
    private List<int[]> QUE_BAIXAS;
    /**
     * Payment entry being worked on, shared between methods. Carrega_credito sets it to the chosen
     * credit, RESULT_FORMA_PGTO to each table row in turn, and handleFormasPagamento to a rejected
     * entry before removing it. INCLUI_RESULT checks its que_controle_credito to decide between
     * updating a credit row and inserting a new entry.
     */
    private QueuPagto PAGAMENTO;
    /**
     * Source of ids for new payment-table rows. The id is the key under which
     * handleFormasPagamento stores instalment lists in hashMapPagamentoComposto and
     * RESULT_FORMA_PGTO reads them back.
     */
    private int contadorPagamento = 1;

    private String LOC_s_loc_condicao_cobrebem;
    private int loc_i_ID_nova_dupli;
    private int loc_dias_car;
    private int loc_mod_car;
    private String loc_ent_car;
    private int loc_parc_car;
    /**
     * Transaction number of the credit row that was only partly used. RESULT_FORMA_PGTO gives it
     * to the leftover credit entry it writes.
     */
    private int SEQ_FIN_ANT;
    /**
     * Part of a chosen credit that was left over, worked out in Carrega_credito. For example, a
     * 100.00 credit against 80.00 due leaves 20.00, which RESULT_FORMA_PGTO writes back as a new
     * available credit.
     */
    private double loc_vlr_a_lancar;
    private String LOC_DES_HIS;
    private LocalDate loc_dt_spc;
    /**
     * Set to 1 when registering instalment details fails. ESTORNO_FORMA_PGTO then uses the
     * PAGAMENTO set by the caller instead of the table selection.
     */
    private int loc_retorno_cheque;
    private LocalDate LOC_DAT_HIS;
    private int LOC_CTA;
    private int ABERTAS;
    private int LOC_CASE;
    private double pagto_dinhei;
    /**
     * 1 while the current save is a partial one. The payment-tab save reads it at the end.
     */
    private int PGTO_PARC;
    private int LOC_DIAS_JUR;
    private int LOC_DIAS_ANT;
    private String Par_nom_cli;
    private int LOC_DIAS_ATR;
    /**
     * Amount to collect. On the first tab it is the instalment total, or the partial amount typed
     * in. On the payment tab it is the batch total taken from GLO_PARA_TROCO or PAR_VPAGO.
     */
    private double loc_val_pag;
    /**
     * Full value of every client credit added to the table. If it exceeds the amount due,
     * RESULT_FORMA_PGTO writes the leftover back as a new credit.
     */
    private double LOC_VAL_CRED_USADO;
    private double loc_val_pgt;
    private int LOC_IDE_ASD;
    /**
     * Set to 1 only when PAGTO_TOTAL or PAGTO_PARCIAL reaches its end. handleSalvar runs the
     * follow-up steps only when it is 1, so a failed write leaves it at 0.
     */
    private int FLAG_PGTO;
    private double PAGTO_OUTRAS;
    /**
     * Charges computed in start, kept as the baseline for the limit checks in iniciarEventos. The
     * first tab's juros, multa and correção fields may be lowered from these values only within
     * the user's limits.
     */
    private double LOC_JURO;
    private double LOC_MULTA;
    private double LOC_CORRECAO;
    private String LOC_LIB_RESTRICAO;
    private double PERC_DESCTO;
    private double loc_falta;
    /**
     * Sum of the payment rows entered so far on the payment tab. Entries whose category is "D"
     * count as negative.
     */
    private double loc_pago;
    /**
     * Amount still to be covered, loc_val_pag minus loc_pago. The save button is enabled only
     * while it is exactly zero.
     */
    private double loc_val_falta;
    private double LOC_VAL_APAGAR;
    private int LOC_MAN;
    /**
     * Sum of positive payment rows. tot_que_deb holds the sum of negative rows as a negative
     * number.
     */
    private double tot_que_cre;
    private double tot_que_deb;
    private String LOC_s_loc_ide_dupli;
    private String loc_favorecido;
    /**
     * Set to 1 when an entry write fails inside INCLUI_RESULT, or when the screen is finishing.
     * PAGTO_TOTAL and PAGTO_PARCIAL check it after their ledger writes so that the instalment is
     * not touched after a failed entry.
     */
    private int LOC_FECHAMENTO;
    // Variaveis passadas pela tela anterior
    private int PAR_MAN;
    private int PAR_ABERTAS;
    private int PAR_ULTIMA;
    private double PAR_VPAGO;
    private int PAR_RETORNO;
    /**
     * Per-user limits, in percent, for lowering interest, discount, correction and fine. They
     * start from Globais, and handleAutentificacao can replace them for this screen.
     */
    private Double maxJuros = Globais.getDouble(Glo.MAX_DJUR);
    private Double maxDesc = Globais.getDouble(Glo.MAX_DREC);
    private Double maxCorrecao = Globais.getDouble(Glo.MAX_DCOR);
    private Double maxMulta = Globais.getDouble(Glo.MAX_Dmul);
    /**
     * Baseline copy of the instalment as loaded in start. It is passed with the edited ASD to
     * update2 when the instalment is saved.
     */
    private Model inicial_ASD;
    private Model ASD;
    private Model TEM;
    private Model ACL;
    private Model AFA;
    private Model AHC;
    private Model EST;
    private Model SEQ;
    private LocalDate TODAY;
    private LocalDate CVENDUPLI;
    /**
     * Instalment lists from the instalment-detail dialog, keyed by payment-row id.
     * RESULT_FORMA_PGTO turns each Parcela into its own cash-flow entry, and ESTORNO_FORMA_PGTO
     * removes the key with its row.
     */
    private Map<Object, Collection<Parcela>> hashMapPagamentoComposto = new HashMap<Object, Collection<Parcela>>();

    /**
     * Runs before setBaixa and start. It prepares the static lists, the date and the widgets, but
     * does not load any data.
     */
    @Override
    public void init() {
        setTitulo("Baixa Prestações");
        if (GLO_QUEU_TRANSACAO == null) {
            GLO_QUEU_TRANSACAO = new ArrayList<>();
        }
        if (QUE_CHEQUE == null) {
            QUE_CHEQUE = new ArrayList<>();
        }

        // All date checks and the day counts in start use this business date from DataWrapper, not
        // the system clock.
        TODAY = DataWrapper.get().dataAtual;
        LOC_LIB_RESTRICAO = "";

        iniciarTextos();
        iniciarTabela();
        iniciarComboBox();
        iniciarEventos();

        // Ctrl+F2 opens the authorisation dialog that can raise the user's limits for charges and
        // discount.
        this.addFunction(() -> handleAutentificacao(), new KeyCombination[]{new KeyCodeCombination(KeyCode.F2, KeyCombination.CONTROL_DOWN)});
    }

    /**
     * Cancel path. PAR_RETORNO is reset to 0 so the caller sees no settlement, and the queued ids
     * are discarded. handleSalvar finishes through super.close(), which skips this override, so a
     * completed save keeps its queue handling and its return value of 1.
     */
    @Override
    public void close() {
        PAR_RETORNO = 0;
        LOC_FECHAMENTO = 1;
        GLO_QUEU_TRANSACAO.clear();
        super.close();
    }

    /**
     * Must be called after init and before start. It keeps the caller's parameters and the
     * QUE_BAIXAS list, which is appended to on PAR_MAN 0, and it resets the return flag to 0.
     */
    public void setBaixa(int Par_ide_asd, String Par_nom_cli, int PAR_ABERTAS, int PAR_MAN, int PAR_ULTIMA, double PAR_VPAGO, List<int[]> QUE_BAIXAS) {
        LOC_IDE_ASD = Par_ide_asd;
        this.Par_nom_cli = Par_nom_cli;
        this.PAR_ABERTAS = PAR_ABERTAS;
        this.PAR_MAN = PAR_MAN;
        this.PAR_ULTIMA = PAR_ULTIMA;
        this.PAR_VPAGO = PAR_VPAGO;
        LOC_NOM_CLI.setText(Par_nom_cli);
        ABERTAS = PAR_ABERTAS;
        LOC_MAN = PAR_MAN;
        PAR_RETORNO = 0;
        this.QUE_BAIXAS = QUE_BAIXAS;
    }

    /**
     * Loads the instalment, its company and its client in that order; any failed query shows the
     * error and closes the screen. It then either opens straight on the payment tab (PAR_MAN 9) or
     * computes the first tab's charges, discount and total. Finally it copies the values into the
     * widgets.
     */
    public void start() {
        LOC_FECHAMENTO = 0;
        tb_list1.getItems().clear();

        // With this setting at 1 the payment date may be edited, and handleSalvar then checks it
        // against the sale's issue date instead of against today.
        if (Globais.getInteger(Glo.per_alt_dat_baixa_prest) == 1) {
            dtp_ASD_CDpaDupli.setDisable(false);
        }

        // The second due-date row is shown only when instalments with two due dates are enabled.
        if (Globais.getInteger(Glo.i_tem_trabalha_2_venctos_dups) == 1) {
            lb_ASD_d_asd_segundo_vencto_Prompt.setVisible(true);
            tf_ASD_d_asd_segundo_vencto.setVisible(true);
        }

        try {
            // The query runs twice so that the baseline and the working copy are separate results.
            // Edits to ASD then leave inicial_ASD as it was loaded.
            Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
            select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, LOC_IDE_ASD);
            inicial_ASD = select.select().get(0);
            ASD = select.select().get(0);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            super.close();
            return;
        }
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.tempresa);
            select.addWhere(null, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, ASD.getInteger(Mdl_Col_asduplicatas.cempdupli));
            TEM = select.select().get(0);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            super.close();
            return;
        }

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.aclientes);
            select.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.IGUAL, ASD.getInteger(Mdl_Col_asduplicatas.cclidupli));
            ACL = select.select().get(0);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            super.close();
            return;
        }

        // In mode 9 the first tab is dropped and the screen works only with PAR_VPAGO on the
        // payment tab. The amount still missing starts at the full value, and client credits are
        // offered at once.
        if (PAR_MAN == 9) {
            tabPane.getTabs().remove(tab1);
            if (!tabPane.getTabs().contains(tab2)) {
                tabPane.getTabs().add(tab2);
            }

            tf_pagto_outras.setValor(0.0);

            loc_val_pag = Utilitarios.round(PAR_VPAGO, 2);
            lb_loc_val_pag.setText(Formatacao.REAIS.formata(2, loc_val_pag));
            loc_val_falta = Utilitarios.round(PAR_VPAGO, 2);
            lb_loc_val_falta.setText(Formatacao.REAIS.formata(2, loc_val_pag));
            Carrega_credito(false);

        } else {
            tabPane.getTabs().remove(tab2);

            // Due date read once and reused by every day count below.
            CVENDUPLI = ASD.getLocalDate(Mdl_Col_asduplicatas.cvendupli);
            // An empty payment-type column defaults to "T", meaning total.
            if (ASD.get(Mdl_Col_asduplicatas.ctpgdupli).isEmpty()) {
                ASD.put(Mdl_Col_asduplicatas.ctpgdupli, "T");
            }

            // Charges and the early discount are computed only for "S" instalments. Other types go
            // straight to the total with the charge values already stored on the row.
            if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {

                // The second-due-date rules apply only when the feature is on and this instalment
                // has a second due date. Otherwise the else branch below uses the company's
                // standard rates against the original due date.
                if (Globais.getInteger(Glo.i_tem_trabalha_2_venctos_dups) == 1 && ASD.getLocalDate(Mdl_Col_asduplicatas.d_asd_segundo_vencto) != null) {
                    // The two tests together mean today is strictly after the second due date. On
                    // that date or before it, the original due date and the standard rates still
                    // apply.
                    if (!TODAY.isBefore(ASD.getLocalDate(Mdl_Col_asduplicatas.d_asd_segundo_vencto)) && !TODAY.isEqual(ASD.getLocalDate(Mdl_Col_asduplicatas.d_asd_segundo_vencto))) {

                        lb_String25.setText(TEM.get(Mdl_Col_tempresa.n_tem_juros_seg_vencto));
                        lb_String27.setText(TEM.get(Mdl_Col_tempresa.n_tem_multa_seg_vencto));
                        lb_String28.setText(TEM.get(Mdl_Col_tempresa.n_tem_correcao_seg_vencto));
                        //Porque agora como eu tenho um vencimento especifico para duplicatas emitidas deste modo, a carencia para aplicacao de juros e so esta, hehehehe, bom entao vamos ver se os dias atrasados sao maiores que esta carencia

                        if ((int) ChronoUnit.DAYS.between(ASD.getLocalDate(Mdl_Col_asduplicatas.d_asd_segundo_vencto), TODAY) > TEM.getInteger(Mdl_Col_tempresa.i_tem_dias_carencia_seg_vencto)) {

                            // LOC_DIAS_JUR counts from the second due date itself, not from the
                            // end of the grace period. For example, with 5 grace days and 10 days
                            // late, 10 > 5 and interest is charged for all 10 days.
                            if (TODAY.isAfter(ASD.getLocalDate(Mdl_Col_asduplicatas.d_asd_segundo_vencto))) {
                                LOC_DIAS_JUR = (int) ChronoUnit.DAYS.between(ASD.getLocalDate(Mdl_Col_asduplicatas.d_asd_segundo_vencto), TODAY);
                            }
                            // Calculando juros
                            ASD.put(Mdl_Col_asduplicatas.ccjudupli, Utilitarios.round((ASD.getFloat(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getFloat(Mdl_Col_tempresa.n_tem_juros_seg_vencto) / 100) / 30) * LOC_DIAS_JUR, 2));

                            //Calculando multa
                            ASD.put(Mdl_Col_asduplicatas.cmuldupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getDouble(Mdl_Col_tempresa.n_tem_multa_seg_vencto) / 100), 2));

                            //Calculando correçao monetária
                            ASD.put(Mdl_Col_asduplicatas.ccordupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getDouble(Mdl_Col_tempresa.n_tem_correcao_seg_vencto) / 100) / 30 * LOC_DIAS_JUR, 2));

                            //Total juros, correcao e multa
                            ASD.put(Mdl_Col_asduplicatas.cjurdupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli) + ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli) + ASD.getDouble(Mdl_Col_asduplicatas.ccordupli), 2));
                        }
                        // Late and early day counts are always measured against the original due
                        // date, even when the charges used the second one.
                        if (TODAY.isAfter(CVENDUPLI)) {// Dias de atraso
                            LOC_DIAS_ATR = (int) ChronoUnit.DAYS.between(CVENDUPLI, TODAY);
                        } else {
                            LOC_DIAS_ANT = (int) ChronoUnit.DAYS.between(TODAY, CVENDUPLI);
                        }
                    } else { // Dentro do segundo vencimento: usa os parâmetros do vencimento original

                        lb_String25.setText(TEM.get(Mdl_Col_tempresa.cjurpreempresa));
                        lb_String27.setText(TEM.get(Mdl_Col_tempresa.cmulpreempresa));
                        lb_String28.setText(TEM.get(Mdl_Col_tempresa.ccorpreempresa));
                        // Charges apply only once the days past the due date exceed the company's
                        // grace days in cdiasempresa. Being exactly on the limit charges nothing.
                        if ((int) ChronoUnit.DAYS.between(CVENDUPLI, TODAY) > TEM.getInteger(Mdl_Col_tempresa.cdiasempresa)) {
                            if (TODAY.isAfter(CVENDUPLI)) {
                                LOC_DIAS_JUR = (int) ChronoUnit.DAYS.between(CVENDUPLI, TODAY);
                            }

                            //Calculando juros
                            ASD.put(Mdl_Col_asduplicatas.ccjudupli, Utilitarios.round((ASD.getFloat(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getFloat(Mdl_Col_tempresa.cjurpreempresa) / 100) / 30) * LOC_DIAS_JUR, 2));

                            //Calculando multa
                            ASD.put(Mdl_Col_asduplicatas.cmuldupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getDouble(Mdl_Col_tempresa.cmulpreempresa) / 100), 2));

                            //Calculando correçao monetária
                            ASD.put(Mdl_Col_asduplicatas.ccordupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getDouble(Mdl_Col_tempresa.ccorpreempresa) / 100) / 30 * LOC_DIAS_JUR, 2));

                            //Total juros, correcao e multa
                            ASD.put(Mdl_Col_asduplicatas.cjurdupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli) + ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli) + ASD.getDouble(Mdl_Col_asduplicatas.ccordupli), 2));
                        }
                        if (TODAY.isAfter(CVENDUPLI)) {// Dias de atraso
                            LOC_DIAS_ATR = (int) ChronoUnit.DAYS.between(CVENDUPLI, TODAY);
                        } else {
                            LOC_DIAS_ANT = (int) ChronoUnit.DAYS.between(TODAY, CVENDUPLI);
                        }
                    }
                } else {//Consultas parâmetros de juros, multa e correcao monetária para cálcular juros,multar e corrigir monetáriamente.

                    lb_String25.setText(TEM.get(Mdl_Col_tempresa.cjurpreempresa));
                    lb_String27.setText(TEM.get(Mdl_Col_tempresa.cmulpreempresa));
                    lb_String28.setText(TEM.get(Mdl_Col_tempresa.ccorpreempresa));
                    // Worked example with a 100.00 instalment 10 days late, rates of 3 for
                    // interest, 2 for the fine and 1 for correction, and 5 grace days. Interest is
                    // 100*0.03/30*10 = 1.00, the fine is a flat 2.00, and correction is
                    // 100*0.01/30*10 = 0.33. cjurdupli ends at 3.33.
                    if ((int) ChronoUnit.DAYS.between(CVENDUPLI, TODAY) > TEM.getInteger(Mdl_Col_tempresa.cdiasempresa)) {
                        if (TODAY.isAfter(CVENDUPLI)) {
                            LOC_DIAS_JUR = (int) ChronoUnit.DAYS.between(CVENDUPLI, TODAY);
                        }

                        //Calculando juros
                        ASD.put(Mdl_Col_asduplicatas.ccjudupli, Utilitarios.round((ASD.getFloat(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getFloat(Mdl_Col_tempresa.cjurpreempresa) / 100) / 30) * LOC_DIAS_JUR, 2));

                        //Calculando multa
                        ASD.put(Mdl_Col_asduplicatas.cmuldupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getDouble(Mdl_Col_tempresa.cmulpreempresa) / 100), 2));

                        //Calculando correçao monetária
                        ASD.put(Mdl_Col_asduplicatas.ccordupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (TEM.getDouble(Mdl_Col_tempresa.ccorpreempresa) / 100) / 30 * LOC_DIAS_JUR, 2));

                        //Total juros, correcao e multa
                        ASD.put(Mdl_Col_asduplicatas.cjurdupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli) + ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli) + ASD.getDouble(Mdl_Col_asduplicatas.ccordupli), 2));
                    }
                    // Exactly one of LOC_DIAS_ATR and LOC_DIAS_ANT is set. On the due date itself
                    // LOC_DIAS_ANT is 0, so no early discount applies.
                    if (TODAY.isAfter(CVENDUPLI)) {// Dias de atraso
                        LOC_DIAS_ATR = (int) ChronoUnit.DAYS.between(CVENDUPLI, TODAY);
                    } else {
                        LOC_DIAS_ANT = (int) ChronoUnit.DAYS.between(TODAY, CVENDUPLI);
                    }
                }
                // Desconto antecipado

                if (LOC_DIAS_ANT != 0) {
                    if (Globais.getInteger(Glo.i_tem_utiliza_desconto_antecipado) == 1) {
                        // The discount is prorated per 30 days and not rounded here. For example,
                        // 100.00 at a rate of 3 paid 10 days early gives 100*0.03/30*10 = 1.00.
                        ASD.put(Mdl_Col_asduplicatas.cdesdupli, (ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (Globais.getDouble(Glo.d_tem_desconto_antecipado) / 100) / 30) * LOC_DIAS_ANT);

                        // Setting the field and running its action sends the computed discount
                        // through the same limit check as a typed one. If the discount exceeds the
                        // user's maximum, the action resets it to zero before the total is
                        // recomputed.
                        tf_ASD_CDesDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli));// Executa a ação do campo para validar o desconto e recalcular o total
                        tf_ASD_CDesDupli.getAction().executar();
                    }
                }
            }

            // The payment date defaults to today. It stays disabled unless start enabled it above.
            dtp_ASD_CDpaDupli.setValue(TODAY);
            // At this point the amount due is the instalment plus all charges, minus any discount
            // already applied.
            ASD.put(Mdl_Col_asduplicatas.cvpadupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli) + ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) - ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli), 2));
            // loc_val_pag is the default amount for a total settlement. The payment-type combo
            // puts this value back when the type returns to "T".
            loc_val_pag = Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli), 2);
            loc_val_pgt = ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
            // Baseline charges for the limit checks in iniciarEventos. They hold the computed
            // values, or the stored ones for non-"S" rows.
            LOC_JURO = ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli);
            LOC_MULTA = ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli);
            LOC_CORRECAO = ASD.getDouble(Mdl_Col_asduplicatas.ccordupli);
        }

        // "E" instalments allow no changes to charges or discount, in every mode including 9.
        if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
            tf_ASD_CDesDupli.setDisable(true);
            tf_ASD_CCorDupli.setDisable(true);
            tf_ASD_CMulDupli.setDisable(true);
            tf_ASD_CcjuDupli.setDisable(true);
        }

        tf_ASD_CcjuDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli));
        tf_ASD_CMulDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli));
        tf_ASD_CCorDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.ccordupli));
        lb_ASD_CVpaDupli.setText(Formatacao.REAIS.formata(2, ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli)));
        tf_ASD_CJurDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli));
        lb_LOC_DIAS_ATR.setText(String.valueOf(LOC_DIAS_ATR));
        lb_LOC_DIAS_ANT.setText(String.valueOf(LOC_DIAS_ANT));
        tf_ASD_CNotDupli.setText(ASD.get(Mdl_Col_asduplicatas.cnotdupli));
        tf_ASD_CSerDupli.setText(ASD.get(Mdl_Col_asduplicatas.cserdupli));
        tf_ASD_CNprDupli.setText(ASD.get(Mdl_Col_asduplicatas.cnprdupli));
        lb_TEM_CDiasEmpresa.setText(TEM.get(Mdl_Col_tempresa.cdiasempresa));
        tf_ASD_CVprDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli));
        tf_ASD_CVenDupli.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cvendupli)));
        tf_ASD_d_asd_segundo_vencto.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.d_asd_segundo_vencto)));
        tf_loc_val_pag.setValor(loc_val_pag);
    }

    /**
     * Read by the caller after the modal closes. It is 1 when a settlement finished and 0 after
     * cancel.
     */
    public int getLoc_retorno() {
        return PAR_RETORNO;
    }

    /**
     * SEQ is assigned only by the payment-tab save. Calling this before that save runs on a null
     * SEQ and throws NullPointerException.
     */
    public int getI_seq_Ide_fin() {
        return SEQ.getInteger(Mdl_Col_seq_transacao_fin.i_seq_ide_fin);
    }

    /**
     * F11 opens the calculator, F12 or Escape cancels, and F5 saves. btn_Button4 is hidden and
     * disabled here.
     */
    @Override
    protected void iniciarBotoes() {
        addButton(btn_Button11, () -> handleButton11());
        addButton(btn_Button12, () -> handleFormasPagamento());
        addButton(btn_Button14, () -> handleButton14());
        addButton(btn_Button4, () -> handleButton4());
        addButton(btn_Button8, this::handleCalc, KeyCode.F11);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);

        btn_Button4.setDisable(true);
        btn_Button4.setVisible(false);

    }

    /**
     * All totals and charge fields start at zero. Only juros, multa, correção, discount and the
     * payment-form amount stay editable, and the amount-to-pay field is unlocked later by the
     * payment-type combo.
     */
    private void iniciarTextos() {
        tf_ASD_CVprDupli.setFormatacao(Formatacao.VALOR);
        tf_ASD_CcjuDupli.setFormatacao(Formatacao.VALOR);
        tf_ASD_CMulDupli.setFormatacao(Formatacao.VALOR);
        tf_ASD_CCorDupli.setFormatacao(Formatacao.VALOR);
        tf_ASD_CJurDupli.setFormatacao(Formatacao.VALOR);
        tf_ASD_CDesDupli.setFormatacao(Formatacao.VALOR);
        tf_loc_val_pag.setFormatacao(Formatacao.VALOR);
        tf_pagto_outras.setFormatacao(Formatacao.VALOR);

        tf_ASD_CNotDupli.setDisable(true);
        tf_ASD_CSerDupli.setDisable(true);
        tf_ASD_CNprDupli.setDisable(true);
        dtp_ASD_CDpaDupli.setDisable(true);
        tf_ASD_CVenDupli.setDisable(true);
        tf_ASD_d_asd_segundo_vencto.setDisable(true);
        tf_ASD_CVprDupli.setDisable(true);
        tf_ASD_CJurDupli.setDisable(true);
        lb_ASD_CVpaDupli.setDisable(true);
        tf_loc_val_pag.setDisable(true);

        lb_ASD_CVpaDupli.setStyle("-fx-font-weight: bold; -fx-opacity: 1.0;");

        tf_ASD_CVprDupli.setValor(0.0);
        tf_ASD_CcjuDupli.setValor(0.0);
        tf_ASD_CMulDupli.setValor(0.0);
        tf_ASD_CCorDupli.setValor(0.0);
        tf_ASD_CJurDupli.setValor(0.0);
        tf_ASD_CDesDupli.setValor(0.0);

        tf_loc_val_pag.setValor(0.0);
        tf_pagto_outras.setValor(0.0);

        lb_LOC_DIAS_ANT.setText("0");
        lb_LOC_DIAS_ATR.setText("0");
        lb_TEM_CDiasEmpresa.setText("0");
        lb_loc_val_pag.setText("0.00");
        // GLO_fgt_cre is shown raw here rather than formatted. Because it is static, it carries
        // any amount left by earlier screens.
        lb_GLO_fgt_cre.setText("" + GLO_fgt_cre);
        lb_GLO_fgt_deb.setText("0.00");
        lb_tot_que_cre.setText("0.00");
        lb_tot_que_deb.setText("0.00");
        lb_loc_val_falta.setText("0.00");
        lb_loc_pago.setText("0.00");
    }

    /**
     * Cells are computed from the QueuPagto fields each time the table is drawn.
     * tb_list1.refresh() is therefore needed after a row's value changes in place.
     */
    private void iniciarTabela() {
        tb_list1_col_forma.setCellValueFactory(cellData
                -> new SimpleObjectProperty<>(cellData.getValue().que_forma)
        );
        tb_list1_col_valor.setCellValueFactory(cellData
                -> new SimpleObjectProperty<>(Formatacao.REAIS.formata(2, cellData.getValue().que_valor))
        );
        tb_list1_col_favorecido.setCellValueFactory(cellData
                -> new SimpleObjectProperty<>(cellData.getValue().que_favorecido)
        );
    }

    /**
     * The combo shows each item's key ("Total"/"Parcial") while its value ("T"/"P") is what gets
     * written to ctpgdupli. The same factory builds the button cell so the selected item shows its
     * key too.
     */
    private void iniciarComboBox() {
        Callback<ListView<ItemCombobox>, ListCell<ItemCombobox>> cellFactory = listView -> new ListCell<ItemCombobox>() {
            @Override
            protected void updateItem(ItemCombobox item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setText(item.key);
                } else {
                    setGraphic(null);
                }
            }
        };
        cb_ASD_CTpgDupli.setButtonCell(cellFactory.call(null));
        cb_ASD_CTpgDupli.setCellFactory(cellFactory);

        cb_ASD_CTpgDupli.getItems().clear();
        // Items are added in this order, so selecting index 0 makes "Total" the default, matching
        // the "T" default set in start.
        cb_ASD_CTpgDupli.getItems().add(new ItemCombobox("Total", "T"));
        cb_ASD_CTpgDupli.getItems().add(new ItemCombobox("Parcial", "P"));
        cb_ASD_CTpgDupli.getSelectionModel().select(0);
    }

    /**
     * Each charge field's action writes the typed value into ASD, checks it against the user's
     * limit and then recomputes the total. A rejected value is put back to the baseline or to zero
     * and stops before calcTotal.
     */
    private void iniciarEventos() {
        tf_ASD_CcjuDupli.setAction(() -> {
            ASD.put(Mdl_Col_asduplicatas.ccjudupli, tf_ASD_CcjuDupli.getValor());
            // Only a value lowered below the computed baseline is limited. A value at or above it
            // goes straight to calcTotal.
            if (LOC_JURO > ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli)) {//Vamos fazer uma bizarrice
                // The check compares the percentage cut in interest with the limit. For example, a
                // baseline of 10.00 cut to 8.00 gives 8/(10/100) = 80 and |80-100| = 20. With
                // maxJuros 15 the cut is refused and 10.00 is restored.
                if (maxJuros < Math.abs(((ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli) / (LOC_JURO / 100)) - 100))) {//Aqui eu estou comparando o total dos juros com o total dos juros efetuado acrescido da percentagem de desconto autorizada ao usuário, deste modo posso autentificar que o valor decontuado esta dentro dos limites. 
                    ASD.put(Mdl_Col_asduplicatas.ccjudupli, Utilitarios.round(LOC_JURO, 2));
                    tf_ASD_CcjuDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli));
                    tf_ASD_CcjuDupli.requestFocus();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor Juro Abaixo do Permitido para o Usuário!");
                    return;
                }
            }
            calcTotal();
        });

        tf_ASD_CMulDupli.setAction(() -> {
            ASD.put(Mdl_Col_asduplicatas.cmuldupli, tf_ASD_CMulDupli.getValor());
            if (LOC_MULTA > ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli)) {//Vamos fazer uma bizarrice
                // Same percentage-cut test as for interest. For example, a 2.00 fine lowered to
                // 1.50 is a 25 percent cut and needs maxMulta of at least 25.
                if (maxMulta < Math.abs(((ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli) / (LOC_MULTA / 100)) - 100))) {//Aqui eu estou comparando o total da multa com o total da  efetuado acrescido da percentagem de desconto autorizada ao usuário, deste modo posso autentificar que o valor decontuado esta dentro dos limites. 
                    ASD.put(Mdl_Col_asduplicatas.cmuldupli, Utilitarios.round(LOC_MULTA, 2));
                    tf_ASD_CMulDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli));
                    tf_ASD_CMulDupli.requestFocus();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor da Multa Abaixo do Permitido para o Usuário!");
                    return;
                }
            }
            calcTotal();
        });

        tf_ASD_CCorDupli.setAction(() -> {
            ASD.put(Mdl_Col_asduplicatas.ccordupli, tf_ASD_CCorDupli.getValor());
            if (LOC_CORRECAO > ASD.getDouble(Mdl_Col_asduplicatas.ccordupli)) {//Vamos fazer uma bizarrice
                // Same percentage-cut test for correction. For example, a 0.33 baseline lowered to
                // 0.30 is about a 9 percent cut.
                if (maxCorrecao < Math.abs(((ASD.getDouble(Mdl_Col_asduplicatas.ccordupli) / (LOC_CORRECAO / 100)) - 100))) {//Aqui eu estou comparando o total da correcao monetária com o total da  efetuado acrescido da percentagem de desconto autorizada ao usuário, deste modo posso autentificar que o valor decontuado esta dentro dos limites. 
                    ASD.put(Mdl_Col_asduplicatas.ccordupli, Utilitarios.round(LOC_CORRECAO, 2));
                    tf_ASD_CCorDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.ccordupli));
                    tf_ASD_CCorDupli.requestFocus();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor da Correção Monetária Abaixo do Permitido para o Usuário!");
                    return;
                }
            }
            calcTotal();
        });

        tf_ASD_CDesDupli.setAction(() -> {
            ASD.put(Mdl_Col_asduplicatas.cdesdupli, tf_ASD_CDesDupli.getValor());
            // A discount may not exceed the instalment value. If it does, it is reset to zero
            // rather than clipped.
            if (ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli) > ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli)) {
                ASD.put(Mdl_Col_asduplicatas.cdesdupli, 0);
                tf_ASD_CDesDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli));
                tf_ASD_CDesDupli.requestFocus();
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor Desconto Maior que o Valor da Prestação!");
                return;
            }

            // The discount is expressed as a percentage of the instalment value. For example, 5.00
            // on 100.00 is 5, which must not exceed maxDesc.
            PERC_DESCTO = (ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli) * 100) / ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli);
            if (maxDesc < PERC_DESCTO) {
                ASD.put(Mdl_Col_asduplicatas.cdesdupli, 0);
                tf_ASD_CDesDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli));
                tf_ASD_CDesDupli.requestFocus();
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor Desconto Acima do Permitido para o Usuário!");
                return;
            }
            calcTotal();
        });

        tf_pagto_outras.setAction(() -> {
            PAGTO_OUTRAS = Double.parseDouble(tf_pagto_outras.getText());
        });

        // Choosing "P" unlocks the amount field for a partial value. Going back to "T" puts the
        // full total back and locks the field again.
        cb_ASD_CTpgDupli.addEventHandler(ActionEvent.ACTION, event -> {
            ASD.put(Mdl_Col_asduplicatas.ctpgdupli, cb_ASD_CTpgDupli.getValue().value);
            if (ASD.get(Mdl_Col_asduplicatas.ctpgdupli).equals("P")) {
                tf_loc_val_pag.setDisable(false);
                tf_loc_val_pag.requestFocus();
            } else {
                tf_loc_val_pag.setValor(loc_val_pag);
                tf_loc_val_pag.setDisable(true);
            }
            pagto_dinhei = 0.0;
        });

        // Pressing Delete with a row selected removes that payment form and reverses its totals.
        tb_list1.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (tb_list1.getSelectionModel().getSelectedItem() == null) {
                return;
            }
            if (event.getCode() == KeyCode.DELETE) {
                ESTORNO_FORMA_PGTO();
            }
        });

    }

    /**
     * Recomputes the charge total and the amount to pay from the values now in ASD, then refreshes
     * the fields. For example, 100.00 + (1.00 + 2.00 + 0.33) - 1.00 gives cjurdupli 3.33 and
     * cvpadupli 102.33.
     */
    private void calcTotal() {
        ASD.put(Mdl_Col_asduplicatas.cjurdupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli) + ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli) + ASD.getDouble(Mdl_Col_asduplicatas.ccordupli), 2));
        ASD.put(Mdl_Col_asduplicatas.cvpadupli, Utilitarios.round(ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli) + ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli) - ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli), 2));
        // loc_val_pag is rebuilt from float values, each rounded to two places, rather than copied
        // from cvpadupli. A partial amount typed before this runs is replaced.
        loc_val_pag = Utilitarios.round(ASD.getFloat(Mdl_Col_asduplicatas.cvprdupli), 2) + Utilitarios.round(ASD.getFloat(Mdl_Col_asduplicatas.cjurdupli), 2) - Utilitarios.round(ASD.getFloat(Mdl_Col_asduplicatas.cdesdupli), 2);
        tf_ASD_CJurDupli.setValor(ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli));
        lb_ASD_CVpaDupli.setText(Formatacao.REAIS.formata(2, ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli)));
        tf_loc_val_pag.setValor(loc_val_pag);
    }

    /**
     * Full settlement. It writes the cash-flow entries first, through INCLUI_RESULT, and only then
     * updates the instalment. A failed entry sets LOC_FECHAMENTO, so the instalment stays
     * untouched. After the update it records an SPC release where needed, updates any linked
     * boleto, and sets FLAG_PGTO.
     */
    private void PAGTO_TOTAL() {
        AFA = new Model(Mdl_Tables.afavorecidos);
        // Entries are written only when an account is configured in CTA_SAIDA. For an "S"
        // instalment of 100.00 with 3.33 charges and no discount, this writes a 100.00 credit and
        // a 3.33 credit, which together match cvpadupli.
        if ((Globais.getInteger(Glo.CTA_SAIDA) != 0) && (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S"))) {
            LOC_CTA = Globais.getInteger(Glo.CTA_SAIDA);
            AHC = new Model(Mdl_Tables.ahistorico);
            AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "REC PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
            // Only the favored party code is set here. INCLUI_RESULT loads the full party and its
            // category from that code before filling the entry.
            AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIDU));
            AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli));
            AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
            AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
            INCLUI_RESULT();
            // An interest entry is written only when the charge total is nonzero.
            if (ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli) != 0) {
                AHC = new Model(Mdl_Tables.ahistorico);
                AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "REC JUROS PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIJU));
                AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli));
                AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
                AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                INCLUI_RESULT();
            }
            // The discount is booked as a debit to its own favored party, so the entries still net
            // to the amount received.
            if (ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli) != 0) {
                AHC = new Model(Mdl_Tables.ahistorico);
                AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "DESCONTOS PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIDE));
                AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli));
                AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
                AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                INCLUI_RESULT();
            }
        }
        // An "E" instalment writes one debit entry for its value against the credit-use favored
        // party, with no charge or discount entries.
        if ((Globais.getInteger(Glo.CTA_SAIDA) != 0) && (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E"))) {
            LOC_CTA = Globais.getInteger(Glo.CTA_SAIDA);
            AHC = new Model(Mdl_Tables.ahistorico);
            AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "UTILIZAÇÃO CRÉDITO NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
            AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.f_rec_cred));
            AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli));
            AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
            AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
            INCLUI_RESULT();
        }
        // Stops here if any INCLUI_RESULT above failed and closed the screen, leaving the
        // instalment as it was.
        if (LOC_FECHAMENTO == 1) {
            return;
        }

        // Stamps who settled the instalment and when, and marks it as total. ctpatldupli 0 here is
        // what distinguishes it from the partial update, which uses 1.
        ASD.put(Mdl_Col_asduplicatas.copadupli, Globais.getInteger(Glo.OPERADOR));
        ASD.put(Mdl_Col_asduplicatas.cusadupli, Globais.getString(Glo.USUARIO));
        ASD.put(Mdl_Col_asduplicatas.choadupli, Utilitarios.getHoraAtual());
        ASD.put(Mdl_Col_asduplicatas.cdtadupli, TODAY.toString());
        ASD.put(Mdl_Col_asduplicatas.ctpatldupli, 0);
        ASD.put(Mdl_Col_asduplicatas.ctpgdupli, "T");
        // Queued so that the payment-tab save later stamps this instalment with the transaction
        // number.
        GLO_QUEU_TRANSACAO.add(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));

        try {
            Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
            update.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
            update.update2(inicial_ASD, ASD);

            // A registered SPC date with no release date means the instalment is still registered.
            // The INSERT ... SELECT reads the row just saved, so the text records the payment date
            // and amount written above.
            if (!(ASD.get(Mdl_Col_asduplicatas.cdtspcdupli).isEmpty()) && ASD.get(Mdl_Col_asduplicatas.cbaispcdupli).isEmpty()) {
                StringBuilder query = new StringBuilder();
                query.append("INSERT INTO estornos ");
                query.append("SELECT NEXTVAL('seque_estornos'), ");
                query.append("current_date, ");
                query.append("current_time, ");
                query.append("?, ");
                query.append("?, ");
                query.append("'ASDUPLICATAS', ");
                query.append("CIdeDupli, ");
                query.append("'Baixa de duplicata no SPC: ' || COALESCE(CNprDupli, 0) || ' da Nota Fiscal: ' || ");
                query.append("COALESCE(CNotDupli, 0) || ' Vencto: ' || coalesce(to_char(CVenDupli, 'DD/MM/YYYY'), '') || ");
                query.append("' Valor: ' || coalesce(CVprDupli, 0.00) || ' Dt Pgto: ' || coalesce(to_char(CDpaDupli, 'DD/MM/YYYY'), '') || ' Valor Pgto: ' || coalesce(CVpaDupli, 0.00), ");
                query.append("CEmpDupli, ");
                query.append("'F', ");
                query.append("'Baixa SPC', ");
                query.append("null ");
                query.append("FROM asduplicatas ");
                query.append("WHERE CIdeDupli = ?");
                query.append(";");

                // Operator, user and instalment id are bound as parameters. The other columns come
                // from the instalment row and the database clock.
                try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {
                    int c = 1; // Contador de parâmetros
                    statement.setObject(c++, Globais.getInteger(Glo.OPERADOR));
                    statement.setObject(c++, Globais.getString(Glo.USUARIO));
                    statement.setObject(c++, ASD.get(Mdl_Col_asduplicatas.cidedupli));

                    statement.executeUpdate();

                    OmmegaLog.debug(statement);
                } catch (SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na atualização da Duplicata SPC \n\n"
                            + "\t Nota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " \n\n\t Série : "
                            + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " \n\n\t Cliente : "
                            + ACL.get(Mdl_Col_aclientes.cnomecliente) + " \n\n\t N.Pr. : "
                            + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + " \n\n\t Vecimento : "
                            + ASD.get(Mdl_Col_asduplicatas.cvendupli) + " \n\n\t Valor : "
                            + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + " \n\n\t Data Pagto : "
                            + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + " \n\n\t Valor Pagto : "
                            + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + " \n\n\t Entre em Contato com a SISTEMA-EXEMPLO.",ex);
                    super.close();
                    return;
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na atualização da Duplicata \n\n"
                    + "\t Nota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " \n\n\t Série : "
                    + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " \n\n\t Cliente : "
                    + ACL.get(Mdl_Col_aclientes.cnomecliente) + " \n\n\t N.Pr. : "
                    + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + " \n\n\t Vecimento : "
                    + ASD.get(Mdl_Col_asduplicatas.cvendupli) + " \n\n\t Valor : "
                    + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + " \n\n\t Data Pagto : "
                    + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + " \n\n\t Valor Pagto : "
                    + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + " \n\n\t Entre em Contato com a SISTEMA-EXEMPLO.", ex);
            super.close();
            return;
        }

        // A boleto failure closes the screen without setting FLAG_PGTO. The instalment update
        // above stays in place.
        if ((!Update_Boleto_Baixa_Duplicata(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)))) {
            super.close();
            return;
        }
        FLAG_PGTO = 1;
    }

    /**
     * Partial settlement splits the instalment. The original row is saved as paid with the amount
     * received. A new row is inserted for the rest with its charges cleared and a new due date,
     * and ASD is reloaded so the follow-up in handleSalvar sees the paid row. The cash-flow
     * entries come after the instalment update here, the reverse of PAGTO_TOTAL.
     */
    private void PAGTO_PARCIAL() {
        AFA = new Model(Mdl_Tables.afavorecidos);
        if (PGTO_PARC == 1) {
            ASD.put(Mdl_Col_asduplicatas.ctpgdupli, "P");
            LOC_VAL_APAGAR = 0.0;
            // Keeps the full amount due before cvpadupli is overwritten with the partial amount.
            // For example, 103.33 due with 50.00 paid leaves 53.33 for the new row.
            LOC_VAL_APAGAR = ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
            ASD.put(Mdl_Col_asduplicatas.cvpadupli, loc_val_pag);
            ASD.put(Mdl_Col_asduplicatas.copadupli, Globais.getInteger(Glo.OPERADOR));
            ASD.put(Mdl_Col_asduplicatas.cusadupli, Globais.getString(Glo.USUARIO));
            ASD.put(Mdl_Col_asduplicatas.choadupli, Utilitarios.getHoraAtual());
            ASD.put(Mdl_Col_asduplicatas.cdtadupli, TODAY.toString());
            // ctpatldupli 1 marks this update as a partial settlement.
            ASD.put(Mdl_Col_asduplicatas.ctpatldupli, 1);
            GLO_QUEU_TRANSACAO.add(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
            LOC_IDE_ASD = ASD.getInteger(Mdl_Col_asduplicatas.cidedupli);

            // The SPC registration is cleared from the paid row and kept in loc_dt_spc so that it
            // can be moved onto the new row for the rest.
            if (!(ASD.get(Mdl_Col_asduplicatas.cdtspcdupli).isEmpty()) && ASD.get(Mdl_Col_asduplicatas.cbaispcdupli).isEmpty()) {
                loc_dt_spc = ASD.getLocalDate(Mdl_Col_asduplicatas.cdtspcdupli);
                ASD.put(Mdl_Col_asduplicatas.cdtspcdupli, "");
            } else {
                loc_dt_spc = null;
            }

            try {
                Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
                update.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
                update.update2(inicial_ASD, ASD);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na atualizalção da Duplicata\n\n"
                        + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n\tSérie : "
                        + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n\tCliente : "
                        + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n\tN.Pr. : "
                        + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n\tVecimento : "
                        + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n\tValor : "
                        + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n\tData Pagto : "
                        + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n\tValor Pagto : "
                        + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n\tEntre em Contato com a SISTEMA-EXEMPLO.", ex);
                super.close();
                return;
            }

            if ((!Update_Boleto_Baixa_Duplicata(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)))) {
                super.close();
                return;
            }

            // The principal credit is the partial amount minus the charges plus the discount. With
            // 50.00 paid, 3.33 charges and no discount, that is 46.67 of principal plus a separate
            // 3.33 interest credit, which together match the 50.00 received.
            if ((Globais.getInteger(Glo.CTA_SAIDA) != 0) && (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S"))) {
                LOC_CTA = Globais.getInteger(Glo.CTA_SAIDA);
                AHC = clearAHC();
                AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "REC PARCIAL PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIDU));
                AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, loc_val_pag
                        - ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli)
                        + ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli));
                AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
                AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                INCLUI_RESULT();

                if ((ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli) != 0)) {
                    AHC = clearAHC();
                    AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "REC JUROS PREST.PAGA PARCIAL REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                            + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                    AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIJU));
                    AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, ASD.get(Mdl_Col_asduplicatas.cjurdupli));
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                    AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                    INCLUI_RESULT();
                }

                if ((ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli) != 0)) {
                    AHC = clearAHC();
                    AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "DESCONTOS PREST.REF.PAGTO PAPRCIAL VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                    AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIDE));
                    AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, ASD.get(Mdl_Col_asduplicatas.cdesdupli));
                    AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                    INCLUI_RESULT();
                }
            }
            // If any entry failed, the remaining-balance row is not created.
            if (LOC_FECHAMENTO == 1) {
                return;
            }

            // Reloads the paid row from the database and reuses it as the template for the new row
            // of the remaining balance.
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, LOC_IDE_ASD);
                ASD = select.select().get(0);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                super.close();
                return;
            }
            // The new row's value is the amount due before payment minus the amount paid, so the
            // charges already collected are not charged again on the rest.
            ASD.put(Mdl_Col_asduplicatas.cvprdupli, LOC_VAL_APAGAR - loc_val_pag);

            // The first due date is kept in venc_original_dup only once, so later splits of the
            // same instalment keep the earliest date.
            if (ASD.get(Mdl_Col_asduplicatas.venc_original_dup).isEmpty()) {
                ASD.put(Mdl_Col_asduplicatas.venc_original_dup, ASD.get(Mdl_Col_asduplicatas.cvendupli));
            }

            // A past due date is moved to today, so the new row starts its count of late days
            // again from the split.
            if (ASD.getLocalDate(Mdl_Col_asduplicatas.cvendupli).isBefore(TODAY)) {
                ASD.put(Mdl_Col_asduplicatas.cvendupli, TODAY.toString());
            }

            // Payment, charge and settlement fields are cleared and creation stamps are set, so
            // the new row starts as an open instalment. ctpincdupli 1 and corgdupli "F" mark how
            // it was created.
            ASD.put(Mdl_Col_asduplicatas.cvpadupli, 0.0);
            ASD.put(Mdl_Col_asduplicatas.cdpadupli, null);
            ASD.put(Mdl_Col_asduplicatas.cjurdupli, 0.0);
            ASD.put(Mdl_Col_asduplicatas.cmuldupli, 0.0);
            ASD.put(Mdl_Col_asduplicatas.ccordupli, 0.0);
            ASD.put(Mdl_Col_asduplicatas.ccjudupli, 0.0);
            ASD.put(Mdl_Col_asduplicatas.cdesdupli, 0.0);
            ASD.put(Mdl_Col_asduplicatas.copadupli, 0);
            ASD.put(Mdl_Col_asduplicatas.cusadupli, 0);
            ASD.put(Mdl_Col_asduplicatas.choadupli, null);
            ASD.put(Mdl_Col_asduplicatas.cdtadupli, null);
            ASD.put(Mdl_Col_asduplicatas.copcdupli, Globais.getInteger(Glo.OPERADOR));
            ASD.put(Mdl_Col_asduplicatas.cuscdupli, Globais.getString(Glo.USUARIO));
            ASD.put(Mdl_Col_asduplicatas.chocdupli, Utilitarios.getHoraAtual());
            ASD.put(Mdl_Col_asduplicatas.cdtcdupli, TODAY.toString());
            ASD.put(Mdl_Col_asduplicatas.ctpincdupli, 1);
            ASD.put(Mdl_Col_asduplicatas.ctpatldupli, 0);
            ASD.put(Mdl_Col_asduplicatas.ctpgdupli, "");
            ASD.put(Mdl_Col_asduplicatas.corgdupli, "F");

            // The SPC date moves to the new row only when one was taken from the paid row and the
            // reloaded row has no release date.
            if (loc_dt_spc != null && ASD.get(Mdl_Col_asduplicatas.cbaispcdupli).isEmpty()) {
                ASD.put(Mdl_Col_asduplicatas.cdtspcdupli, loc_dt_spc.toString());
            }

            if ((!asduplicatas_insert())) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na inclusão da Duplicata Parcial.\n\n"
                        + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n\tSérie : "
                        + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n\tCliente : "
                        + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n\tN.Pr. : "
                        + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n\tVecimento : "
                        + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n\tValor : "
                        + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n\tData Pagto : "
                        + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n\tValor Pagto : "
                        + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n\tEntre em Contato com a SISTEMA-EXEMPLO.");
                super.close();
                return;
            }

            // Kept for the payment-tab save, which builds the condition string in
            // LOC_s_loc_condicao_cobrebem from it.
            loc_i_ID_nova_dupli = ASD.getInteger(Mdl_Col_asduplicatas.cidedupli);

            // ASD is reloaded once more from LOC_IDE_ASD so that the follow-up in handleSalvar
            // sees the paid row. cvpadupli then holds the partial amount, 50.00 in the example,
            // which is what feeds GLO_PARA_TROCO.
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, LOC_IDE_ASD);
                ASD = select.select().get(0);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                super.close();
                return;
            }
            FLAG_PGTO = 1;
        }
    }

    /**
     * Writes the entry the caller prepared in AHC. When PAGAMENTO is a client credit it does not
     * insert anything; it updates the original credit row instead. Otherwise it completes AHC from
     * the favored party set in AFA and its category and inserts it. Any failure sets
     * LOC_FECHAMENTO and closes the screen, and callers check that flag afterwards.
     */
    private void INCLUI_RESULT() {
        // Using a credit marks its row with control value "2", sets the value to the amount
        // actually used, and links it to the instalment. The AHC built by the caller is not
        // written in this case.
        if (PAGAMENTO != null && PAGAMENTO.que_controle_credito == 1) {

            Model m = new Model(Mdl_Tables.ahcontas);
            m.put(Mdl_Col_ahcontas.i_ahc_controle_credito, "2");
            m.put(Mdl_Col_ahcontas.cvalorcreditohistorico, PAGAMENTO.que_valor);
            m.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
            try {
                Dao_Update update = new Dao_Update(Mdl_Tables.ahcontas);
                update.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, PAGAMENTO.que_ide_ahcontas);
                update.update(m);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                super.close();
            }

        } else {
            // The caller has set only the favored party code in AFA. Here AFA is replaced by the
            // full row, which the category lookup and the entry fields below need.
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
                select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido));
                AFA = select.select().get(0);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas ao ler favorecido \n\n"
                        + "\t Nota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " \n\t Série : "
                        + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " \n\t Cliente : "
                        + ACL.get(Mdl_Col_aclientes.cnomecliente) + " \n\t N.Pr. : "
                        + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + " \n\t Vecimento : "
                        + ASD.get(Mdl_Col_asduplicatas.cvendupli) + " \n\t Valor : "
                        + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + " \n\t Data Pagto : "
                        + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + " \n\t Valor Pagto : "
                        + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + " \n\n Entre em Contato com a SISTEMA-EXEMPLO.", ex);
                LOC_FECHAMENTO = 1;
                super.close();
                return;
            }

            // Set from the favored party first and then replaced by the category's flag a few
            // lines below, so the category's flag is the one stored.
            AHC.put(Mdl_Col_ahcontas.cparticiparesumos, AFA.get(Mdl_Col_afavorecidos.cparticiparesumos));

            Model ACA;
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.acategoria);
                select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo));
                ACA = select.select().get(0);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                LOC_FECHAMENTO = 1;
                super.close();
                return;
            }

            AHC.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, ACA.getInteger(Mdl_Col_acategoria.ccodigocategoria));
            AHC.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, AFA.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido));
            AHC.put(Mdl_Col_ahcontas.cparticiparesumos, ACA.get(Mdl_Col_acategoria.cparticiparesultadoscategoria));
            // LOC_CTA must be set by the caller: CTA_SAIDA for settlement entries, CTA_DES_FPGTO
            // for payment-form entries.
            AHC.put(Mdl_Col_ahcontas.ccodigocontahistorico, LOC_CTA);
            AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
            // The entry date is the instalment's payment date. The partial flow writes the amount
            // received before this runs.
            AHC.put(Mdl_Col_ahcontas.cdatahistorico, ASD.get(Mdl_Col_asduplicatas.cdpadupli));
            AHC.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
            AHC.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
            AHC.put(Mdl_Col_ahcontas.corigemcadastro, "F");
            AHC.put(Mdl_Col_ahcontas.ctipolanc, 1);
            // The client code and name are appended to any observation the caller set, such as the
            // Parcela observation in RESULT_FORMA_PGTO.
            AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, AHC.get(Mdl_Col_ahcontas.cobservacaohistorico)
                    + " Cli : " + ACL.get(Mdl_Col_aclientes.ccodigo) + " - " + ACL.get(Mdl_Col_aclientes.cnomecliente));
            AHC.put(Mdl_Col_ahcontas.cod_cli_his, ACL.get(Mdl_Col_aclientes.ccodigo));
            AHC.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
            AHC.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
            AHC.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
            AHC.put(Mdl_Col_ahcontas.cdtcahis, TODAY.toString());
            // Entries written here are plain ledger entries. Only the leftover-credit entry in
            // RESULT_FORMA_PGTO is written with control value 1.
            AHC.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 0);
            if (!AHCONTAS_insert()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na Inclusão no lançamento historico fluxo caixa \n\n"
                        + "\t Nota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " \n\t Série : "
                        + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " \n\t Cliente : "
                        + ACL.get(Mdl_Col_aclientes.cnomecliente) + " \n\t N.Pr. : "
                        + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + " \n\t Vecimento : "
                        + ASD.get(Mdl_Col_asduplicatas.cvendupli) + " \n\t Valor : "
                        + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + " \n\t Data Pagto : "
                        + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + " \n\t Valor Pagto : "
                        + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + " \n\n Entre em Contato com a SISTEMA-EXEMPLO.");
                LOC_FECHAMENTO = 1;
                super.close();
            }
        }
    }

    /**
     * Updates the boleto status of an instalment when one exists. It returns true when there is no
     * boleto or the update ran, and false, after showing the error, when a lookup or the update
     * failed or the configuration flag is neither 0 nor 1.
     */
    private boolean Update_Boleto_Baixa_Duplicata(int p_Duplicata) {
        Model BCX;
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.boletoscobrebem);
            select.addWhere(null, Mdl_Col_boletoscobrebem.i_bcx_codigo_asd, Tipo_Operacao.IGUAL, p_Duplicata);
            BCX = select.select().get(0);
        } catch (IndexOutOfBoundsException ex) {

            // An empty result makes get(0) throw, which here simply means the instalment has no
            // boleto.
            return true; // se não achar não tem problema.
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        Model TCO1;
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.tconfcobrebem);
            select.addWhere(null, Mdl_Col_tconfcobrebem.i_tco1_codigo, Tipo_Operacao.IGUAL, BCX.getInteger(Mdl_Col_boletoscobrebem.i_bcx_codigo_tco1));
            TCO1 = select.select().get(0);
        } catch (IndexOutOfBoundsException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        // Flag values 1 and 0 run the same status update. Only the rows of this instalment whose
        // status is 1, 2 or 3 change: 1 becomes 6, 2 or 3 becomes 5, and the previous status is
        // kept in i_bcx_status_anterior.
        if ((TCO1.getInteger(Mdl_Col_tconfcobrebem.i_tco1_gera_registro_cancelamento)) == 1) {

            StringBuilder query = new StringBuilder();
            query.append("UPDATE BoletosCobrebem ");
            query.append("SET i_bcx_status_anterior = i_bcx_status_boleto, ");
            query.append("i_bcx_status_boleto = CASE WHEN i_bcx_status_boleto = 1 THEN 6 ");
            query.append("WHEN i_bcx_status_boleto IN (2, 3) THEN 5 END ");
            query.append("WHERE i_bcx_codigo_asd = ").append(p_Duplicata).append(" ");
            query.append("AND i_bcx_status_boleto IN (1, 2, 3);");

            OmmegaLog.debug(query);

            try {
                Statement statement = Conexao.getConnection().createStatement();
                statement.execute(query.toString());
                statement.close();
                return true;
            } catch (SQLException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);

                return false;
            }
        } else if ((TCO1.getInteger(Mdl_Col_tconfcobrebem.i_tco1_gera_registro_cancelamento)) == 0) {

            StringBuilder query = new StringBuilder();
            query.append("UPDATE BoletosCobrebem ");
            query.append("SET i_bcx_status_anterior = i_bcx_status_boleto, ");
            query.append("i_bcx_status_boleto = CASE WHEN i_bcx_status_boleto = 1 THEN 6 ");
            query.append("WHEN i_bcx_status_boleto IN (2, 3) THEN 5 END ");
            query.append("WHERE i_bcx_codigo_asd = ").append(p_Duplicata).append(" ");
            query.append("AND i_bcx_status_boleto IN (1, 2, 3);");

            OmmegaLog.debug(query);

            try {
                Statement statement = Conexao.getConnection().createStatement();
                statement.execute(query.toString());
                statement.close();
                return true;
            } catch (SQLException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return false;
            }
        } else {
            // Any other flag value stops the settlement: callers close the screen before FLAG_PGTO
            // is set.
            return false;
        }
    }

    private boolean estornos_insert() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Não implementado");
        return false;
    }

    /**
     * Offers the client's available credits (control value 1) as payment forms. It checks that any
     * credit exists, lets the user pick one not already in the table, and adds it as a row. When
     * the credit exceeds what is still due, the row is cut to the remainder and the leftover is
     * recorded for RESULT_FORMA_PGTO. In every case that gets past the first query, it ends by
     * enabling save only when nothing is left to pay.
     */
    private void Carrega_credito(boolean isButtonCreditoCliente) {

        // Existence check only. A client without credits returns here, with a message only when
        // the user pressed the credit button, and the save button is left as it was.
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.ahcontas);
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.cod_cli_his, Tipo_Operacao.IGUAL, ACL.getInteger(Mdl_Col_aclientes.ccodigo));
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.i_ahc_controle_credito, Tipo_Operacao.IGUAL, 1);
            AHC = select.select(Mdl_Col_ahcontas.cod_cli_his).get(0);
        } catch (IndexOutOfBoundsException ex) {
            if (isButtonCreditoCliente) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente não possui créditos.");
                return;
            }
            return;
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // Credits are offered only while something is still due. With nothing due the method goes
        // straight to the save-button update at the end.
        if (loc_val_falta > 0.0) {
            //Consulta total credito disponivel do cliente
            double totalcredito = TabelaCreditosController.totalCreditoCliente(ACL.getInteger(Mdl_Col_aclientes.ccodigo));
            lb_GLO_fgt_deb.setText(Formatacao.REAIS.formata(2, totalcredito));

            // The button path skips the yes/no question. The automatic call from start or
            // handleSalvar asks first.
            if (isButtonCreditoCliente || MensagemConfirmacaoController.criar(getStage()).showAndWait("O cliente possui crédito(s). Deseja selecioná-lo(s)?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {

                // Ids of credit rows already in the table, excluded from the chooser. A
                // placeholder 0 is added when there are none so the NOT IN list is never empty.
                List<Integer> loc_creditos_selecionados = new ArrayList<>();
                for (int i = 0; i < tb_list1.getItems().size(); i++) {
                    if (tb_list1.getItems().get(i).que_controle_credito == 1) {
                        loc_creditos_selecionados.add(tb_list1.getItems().get(i).que_ide_ahcontas);
                    }
                }

                if (loc_creditos_selecionados.isEmpty()) {
                    loc_creditos_selecionados.add(0);
                }

                // Checks that at least one credit is left outside the table before opening the
                // chooser.
                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.ahcontas);
                    select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.cod_cli_his, Tipo_Operacao.IGUAL, ACL.getInteger(Mdl_Col_aclientes.ccodigo));
                    select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.i_ahc_controle_credito, Tipo_Operacao.IGUAL, 1);
                    select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.NOT_IN, loc_creditos_selecionados);
                    AHC = select.select().get(0);
                } catch (IndexOutOfBoundsException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente não possui outros créditos.");
                    return;
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return;
                }

                // The chooser returns the picked credit's entry id, or 0 when the user cancelled.
                int codCredito = setTela(TabelaCreditosController.class, getStage()).showAndWaitRetorno(ACL.getInteger(Mdl_Col_aclientes.ccodigo), loc_creditos_selecionados);
                if (codCredito == 0) {
                    return;
                }

                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.ahcontas);
                    select.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, codCredito);
                    AHC = select.select().get(0);
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return;
                }

                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
                    select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, AHC.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico));
                    AFA = select.select().get(0);
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return;
                }

                PAGAMENTO = new QueuPagto();

                // A credit already in the table is not added again. PAGAMENTO is pointed at the
                // existing row so the computations below use it.
                boolean contem = false;
                for (int i = 0; i < tb_list1.getItems().size(); i++) {
                    if (tb_list1.getItems().get(i).que_ide_ahcontas == AHC.getInteger(Mdl_Col_ahcontas.idhistorico)) {
                        contem = true;
                        PAGAMENTO = tb_list1.getItems().get(i);
                        break;
                    }
                }

                if (contem) {

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Crédito Já Selecionado Nesta Venda.");
                } else {

                    // A credit row carries its entry id and control value. INCLUI_RESULT later
                    // uses these to update the original credit instead of inserting a new entry.
                    PAGAMENTO.que_ide_ahcontas = AHC.getInteger(Mdl_Col_ahcontas.idhistorico);
                    PAGAMENTO.que_forma = AFA.get(Mdl_Col_afavorecidos.cnomefavorecido);
                    PAGAMENTO.que_valor = AHC.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico);
                    PAGAMENTO.que_tipo = AFA.getInteger(Mdl_Col_afavorecidos.ctef_cheque);
                    PAGAMENTO.que_favorecido = AFA.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);
                    PAGAMENTO.que_ide_os = 0;
                    PAGAMENTO.que_controle_credito = AHC.getInteger(Mdl_Col_ahcontas.i_ahc_controle_credito);

                    // The full credit value is counted first. Any excess is corrected below once
                    // loc_falta is known.
                    loc_pago += PAGAMENTO.que_valor;
                    LOC_VAL_CRED_USADO += PAGAMENTO.que_valor;
                    tb_list1.getItems().add(PAGAMENTO);
                    lb_loc_pago.setText(Formatacao.REAIS.formata(2, loc_pago));
                }

                loc_falta = loc_val_pag - loc_pago;

                // Worked example with 80.00 due and a 100.00 credit. loc_pago is 100.00, so
                // loc_falta is -20.00. The row is cut to 100.00 + (-20.00) = 80.00, nothing
                // remains due, and loc_vlr_a_lancar keeps 100.00 - 80.00 = 20.00. The credit's
                // date, description and transaction are saved so RESULT_FORMA_PGTO can write that
                // 20.00 back as a new credit.
                if (loc_falta < 0) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor de crédito maior que total do pagamento.\nO sistema vai fazer um lançamento parcial de crédito no valor de R$ %s "
                            , Formatacao.REAIS.formata(2, AHC.getFloat(Mdl_Col_ahcontas.cvalorcreditohistorico) - (PAGAMENTO.que_valor + loc_falta)));

                    lb_GLO_fgt_deb.setText(Formatacao.REAIS.formata(2, totalcredito - (PAGAMENTO.que_valor + loc_falta)));
                    OmmegaLog.debug("a", totalcredito);
                    OmmegaLog.debug("a", (PAGAMENTO.que_valor + loc_falta));
                    loc_vlr_a_lancar = (AHC.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico) - (PAGAMENTO.que_valor + loc_falta));
                    PAGAMENTO.que_valor = Utilitarios.round(PAGAMENTO.que_valor + loc_falta, 2);
                    loc_val_falta = 0.0;
                    loc_pago = loc_val_pag;
                    LOC_DAT_HIS = AHC.getLocalDate(Mdl_Col_ahcontas.cdatahistorico);
                    LOC_DES_HIS = AHC.get(Mdl_Col_ahcontas.cdescricaohistorico);
                    SEQ_FIN_ANT = AHC.getInteger(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin);

                    if (PAGAMENTO.que_valor > 0) {
                        tot_que_cre += PAGAMENTO.que_valor;
                        lb_tot_que_cre.setText(Formatacao.REAIS.formata(2, tot_que_cre));
                        lb_tot_que_deb.setText(Formatacao.REAIS.formata(2, 0.0));
                    } else {
                        tot_que_deb += PAGAMENTO.que_valor;
                        lb_tot_que_cre.setText(Formatacao.REAIS.formata(2, 0.0));
                        lb_tot_que_deb.setText(Formatacao.REAIS.formata(2, tot_que_deb));
                    }

                    lb_loc_val_falta.setText(Formatacao.REAIS.formata(2, loc_val_falta));
                    lb_loc_pago.setText(Formatacao.REAIS.formata(2, loc_pago));
                    OmmegaLog.debug("b", totalcredito);
                    OmmegaLog.debug("b", (PAGAMENTO.que_valor + loc_falta));
                } else if (PAGAMENTO.que_valor > 0) {
                    loc_val_falta = loc_falta;
                    lb_loc_val_falta.setText(Formatacao.REAIS.formata(2, loc_val_falta));

                    tot_que_cre += PAGAMENTO.que_valor;
                    lb_tot_que_cre.setText(Formatacao.REAIS.formata(2, tot_que_cre));
                    lb_tot_que_deb.setText(Formatacao.REAIS.formata(2, 0.0));

                    lb_GLO_fgt_deb.setText(Formatacao.REAIS.formata(2, totalcredito - PAGAMENTO.que_valor));
                } else {

                    tot_que_deb += PAGAMENTO.que_valor;
                    lb_tot_que_cre.setText(Formatacao.REAIS.formata(2, 0.0));

                    lb_tot_que_deb.setText(Formatacao.REAIS.formata(2, tot_que_deb));
                }

                // A credit that matches the amount due exactly leaves nothing to pay and clears
                // the label.
                if (loc_falta == 0) {
                    loc_val_falta = 0.0;
                    lb_loc_val_falta.setText(Formatacao.REAIS.formata(2, loc_val_falta));
                }
                loc_falta = loc_val_falta;
                tb_list1.refresh();
            }
        }

        // Save is enabled only when nothing is left to pay, so a credit that covers part of the
        // amount keeps it disabled until other forms are added.
        if (loc_val_falta == 0) {
            btn_salvar.setDisable(false);
        } else {
            btn_salvar.setDisable(true);
        }
    }

    /**
     * Fills the payment-form amount with what is still due, loc_val_pag minus loc_pago. The user
     * then only has to pick the form.
     */
    private void handleButton11() {

        PAGTO_OUTRAS = loc_val_pag - loc_pago;
        tf_pagto_outras.setValor(PAGTO_OUTRAS);
    }

    /**
     * Adds one payment form for the amount typed in. It checks the amount, asks for the form in
     * TelaOutrasFormasController, and either merges the amount into a matching row or adds a new
     * numbered row. It then updates the totals and, for types 3 and 4 with detailed entry,
     * collects the instalment breakdown. Save is enabled only when the amount still due reaches
     * exactly zero.
     */
    private void handleFormasPagamento() {//Botão AVANÇAR Formas de Pagamento

        PAGTO_OUTRAS = tf_pagto_outras.getValor();
        // A zero amount is refused. The check compares the raw field value.
        if (PAGTO_OUTRAS == 0.0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível adicionar valor zerado.");
            return;
        }

        // The amount may not exceed what is still due. For example, with 100.00 due and 60.00
        // already entered, any amount above 40.00 is refused.
        if (PAGTO_OUTRAS > Utilitarios.round(2, loc_val_pag, -loc_pago)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível adicionar valor maior que a prestação.");
            return;
        }

        TelaOutrasFormasController controller = setTela(TelaOutrasFormasController.class, getStage(), false);
        // The dialog gets "S" when the batch total is positive and "E" otherwise, along with the
        // amount typed in.
        controller.showAndWait(2, 0, (GLO_PARA_TROCO > 0) ? "S" : "E", PAGTO_OUTRAS);
        QueuPagto pagamento = controller.getPagamento();
        // A favored party code of zero or less means the dialog was cancelled, and focus returns
        // to the amount field.
        if (pagamento.que_favorecido <= 0) {
            tf_pagto_outras.requestFocus();
            return;
        }

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, pagamento.que_favorecido);
            AFA = select.select().get(0);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        Model acategoria;
        try {
            acategoria = SelectFactory.createSelect(Mdl_Col_acategoria.ccodigocategoria, AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo), Mdl_Col_acategoria.ctipocategoria);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // Forms whose category is "D" count against the payment. The amount is made negative, so
        // it lowers loc_pago and goes into tot_que_deb.
        if (acategoria.get(Mdl_Col_acategoria.ctipocategoria).equals("D") && PAGTO_OUTRAS > 0.0) {
            PAGTO_OUTRAS = -PAGTO_OUTRAS;
        }

        // An equal row of type 0 absorbs the new amount instead of adding a row. The loop swaps in
        // the table's own instance, so the change shows after refresh.
        if (tb_list1.getItems().contains(pagamento) && pagamento.que_tipo == 0) {
            for (QueuPagto pagto : tb_list1.getItems()) {
                if (pagto.equals(pagamento)) {
                    pagamento = pagto;
                }
            }
            pagamento.que_valor = Utilitarios.round(2, pagamento.que_valor, PAGTO_OUTRAS);
            tb_list1.refresh();
        } else {
            // New rows get the next contadorPagamento id, which keys their instalment list in
            // hashMapPagamentoComposto.
            pagamento.que_valor = Utilitarios.round(2, PAGTO_OUTRAS);
            pagamento.setId(contadorPagamento++);
            tb_list1.getItems().add(pagamento);
        }

        // Remaining amount after this entry. For example, 100.00 due with 60.00 entered leaves
        // 40.00 and save stays disabled, and a further 40.00 brings it to 0.00 and enables save.
        loc_pago = Utilitarios.round(2, loc_pago, PAGTO_OUTRAS);
        loc_val_falta = Utilitarios.round(2, loc_val_pag, -loc_pago);

        if (PAGTO_OUTRAS > 0) {
            tot_que_cre = Utilitarios.round(2, tot_que_cre, PAGTO_OUTRAS);
        } else {
            tot_que_deb = Utilitarios.round(2, tot_que_deb, PAGTO_OUTRAS);
        }

        // Instalment details are asked for only for types 3 and 4, only when the favored party is
        // set to detail its entries, and only for positive amounts. The favored party's due day,
        // number of instalments, card mode and entity code are kept in fields as well.
        if ((pagamento.que_tipo == 3 || pagamento.que_tipo == 4) && AFA.getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto) == 1 && PAGTO_OUTRAS > 0) {
            loc_retorno_cheque = 0;
            loc_dias_car = AFA.getInteger(Mdl_Col_afavorecidos.i_afa_dia_vencimento);
            loc_parc_car = AFA.getInteger(Mdl_Col_afavorecidos.i_afa_num_vezes);
            loc_mod_car = AFA.getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao);
            loc_ent_car = AFA.get(Mdl_Col_afavorecidos.s_afa_codigo_entidade);

            // The breakdown starts from the amount of this entry. The registration dialog fills
            // its list of instalments.
            DevokParcelamento parcelamento = new DevokParcelamento(PAGTO_OUTRAS);
            parcelamento.setTipoPagamento(pagamento.que_tipo);
            try {
                parcelamento.setCodFavorecido(pagamento.que_favorecido);
            } catch (DevokException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                loc_retorno_cheque = 1;
            }
            setTela(RegistroChequeCartaoController.class, getStage(), false).showAndWait(parcelamento);
            // If the favored party could not be set on the breakdown, the entry just added is
            // removed again through ESTORNO_FORMA_PGTO. Setting PAGAMENTO first matters because
            // loc_retorno_cheque 1 makes that method skip the table selection.
            if (loc_retorno_cheque == 1) {
                PAGAMENTO = pagamento;
                ESTORNO_FORMA_PGTO();
                loc_retorno_cheque = 0;
            } else {
                // The instalments are stored under the row id. RESULT_FORMA_PGTO writes one
                // cash-flow entry for each of them.
                hashMapPagamentoComposto.put(pagamento.getId(), parcelamento.getListaParcelas());
            }
        }

        // The amount is cleared so the next entry starts from zero.
        PAGTO_OUTRAS = 0.0;

        if (loc_val_falta == 0) {
            btn_salvar.setDisable(false);
        } else {
            btn_salvar.setDisable(true);
        }
        tf_pagto_outras.setValor(PAGTO_OUTRAS);

        lb_tot_que_cre.setText(Formatacao.REAIS.formata(2, tot_que_cre));
        lb_tot_que_deb.setText(Formatacao.REAIS.formata(2, tot_que_deb));
        lb_loc_val_falta.setText(Formatacao.REAIS.formata(2, loc_val_falta));
        lb_loc_pago.setText(Formatacao.REAIS.formata(2, loc_pago));
    }

    /**
     * Same credit selection as the automatic one, without the yes/no question, and with a message
     * when the client has no credits.
     */
    private void handleButton14() {//Usa credito cliente
        Carrega_credito(true);
    }

    private void handleButton4() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Não implementado.");
    }

    /**
     * Starts the system command "calc". A failure to launch is shown as an error.
     */
    private void handleCalc() {
        try {
            Runtime.getRuntime().exec("calc");
        } catch (IOException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Two paths, chosen by which tab is showing. On the first tab it validates the date and amount
     * and settles the instalment in full or in part, then, depending on the mode, closes or moves
     * to the payment tab. On the payment tab it checks the payment forms, creates a transaction
     * number, writes one entry per form, and stamps every queued instalment and its entries with
     * that number.
     */
    private void handleSalvar() {//Botão Gravar

        if (tabPane.getTabs().contains(tab1)) {
            // The date picker value is written into ASD first, because both date checks below read
            // it back from there.
            ASD.put(Mdl_Col_asduplicatas.cdpadupli, dtp_ASD_CDpaDupli.getValue().toString());
            loc_val_pag = Utilitarios.round(tf_loc_val_pag.getValor(), 2);

            //Vamos verificar a data de pagamento.
            ASD.put(Mdl_Col_asduplicatas.ctpgdupli, cb_ASD_CTpgDupli.getValue().value);
            // With date editing off, the payment date may not be earlier than today.
            if (Globais.getInteger(Glo.per_alt_dat_baixa_prest) == 0) {
                if (ASD.getLocalDate(Mdl_Col_asduplicatas.cdpadupli).isBefore(TODAY)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("A data da pagamento deve ser maior ou igual a data atual.");
                    dtp_ASD_CDpaDupli.requestFocus();
                    return;
                }
            } //Agora preciso sacar a data da emissão da nota e verificar se data pagamento menor que data da nota

            else if (Globais.getInteger(Glo.per_alt_dat_baixa_prest) == 1) {
                // With date editing on, the payment date may not be earlier than the issue date of
                // the sale the instalment belongs to.
                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.asaidas);
                    select.addWhere(null, Mdl_Col_asaidas.cidesaidas, Tipo_Operacao.IGUAL, ASD.getInteger(Mdl_Col_asduplicatas.cisadupli));
                    Model CEM = select.select(Mdl_Col_asaidas.cemisaidas).get(0);

                    if (ASD.getLocalDate(Mdl_Col_asduplicatas.cdpadupli).isBefore(CEM.getLocalDate(Mdl_Col_asaidas.cemisaidas))) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("A data da pagamento deve ser maior ou igual a data emissão da duplicata.");
                        dtp_ASD_CDpaDupli.requestFocus();
                        return;
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // Saída não encontrada: segue sem validar a data de emissão
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    dtp_ASD_CDpaDupli.requestFocus();
                    return;
                }
            }

            // Agora verificaco  a opção do tipo de pagamento e valor e efetuo pagamento parcial ou total da presta
            if ((ASD.get(Mdl_Col_asduplicatas.ctpgdupli).equals("P") && loc_val_pag == 0)
                    || (ASD.get(Mdl_Col_asduplicatas.ctpgdupli).equals("P") && loc_val_pag < 0)
                    || (ASD.get(Mdl_Col_asduplicatas.ctpgdupli).equals("P") && loc_val_pag >= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli))) {

                // A partial amount must be strictly between zero and the total due. With cvpadupli
                // 103.33, amounts of 0, -5.00, 103.33 and 120.00 are refused, while 50.00 is
                // accepted.
                MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor da baixa Parcial deve ser MAIOR que 0.00\nMENOR que o Valor Total da Prestação.");
                tf_loc_val_pag.requestFocus();
                return; 
            }

            // The flags are reset before each attempt so that a failed earlier attempt cannot
            // trigger the follow-up.
            PGTO_PARC = 0;
            FLAG_PGTO = 0;
            LOC_CASE = 0;

            // Any payment type other than "P" settles the instalment in full.
            if (!ASD.get(Mdl_Col_asduplicatas.ctpgdupli).equals("P")) {
                PAGTO_TOTAL();
            } else {
                PGTO_PARC = 1;
                PAGTO_PARCIAL();
            }

            if (FLAG_PGTO == 1) { //este controle eu uso para tratar o usuario apenas fica em uma fase, ou total ou parcial
                // Mode 0: the settled instalment goes into the caller's list and its amount into
                // the batch totals, with "S" adding and "E" subtracting. The screen then moves to
                // the payment tab for the whole batch total.
                if (PAR_MAN == 0) {
                    QUE_BAIXAS.add(new int[]{ASD.getInteger(Mdl_Col_asduplicatas.cidedupli), ASD.getInteger(Mdl_Col_asduplicatas.cvpadupli)});

                    if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
                        GLO_PARA_TROCO += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                        GLO_fgt_cre += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                        lb_GLO_fgt_cre.setText(Formatacao.REAIS.formata(2, GLO_fgt_cre));
                    }
                    if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                        GLO_PARA_TROCO -= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                        GLO_fgt_deb -= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                        lb_GLO_fgt_deb.setText(Formatacao.REAIS.formata(2, GLO_fgt_deb));
                    }

                    // LOC_CASE ends up as 0 or 2 here, so the condition below is true and the
                    // screen moves to the payment tab.
                    if (PAR_ABERTAS > 1) {
                        LOC_CASE = 2;
                    }

                    ASD.put(Mdl_Col_asaidas.log_permissoes, LOC_LIB_RESTRICAO.trim());
                    if (!LOC_LIB_RESTRICAO.isEmpty()) {
                        EST.put(Mdl_Col_estornos.tab_estorno, "ASDUPLICATAS");
                        EST.put(Mdl_Col_estornos.ide_tab_estorno, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                        EST.put(Mdl_Col_estornos.emp_estorno, ASD.get(Mdl_Col_asduplicatas.cempdupli));
                        EST.put(Mdl_Col_estornos.des_estorno, LOC_LIB_RESTRICAO.trim());
                        EST.put(Mdl_Col_estornos.data_estorno, TODAY.toString());
                        EST.put(Mdl_Col_estornos.hora_estorno, Utilitarios.getHoraAtual());
                        EST.put(Mdl_Col_estornos.ope_estorno, Globais.getInteger(Glo.OPERADOR));
                        EST.put(Mdl_Col_estornos.usu_estorno, Globais.getString(Glo.USUARIO));
                        EST.put(Mdl_Col_estornos.mod_estorno, "F");
                        EST.put(Mdl_Col_estornos.s_est_tipo_estorno, "Desconto baixas");
                        if (!estornos_insert()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na inclusão do estorno.");
                            super.close();
                            return;
                        }
                    }
                    // Switching tabs turns the next handleSalvar call into the payment-tab path.
                    // Save stays disabled until the payment forms cover the total.
                    if ((LOC_CASE != 1) || (PAR_ABERTAS == 1)) {
                        btn_salvar.setDisable(true);
                        btn_Button8.setDisable(true);
                        tabPane.getTabs().remove(tab1);
                        tabPane.getTabs().add(tab2);

                        // The payment tab collects the whole batch total, not just this
                        // instalment. The credit offer runs at once.
                        loc_val_pag = Utilitarios.round(GLO_PARA_TROCO, 2);
                        loc_val_falta = GLO_PARA_TROCO;
                        PAGTO_OUTRAS = 0.0;
                        lb_loc_val_pag.setText(Formatacao.REAIS.formata(2, loc_val_pag));
                        lb_loc_val_falta.setText(Formatacao.REAIS.formata(2, loc_val_falta));
                        tf_pagto_outras.setValor(PAGTO_OUTRAS);
                        Carrega_credito(false);
                        return;
                    } else {

                        LOC_FECHAMENTO = 1;
                        super.close();
                    }
                }
            }

            // Mode 1: the instalment adds to the batch totals like mode 0, and the caller is told
            // a settlement happened.
            if (PAR_MAN == 1 && FLAG_PGTO == 1) {
                PAR_RETORNO = 1;
                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
                    GLO_PARA_TROCO += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    GLO_fgt_cre += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    lb_GLO_fgt_cre.setText(Formatacao.REAIS.formata(2, GLO_fgt_cre));
                }
                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    GLO_PARA_TROCO -= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    GLO_fgt_deb -= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    lb_GLO_fgt_deb.setText(Formatacao.REAIS.formata(2, GLO_fgt_deb));
                }

                // Only the last instalment of the caller's batch moves to the payment tab. Earlier
                // ones close with PAR_RETORNO 1 so the caller can open the next one, and the
                // static totals carry over.
                if (PAR_ULTIMA == 1) {
                    btn_salvar.setDisable(true);
                    btn_Button8.setDisable(true);
                    tabPane.getTabs().remove(tab1);
                    tabPane.getTabs().add(tab2);
                    PAGTO_OUTRAS = 0.0;
                    loc_val_pag = Utilitarios.round(GLO_PARA_TROCO, 2);
                    loc_val_falta = GLO_PARA_TROCO;
                    lb_loc_val_pag.setText(Formatacao.REAIS.formata(2, loc_val_pag));
                    lb_loc_val_falta.setText(Formatacao.REAIS.formata(2, loc_val_falta));
                    tf_pagto_outras.setValor(PAGTO_OUTRAS);
                    Carrega_credito(false);
                    return;
                } else {
                    LOC_FECHAMENTO = 1;
                    super.close();
                    PAR_RETORNO = 1;
                }
            }

        } else { //Vamos ver se temos para troco ou então trocar pro formas de pagamento

            // With a positive total and the change option enabled, the change dialog must be
            // confirmed before the payment is recorded. Declining leaves the screen open.
            if ((GLO_PARA_TROCO > 0) && (Globais.getInteger(Glo.DIR_TRO) == 1)) {
                if (!setTela(FormaPagamentoVendaRapidaController.class, getStage(), false).showAndWaitRetorno(GLO_PARA_TROCO)) {
                    return;
                }
            }

            // The paid amount is taken as a magnitude, so a batch dominated by "E" instalments,
            // where loc_pago is negative, can still pass the check below.
            if (loc_pago < 0) {
                loc_pago = -loc_pago;
            }

            // Saving is refused when nothing was paid or when the amount still due minus the paid
            // amount is positive. For example, with 0.00 due and 100.00 paid, 0 - 100 is negative
            // and the check passes.
            if ((loc_pago == 0.00) || (loc_val_falta - loc_pago > 0)) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Formas de pagamentos incompletos. Verifique pagamentos.");
                return;
            }

            // The row is inserted with a placeholder id of 0. seq_transacao_fin_insert replaces it
            // with the key returned by the insert, and that key is the transaction number for
            // everything below.
            SEQ = new Model(Mdl_Tables.seq_transacao_fin);
            SEQ.put(Mdl_Col_seq_transacao_fin.i_seq_ide_fin, 0);

            // Without a transaction number nothing else is written and the screen closes.
            if (!seq_transacao_fin_insert()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao gerar nº transação!");
                super.close();
                return;
            }

            // E chama subrotina de gravacao resultados dados da forma de pagto
            //vou chamar as formas de pagto com numero da transacao
            RESULT_FORMA_PGTO();

            // Every instalment settled in this batch, including those from earlier screens, gets
            // the transaction number. Their entries for charges and principal are then tagged with
            // it.
            for (int i = 0; i < GLO_QUEU_TRANSACAO.size(); i++) {
                Model ASD2;
                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                    select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, GLO_QUEU_TRANSACAO.get(i));
                    ASD = select.select().get(0);
                    // ASD2 keeps the row as read, to serve as the baseline for update2 before ASD
                    // is changed.
                    ASD2 = new Model(ASD);
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na Inclusão do Fluxo de Caixa \n\n"
                            + "\t Nota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " \n\n"
                            + "\t Série : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " \n\n"
                            + "\t Cliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + " \n\n"
                            + "\t N.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + " \n\n"
                            + "\t Vecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + " \n\n"
                            + "\t Valor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + " \n\n"
                            + "\t Data Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + " \n\n"
                            + "\t Valor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + " \n\n"
                            + "\t Entre em Contato com a SISTEMA-EXEMPLO.",ex);
                    super.close();
                    return;
                }

                ASD.put(Mdl_Col_asduplicatas.i_asd_ide_trans_fin, SEQ.getInteger(Mdl_Col_seq_transacao_fin.i_seq_ide_fin));

                try {
                    Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
                    update.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
                    update.update2(ASD2, ASD);
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na atualização do nº da transação no arquivo duplicatas \n\n"
                            + "\t Nota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " \n\n"
                            + "\t Série : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " \n\n"
                            + "\t Cliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + " \n\n"
                            + "\t N.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + " \n\n"
                            + "\t Vecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + " \n\n"
                            + "\t Valor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + " \n\n"
                            + "\t Data Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + " \n\n"
                            + "\t Valor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + " \n\n"
                            + "\t Entre em Contato com a SISTEMA-EXEMPLO.\n", ex.getMessage());
                    super.close();
                    return;
                }

                // All entries linked to this instalment get the transaction number, except rows
                // still marked as available credit (control value 1).
                try {
                    AHC = clearAHC();
                    AHC.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ.getInteger(Mdl_Col_seq_transacao_fin.i_seq_ide_fin));

                    Dao_Update update = new Dao_Update(Mdl_Tables.ahcontas);
                    update.addWhere(null, Mdl_Col_ahcontas.cidedupvenhist, Tipo_Operacao.IGUAL, ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));
                    update.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.i_ahc_controle_credito, Tipo_Operacao.DIFERENTE, 1);
                    update.update(AHC);
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    super.close();
                    return;
                }
            }
            // Modes 1 and 9 keep the batch total after saving. Other modes zero it here.
            if (!(LOC_MAN == 1 || LOC_MAN == 9)) {
                GLO_PARA_TROCO = 0.0;
            }
            if (PGTO_PARC == 1) {
                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.tconfcobrebem);
                    List<Model> list = select.select();
                    if (!list.isEmpty()) {
                        for (Model model : list) {
                            LOC_s_loc_condicao_cobrebem = " CIdeDupli = " + loc_i_ID_nova_dupli;
                        }
                    }
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }
            }
            // The labels are cleared and the queue is emptied after a successful save, so the next
            // screen starts a new queue.
            lb_GLO_fgt_cre.setText(Formatacao.REAIS.formata(2, 0.0));
            lb_GLO_fgt_deb.setText(Formatacao.REAIS.formata(2, 0.0));
            LOC_FECHAMENTO = 1;
            GLO_QUEU_TRANSACAO.clear();
            super.close();
            // Set after super.close() returns, so the caller reads 1 once this modal step has
            // finished.
            PAR_RETORNO = 1;
        }
    }

    /**
     * Inserts the transaction row and keeps the key returned by the insert in SEQ. Returns false
     * on any insert error without showing it; the caller shows the message.
     */
    private boolean seq_transacao_fin_insert() {
        try {
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.seq_transacao_fin);
            insert.setPrimaryKey(Mdl_Col_seq_transacao_fin.i_seq_ide_fin);
            SEQ.put(Mdl_Col_seq_transacao_fin.i_seq_ide_fin, insert.insert(SEQ));
            return true;
        } catch (NoQueryException ex) {
            return false;
        }
    }

    /**
     * Turns each payment row into cash-flow entries on account CTA_DES_FPGTO. Then, if the credits
     * used exceed the amount due, it writes the leftover back as a new available credit. With no
     * account configured the per-row entries are skipped, but the leftover step still runs.
     */
    private void RESULT_FORMA_PGTO() {
        if (Globais.getInteger(Glo.CTA_DES_FPGTO) != 0) {
            LOC_CTA = Globais.getInteger(Glo.CTA_DES_FPGTO);
            // Each row sets PAGAMENTO and AFA in turn, and INCLUI_RESULT reads both. For example,
            // a 60.00 cash row and a 40.00 row of type 3 split into two 20.00 instalments give
            // three entries: 60.00, 20.00 and 20.00.
            for (int i = 0; i < tb_list1.getItems().size(); i++) {
                PAGAMENTO = tb_list1.getItems().get(i);
                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
                    select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, PAGAMENTO.que_favorecido);
                    AFA = select.select().get(0);
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    super.close();
                    return;
                }
                Model ACA;
                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.acategoria);
                    select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo));
                    ACA = select.select().get(0);
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    super.close();
                    return;
                }
                AHC = clearAHC();

                OmmegaLog.debug(PAGAMENTO.que_tipo);
                // Types other than 3 and 4 give one entry for the row. It is a credit when the
                // category is "C" and a debit otherwise, always for the absolute value, with entry
                // type 2 and the transaction number.
                if (PAGAMENTO.que_tipo != 3 && PAGAMENTO.que_tipo != 4) {
                    OmmegaLog.debug("passo no 1");
                    if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("C")) {
                        AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, Math.abs(PAGAMENTO.que_valor));
                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "RECEBIMENTO PRESTAÇÕES");
                    } else {
                        AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, Math.abs(PAGAMENTO.que_valor));
                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "PGTO CREDITO PRESTAÇÕES");
                    }

                    AHC.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ.getInteger(Mdl_Col_seq_transacao_fin.i_seq_ide_fin));
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 2);
                    INCLUI_RESULT();
                } else {
                    // Types 3 and 4 give one entry per stored instalment. When the row has no
                    // breakdown, as when detailed entry is off, the list is null and this part
                    // writes nothing.
                    Collection<Parcela> parcelas = hashMapPagamentoComposto.get(PAGAMENTO.getId());
                    OmmegaLog.debug("pagamento.getId", PAGAMENTO.getId());
                    OmmegaLog.debug("pagamento.getId", hashMapPagamentoComposto.get(PAGAMENTO.getId()));
                    OmmegaLog.debug("parcelas", parcelas);

                    if (parcelas != null) {
                        for (Parcela parcela : parcelas) {

                            AHC = clearAHC();
                            AHC.put(Mdl_Col_ahcontas.cdocumentohistorico, parcela.getDocumento());
                            AHC.put(Mdl_Col_ahcontas.cdataprehistorico, parcela.getDataVencimento());
                            AHC.put(Mdl_Col_ahcontas.cbanhis, parcela.getCodEntidade());
                            AHC.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, parcela.getConta());
                            AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, parcela.getObservacao());

                            if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("C")) {
                                AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, Math.abs(parcela.getValor()));
                                AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "RECEBIMENTO PRESTAÇÕES");
                            } else {
                                AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, Math.abs(parcela.getValor()));
                                AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "PGTO CREDITO PRESTAÇÕES");
                            }

                            AHC.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ.getInteger(Mdl_Col_seq_transacao_fin.i_seq_ide_fin));
                            AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 2);
                            INCLUI_RESULT();
                        }
                    }

                    // Types 3 and 4 still get a single entry for the whole value when the row is a
                    // client credit or the favored party does not detail its entries. This covers
                    // the rows that have no instalment list.
                    if ((PAGAMENTO.que_tipo == 3 || PAGAMENTO.que_tipo == 4)
                            && (PAGAMENTO.que_controle_credito == 1 || AFA.getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto) == 0)) {
                        AHC = clearAHC();
                        StringBuilder query = new StringBuilder();
                        query.append("SELECT ");
                        query.append("COALESCE(s_afa_codigo_entidade, '') ");
                        query.append("FROM afavorecidos ");
                        query.append("WHERE ccodigofavorecido = ?");
                        query.append(";");

                        // The entry's bank entity comes from the favored party's entity code. An
                        // empty string is used when that code is null.
                        try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {
                            int c = 1; // Contador de parâmetros
                            statement.setObject(c++, PAGAMENTO.que_favorecido);
                            OmmegaLog.sql(statement);
                            try (ResultSet resultSet = statement.executeQuery()) {
                                if (resultSet.next()) {
                                    AHC.put(Mdl_Col_ahcontas.cbanhis, resultSet.getString(1));
                                }
                            }
                        } catch (SQLException ex) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                            return;
                        }

                        if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("C")) {
                            AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, Math.abs(PAGAMENTO.que_valor));
                            AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "RECEBIMENTO PRESTAÇÕES");
                        } else {
                            AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, Math.abs(PAGAMENTO.que_valor));
                            AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "PGTO CREDITO PRESTAÇÕES");
                        }

                        AHC.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ.getInteger(Mdl_Col_seq_transacao_fin.i_seq_ide_fin));
                        AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 2);
                        OmmegaLog.debug("INCLUI_RESULT");
                        INCLUI_RESULT();
                    }
                }
            }
        }

        // True only when credits larger than the amount due were used. In the 100.00-against-80.00
        // example this gives 100.00 - 80.00 = 20.00 > 0. AFA still holds the favored party of the
        // last row processed above.
        if ((LOC_VAL_CRED_USADO - (Math.abs(loc_val_pag))) > 0.0) {
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
                select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido));
                AFA = select.select().get(0);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                super.close();
                return;
            }

            AHC = clearAHC();
            AHC.put(Mdl_Col_ahcontas.cparticiparesumos, Mdl_Col_afavorecidos.cparticiparesumos);

            Model ACA;
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.acategoria);
                select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo));
                ACA = select.select().get(0);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return;
            }

            AHC.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, ACA.getInteger(Mdl_Col_acategoria.ccodigocategoria));
            AHC.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, AFA.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido));
            AHC.put(Mdl_Col_ahcontas.cparticiparesumos, ACA.get(Mdl_Col_acategoria.cparticiparesultadoscategoria));
            AHC.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.CTA_DES_FPGTO));
            AHC.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
            AHC.put(Mdl_Col_ahcontas.corigemcadastro, "F");
            AHC.put(Mdl_Col_ahcontas.ctipolanc, 1);
            // The leftover keeps the original credit's date, description and transaction number,
            // saved in Carrega_credito. It is not linked to an instalment.
            AHC.put(Mdl_Col_ahcontas.cdatahistorico, LOC_DAT_HIS);
            AHC.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ_FIN_ANT);
            AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, "Crédito gerado a partir da baixa de prestação");
            AHC.put(Mdl_Col_ahcontas.cod_cli_his, ACL.get(Mdl_Col_aclientes.ccodigo));
            AHC.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
            AHC.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
            AHC.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
            AHC.put(Mdl_Col_ahcontas.cdtcahis, TODAY.toString());
            // Control value 1 makes the leftover show up as an available credit for the client in
            // later credit selections.
            AHC.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 1);
            AHC.put(Mdl_Col_ahcontas.cidedupvenhist, 0);
            AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, LOC_DES_HIS);
            AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, Utilitarios.round(loc_vlr_a_lancar, 2));

            // INCLUI_RESULT runs first, in credit mode, and marks the original credit row as used
            // for the amount applied. The leftover is then inserted as a separate row.
            if (PAGAMENTO.que_controle_credito == 1) {
                INCLUI_RESULT();
            }

            // A failed insert of the leftover credit closes the screen. The transaction number and
            // the entries already written stay in place.
            if (!AHCONTAS_insert()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas na Inclusão no lançamento historico fluxo caixa.");
                super.close();
                return;
            }
        }
        loc_favorecido = "";
    }

    /**
     * Inserts whatever AHC holds, so callers must fill it completely first. Any error is shown
     * here and reported as false.
     */
    private boolean AHCONTAS_insert() {
        try {
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.ahcontas);
            insert.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
            insert.insert(AHC);
            return true;
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
    }

    /**
     * Starts a new ahcontas entry with zero or empty defaults for the columns callers don't set.
     * It also assigns the AHC field, so the returned model and the field are the same object.
     */
    private Model clearAHC() {
        AHC = new Model(Mdl_Tables.ahcontas);
        AHC.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico, 0);
        AHC.put(Mdl_Col_ahcontas.cidesaivenhist, 0);
        AHC.put(Mdl_Col_ahcontas.cideduphist, 0);
        AHC.put(Mdl_Col_ahcontas.copathis, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_ide_dividido, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_transferido, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 0);
        AHC.put(Mdl_Col_ahcontas.cconferidohistorico, "");
        AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 0);
        AHC.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
        AHC.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        AHC.put(Mdl_Col_ahcontas.cusathis, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");
        return AHC;
    }

    /**
     * Inserts ASD as a new instalment row, with cidedupli as the key. PAGTO_PARCIAL uses it for
     * the remaining balance.
     */
    private boolean asduplicatas_insert() {
        try {
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.asduplicatas);
            insert.setPrimaryKey(Mdl_Col_asduplicatas.cidedupli);
            insert.insert(ASD);
            return true;
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
    }

    /**
     * Removes one payment row and reverses its effect on the totals and on the amount still due.
     * Any instalment breakdown stored under its id is dropped. It is used by the Delete key and
     * when instalment registration fails.
     */
    private void ESTORNO_FORMA_PGTO() {//Esta rotina tem a finalidade de devolver a parcela
        int LOC_TIPO_PGTO;
        // With loc_retorno_cheque at 0 the selected table row is removed. Otherwise the caller has
        // already set PAGAMENTO to the row to drop.
        if (loc_retorno_cheque == 0) {
            PAGAMENTO = tb_list1.getSelectionModel().getSelectedItem();
        }

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, PAGAMENTO.que_favorecido);
            AFA = select.select().get(0);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        hashMapPagamentoComposto.remove(PAGAMENTO.getId());

        LOC_TIPO_PGTO = AFA.getInteger(Mdl_Col_afavorecidos.ctef_cheque);
        loc_dias_car = AFA.getInteger(Mdl_Col_afavorecidos.i_afa_dia_vencimento);
        loc_parc_car = AFA.getInteger(Mdl_Col_afavorecidos.i_afa_num_vezes);
        loc_mod_car = AFA.getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao);
        loc_ent_car = AFA.get(Mdl_Col_afavorecidos.s_afa_codigo_entidade);

        // Reverses the row's amount. Negative rows raise the negative tot_que_deb back toward
        // zero, so a total of -30.00 becomes 0.00 when a -30.00 row is removed.
        if (PAGAMENTO.que_valor > 0) {
            tot_que_cre -= PAGAMENTO.que_valor;
        } else {
            tot_que_deb += Math.abs(PAGAMENTO.que_valor);
        }

        if (!tb_list1.getItems().isEmpty()) {
            // Rows are removed by identity, so an equal but separate entry stays in the table.
            tb_list1.getItems().removeIf(p -> p == PAGAMENTO);
            loc_pago -= PAGAMENTO.que_valor;
            loc_val_falta = loc_val_pag - loc_pago;
        }
        PAGTO_OUTRAS = 0.0;

        if (LOC_TIPO_PGTO == 3 || LOC_TIPO_PGTO == 1 || LOC_TIPO_PGTO == 4) {//removendo cheques da memoria
            int loc_records = QUE_CHEQUE.size();
            for (int i = loc_records; i > 0; i--) {
                if (PAGAMENTO.que_id == QUE_CHEQUE.get(i).Q_id) {
                    QUE_CHEQUE.remove(i);
                }
            }
        }

        // Save stays disabled unless the forms left cover the amount exactly and something has
        // been paid.
        if (loc_val_falta == 0.00 && loc_pago != 0.00) {
            btn_salvar.setDisable(false);
        } else {
            btn_salvar.setDisable(true);
        }

        lb_tot_que_cre.setText(Formatacao.REAIS.formata(2, tot_que_cre));
        lb_tot_que_deb.setText(Formatacao.REAIS.formata(2, tot_que_deb));
        lb_loc_val_falta.setText(Formatacao.REAIS.formata(2, loc_val_falta));
        lb_loc_pago.setText(Formatacao.REAIS.formata(2, loc_pago));
    }

    /**
     * Ctrl+F2. A non-empty result replaces this screen's limits with values read by position:
     * index 0 for discount, 1 for fine, 2 for correction and 3 for interest. It must therefore
     * hold at least four values.
     */
    private void handleAutentificacao() {
        List<Double> listaValoresDesconto = setTela(DescontoBaixaRecebimentoPrestacaoController.class, getStage(), false).showAndWaitRetorno();
        if (!listaValoresDesconto.isEmpty()) {
            maxDesc = listaValoresDesconto.get(0);
            maxMulta = listaValoresDesconto.get(1);
            maxCorrecao = listaValoresDesconto.get(2);
            maxJuros = listaValoresDesconto.get(3);
        }
    }

    /**
     * Cheque record kept in QUE_CHEQUE. Q_id links it to the payment row whose que_id matches.
     * toString returns an empty string.
     */
    private class CHEQUE {

        int Q_id;
        int Q_FAVORECIDO;
        String Q_CHEQUE;
        String Q_DTPRE;
        String Q_BANCO;
        String Q_CONTA;
        String q_observacao;
        double q_valor;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Combo item pairing a label (key) with the code written to ctpgdupli (value).
     */
    private class ItemCombobox {

        String key;
        String value;

        public ItemCombobox() {

        }

        public ItemCombobox(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
