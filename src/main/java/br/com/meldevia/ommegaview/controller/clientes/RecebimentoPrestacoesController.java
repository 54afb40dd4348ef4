/*
 * Runs the screen where a client's installment duplicates are listed, marked and settled. The user
 * picks a client, and attDuplicatas loads that client's open, paid or all ASDUPLICATAS rows;
 * calcularJuros adds interest, fine and correction to each row in Java. A duplicate is settled one
 * of three ways: singly through the baixa dialog (F7), one by one through that dialog for every
 * marked row (F11), or in one rapid pass (F5) that writes the payment fields, boleto status,
 * ahcontas cash-flow entries and estornos rows itself. Each settlement opens a Conexao transaction
 * and locks the rows with FOR UPDATE NOWAIT. The steps share settled ids through the GLO_EXT_RECE
 * condition string, success through loc_retorno, and running amounts through accumulators such as
 * GLO_PARA_TROCO, so these fields are reset before and after every run. After the commit or
 * rollback the marks are cleared and the table is reloaded.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_seq_transacao_fin;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaRapidaController;
import br.com.meldevia.ommegaview.core.ConfiguracaoNFeIni;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

/**
 * All screen state lives in instance fields that every handler reads and writes, so a settlement,
 * a totals recalculation and a table reload all share the same query builder, mark map and
 * accumulators.
 */
public class RecebimentoPrestacoesController extends Controller {

    @FXML private Label                              lb_pesquisa;
    @FXML private TextFieldValor<String>             tf_pesquisa;
    @FXML private CheckBox                           chb_calcular_totais;
    /**
     * Client grid; attCliente fills it, and picking a row reloads the duplicates and totals
     * through the action set in iniciarTabelas.
     */
    @FXML private CustomTableView<Model>             tb_cliente;
    @FXML private TableColumn<Model, String>         tb_cliente_col_nome_cliente;
    @FXML private TableColumn<Model, String>         tb_cliente_col_codigo;
    @FXML private TableColumn<Model, String>         tb_cliente_col_cpf;
    @FXML private TableColumn<Model, String>         tb_cliente_col_cnpj;
    @FXML private TableColumn<Model, String>         tb_cliente_col_endereco;
    @FXML private TableColumn<Model, String>         tb_cliente_col_bairro;
    @FXML private TableColumn<Model, String>         tb_cliente_col_cidade;
    @FXML private TableColumn<Model, String>         tb_cliente_col_uf;
    @FXML private TableColumn<Model, String>         tb_cliente_col_fone_residencial;
    @FXML private TableColumn<Model, String>         tb_cliente_col_fone_comercial;
    @FXML private TableColumn<Model, String>         tb_cliente_col_celular;
    @FXML private RadioButton                        rb_em_aberto;
    @FXML private RadioButton                        rb_pagas;
    @FXML private RadioButton                        rb_todas;
    @FXML private Label                              lb_marcadas;
    @FXML private Label                              lb_juros_marc;
    @FXML private Label                              lb_receber_mac;
    @FXML private Label                              lb_credito_marc;
    @FXML private Label                              lb_saldo;
    /**
     * Duplicate grid of the selected client; attDuplicatas fills it, and every row carries the
     * extra values from calcularJuros.
     */
    @FXML private CustomTableView<Model>             tb_duplicatas;
    /**
     * Mark column bound to cidedupli; attDuplicatas shows it only when the open filter is active
     * and rows exist, so marks can only be made on open duplicates.
     */
    @FXML private TableColumn<Model, Boolean>        tb_duplicatas_col_m;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_np;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_ide_dup;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_t;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_nf;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_ser;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_c;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_vencto;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_valor;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_juros;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_data_pagto;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_emissao;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_2_vencto;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_spc;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_vencto_original;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_vlr_pago;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_dias_antes;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_baixa_spc;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_juros_total;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_juros2;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_multa;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_cor_mone;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_descto;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_juros_receber;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_multa_receber;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_correcao_receber;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_ep;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_op_alt;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_us_alt;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_hora_alt;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_data_alt;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_id_saidas;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_boleto_bancario;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_tipo_cobranca;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_tipo_inclusao;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_obs;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_op_cad;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_us_cad;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_hora_cad;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_data_cad;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_tipo;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_carencia;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_juros_porcentagem;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_porcentagem_multa;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_correcao;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_carencia_2_vncto;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_juros_2_vncto;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_multa_2_vncto;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_correcao_2_vncto;
    @FXML private TableColumn<Model, String>         tb_duplicatas_col_dias_atraso;
    @FXML private Label                              lb_label_prestacoes_a_vencer;
    @FXML private Label                              lb_prestacoes_a_vencer;
    @FXML private Label                              lb_label_prestacoes_a_receber;
    @FXML private Label                              lb_prestacoes_a_receber;
    @FXML private Label                              lb_label_prestacoes_vencidas;
    @FXML private Label                              lb_prestacoes_vencidas;
    @FXML private Label                              lb_label_juros_a_receber;
    @FXML private Label                              lb_juros_a_receber;
    @FXML private Label                              lb_label_prestacoes_pagas;
    @FXML private Label                              lb_prestacoes_pagas;
    @FXML private Label                              lb_label_total_a_receber;
    @FXML private Label                              lb_total_a_receber;
    @FXML private Label                              lb_label_observacoes;
    @FXML private TextFieldValor<String>             tf_observacao;
    @FXML private MaterialButton                     btn_alterar_observacao;
    @FXML private MaterialButton                     btn_salvar_observacao;
    @FXML private ImageView                          imagem_salvar;
    @FXML private ImageView                          imagem_editar;
    @FXML private MaterialButton                     btn_baixa_pg;
    @FXML private MaterialButton                     btn_baixas_detalhada_marcadas;
    @FXML private MaterialButton                     btn_baixas_rapida_marcadas;
    @FXML private MaterialButton                     btn_extrato;
    @FXML private MaterialButton                     btn_recibo;
    @FXML private MaterialButton                     btn_detalhe_nf;
    @FXML private MaterialButton                     btn_auditoria;
    @FXML private MaterialButton                     btn_sair;
    /**
     * Group holding the three filter radio buttons, so exactly one of em aberto, todas and pagas
     * is selected when attRadioButton reads them.
     */
    @FXML private ToggleGroup                        radioButton;

    /**
     * Marked open duplicates keyed by cidedupli. Each value is a small Model built by
     * handleMarcaDesmarca that holds only cidedupli, cclidupli and the JURO, MULTA, CORRECAO and
     * BRO_JUR_REC worked out at marking time; the rapid settlement later writes those values to
     * the database. The key set also feeds the id lists in calcularTotais and the lock queries, so
     * limparMarcadas must empty it whenever the client, filter or table changes.
     */
    private Map<Integer, Model>  listaMarcados;

    /**
     * Company row for Glo.COD_EMPR, loaded once in init and left null if that load fails. The
     * settlement handlers read i_tem_divide_nota from it after a commit; calcularJuros does not
     * use it, because it reads the rates from the TEMPRESA columns joined onto each duplicate.
     */
    private Model      EMPRESA;
    /**
     * Duplicate being processed in the batch settlements. INCLUI_RESULT reads its type to choose
     * the credit or debit side, and every error message prints its fields, so it must be set
     * before any cash-flow entry is written.
     */
    private Model      ASD;
    /**
     * ahcontas row being built. clearAHC replaces it before each entry, the caller fills the entry
     * fields, and INCLUI_RESULT completes and inserts it.
     */
    private Model      AHC;
    /**
     * Selected client, taken at the start of the rapid settlement and used in the history text,
     * cod_cli_his and error messages.
     */
    private Model      ACL;
    /**
     * Favorecido of the next cash-flow entry. Callers only put its code; INCLUI_RESULT reloads the
     * whole row by that code before using its category.
     */
    private Model      AFA;
    /**
     * Category of the current favorecido. Its ctipocategoria C or D decides which side the summary
     * entry of the rapid settlement uses.
     */
    private Model      ACA;

    /**
     * SQL condition naming the settled duplicates, such as "CIdeDupli = 12 OR CIdeDupli = 15". The
     * id loops build it with a leading " OR " that substring(4) removes. Verifica_Pagamento,
     * selecionaCancelamento, ImprimeCancelamento and the recibo-sequence UPDATE all splice it into
     * WHERE clauses, so it must hold a complete condition when they run.
     */
    private String    GLO_EXT_RECE = "";
    /**
     * Running sums of principal, amount paid, interest and discount over the duplicates settled in
     * the current batch; reset at the start of each batch and on rollback.
     */
    private double    GDM_PRE_PAGO = 0;
    private double    GDM_TOT_PAGO = 0;
    private double    GDM_JUR_PAGO = 0;
    private double    GDM_DES_PAGO = 0;
    /**
     * Net amount of a rapid settlement: each settled type S adds its paid value and each type E
     * subtracts it. For example, S at 212.00 and E at 20.00 give 192.00. The payment dialog and
     * the change dialog both receive it.
     */
    private double    GLO_PARA_TROCO = 0;
    /**
     * Sum of paid values of type S duplicates in a rapid settlement; it becomes the credit of the
     * summary entry when the favorecido's category is C.
     */
    private double    GLO_fgt_cre = 0;
    /**
     * Subtracts each type E paid value, so it is zero or negative; the summary entry uses its
     * absolute value as the debit when the category is D.
     */
    private double    GLO_fgt_deb = 0;

    private String  Linha1Extenso = "";
    private String  Linha2Extenso = "";

    private int Loc_Verifica_Tipo_Terminal;
    /**
     * Financial transaction id, set by seq_transacao_fin_insert or returned by the rapid-payment
     * dialog. It links the ahcontas entries and the duplicates of one rapid settlement, and
     * Verifica_Pagamento deletes ahcontas rows carrying it.
     */
    private int SEQ_i_seq_Ide_fin;

    /**
     * List handed by reference to every baixa dialog opened in one settlement, so the dialogs can
     * add to it; it is cleared or replaced when the transaction rolls back.
     */
    private List<int[]> QUE_BAIXAS;

    /**
     * Second condition for the commit in the rapid settlement, set true before the optional change
     * dialog, which may turn it false.
     */
    private boolean Loc_OK;
    /**
     * Set true by INCLUI_RESULT when a cash-flow entry cannot be built or inserted; reset to false
     * before each call.
     */
    private boolean loc_erro;
    /**
     * Outcome flag of a settlement: 0 means cancelled or failed and leads to a rollback. It is set
     * from the baixa dialog's getLoc_retorno, from INCLUI_RESULT, and to 0 by any failing step.
     */
    private int loc_retorno;
    /**
     * Net of the marked debits and credits computed at the end of calcularTotais; zero when totals
     * are off.
     */
    private double   Loc_Saldo;
    /**
     * Account code that INCLUI_RESULT writes into ccodigocontahistorico; set to CTA_SAIDA or
     * CTA_DES_FPGTO just before each entry.
     */
    private Integer LOC_CTA;

    /**
     * Passed to the baixa dialog; the detailed settlement sets it to 1 for the last marked
     * duplicate, and the single settlement passes 0.
     */
    private int ULTIMA = 0;

    /**
     * Mode passed to the baixa dialog: 0 from the single settlement, 1 from the detailed one, and
     * the rapid settlement passes the literal 9.
     */
    private int LOC_MAN = 0;

    private int CTA_ABERTAS;
    private String VALORESCRITO = "";
    /**
     * Totals of the marked selection shown in the marked labels; calcularTotais recomputes them
     * from the database on every mark or unmark.
     */
    private double REC_MARCADO;
    private double JUR_MARCADO;
    private double TOT_MARCADO;
    private double TOT_CRED_MARCADO;
    /**
     * Client-wide totals of calcularTotais, all over type S duplicates not tied to a fatura.
     */
    private double LOC_VAL_PRE;
    private double LOC_VAL_PAG;
    private double LOC_VENCIDOS;
    private double VAL_VENCER;
    private double JUROS_RECEBER;
    private double TOTAL_RECEBER;
    /**
     * Filter code bound into the duplicate query: 0 keeps rows with a null payment date, 1 keeps
     * every row, 2 keeps rows with a payment date. attRadioButton maps em aberto, todas and pagas
     * to these values.
     */
    private int FILTRO_PREST = 0;
    /**
     * Counts settled duplicates, increased by one per duplicate even though it is a double.
     */
    private double TOTAL_DUPLICATAS = 0;

    /**
     * Working date for overdue days, payment dates and history dates, read once in init.
     */
    private LocalDate loc_data;

    /**
     * Shared SQL builder; each method replaces it with a new StringBuilder before it builds its
     * own statement, so no method may rely on its content after calling another.
     */
    private StringBuilder query;

    /**
     * Loads the company rates, resets the filters and text fields, wires the radio buttons and the
     * totals check box, and runs calcularTotais once, which only zeroes the labels because no
     * client is selected yet.
     */
    @Override
    public void init() {

        setTitulo("Recebimento Prestações");

        // loc_data keeps the date read here, while atualizarEstiloCelula asks DataWrapper again
        // for each cell.
        loc_data                          = DataWrapper.get().dataAtual;

        listaMarcados          = new HashMap<>();

        Dao_Select select = new Dao_Select(Mdl_Tables.tempresa);
        select.addWhere(null, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        try {
            EMPRESA = select.select(new Mdl_Col[] {
                Mdl_Col_tempresa.ccodempresa,
                Mdl_Col_tempresa.cdiasempresa,
                Mdl_Col_tempresa.ccorpreempresa,
                Mdl_Col_tempresa.cmulpreempresa,
                Mdl_Col_tempresa.cjurpreempresa,
                Mdl_Col_tempresa.n_tem_juros_seg_vencto,
                Mdl_Col_tempresa.n_tem_multa_seg_vencto,
                Mdl_Col_tempresa.n_tem_correcao_seg_vencto,
                Mdl_Col_tempresa.cjurpreempresa,
                Mdl_Col_tempresa.cmulpreempresa
            }).get(0);
        } catch (NoQueryException ex) {
            // On failure the error is shown and setup goes on with EMPRESA still null.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // The observation field stays read-only until handleAlterarObservacao unlocks it.
        tf_observacao.setDisable(true);

        tf_pesquisa.setValor("");
        tf_observacao.setValor("");

        // Selecting em aberto matches FILTRO_PREST's starting value 0. A programmatic setSelected
        // fires no ActionEvent, so attRadioButton does not run here.
        rb_em_aberto.setSelected(true);
        // Each filter button reloads the list through attRadioButton only when the user clicks it.
        rb_em_aberto.addEventHandler(ActionEvent.ACTION, event -> acaoRadioEmAberto(event));

        rb_todas.addEventHandler(ActionEvent.ACTION, event -> acaoRadioTodas(event));

        rb_pagas.addEventHandler(ActionEvent.ACTION, event -> acaoRadioPagas(event));

        // Toggling the check box recomputes the totals, which also shows or hides the total labels
        // through controlarLabels.
        chb_calcular_totais.addEventHandler(ActionEvent.ACTION, event -> acaoCheckCalcularTotais(event));

        // Created before any dialog can be opened, since every settlement passes this list to the
        // baixa dialog.
        QUE_BAIXAS = new ArrayList<>();

        openWindow();

        // Runs with no client selected, so it only writes zeros and sets the initial state of the
        // buttons and labels.
        calcularTotais();

    }

    /**
     * The refresh makes JavaFX rebuild and refill the duplicate cells when the window is shown, so
     * the due-date cell colours are computed again.
     */
    @Override
    public void show() {
        super.show();
        tb_duplicatas.refresh();
    }

    @Override
    public void showAndWait() {
        // Same refresh as in show, done around the modal variant.
        super.showAndWait();
        tb_duplicatas.refresh();
    }

    /**
     * Binds the actions to buttons and keys: F2 audit, F5 rapid settlement, F6 NF detail, F7
     * single settlement, F10 statement, F11 detailed settlement, F12 or Escape close; receipt and
     * observation have no key.
     */
    @Override
    protected void iniciarBotoes() {

        addButton(btn_auditoria, this::handleAuditoria,
                new KeyCode[] { KeyCode.F2 });
        addButton(btn_baixas_rapida_marcadas, this::handleBaixasRapidaMarcadas,
                new KeyCode[] { KeyCode.F5 });
        addButton(btn_detalhe_nf, this::handleDetalhe_nf,
                new KeyCode[] { KeyCode.F6 });
        addButton(btn_baixa_pg, this:: handleBaixaPg,
                new KeyCode[] { KeyCode.F7 });
        addButton(btn_extrato, this::handleExtrato,
                new KeyCode[] { KeyCode.F10 });
        addButton(btn_baixas_detalhada_marcadas, this::handleBaixasDetalhadaMarcadas,
                new KeyCode[] { KeyCode.F11 });
        addButton(btn_sair, this::close,
                new KeyCode[] { KeyCode.F12, KeyCode.ESCAPE });
        addButton(btn_recibo, this::handleRecibo);
        addButton(btn_alterar_observacao, this::handleAlterarObservacao);
        addButton(btn_salvar_observacao, this::handleSalvarObservacao);

        // Saving stays off until Alterar unlocks the field, so an untouched observation cannot be
        // written back.
        btn_salvar_observacao.setDisable(true);
        // The observation buttons are made visible only when the user parameter
        // i_par_per_alterar_obs_dupli is 1.
        if(Globais.getInteger(Glo.i_par_per_alterar_obs_dupli) == 1) {
            btn_salvar_observacao.setVisible(true);
            btn_alterar_observacao.setVisible(true);
        }

    }


    /**
     * Binds the client grid to its search field and the duplicate grid to attDuplicatas, sets up
     * the mark column and the due-date cells, and wires the selection and reset callbacks.
     */
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_cliente_col_nome_cliente, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_cliente_col_codigo, Mdl_Col_aclientes.ccodigo);
        CustomTableView.setCol(tb_cliente_col_cpf, Mdl_Col_aclientes.ccpf, Formatacao.CPF);
        CustomTableView.setCol(tb_cliente_col_cnpj, Mdl_Col_aclientes.ccnpj, Formatacao.CNPJ);
        CustomTableView.setCol(tb_cliente_col_endereco, Mdl_Col_aclientes.cendereco);
        CustomTableView.setCol(tb_cliente_col_bairro, Mdl_Col_aclientes.cbairro);
        CustomTableView.setCol(tb_cliente_col_cidade, Mdl_Col_aclientes.ccidade);
        CustomTableView.setCol(tb_cliente_col_uf, Mdl_Col_aclientes.cuf);
        CustomTableView.setCol(tb_cliente_col_fone_residencial, Mdl_Col_aclientes.cfoneresidencial, Formatacao.FONE);
        CustomTableView.setCol(tb_cliente_col_fone_comercial, Mdl_Col_aclientes.cfonecomercial, Formatacao.FONE);
        CustomTableView.setCol(tb_cliente_col_celular, Mdl_Col_aclientes.cfonecelular, Formatacao.FONE);

        // attCliente becomes the fetch routine of the client grid; it reads the where, order,
        // limit and offset that the grid builds from lb_pesquisa and tf_pesquisa.
        tb_cliente.set((CustomTableViewPai._CustomTableViewFuncao) this::attCliente, lb_pesquisa, tf_pesquisa);

        // On a new client the old marks are dropped first, then attRadioButton reloads the
        // duplicates, and only then calcularTotais runs, so the totals never include marks from
        // the previous client.
        tb_cliente.setAcaoSelecionarItem(() -> {
            limparMarcadas();
            attRadioButton();
            calcularTotais();
        });
        
        // These columns show values calcularJuros computes in Java or values not in the SELECT.
        // attDuplicatas sorts by appending the grid's ORDER BY to the SQL, so sorting is turned
        // off for them.
        tb_duplicatas_col_m.setSortable(false);
        tb_duplicatas_col_t.setSortable(false);
        tb_duplicatas_col_juros.setSortable(false);
        tb_duplicatas_col_dias_antes.setSortable(false);
        tb_duplicatas_col_juros_total.setSortable(false);
        tb_duplicatas_col_juros_receber.setSortable(false);
        tb_duplicatas_col_multa_receber.setSortable(false);
        tb_duplicatas_col_correcao_receber.setSortable(false);

        tb_duplicatas.setEditable(true);
        // Each tick goes through handleMarcaDesmarca, which checks the row and toggles it in
        // listaMarcados; selecaoSimples always returns true after that call.
        tb_duplicatas.setCol(tb_duplicatas_col_m, Mdl_Col_asduplicatas.cidedupli, new CustomTableViewPai._CustomTableViewSelecaoMultipla3() {
            public boolean selecaoSimples(Model item, boolean verdadeiro) {
                handleMarcaDesmarca(item);
                return true;
            }
            
            @Override
            public List<Integer> attLista() {
                // Returns a new empty list, so no ids are offered to the grid as already selected.
                return new ArrayList<>();
            }

            public void quandoDesmarcar() {
                // Clearing the marks in the grid also empties listaMarcados, so the two stay in
                // step.
                limparMarcadas();
            }
        });
        CustomTableView.setCol(tb_duplicatas_col_np, Mdl_Col_asduplicatas.cnprdupli);
        CustomTableView.setCol(tb_duplicatas_col_ide_dup, Mdl_Col_asduplicatas.cidedupli);
        // T shows TIPO_PRE, which calcularJuros sets to P or N.
        CustomTableView.setCol(tb_duplicatas_col_t, Mdl_Col_duplicata.TIPO_PRE);
        CustomTableView.setCol(tb_duplicatas_col_nf, Mdl_Col_asduplicatas.cnotdupli);
        CustomTableView.setCol(tb_duplicatas_col_ser, Mdl_Col_asduplicatas.cserdupli);
        CustomTableView.setCol(tb_duplicatas_col_c, Mdl_Col_asduplicatas.ctipdupli);
        // The custom cell factory is set before the value binding so that due dates are drawn by
        // criarCelulaDataVencimento with their colouring.
        tb_duplicatas_col_vencto.setCellFactory(coluna -> fabricaCelulaDataVencimento((TableColumn) coluna));
        CustomTableView.setCol(tb_duplicatas_col_vencto, Mdl_Col_asduplicatas.cvendupli);
        CustomTableView.setCol(tb_duplicatas_col_valor, Mdl_Col_asduplicatas.cvprdupli);
        // The juros column shows BRO_JUR_REC, the sum of interest, fine and correction from
        // calcularJuros, formatted as currency.
        CustomTableView.setCol(tb_duplicatas_col_juros, Mdl_Col_duplicata.BRO_JUR_REC, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_data_pagto, Mdl_Col_asduplicatas.cdpadupli);
        CustomTableView.setCol(tb_duplicatas_col_emissao, Mdl_Col_asaidas.cemisaidas);
        CustomTableView.setCol(tb_duplicatas_col_2_vencto, Mdl_Col_asduplicatas.d_asd_segundo_vencto);
        CustomTableView.setCol(tb_duplicatas_col_spc, Mdl_Col_asduplicatas.cdtspcdupli);
        CustomTableView.setCol(tb_duplicatas_col_vencto_original, Mdl_Col_asduplicatas.venc_original_dup);
        CustomTableView.setCol(tb_duplicatas_col_vlr_pago, Mdl_Col_asduplicatas.cvpadupli, Formatacao.REAIS);
        // Days overdue counted by calcularJuros; zero while the duplicate is within the grace
        // period.
        CustomTableView.setCol(tb_duplicatas_col_dias_antes, Mdl_Col_duplicata.LOC_DIAS);
        CustomTableView.setCol(tb_duplicatas_col_baixa_spc, Mdl_Col_asduplicatas.cbaispcdupli);
        CustomTableView.setCol(tb_duplicatas_col_juros_total, Mdl_Col_aclientes.ccodigo);
        CustomTableView.setCol(tb_duplicatas_col_juros2, Mdl_Col_asduplicatas.ccjudupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_multa, Mdl_Col_asduplicatas.cmuldupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_cor_mone, Mdl_Col_asduplicatas.ccordupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_descto, Mdl_Col_asduplicatas.cdesdupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_juros_receber, Mdl_Col_duplicata.JURO, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_multa_receber, Mdl_Col_duplicata.MULTA, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_correcao_receber, Mdl_Col_duplicata.CORRECAO, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_ep, Mdl_Col_asduplicatas.cempdupli);
        CustomTableView.setCol(tb_duplicatas_col_op_alt, Mdl_Col_asduplicatas.copadupli);
        CustomTableView.setCol(tb_duplicatas_col_us_alt, Mdl_Col_asduplicatas.cusadupli);
        CustomTableView.setCol(tb_duplicatas_col_hora_alt, Mdl_Col_asduplicatas.choadupli);
        CustomTableView.setCol(tb_duplicatas_col_data_alt, Mdl_Col_asduplicatas.cdtadupli);
        CustomTableView.setCol(tb_duplicatas_col_id_saidas, Mdl_Col_asduplicatas.cisadupli);
        CustomTableView.setCol(tb_duplicatas_col_boleto_bancario, Mdl_Col_asduplicatas.cboldupli);
        CustomTableView.setCol(tb_duplicatas_col_tipo_cobranca, Mdl_Col_ttipcobranca.cdesccobranca);
        CustomTableView.setCol(tb_duplicatas_col_tipo_inclusao, Mdl_Col_asduplicatas.ctpincdupli);
        CustomTableView.setCol(tb_duplicatas_col_obs, Mdl_Col_asduplicatas.obs_dupli);
        CustomTableView.setCol(tb_duplicatas_col_op_cad, Mdl_Col_asduplicatas.copcdupli);
        CustomTableView.setCol(tb_duplicatas_col_us_cad, Mdl_Col_asduplicatas.cuscdupli);
        CustomTableView.setCol(tb_duplicatas_col_hora_cad, Mdl_Col_asduplicatas.chocdupli);
        CustomTableView.setCol(tb_duplicatas_col_data_cad, Mdl_Col_asduplicatas.cdtadupli);
        CustomTableView.setCol(tb_duplicatas_col_tipo, Mdl_Col_aclientes.ccodigo);
        // These columns show the TEMPRESA rates and grace days that attDuplicatas joins onto each
        // duplicate by CEmpDupli.
        CustomTableView.setCol(tb_duplicatas_col_carencia, Mdl_Col_tempresa.cdiasempresa);
        CustomTableView.setCol(tb_duplicatas_col_juros_porcentagem, Mdl_Col_tempresa.cjurpreempresa);
        CustomTableView.setCol(tb_duplicatas_col_porcentagem_multa, Mdl_Col_tempresa.cmulpreempresa);
        CustomTableView.setCol(tb_duplicatas_col_correcao, Mdl_Col_tempresa.ccorpreempresa);
        CustomTableView.setCol(tb_duplicatas_col_carencia_2_vncto, Mdl_Col_tempresa.i_tem_dias_carencia_seg_vencto);
        CustomTableView.setCol(tb_duplicatas_col_juros_2_vncto, Mdl_Col_tempresa.n_tem_juros_seg_vencto);
        CustomTableView.setCol(tb_duplicatas_col_multa_2_vncto, Mdl_Col_tempresa.n_tem_multa_seg_vencto);
        CustomTableView.setCol(tb_duplicatas_col_correcao_2_vncto, Mdl_Col_tempresa.n_tem_correcao_seg_vencto);
        CustomTableView.setCol(tb_duplicatas_col_dias_atraso, Mdl_Col_aclientes.ccodigo);
        
        // attDuplicatas becomes the fetch routine, so paging and sorting rebuild the SQL through
        // it.
        tb_duplicatas.set(this::attDuplicatas);
        
        // Select-all is disabled so every mark passes through handleMarcaDesmarca's checks one row
        // at a time.
        tb_duplicatas.getCheckSelecionarTudo().setDisable(true);

        tb_duplicatas.getSelectionModel().selectedIndexProperty().addListener((InvalidationListener) observable -> {
            // The field is blanked first, so losing the selection leaves it empty instead of
            // showing the previous row's text.
            tf_observacao.setText("");

            if (tb_duplicatas.getSelectionModel().getSelectedItem() != null) {
                tf_observacao.setText(tb_duplicatas.getSelectionModel().getSelectedItem().get(Mdl_Col_asduplicatas.obs_dupli));
            }
        });

        // When the grid resets, the marks and the marked-total labels are cleared together.
        tb_duplicatas.setFuncaoResetTabela(() -> {
            limparMarcadas();
            limpaLabelMarcadas();
        });
    }


    /**
     * Reloads the client grid with the filter, order and page the grid built from the search
     * field.
     */
    private void attCliente() {
        tb_cliente.getItems().clear();
        // The duplicate grid is cleared too, because its rows belong to a client that may no
        // longer be listed.
        tb_duplicatas.getItems().clear();

        Dao_Select select = new Dao_Select(Mdl_Tables.aclientes);

        tb_cliente.addWhere(select);
        tb_cliente.addOrderBy(select);

        select.setLimit(tb_cliente.getLimit());
        select.setOffset(tb_cliente.getOffset());

        try {
            // Only the listed client columns are loaded, and the grid columns and the later
            // settlement code read only these.
            tb_cliente.getItems().addAll(select.select(new Mdl_Col[]{Mdl_Col_aclientes.ccodigo, Mdl_Col_aclientes.cnomecliente, Mdl_Col_aclientes.cpessoa, Mdl_Col_aclientes.ccpf, Mdl_Col_aclientes.ccnpj, Mdl_Col_aclientes.cendereco, Mdl_Col_aclientes.cbairro, Mdl_Col_aclientes.ccidade, Mdl_Col_aclientes.cuf, Mdl_Col_aclientes.cfoneresidencial, Mdl_Col_aclientes.cfonecomercial, Mdl_Col_aclientes.cfonecelular}));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    // ATUALIZAÇÕES
    private void attDuplicatas() {
        // Clearing first leaves the grid empty when no client is selected.
        tb_duplicatas.getItems().clear();

        if (tb_cliente.getItem() == null)
            return;

        //MONTAR CONSULTA
        query = new StringBuilder();
        query.append("SELECT DISTINCT ");
        
        // The Mdl_Col array read back in the loop lists the same columns in the same order, so
        // adding a column here needs a matching entry there.
        query.append("A.CISADUPLI, A.CIDEDUPLI, A.CTIPDUPLI, A.CNOTDUPLI, A.CSERDUPLI, A.CVPRDUPLI, A.CVENDUPLI, A.CNPRDUPLI, A.CCLIDUPLI, A.CJURDUPLI, A.CCJUDUPLI, A.CMULDUPLI, A.CCORDUPLI, A.CDESDUPLI, A.CDPADUPLI, A.CVPADUPLI, A.CBOLDUPLI, A.CTPGDUPLI, A.COPCDUPLI, A.CUSCDUPLI, A.CHOCDUPLI, A.CDTCDUPLI, A.COPADUPLI, A.CUSADUPLI, A.CHOADUPLI, A.CDTADUPLI, A.CEMPDUPLI, A.CDTSPCDUPLI, A.CBAISPCDUPLI, A.CTPINCDUPLI, A.CTIPCOBRANCA, A.VENC_ORIGINAL_DUP, A.OBS_DUPLI, A.D_ASD_SEGUNDO_VENCTO, ");
        query.append("B.CCODEMPRESA, B.CJURPREEMPRESA, B.CMULPREEMPRESA, B.CCORPREEMPRESA, B.CDIASEMPRESA, B.N_TEM_JUROS_SEG_VENCTO, B.N_TEM_MULTA_SEG_VENCTO, B.N_TEM_CORRECAO_SEG_VENCTO, B.I_TEM_DIAS_CARENCIA_SEG_VENCTO, ");
        query.append("C.CIDESAIDAS, C.CEMISAIDAS, ");
        query.append("D.CCODCOBRANCA, D.CDESCCOBRANCA ");
        
        query.append("FROM ASDUPLICATAS A ");
        query.append("JOIN TEMPRESA B ON A.CEMPDUPLI = B.CCODEMPRESA ");
        query.append("LEFT OUTER JOIN ASAIDAS C ON A.CISADUPLI = C.CIDESAIDAS ");
        query.append("LEFT OUTER JOIN TTIPCOBRANCA D ON A.CTIPCOBRANCA = D.CCODCOBRANCA ");
        
        // Seven placeholders in all; they are bound in the order they appear, starting at 506.
        query.append("WHERE A.CCLIDUPLI = ? ");
        
        // The three branches apply FILTRO_PREST: with 0 only rows with a null payment date pass,
        // with 1 every row passes, with 2 only paid rows pass.
        query.append("AND ((A.cdpadupli IS NULL ");
        query.append("AND ? = 0) ");
        query.append("OR (? = 1) ");
        query.append("OR (A.CDpaDupli IS NOT NULL ");
        query.append("AND ? = 2)) ");
        // Only types S and E are listed; the settlement code treats S as a debt owed by the client
        // and E as a credit in the client's favour.
        query.append("AND (A.CTipDupli = 'S' ");
        query.append("OR A.CTipDupli = 'E') ");
        // A row passes the company filter when the bound GCEMP is 0, when i_par_visua_recebimento
        // is 1, or when its CEmpDupli equals GCEMP; the last branch, with literal zeros, admits
        // rows whose CEmpDupli is 0.
        query.append("AND ((? = 0 ");
        query.append("OR ? = 1) ");
        query.append("OR (? = a.CEmpDupli) ");
        query.append("OR (").append(0).append(" = 0 ");
        query.append("AND A.cempDupli IN (").append(0).append("))) ");
        
        // Duplicates tied to a fatura through I_ASD_CODIGO_AFAT are left out, as in every total of
        // calcularTotais.
        query.append("AND COALESCE(A.I_ASD_CODIGO_AFAT, 0) = 0 ");
        
        // A coluna de marcação "M" não é ordenável no banco
        if (!tb_duplicatas.getSortOrder().isEmpty() && !tb_duplicatas.getSortOrder().get(0).getText().equals("M"))
            tb_duplicatas.addOrderBy(query);
        
        // Limit and offset come after the ORDER BY, so each page is cut from the sorted result.
        tb_duplicatas.getLimit(query);
        tb_duplicatas.getOffset(query);
        query.append(";");

        try {
            Conexao.conectar();

            try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {

                // c moves through the placeholders in order: client code, FILTRO_PREST three
                // times, then GCEMP, i_par_visua_recebimento and GCEMP again for the company
                // branches.
                int c = 1;
                statement.setObject(c++, tb_cliente.getItem().getInteger(Mdl_Col_aclientes.ccodigo));
                statement.setObject(c++, FILTRO_PREST);
                statement.setObject(c++, FILTRO_PREST);
                statement.setObject(c++, FILTRO_PREST);
                statement.setObject(c++, Globais.getInteger(Glo.GCEMP));
                statement.setObject(c++, Globais.getInteger(Glo.i_par_visua_recebimento));
                statement.setObject(c++, Globais.getInteger(Glo.GCEMP));

                // Logs the bound statement before it runs.
                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Model dup = new Model(Mdl_Tables.asduplicatas);
                        dup.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_asduplicatas.cisadupli, Mdl_Col_asduplicatas.cidedupli, Mdl_Col_asduplicatas.ctipdupli, Mdl_Col_asduplicatas.cnotdupli, Mdl_Col_asduplicatas.cserdupli, Mdl_Col_asduplicatas.cvprdupli, Mdl_Col_asduplicatas.cvendupli, Mdl_Col_asduplicatas.cnprdupli, Mdl_Col_asduplicatas.cclidupli, Mdl_Col_asduplicatas.cjurdupli, Mdl_Col_asduplicatas.ccjudupli, Mdl_Col_asduplicatas.cmuldupli, Mdl_Col_asduplicatas.ccordupli, Mdl_Col_asduplicatas.cdesdupli, Mdl_Col_asduplicatas.cdpadupli, Mdl_Col_asduplicatas.cvpadupli, Mdl_Col_asduplicatas.cboldupli, Mdl_Col_asduplicatas.ctpgdupli, Mdl_Col_asduplicatas.copcdupli, Mdl_Col_asduplicatas.cuscdupli, Mdl_Col_asduplicatas.chocdupli, Mdl_Col_asduplicatas.cdtcdupli, Mdl_Col_asduplicatas.copadupli, Mdl_Col_asduplicatas.cusadupli, Mdl_Col_asduplicatas.choadupli, Mdl_Col_asduplicatas.cdtadupli, Mdl_Col_asduplicatas.cempdupli, Mdl_Col_asduplicatas.cdtspcdupli, Mdl_Col_asduplicatas.cbaispcdupli, Mdl_Col_asduplicatas.ctpincdupli, Mdl_Col_asduplicatas.ctipcobranca, Mdl_Col_asduplicatas.venc_original_dup, Mdl_Col_asduplicatas.obs_dupli, Mdl_Col_asduplicatas.d_asd_segundo_vencto,
                            Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cjurpreempresa, Mdl_Col_tempresa.cmulpreempresa, Mdl_Col_tempresa.ccorpreempresa, Mdl_Col_tempresa.cdiasempresa, Mdl_Col_tempresa.n_tem_juros_seg_vencto, Mdl_Col_tempresa.n_tem_multa_seg_vencto, Mdl_Col_tempresa.n_tem_correcao_seg_vencto, Mdl_Col_tempresa.i_tem_dias_carencia_seg_vencto,
                            Mdl_Col_asaidas.cidesaidas, Mdl_Col_asaidas.cemisaidas,
                            Mdl_Col_ttipcobranca.ccodcobranca, Mdl_Col_ttipcobranca.cdesccobranca
                        });
                        // The computed columns are added before the row enters the grid, so the
                        // grid never shows a row without JURO, LOC_DIAS or TIPO_PRE.
                        calcularJuros(dup);
                        tb_duplicatas.getItems().add(dup);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            // A failed load leaves whatever rows were read before the error in the grid.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // Selecting the first row lets the selection listener fill the observation field right
        // away.
        tb_duplicatas.getSelectionModel().select(0);
        
        // Marking is offered only for the open filter and only when there are rows, which matches
        // handleMarcaDesmarca refusing paid duplicates.
        if (FILTRO_PREST == 0 && !tb_duplicatas.getItems().isEmpty())
            tb_duplicatas_col_m.setVisible(true);
        else
            tb_duplicatas_col_m.setVisible(false);
        
        tb_duplicatas.refresh();
        // Button state depends on whether rows exist and on the filter, so it is refreshed after
        // every load.
        controlarBotoes();
    }

    /**
     * Computes the client totals and the marked totals with up to ten SQL aggregates, writes them
     * to the labels, and then refreshes the buttons and label visibility.
     */
    private void calcularTotais() {
        // Everything is zeroed first, so with the check box off or no client selected the labels
        // show 0,00.
        LOC_VAL_PRE = 0;
        LOC_VAL_PAG = 0;
        LOC_VENCIDOS = 0;
        JUROS_RECEBER = 0;
        TOTAL_RECEBER = 0;
        VAL_VENCER = 0;
        REC_MARCADO = 0;
        JUR_MARCADO = 0;
        TOT_MARCADO = 0;
        TOT_CRED_MARCADO = 0;
        Loc_Saldo = 0;

        //#Carregando os totais somente quando estiver selecionado
        if (chb_calcular_totais.isSelected() && tb_cliente.getSelectionModel().getSelectedItem() != null) {

            // Builds the IN list of marked ids in map order; for example, keys 12 and 15 give "12,
            // 15, ", and cutting the last two characters gives "(12, 15)".
            String Loc_Ids = "";
            for (Integer key : listaMarcados.keySet()) {
                Loc_Ids += key + ", ";
            }
            if (Loc_Ids.isEmpty()) {
                // "(0)" keeps the IN clause valid SQL when nothing is marked.
                Loc_Ids = "(" + 0 + ")";
            } else {
                Loc_Ids = "(" + Loc_Ids.substring(0, Loc_Ids.length() - 2) + ")";
            }

            query = new StringBuilder();
            // Open principal: the sum of CVprDupli over the client's unpaid type S duplicates.
            query.append("SELECT SUM(CVprDupli) FROM asduplicatas WHERE CdpaDupli IS NULL AND ctipdupli = 'S' ");
            query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    // SUM over no rows gives SQL NULL, which getDouble returns as 0, so a client
                    // without duplicates shows 0,00.
                    LOC_VAL_PRE = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            // # Seleciona as prestações pagas
            query = new StringBuilder();
            // Paid total sums CVpaDupli, the amount actually received, so it includes interest
            // paid and is net of discounts.
            query.append("SELECT SUM(CVpaDupli) FROM asduplicatas WHERE CDpaDupli IS NOT NULL AND ctipdupli = 'S' ");
            query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    LOC_VAL_PAG = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            // #Seleciona as prestaçoes vencidas
            query = new StringBuilder();
            // Overdue means due strictly before current_date; a duplicate due today counts toward
            // "a vencer" at 690 instead.
            query.append("SELECT SUM(CVprDupli) FROM asduplicatas WHERE CVenDupli < current_date AND CDpaDupli IS NULL AND ctipdupli = 'S' ");
            query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    LOC_VENCIDOS = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            // # SELECIONA OS JUROS A RECEBER
            query = new StringBuilder();

            // Per unpaid S duplicate past the grace days: monthly interest spread over 30 days
            // times days late, plus a one-off fine, plus correction on the same daily basis, each
            // part rounded to 2 places. Example: 100.00 at 3% interest, 2% fine and 1% correction,
            // 40 days late with 5 grace days, gives 4.00 + 2.00 + 1.33 = 7.33.
            query.append("SELECT SUM(CASE WHEN (current_date - cvendupli) > CDIASEMPRESA THEN ");
            query.append("round((((cvprdupli * (CJURPREEMPRESA / 100)) / 30) * (CASE WHEN current_date > cvendupli THEN current_date - cvendupli ELSE 0 END)),2) ");
            query.append("+ round(((cvprdupli * (CMULPREEMPRESA / 100))),2) ");
            query.append("+ round((((cvprdupli * (CCORPREEMPRESA / 100) / 30) * (CASE WHEN current_date > cvendupli THEN current_date - cvendupli ELSE 0 END))),2) ");
            query.append("ELSE 0 END) FROM asduplicatas ");
            query.append("INNER JOIN tempresa ON cempdupli = ccodempresa ");
            query.append("INNER JOIN aclientes ON cclidupli = ccodigo ");
            query.append("WHERE ctipdupli = 'S' ");
            query.append("AND CDpaDupli IS NULL ");
            query.append("AND ccodigo = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    JUROS_RECEBER = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            // # Total a receber
            query = new StringBuilder();

            // Same formula without the per-part rounding, plus the principal of every open S
            // duplicate; with the example above that row adds 107.33 before SQL rounding.
            query.append("select sum( case when ( current_date - cvendupli ) > CDIASEMPRESA then ");
            query.append("((( cvprdupli * ( CJURPREEMPRESA / 100 )) / 30 ) * ( case when current_date > cvendupli then current_date - cvendupli else 0 end )) ");
            query.append("+ (( cvprdupli * ( CMULPREEMPRESA / 100 ))) ");
            query.append("+ ((( cvprdupli * ( CCORPREEMPRESA / 100 ) / 30 ) * ( case when current_date > cvendupli then current_date - cvendupli else 0 end ))) ");
            query.append("else 0 end + CVprDupli ) from asduplicatas ");
            query.append("inner join tempresa on cempdupli = ccodempresa ");
            query.append("INNER JOIN aclientes ON cclidupli = ccodigo ");
            query.append("WHERE ctipdupli = 'S' ");
            query.append("AND CDpaDupli IS NULL ");
            query.append("and ccodigo = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    TOTAL_RECEBER = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //#SELECIONA PRESTACOES A VENCER;
            query = new StringBuilder();
            // A vencer uses >= current_date, so it and the overdue sum split the open principal
            // with no overlap.
            query.append("select sum(CVprDupli) from asduplicatas where CVenDupli  >= Current_date and CDpaDupli IS NULL  and ctipdupli = 'S' ");
            query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    VAL_VENCER = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //#VALOR A RECEBER DA SELEÇÃO
            query = new StringBuilder();
            // Principal of the marked ids, whatever their type, summed straight from the database
            // rather than from the values stored in listaMarcados.
            query.append("select sum(CVprDupli) from asduplicatas ");
            query.append("where cidedupli in ").append(Loc_Ids).append(" ");
            query.append("and cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    REC_MARCADO = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //#JUROS A RECEBER DA SELEÇÃO;
            query = new StringBuilder();
            // Interest of the marked open S duplicates, by the same rounded formula as at 633,
            // restricted by the IN list.
            query.append("SELECT SUM(CASE WHEN (current_date - cvendupli) > CDIASEMPRESA THEN ");
            query.append("round((((cvprdupli * (CJURPREEMPRESA / 100)) / 30) * (CASE WHEN current_date > cvendupli THEN current_date - cvendupli ELSE 0 END)),2) ");
            query.append("+ round(((cvprdupli * (CMULPREEMPRESA / 100))),2) ");
            query.append("+ round((((cvprdupli * (CCORPREEMPRESA / 100) / 30) * (CASE WHEN current_date > cvendupli THEN current_date - cvendupli ELSE 0 END))),2) ");
            query.append("ELSE 0 END) FROM asduplicatas ");
            query.append("INNER JOIN tempresa ON cempdupli = ccodempresa ");
            query.append("INNER JOIN aclientes ON cclidupli = ccodigo ");
            query.append("WHERE ctipdupli = 'S' ");
            query.append("AND CDpaDupli IS NULL ");
            query.append("AND ccodigo = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND cidedupli in ").append(Loc_Ids).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    JUR_MARCADO = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //#TOTAL DE PRESTACOES MARCADAS;
            query = new StringBuilder();
            // Marked open principal: type S rows with CVpaDupli 0 among the marked ids.
            query.append("select sum(CVprDupli) from asduplicatas where CVpaDupli = 0 AND ctipdupli = 'S' ");
            query.append("AND cidedupli in ").append(Loc_Ids).append(" ");
            query.append("and cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    // TOT_MARCADO folds in JUR_MARCADO, so the interest query above must run
                    // first; for example, 150.00 principal and 7.33 interest give 157.33.
                    TOT_MARCADO = JUR_MARCADO + resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //# TOTAL DE CREDITOS PENDENTES MARCADOS;
            query = new StringBuilder();
            // Credits among the marks are type E rows; Loc_Saldo below subtracts them, so 157.33
            // owed minus a 20.00 credit gives 137.33.
            query.append("select sum(CVprDupli) from asduplicatas where CVpaDupli = 0 AND ctipdupli = 'E' ");
            query.append("AND cidedupli in ").append(Loc_Ids).append(" ");
            query.append("and cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    TOT_CRED_MARCADO = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //# CALCULA O SALDO ENTRE O TOTAL DE CREDITOS E DEBITOS DA SELEÇÃO
            Loc_Saldo = TOT_MARCADO - TOT_CRED_MARCADO;
        }

        // Each total is written with two decimals as currency, including the zeros when totals are
        // off.
        lb_prestacoes_a_receber.setText(Formatacao.REAIS.formata(2, LOC_VAL_PRE));
        lb_prestacoes_pagas.setText(Formatacao.REAIS.formata(2, LOC_VAL_PAG));
        lb_prestacoes_vencidas.setText(Formatacao.REAIS.formata(2, LOC_VENCIDOS));
        lb_juros_a_receber.setText(Formatacao.REAIS.formata(2, JUROS_RECEBER));
        lb_total_a_receber.setText(Formatacao.REAIS.formata(2, TOTAL_RECEBER));
        lb_prestacoes_a_vencer.setText(Formatacao.REAIS.formata(2, VAL_VENCER));
        lb_marcadas.setText(Formatacao.REAIS.formata(2, REC_MARCADO));
        lb_juros_marc.setText(Formatacao.REAIS.formata(2, JUR_MARCADO));
        lb_receber_mac.setText(Formatacao.REAIS.formata(2, TOT_MARCADO));
        lb_credito_marc.setText(Formatacao.REAIS.formata(2, TOT_CRED_MARCADO));
        lb_saldo.setText(Formatacao.REAIS.formata(2, Loc_Saldo));

        // Buttons and label visibility are refreshed on every run, because the marks and the check
        // box both change what is allowed and shown.
        controlarBotoes();
        controlarLabels();
    }

    /**
     * Computed columns stored on duplicate Models next to the database columns, so grid columns
     * can bind to them like any Mdl_Col.
     */
    private enum Mdl_Col_duplicata implements Mdl_Col {

        BRO_JUR_REC(Tipo_Coluna.NUMERIC),
        JURO(Tipo_Coluna.NUMERIC),
        MULTA(Tipo_Coluna.NUMERIC),
        CORRECAO(Tipo_Coluna.NUMERIC),
        LOC_DIAS(Tipo_Coluna.INTEGER),
        TIPO_PRE(Tipo_Coluna.STRING),
        DESCO(Tipo_Coluna.NUMERIC);

        private final Tipo_Coluna tipo_coluna;

        private Mdl_Col_duplicata(Tipo_Coluna tipo_coluna) {
            this.tipo_coluna = tipo_coluna;
        }

        @Override
        public Tipo_Coluna getTipo() {
            return tipo_coluna;
        }

        @Override
        public Mdl_Table getTable() {
            // Returns null: these columns belong to no table, and only calcularJuros and
            // handleMarcaDesmarca put them on the Models.
            return null;
        }
    }

    /**
     * Toggles one duplicate in listaMarcados after checking it, with its interest worked out at
     * today's date, then recomputes the totals.
     */
    private void handleMarcaDesmarca(Model mdl_item) {
        // A tick with no item shows the nothing-selected message and changes nothing.
        if (mdl_item == null) {
            MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // A duplicate tied to a fatura cannot be marked; the message names the fatura number.
        if (mdl_item.getInteger(Mdl_Col_asduplicatas.i_asd_codigo_afat) != 0) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Duplicata não pode ser Marcada.\n"
                    + "Existe a Fatura Nº %s para esta Duplicata em Faturas Clientes",
                    mdl_item.getInteger(Mdl_Col_asduplicatas.i_asd_codigo_afat));

            return;
        }

        Model mdl_que = new Model(Mdl_Tables.asduplicatas);

        // Only rows with an empty payment date can be marked; paid ones get a message and fall
        // through to the totals recalculation.
        if (mdl_item.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
            int LOC_DIAS = 0;
            // Uses cvendupli and the first-due rates only, whereas calcularJuros may switch to the
            // second due date, so the values stored here can differ from the grid's juros column.
            LocalDate CVENDUPLI = mdl_item.getLocalDate(Mdl_Col_asduplicatas.cvendupli);

            // Juros, multa e correção só incidem após a carência em dias da empresa
            if ((int) ChronoUnit.DAYS.between(CVENDUPLI, loc_data) > mdl_item.getInteger(Mdl_Col_tempresa.cdiasempresa)) {
                // Days count only when today is after the due date; example: due 10 days ago with
                // 5 grace days gives 10 > 5 and LOC_DIAS 10.
                if (loc_data.isAfter(CVENDUPLI)) {
                    LOC_DIAS = (int) ChronoUnit.DAYS.between(CVENDUPLI, loc_data);
                }

                // Example: 200.00 at 3% monthly for 10 days gives 200 × 0.03 / 30 × 10 = 2.00; the
                // fine at 2% gives 4.00 with no day factor.
                mdl_que.put(Mdl_Col_duplicata.JURO, (mdl_item.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (mdl_item.getDouble(Mdl_Col_tempresa.cjurpreempresa) / 100) / 30 * LOC_DIAS));
                mdl_que.put(Mdl_Col_duplicata.MULTA, mdl_item.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (mdl_item.getDouble(Mdl_Col_tempresa.cmulpreempresa) / 100));
                mdl_que.put(Mdl_Col_duplicata.CORRECAO, (mdl_item.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (mdl_item.getDouble(Mdl_Col_tempresa.ccorpreempresa) / 100) / 30 * LOC_DIAS));
                // The total is kept unrounded here; the rapid settlement rounds each part to 2
                // places when it writes them.
                mdl_que.put(Mdl_Col_duplicata.BRO_JUR_REC, mdl_que.getDouble(Mdl_Col_duplicata.JURO) + mdl_que.getDouble(Mdl_Col_duplicata.MULTA) + mdl_que.getDouble(Mdl_Col_duplicata.CORRECAO));
            } else {
                // Within the grace period all four values are zero, so a rapid settlement of such
                // a row charges only the principal.
                mdl_que.put(Mdl_Col_duplicata.JURO, 0);
                mdl_que.put(Mdl_Col_duplicata.MULTA, 0);
                mdl_que.put(Mdl_Col_duplicata.CORRECAO, 0);
                mdl_que.put(Mdl_Col_duplicata.BRO_JUR_REC, 0);
            }

            mdl_que.put(Mdl_Col_asduplicatas.cidedupli, mdl_item.getInteger(Mdl_Col_asduplicatas.cidedupli));
            mdl_que.put(Mdl_Col_asduplicatas.cclidupli, mdl_item.getInteger(Mdl_Col_asduplicatas.cclidupli));

            // A second tick on the same id removes it, so each click toggles the mark.
            if (listaMarcados.containsKey(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli))) {
                listaMarcados.remove(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli));
            } else {
                listaMarcados.put(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli), mdl_que);
            }

        } else {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Essa Função é somente para Prestações em Aberto.");
        }
        // Totals are recomputed after every click, including a refused paid row.
        calcularTotais();
    }

    @Deprecated
    private List<Integer> handleMarcaTodas() {
        List<Integer> lista_aux = new ArrayList<>();
        limparMarcadas();

        if (tb_cliente.getItem() == null) {
            return lista_aux;
        }

        int Loc_i_loc_contador = 0;
        String LOC_s_loc_faturas = "";
        int LOC_DIAS = 0;
        query = new StringBuilder();

        query.append("SELECT ");
        query.append("cidedupli, CDpaDupli, CVpaDupli, CVENDUPLI, i_asd_codigo_afat, CVPRDUPLI, cclidupli ");
        query.append("FROM ASDUPLICATAS ");
        query.append("WHERE ((cdpadupli IS NULL ");
        query.append("AND ").append(FILTRO_PREST).append(" = 0) ");
        query.append("OR (").append(FILTRO_PREST).append(" = 1) ");
        query.append("OR (CDpaDupli IS NOT NULL ");
        query.append("AND ").append(FILTRO_PREST).append(" = 2)) ");
        query.append("AND (CTipDupli = 'S' ");
        query.append("OR CTipDupli = 'E') ");
        query.append("AND (").append(Globais.getInteger(Glo.GCEMP)).append(" = 0 ");
        query.append("OR (").append(Globais.getInteger(Glo.GCEMP)).append(" = CEmpDupli)) ");
        query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
        query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ");
        query.append("ORDER BY cidedupli");
        query.append(";");

        try {
            Conexao.conectar();

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());

            OmmegaLog.sql(query);

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                if (resultSet.getString(2) == null) {
                    if (resultSet.getString(5) != null) {
                        Loc_i_loc_contador++;

                        if (Loc_i_loc_contador == 1) {
                            LOC_s_loc_faturas = resultSet.getString(5);
                        } else {
                            LOC_s_loc_faturas = LOC_s_loc_faturas + "," + resultSet.getString(5);
                        }
                    } else {
                        Model mdl_que = new Model(Mdl_Tables.asduplicatas);

                        mdl_que.put(Mdl_Col_asduplicatas.cidedupli, resultSet.getInt(1));
                        mdl_que.put(Mdl_Col_asduplicatas.cclidupli, resultSet.getInt("cclidupli"));

                        if (resultSet.getString(2) == null && resultSet.getDouble(3) == 0) {
                            LocalDate Loc_Data_Banco = LocalDate.parse(resultSet.getString(4));

                            if ((int) ChronoUnit.DAYS.between(loc_data, Loc_Data_Banco) > EMPRESA.getInteger(Mdl_Col_tempresa.cdiasempresa)) {
                                if (loc_data.isBefore(Loc_Data_Banco)) {
                                    LOC_DIAS = (int) ChronoUnit.DAYS.between(loc_data, Loc_Data_Banco);
                                }
                                double QUE_JUROS = (resultSet.getDouble(6) * (EMPRESA.getDouble(Mdl_Col_tempresa.cjurpreempresa) / 100) / 30 * LOC_DIAS);
                                double QUE_MULTA = resultSet.getDouble(6) * (EMPRESA.getDouble(Mdl_Col_tempresa.cmulpreempresa) / 100);
                                double QUE_CORRE = (resultSet.getDouble(6) * (EMPRESA.getDouble(Mdl_Col_tempresa.ccorpreempresa) / 100) / 30 * LOC_DIAS);
                                double QUE_TOTJUR = QUE_JUROS + QUE_MULTA + QUE_CORRE;

                                mdl_que.put(Mdl_Col_duplicata.JURO, QUE_JUROS);
                                mdl_que.put(Mdl_Col_duplicata.MULTA, QUE_MULTA);
                                mdl_que.put(Mdl_Col_duplicata.CORRECAO, QUE_CORRE);
                                mdl_que.put(Mdl_Col_duplicata.BRO_JUR_REC, QUE_TOTJUR);
                            }
                            listaMarcados.put(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli), mdl_que);
                            lista_aux.add(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli));
                        }
                    }
                }
            }

            resultSet.close();
            statement.close();
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
        }

        tb_duplicatas.refresh();
        calcularTotais();

        if (Loc_i_loc_contador != 0) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Algumas Duplicatas não poderão ser Marcadas <13,10>.\n"
                    + "Existe " + Loc_i_loc_contador + " Faturas Nº " + LOC_s_loc_faturas + " "
                    + "para esta Duplicata em Faturas Clientes.");
        }

        return lista_aux;
    }

    /**
     * Settles the selected duplicate through the baixa dialog inside one transaction, then gives
     * it a receipt number, marks any SPC release, commits or rolls back, prints the receipt and
     * reloads the grid.
     */
    private void handleBaixaPg() {
        Model mdl_selected;

        // With no selected row there is nothing to settle.
        if (tb_duplicatas.getSelectionModel().isEmpty()) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Não existe duplicatas abertas para serem baixadas.");
            return;
        }

        mdl_selected = tb_duplicatas.getSelectionModel().getSelectedItem();

        // Cleared before the transaction, so a run that exits early is never read as a success.
        loc_retorno = 0;

        try {
            // From here on every early exit calls Conexao.rollback so the transaction and its row
            // lock do not stay open.
            Conexao.conectar();
            Conexao.begin();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
            return;
        }

        Model mdl_asduplicatas;

        // Bloqueia a duplicata para evitar alteração simultânea por outra estação
        try {
            // The select takes a row lock with NOWAIT, so a duplicate held by another station
            // raises an error at once instead of waiting.
            Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);

            select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL,
                    mdl_selected.getInteger(Mdl_Col_asduplicatas.cidedupli));

            select.setForUpdateNoWait(true);

            // get(0) throws IndexOutOfBoundsException when the id no longer exists, and that case
            // is caught below.
            mdl_asduplicatas = select.select().get(0);
        } catch (IndexOutOfBoundsException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                    "Não existe duplicatas abertas para serem baixadas.",
                    ex
            );
            btn_baixa_pg.requestFocus();
            return;
        } catch (NoQueryException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                    "Erro selecionar ASDUPLICATAS!\n\n"
                            + "A(s) duplicata(s) selecionada(s) pode(m) estar sendo alterada(s) por outra estação.",
                    ex
            );
            return;
        }

        loc_retorno = 0;

        // The favorecido settings are checked after the lock; a failure rolls back, which releases
        // the lock.
        if (!checaContas()) {
            Conexao.rollback();
            return;
        }

        // A marked duplicate may only be settled by the F11 and F5 flows, so the same row cannot
        // be settled by two paths.
        if (listaMarcados.containsKey(mdl_selected.getInteger(Mdl_Col_asduplicatas.cidedupli))) {
            Conexao.rollback();

            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Prestação Marcada para ser baixada nos Botões :\n\n"
                    + "F11-Baixas Detalhada Marcadas ou F5-Baixas Rápidas Marcadas.\n\t"
                    + "Para Utilizar esse Botão desmarque essa prestação.");
            return;
        }

        // Mode 0 tells the baixa dialog this is a single settlement.
        LOC_MAN = 0;

        if (mdl_selected.getInteger(Mdl_Col_asduplicatas.cdpadupli) != 0) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait("Não pode ser dada a baixa. Prestação já Baixada.");
            return;
        }

        // Type P rows are refused, since only invoiced duplicates may be settled.
        if (mdl_selected.get(Mdl_Col_asduplicatas.ctipdupli).equals("P")) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Pedido Não Faturado como NF. Baixa não pode ser Efetuada.");
            return;
        }

        ULTIMA = 0;

        // The fatura check reads the locked row from the database rather than the grid copy.
        if (mdl_asduplicatas.getInteger(Mdl_Col_asduplicatas.i_asd_codigo_afat) != 0) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                    "Duplicata não pode ser Baixada <13,10>"
                            + "Existe a Fatura Nº "
                            + mdl_asduplicatas.get(Mdl_Col_asduplicatas.i_asd_codigo_afat) + " para esta Duplicata em Faturas Clientes."
            );
            btn_baixa_pg.requestFocus();
            return;
        }

        // Clears the dialog's static state before it is opened for this duplicate.
        BaixaRecebimentoPrestacoesController.resetBaixaRecebimento();

        // The dialog gets the duplicate id, the client name, CTA_ABERTAS, mode 0, ULTIMA 0, no
        // change amount, and the shared QUE_BAIXAS list.
        BaixaRecebimentoPrestacoesController controller = this.setTela(BaixaRecebimentoPrestacoesController.class, this.getStage(), false);
        controller.setBaixa(mdl_asduplicatas.getInteger(Mdl_Col_asduplicatas.cidedupli),
                tb_cliente.getSelectionModel().getSelectedItem().get(Mdl_Col_aclientes.cnomecliente), CTA_ABERTAS, LOC_MAN,
                ULTIMA, 0.0,
                QUE_BAIXAS);
        controller.start();
        controller.showAndWait();

        // The dialog's result decides the outcome: 0 rolls back everything done in this
        // transaction.
        loc_retorno = controller.getLoc_retorno();

        // Condition for one id, for example "CIdeDupli = 57", used by the sequence UPDATE and the
        // SPC helpers.
        GLO_EXT_RECE = "CIdeDupli = " + mdl_asduplicatas.getInteger(Mdl_Col_asduplicatas.cidedupli);

        query = new StringBuilder();

        query.append("UPDATE ");
        // Gives the settled duplicate a receipt number from the database sequence
        // seque_recibo_duplicatas, inside the same transaction.
        query.append("asduplicatas SET i_asd_seq_recibo = nextval('seque_recibo_duplicatas') ");
        query.append("WHERE ").append(GLO_EXT_RECE);
        query.append(";");

        OmmegaLog.sql(query);

        try {
            Statement statement = Conexao.getConnection().createStatement();
            statement.execute(query.toString());
            statement.close();
        } catch (SQLException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
            return;
        }

        // Marks the SPC release inside the transaction; on error it sets loc_retorno to 0, which
        // sends this run into the rollback branch.
        selecionaCancelamento();

        if (loc_retorno == 0) {
            // Rollback undoes the dialog's writes, the receipt number update and the SPC stamp,
            // and the fields below go back to their starting values.
            Conexao.rollback();

            JUR_MARCADO = REC_MARCADO = TOT_MARCADO = 0;
            GLO_EXT_RECE = "";
            GDM_PRE_PAGO = GDM_TOT_PAGO = GDM_JUR_PAGO = GDM_DES_PAGO = 0;
            TOTAL_DUPLICATAS = GLO_PARA_TROCO = GLO_fgt_cre = GLO_fgt_deb = 0;
            VALORESCRITO = "";
            Linha1Extenso = "";
            Linha2Extenso = "";
            ULTIMA = 0;

            QUE_BAIXAS.clear();
        } else {
            try {
                // A failed commit is rolled back and reported, and the method ends without
                // printing or reloading.
                Conexao.commit();
            } catch (Exception e) {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                        "Erro ao salvar transação.",
                        e
                );
                return;
            }

            Loc_OK = true;
            // Verifica_Pagamento checks that every duplicate in GLO_EXT_RECE now has a payment
            // date.
            if (Verifica_Pagamento()) {
                if (GLO_PARA_TROCO > 0) {
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait("IMPRIME_RECIBO(1,1)");
                }
                // The authentication prompt is offered only when the user parameter
                // i_par_autentica_baixa is 1.
                if (Globais.getInteger(Glo.i_par_autentica_baixa) == 1) {
                    if (MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Deseja Autenticar Baixa?", TipoBotao.SIM, TipoBotao.NAO)
                            == TipoBotao.SIM) {
                        MensagemConfirmacaoController.criar(this.getStage()).showAndWait("IMPF(4, 2,'',1,1,)");
                    }
                }
                if (EMPRESA.getInteger(Mdl_Col_tempresa.i_tem_divide_nota) != 0) {
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Não foi possível abrir o relatório.");
                }
            } else {
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                        "Erro ao efetuar Baixa de Pagamento.\n"
                                + "Favor entrar em contato com o Suporte Ommega Data."
                );
            }

            // Prints the receipt with payment type 2 for this duplicate; imprimirRecibo asks which
            // layout to use.
            imprimirRecibo(2, mdl_asduplicatas);

            ImprimeCancelamento();
        }
        // Reloads the grid in both branches so it shows the committed or restored state.
        attDuplicatas();
    }

    /**
     * Settles every marked duplicate one by one through the baixa dialog in a single transaction,
     * stamps the settled ones with receipt numbers, then commits and prints, or rolls back all of
     * them.
     */
    private void handleBaixasDetalhadaMarcadas() {
        
        loc_erro = false;
        
        // Checked before any state is reset, so a configuration error leaves the screen as it was.
        if (!checaContas()) {
            return;
        }
        
        // The accumulators are zeroed because they carry values from the previous settlement.
        GLO_PARA_TROCO = 0;
        GLO_fgt_cre = 0;
        GLO_fgt_deb = 0;
        GLO_EXT_RECE = "";

        GDM_PRE_PAGO = 0;
        GDM_TOT_PAGO = 0;
        GDM_JUR_PAGO = 0;
        GDM_DES_PAGO = 0;

        TOTAL_DUPLICATAS = 0;
        GLO_PARA_TROCO = 0;
        GLO_fgt_cre = 0;
        GLO_fgt_deb = 0;

        this.VALORESCRITO = "";
        this.Linha1Extenso = "";
        this.Linha2Extenso = "";
        this.ULTIMA = 0;

        // Nenhuma prestação marcada
        if (listaMarcados.isEmpty()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Não há prestações marcadas para baixar.");

            return;

        }

        // ======================================================================
        // Controle de acesso
        // ======================================================================
        this.loc_retorno = 0;

        // The transaction starts only after the empty-marks check, so nothing needs rolling back
        // when no row is marked.
        try {
            Conexao.begin();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.ERRO)
                    .showAndWait("Erro ao iniciar transação.");

            return;
        }

        // Builds the lock condition; for marks 12 and 15 it yields " OR CIdeDupli = 12 OR
        // CIdeDupli = 15", and substring(4) drops the leading " OR ".
        for (Integer key : listaMarcados.keySet()) {
            this.GLO_EXT_RECE += " OR CIdeDupli = " + key;
        }

        if (!GLO_EXT_RECE.isEmpty()) {
            GLO_EXT_RECE = GLO_EXT_RECE.substring(4);
        }

        query = new StringBuilder();
        query.append("SELECT ");
        query.append("CIdeDupli ");
        query.append("FROM asduplicatas ");
        query.append("WHERE ").append(GLO_EXT_RECE).append(" ");
        // All marked rows are locked in one statement; NOWAIT fails at once if any of them is held
        // by another station.
        query.append("FOR UPDATE OF asduplicatas NOWAIT");
        query.append(";");
        
        OmmegaLog.sql(query);

        try {
            Conexao.conectar();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        try (Statement statement = Conexao.getConnection().createStatement()) {
            statement.execute(query.toString());
        } catch (SQLException ex) {
            Conexao.rollback();

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro selecionar ASDUPLICATAS!\n"
                            + "\n"
                            + "A(s) duplicata(s) selecionada(s) pode(m) estar sendo alterada(s) por outra estação!\n", ex);

            return;
        }

        // Emptied again so that from here it collects only the duplicates the dialog actually
        // settled.
        this.GLO_EXT_RECE = "";

        // Counts the entries visited so the last one can be flagged through ULTIMA.
        int contUltima = 0;

        // The dialog's static state is reset once for the whole batch, not before each duplicate.
        BaixaRecebimentoPrestacoesController.resetBaixaRecebimento();

        for (Integer QUE_IDE_DUP : listaMarcados.keySet()) {

            contUltima++;

            // ASD starts as the marking Model from listaMarcados and is replaced below by the
            // database row after its dialog.
            ASD = listaMarcados.get(QUE_IDE_DUP);

            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, QUE_IDE_DUP);
                // A fresh read of the payment date; if any marked duplicate was already settled
                // elsewhere, the whole batch is rolled back.
                Model model = select.select(new Mdl_Col[]{Mdl_Col_asduplicatas.cdpadupli}).get(0);

                if (!model.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
                    Conexao.rollback();

                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Baixa de prestação não pode ser executada.\n"
                                    + "Duplicata já baixada por outra estação.");

                    return;

                }
            } catch (IndexOutOfBoundsException ex) {
                Conexao.rollback();

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao ler registro na tabela asduplicatas.", ex);

                return;
            } catch (NoQueryException ex) {
                Conexao.rollback();

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao executar consulta na tabela asduplicatas.", ex);

                loc_retorno = 0;

                return;
            }

            if (ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli) != 0) {
                continue;
            }

            // With three marks ULTIMA becomes 1 on the third pass, telling the dialog this is the
            // last duplicate of the batch.
            if (contUltima == listaMarcados.size()) {
                this.ULTIMA = 1;
            }

            // Mode 1 tells the dialog it is settling one of several marked duplicates.
            LOC_MAN = 1;

            BaixaRecebimentoPrestacoesController baixaRecebimentoPrestacoesController = setTela(BaixaRecebimentoPrestacoesController.class,
                    getStage(),
                    false);

            baixaRecebimentoPrestacoesController.setBaixa(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli),
                    tb_cliente.getSelectionModel().getSelectedItem().get(Mdl_Col_aclientes.cnomecliente),
                    CTA_ABERTAS,
                    LOC_MAN,
                    ULTIMA,
                    0.0,
                    QUE_BAIXAS);

            baixaRecebimentoPrestacoesController.start();

            baixaRecebimentoPrestacoesController.showAndWait();

            // A 0 from any dialog stops the loop; the rollback below then also undoes the
            // duplicates the earlier dialogs settled.
            loc_retorno = baixaRecebimentoPrestacoesController.getLoc_retorno();

            if (loc_retorno == 0) {
                break;
            }

            // Relê a duplicata após a baixa
            try {
                // Reread so the sums below use the paid values the dialog wrote.
                Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, QUE_IDE_DUP);
                ASD = select.select().get(0);
            } catch (NoQueryException ex) {
                Conexao.rollback();

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Problemas na busca da duplicata:"
                                + "Nota Fiscal: " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                                + "Série: " + ASD.get(Mdl_Col_asduplicatas.cserdupli)
                                + "Cliente: " + ACL.get(Mdl_Col_aclientes.cnomecliente)
                                + "N.Pr.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli)
                                + "Vecimento: " + Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cvendupli))
                                + "Valor: " + Formatacao.REAIS.formata(ASD.get(Mdl_Col_asduplicatas.cvprdupli))
                                + "Data Pagto: " + Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cdpadupli))
                                + "Valor Pagto: " + Formatacao.REAIS.formata(ASD.get(Mdl_Col_asduplicatas.cvpadupli))
                                + "Entre em Contato com a EXEMPLO-SISTEMAS", ex);

                loc_retorno = 0;

                break;
            }

            // Only types S and E count toward the sums and the receipt condition.
            if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")
                    || ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {

                // * BUSCO TOTAIS DE JURO, DESCONTO, VALOR PREVISTO... 
                GDM_PRE_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli);
                GDM_TOT_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                GDM_JUR_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli);
                GDM_DES_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli);

                this.GLO_EXT_RECE += " OR CIdeDupli = " + QUE_IDE_DUP;

                this.TOTAL_DUPLICATAS++;
            }

        }

        // Receipt numbers are given to the settled duplicates only, all in the same transaction.
        if (!GLO_EXT_RECE.isEmpty()) {
            GLO_EXT_RECE = GLO_EXT_RECE.substring(4);

            query = new StringBuilder();
            query.append("UPDATE ");
            query.append("asduplicatas ");
            query.append("SET i_asd_seq_recibo = NEXTVAL('seque_recibo_duplicatas') ");
            query.append("WHERE ").append(GLO_EXT_RECE).append(";");

            OmmegaLog.sql(query);

            try {

                Conexao.conectar();

                try (Statement statement = Conexao.getConnection().createStatement()) {
                    statement.execute(query.toString());
                }

            } catch (NoQueryException | SQLException ex) {
                this.loc_retorno = 0;

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
        }

        // The SPC release is stamped before the decision, so a failure in it still turns the run
        // into a rollback.
        selecionaCancelamento();

        if (loc_retorno == 0) {
            // Rollback undoes every dialog settlement of the batch, and the fields below go back
            // to their starting values.
            Conexao.rollback();
            
            REC_MARCADO = 0;
            JUR_MARCADO = 0;
            TOT_MARCADO = 0;
            GLO_EXT_RECE = "";
            GDM_PRE_PAGO = 0;
            GDM_TOT_PAGO = 0;
            GDM_JUR_PAGO = 0;
            GDM_DES_PAGO = 0;
            TOTAL_DUPLICATAS = 0;
            GLO_PARA_TROCO = 0;
            GLO_fgt_cre = 0;
            GLO_fgt_deb = 0;
            VALORESCRITO = "";
            Linha1Extenso = "";
            Linha2Extenso = "";
            ULTIMA = 0;
            QUE_BAIXAS = new ArrayList<>();

        } else {
            // After the commit, receipts are offered for every marked duplicate.
            Conexao.commit();

            imprimirRecibo(2, listaMarcados.values().toArray(new Model[listaMarcados.values().size()]));

            Loc_OK = true;

            // Verifica_Pagamento checks that every settled duplicate now has a payment date.
            if (Verifica_Pagamento()) {

                if (EMPRESA.getInteger(Mdl_Col_tempresa.i_tem_divide_nota) != 0) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Não foi possível abrir o relatório.");
                }

            } else {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao efetuar Baixa de Pagamento.\n"
                                + "Favor entrar em contato com o Suporte Exemplo Sistemas.");
            }

            ImprimeCancelamento();

        }

        // Cleared again on both paths so the next run starts from zero.
        GLO_PARA_TROCO = 0;
        GLO_fgt_cre = 0;
        GLO_fgt_deb = 0;

        // Limpando Variáveis de uso geral 
        limparMarcadas();
        
        // The marked labels are reset because the marks were just cleared.
        limpaLabelMarcadas();

        // The reload shows the duplicates that were settled or restored.
        attDuplicatas();

    }

    /**
     * Settles all marked duplicates without the per-duplicate dialog. It writes interest, fine,
     * correction and the paid amount taken from the values stored when each row was marked,
     * updates boleto statuses, writes the ahcontas entries and SPC reversal rows, records the
     * payment, and commits or rolls back the whole batch.
     */
    private void handleBaixasRapidaMarcadas() {
        loc_erro = false;
        // Configuration and marks are checked before anything is reset or locked.
        if (!checaContas()) {
            return;
        }
        if (listaMarcados.isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Não há Prestações Marcadas para Baixar."
            );
            return;
        }
        // Accumulators from the previous run are cleared.
        GLO_EXT_RECE = "";
        GDM_PRE_PAGO = 0.0;
        GDM_TOT_PAGO = 0.0;
        GDM_JUR_PAGO = 0.0;
        GDM_DES_PAGO = 0.0;
        TOTAL_DUPLICATAS = 0.0;
        GLO_PARA_TROCO = 0.0;
        GLO_fgt_cre = 0.0;
        GLO_fgt_deb = 0.0;
        VALORESCRITO = "";
        Linha1Extenso = "";
        Linha2Extenso = "";

        // The selected client is kept in ACL for the history text and messages.
        ACL = tb_cliente.getSelectionModel().getSelectedItem();

        if (AFA == null) {
            // Created once so callers can put a favorecido code in it; INCLUI_RESULT reloads the
            // full row.
            AFA = new Model(Mdl_Tables.afavorecidos);
        }

        // The user confirms before the transaction opens, so declining needs no rollback.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(
            "Deseja realmente baixar as duplicadas marcadas?",
            TipoBotao.SIM,
            TipoBotao.NAO
        ) != TipoBotao.SIM) {
            return;
        }
        
        // Only the payment step after the loop sets loc_retorno to nonzero; with neither payment
        // option configured it stays 0 and the batch is rolled back at the end.
        loc_retorno = 0;

        try {
            Conexao.conectar();
            Conexao.begin();

        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Erro ao iniciar transação.",
                ex
            );
            return;
        }

        // Locks the marked duplicates so another station cannot settle them at the same time
         query = new StringBuilder();
        
        // Builds the lock statement; marks 12 and 15 give "CIdeDupli = 12 OR CIdeDupli = 15 OR ".
        query.append("SELECT ");
        
            query.append("CIdeDupli ");
            query.append("FROM asduplicatas ");
            query.append("WHERE ");
            for (Integer idDupMarcada : listaMarcados.keySet()) {
                query.append("CIdeDupli = ").append(idDupMarcada).append(" OR ");
            }
            // Deleting the last three characters removes "OR " and keeps the trailing space before
            // FOR UPDATE.
            query.delete(query.length() - 3, query.length());
            query.append("FOR UPDATE OF asduplicatas NOWAIT");
        query.append(";");
        
        OmmegaLog.sql(query);
        
        // The NOWAIT lock either takes every marked row or fails at once, and the failure rolls
        // back.
        try(Statement statement = Conexao.getConnection().createStatement()) {
            
            statement.execute(query.toString());
        
        } catch(SQLException ex) {
        
            Conexao.rollback();
            
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Erro selecionar ASDUPLICATAS!"
                + "\n\n"
                + "A(s) duplicata(s) selecionada(s) pode(m) estar sendo alterada(s) por outra estação.",
                ex
            );
            return;
        }

        // From here it collects only the duplicates settled in this run.
        GLO_EXT_RECE = "";
        
        for (Integer QUE_IDE_DUP : listaMarcados.keySet()) {

            Model ASD2;

            try {

                    Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                                                        select.addWhere(
                                                            null,
                                                            Mdl_Col_asduplicatas.cidedupli,
                                                            Tipo_Operacao.IGUAL, 
                                                            QUE_IDE_DUP
                                                        );

                // Loads the locked row into ASD.
                ASD = select.select().get(0);
                                    
                // ASD2 keeps the row as read, and update2 later receives it together with the
                // changed ASD.
                ASD2 = new Model(ASD);

            } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Problemas na busca da duplicata\n\n"
                        + "Nota Fiscal: " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n"
                        + "Série: " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                        + "Cliente: " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                        + "N.Pr.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                        + "Vecimento: " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                        + "Valor: " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                        + "Data Pagto: " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                        + "Valor Pagto: " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                        + "Entre em Contato com a ACME-SOFT.",
                        ex
                    );
                loc_retorno = 0;
                break;
            }

            try {

                Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                                                    select.addWhere(
                                                        null,
                                                        Mdl_Col_asduplicatas.cidedupli,
                                                        Tipo_Operacao.IGUAL,
                                                        QUE_IDE_DUP
                                                    ); 
                                                    
                
                // A marked row that already has a payment date makes the whole batch roll back.
                Model model = select.select(Mdl_Col_asduplicatas.cdpadupli).get(0);
                
                if (!model.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Baixa de prestação não pode ser executada.\n"
                        + "Duplicata já baixada por outra estação."
                    );
                    return;
                }

            } catch (IndexOutOfBoundsException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao ler registro na tabela asduplicatas.",
                        ex
                    );
                    return;

            } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao executar consulta na tabela asduplicatas.",
                        ex
                    );
                    return;
            }

            // Only rows with nothing paid are written; the SPC step further down still runs for
            // every marked row.
            if (ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli) == 0) {

                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
                    // Interest, fine, correction and discount come from the marking-time Model in
                    // listaMarcados, each rounded to 2 places.
                    ASD.put(Mdl_Col_asduplicatas.ccjudupli, Utilitarios.round(listaMarcados.get(QUE_IDE_DUP).getDouble(Mdl_Col_duplicata.JURO), 2));
                    ASD.put(Mdl_Col_asduplicatas.cmuldupli, Utilitarios.round(listaMarcados.get(QUE_IDE_DUP).getDouble(Mdl_Col_duplicata.MULTA), 2));
                    ASD.put(Mdl_Col_asduplicatas.ccordupli, Utilitarios.round(listaMarcados.get(QUE_IDE_DUP).getDouble(Mdl_Col_duplicata.CORRECAO), 2));
                    ASD.put(Mdl_Col_asduplicatas.cdesdupli, Utilitarios.round(listaMarcados.get(QUE_IDE_DUP).getDouble(Mdl_Col_duplicata.DESCO), 2));

                    // cjurdupli is interest plus correction plus fine; cvpadupli is principal plus
                    // that minus discount. Example: 200.00 with 6.00, 4.00 and 2.00 gives
                    // cjurdupli 12.00 and cvpadupli 212.00.
                    ASD.put(Mdl_Col_asduplicatas.cjurdupli, Utilitarios.round(
                                ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli)
                                + ASD.getDouble(Mdl_Col_asduplicatas.ccordupli)
                                + ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli), 2));

                    ASD.put(Mdl_Col_asduplicatas.cvpadupli, Utilitarios.round(
                                ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli)
                                + ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli)
                                - ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli), 2));
                }

                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    // A type E credit is settled at face value, with every extra zeroed.
                    ASD.put(Mdl_Col_asduplicatas.ccjudupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.cmuldupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.ccordupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.cdesdupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.cjurdupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.cvpadupli, ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli));
                }

                // Payment and change stamps use loc_data, the operator and user from Globais, and
                // the current time; ctpgdupli is set to T.
                ASD.put(Mdl_Col_asduplicatas.cdpadupli, loc_data.toString());
                ASD.put(Mdl_Col_asduplicatas.copadupli, Globais.getInteger(Glo.OPERADOR));
                ASD.put(Mdl_Col_asduplicatas.cusadupli, Globais.getString(Glo.USUARIO));
                ASD.put(Mdl_Col_asduplicatas.choadupli, Utilitarios.getHoraAtual());
                ASD.put(Mdl_Col_asduplicatas.cdtadupli, loc_data.toString());
                ASD.put(Mdl_Col_asduplicatas.ctpatldupli, 0);
                ASD.put(Mdl_Col_asduplicatas.ctpgdupli, "T");

                
                // Adds to the batch sums and the receipt condition, and counts the duplicate.
                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S") || ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    GDM_PRE_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli);
                    GDM_TOT_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    GDM_JUR_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli);
                    GDM_DES_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli);
                    GLO_EXT_RECE += " OR CIdeDupli = " + QUE_IDE_DUP;
                    TOTAL_DUPLICATAS += 1.0;
                }

                try {
                    
                        Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
                                   update.addWhere(
                                       null,
                                       Mdl_Col_asduplicatas.cidedupli,
                                       Tipo_Operacao.IGUAL,
                                       ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)
                                   );
                    // update2 receives both the row as read and the changed row, with a WHERE on
                    // this duplicate's id.
                    update.update2(ASD2, ASD);

                } catch (NoQueryException ex) {
                    
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Problemas na atualização da Duplicata\n\n"
                        + "\tNota Fiscal: " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                        + "\tSérie: " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                        + "\tCliente: " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                        + "\tN.Pr.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                        + "\tVecimento: " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                        + "\tValor: " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                        + "\tData Pagto: " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                        + "\tValor Pagto: " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                        + "\tEntre em Contato com a ACME-SOFT.",
                        ex
                    );
                    
                    loc_retorno = 0;
                    break;
                }
                
                 query = new StringBuilder();

                     // For this duplicate's boletos with status 1, 2 or 3, saves the current
                     // status in i_bcx_status_anterior and sets 1 to 6, and 2 or 3 to 5; boletos
                     // with other statuses are untouched.
                     query.append("UPDATE BoletosCobrebem ");
                     query.append("SET i_bcx_status_anterior = i_bcx_status_boleto, ");
                         query.append("i_bcx_status_boleto = CASE WHEN i_bcx_status_boleto = 1 THEN 6 ");
                                                            query.append("WHEN i_bcx_status_boleto IN (2, 3) THEN 5 END ");
                     query.append("WHERE i_bcx_codigo_asd = ").append(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)).append(" ");
                       query.append("AND i_bcx_status_boleto IN (1, 2, 3);");

                try(PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {
              
                    OmmegaLog.sql(statement);
                    statement.executeUpdate();

                } catch(SQLException ex) {
                    
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    loc_retorno = 0;
                    break;
                }
                
                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
                    
                    // S adds its paid amount to the change total and to the credit sum.
                    GLO_PARA_TROCO += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    OmmegaLog.debug("Rapidas" + ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli));
                    GLO_fgt_cre += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                
                } else if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    
                    // E subtracts its paid amount from the change total and from the debit sum.
                    GLO_PARA_TROCO -= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    GLO_fgt_deb -= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                }
                
                // With an automatic account set in CTA_SAIDA, each settled S duplicate gets a
                // principal entry, plus an interest entry and a discount entry when those amounts
                // are nonzero.
                if ((Globais.getInteger(Glo.CTA_SAIDA) != 0) && ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
                    
                    LOC_CTA = Globais.getInteger(Glo.CTA_SAIDA);
                    AHC = clearAHC();
                    AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, "Cli : " + ACL.get(Mdl_Col_aclientes.ccodigo) + " - " + ACL.get(Mdl_Col_aclientes.cnomecliente));
                    AHC.put(Mdl_Col_ahcontas.cod_cli_his, ACL.get(Mdl_Col_aclientes.ccodigo));
                    AHC.put(Mdl_Col_ahcontas.cdatahistorico, ASD.get(Mdl_Col_asduplicatas.cdpadupli));
                    AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "REC PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                    // Only the favorecido code is set here; INCLUI_RESULT loads its row and
                    // category.
                    AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIDU));
                    AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, ASD.get(Mdl_Col_asduplicatas.cvprdupli));
                    AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                    
                    loc_erro = false;
                    // break leaves the loop over duplicates, and INCLUI_RESULT has already set
                    // loc_retorno to 0, so the batch rolls back.
                    if (!INCLUI_RESULT()) break;
                    
                    
                    // The interest entry carries cjurdupli, which already includes fine and
                    // correction, under FAV_SAIJU.
                    if (ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli) != 0) {
                        
                        AHC = clearAHC();
                        
                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "REC JUROS PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                        AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIJU));
                        AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli));
                        AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                        AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                        
                        loc_erro = false;
                        if (!INCLUI_RESULT()) break;
                   
                    }
                    
                    // A discount is booked as a debit under FAV_SAIDE.
                    if (ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli) != 0) {
                        
                        AHC = clearAHC();

                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "DESCONTOS PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                        AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIDE));
                        AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, ASD.get(Mdl_Col_asduplicatas.cdesdupli));
                        AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                        AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                        
                        loc_erro = false;
                        if (!INCLUI_RESULT()) break;
                    }
                }
                
                // A settled E credit gets one debit entry for its face value under f_rec_cred.
                if ((Globais.getInteger(Glo.CTA_SAIDA) != 0) && ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    
                    LOC_CTA = Globais.getInteger(Glo.CTA_SAIDA);
                    
                    AHC = clearAHC();
                    
                    AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, "Cli : " + ACL.get(Mdl_Col_aclientes.ccodigo) + " - " + ACL.get(Mdl_Col_aclientes.cnomecliente));
                    
                    AHC.put(Mdl_Col_ahcontas.cod_cli_his, ACL.get(Mdl_Col_aclientes.ccodigo));
                    AHC.put(Mdl_Col_ahcontas.cdatahistorico, ASD.get(Mdl_Col_asduplicatas.cdpadupli));
                    AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "UTILIZAÇÃO CRÉDITO NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                    
                    AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.f_rec_cred));
                    AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, ASD.get(Mdl_Col_asduplicatas.cvprdupli));
                    
                    AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                    
                    loc_erro = false;
                    if (!INCLUI_RESULT()) break;
                }
            }

            // Only duplicates registered at SPC and not yet released there get a reversal record
            if (ASD.get(Mdl_Col_asduplicatas.cdtspcdupli).isEmpty() || 
                !ASD.get(Mdl_Col_asduplicatas.cbaispcdupli).isEmpty()) {
                
                // Other rows skip the reversal insert and go to the next marked id.
                continue;
            }
            
            query = new StringBuilder();

                // Inserts one estornos row built by a SELECT on this duplicate, whose text joins
                // parcel, NF, due date, value, payment date and paid amount.
                query.append("INSERT INTO estornos ");

                query.append("SELECT NEXTVAL('seque_estornos'), ");

                    query.append("CURRENT_DATE, ");
                    query.append("CURRENT_TIME, ");

                    // The operator code is written into the SQL text, while the user name goes in
                    // through the one placeholder.
                    query.append(Globais.getString(Glo.OPERADOR)).append(", ");
                    query.append("?, ");

                    query.append("'ASDUPLICATAS', ");

                    query.append("CIdeDupli, ");

                    query.append("'Baixa de duplicata no SPC: ' || COALESCE(CNprDupli,0) || ' da Nota Fiscal: '");
                        query.append(" || COALESCE(CNotDupli,0) || ' Vencto: '");
                        query.append(" || coalesce(to_char(CVenDupli, 'DD/MM/YYYY'), '')");
                        query.append(" || ' Valor: ' || coalesce(CVprDupli, 0.00)");
                        query.append(" || ' Dt Pgto: ' || coalesce(to_char(CDpaDupli, 'DD/MM/YYYY'), '')");
                        query.append(" || ' Valor Pgto: ' || coalesce(CVpaDupli,0.00), "); 

                    query.append("CEmpDupli, ");

                    query.append("'F', ");

                    query.append("'Baixa SPC', ");

                    query.append("NULL ");

                query.append("FROM asduplicatas ");

                query.append("WHERE CIdeDupli = ").append(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));

            query.append(";");

            OmmegaLog.sql(query);

            try {
                
                Conexao.conectar();
                
                try(PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {

                    statement.setString(1, Globais.getString(Glo.USUARIO));
                    statement.execute();
                
                }

            } catch (SQLException | NoQueryException ex) {
                    
                // An insert failure rolls back the whole batch and stops the loop.
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Problemas na atualização da Duplicata SPC\n\n"
                    + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                    + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                    + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                    + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                    + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                    + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                    + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                    + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                    + "\tEntre em Contato com a ACME-SOFT.",
                    ex);
                
                loc_retorno = 0;
                break;
            }
        }
        
        if (!GLO_EXT_RECE.isEmpty()) {
            
            // Drops the leading " OR "
            GLO_EXT_RECE = GLO_EXT_RECE.substring(4);
        }

        // Payment option one: when i_par_bai_rap_formas_pgto is 1, a single baixa dialog takes the
        // payment for the whole batch.
        if (Globais.getInteger(Glo.i_par_bai_rap_formas_pgto) == 1) {
            
            BaixaRecebimentoPrestacoesController.resetBaixaRecebimento();
            
            BaixaRecebimentoPrestacoesController baixaRecebimentoPrestacoesController = setTela(
                BaixaRecebimentoPrestacoesController.class, getStage(), false
            );
            // The dialog gets the id of the last duplicate read, mode 9, and the net change amount
            // GLO_PARA_TROCO.
            baixaRecebimentoPrestacoesController.setBaixa(
                ASD.getInteger(Mdl_Col_asduplicatas.cidedupli),
                tb_cliente.getSelectionModel().getSelectedItem().get(Mdl_Col_aclientes.cnomecliente),
                0,
                9,
                0,
                GLO_PARA_TROCO, 
                QUE_BAIXAS
            );
            
            baixaRecebimentoPrestacoesController.start();
            baixaRecebimentoPrestacoesController.showAndWait();
            
            loc_retorno = baixaRecebimentoPrestacoesController.getLoc_retorno();
            
            if (loc_retorno != 0) {
                // On success the dialog returns the financial transaction id that links the batch.
                SEQ_i_seq_Ide_fin = baixaRecebimentoPrestacoesController.getI_seq_Ide_fin();
            }

        } else if (Globais.getInteger(Glo.CTA_DES_FPGTO) != 0) {

            // Payment option two, used when CTA_DES_FPGTO is set: creates a new transaction id
            // first.
            if (!seq_transacao_fin_insert()) {
                MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.ERRO)
                    .showAndWait("Erro ao gerar nº transação.");
                loc_retorno = 0;
                
            } else {
                
                // The summary entry is booked on the CTA_DES_FPGTO account.
                LOC_CTA = Globais.getInteger(Glo.CTA_DES_FPGTO);
                
                    try {
                        
                            // Loads the favorecido GF_REC_DIN, whose category decides the side of
                            // the summary entry.
                            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
                                                select.addWhere(
                                                    null,
                                                    Mdl_Col_afavorecidos.ccodigofavorecido,
                                                    Tipo_Operacao.IGUAL,
                                                    Globais.getInteger(Glo.GF_REC_DIN)
                                                );

                        AFA = select.select().get(0);
                        
                    } catch (NoQueryException ex) {
                        
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Problemas ao busca do favorecido\n\n"
                            + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                            + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                            + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                            + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                            + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                            + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                            + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                            + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                            + "\tEntre em Contato com a ACME-SOFT.",
                            ex
                        );
                        
                        loc_retorno = 0;
                    }
                    
                    try {
                        
                            Dao_Select select = new Dao_Select(Mdl_Tables.acategoria);
                                                select.addWhere(
                                                    null,
                                                    Mdl_Col_acategoria.ccodigocategoria,
                                                    Tipo_Operacao.IGUAL,
                                                    AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo)
                                                );
                        ACA = select.select().get(0);

                    } catch (NoQueryException ex) {
                        
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Problemas ao busca da categoria\n\n"
                            + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                            + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                            + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                            + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                            + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                            + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                            + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                            + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                            + "\tEntre em Contato com a ACME-SOFT.",
                            ex
                        );
                        
                        loc_retorno = 0;
                    }
                    
                    // One summary entry for the whole batch. A C category credits the absolute
                    // value of GLO_fgt_cre and a D category debits the absolute value of
                    // GLO_fgt_deb; for example, S totals of 212.00 and E totals of 20.00 give a
                    // credit of 212.00 or a debit of 20.00.
                    AHC = clearAHC();

                    if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("C")) {
                        AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, Math.abs(GLO_fgt_cre));
                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "RECEBIMENTO PRESTAÇÕES");
                    }
                     
                    if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("D")) {
                        AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, Math.abs(GLO_fgt_deb));
                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "PGTO CREDITO PRESTAÇÕES");
                    }

                    // Links the summary entry to the new transaction id.
                    AHC.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ_i_seq_Ide_fin);
                    AHC.put(Mdl_Col_ahcontas.cdatahistorico, loc_data.toString());
                    AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, "Cli : " + ACL.get(Mdl_Col_aclientes.ccodigo) + " - " + ACL.get(Mdl_Col_aclientes.cnomecliente));
                    AHC.put(Mdl_Col_ahcontas.cod_cli_his, ACL.get(Mdl_Col_aclientes.ccodigo));
                    // Type 2 keeps INCLUI_RESULT from zeroing either side by the last duplicate's
                    // type.
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 2);

                    loc_erro = false;
                    
                    // The summary entry alone decides success here: 1 if it was inserted, 0
                    // otherwise.
                    if (!INCLUI_RESULT()) {
                        loc_retorno = 0;

                    } else {
                        loc_retorno = 1;
                    }
            }
        }

        // This block needs loc_retorno to be exactly 1, while the commit below accepts any nonzero
        // value.
        if (loc_retorno == 1) {

            // With option two each settled duplicate and its ahcontas entries are stamped with the
            // new transaction id, so a joint receipt can find them all.
            if (Globais.getInteger(Glo.CTA_DES_FPGTO) != 0) {
                    
                for(Integer QUE_IDE_DUP : listaMarcados.keySet()) {

                    Model ASD2;

                    try {
                        
                            Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                                                select.addWhere(
                                                    null,
                                                    Mdl_Col_asduplicatas.cidedupli,
                                                    Tipo_Operacao.IGUAL,
                                                    QUE_IDE_DUP
                                                );

                        ASD = select.select().get(0);

                        ASD2 = new Model(ASD);

                    } catch (NoQueryException ex) {
                        
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Problemas ao busca da duplicata\n\n"
                            + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                            + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                            + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                            + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                            + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                            + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                            + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                            + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                            + "\tEntre em Contato com a ACME-SOFT.",
                            ex
                        );
                        
                        loc_retorno = 0;
                        break;
                    }

                    // The transaction id is the only change made to the reread row.
                    ASD.put(Mdl_Col_asduplicatas.i_asd_ide_trans_fin, SEQ_i_seq_Ide_fin);

                    try {
                        
                            Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
                                       update.addWhere(
                                           null,
                                           Mdl_Col_asduplicatas.cidedupli,
                                           Tipo_Operacao.IGUAL,
                                           ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)
                                       );
                            update.update2(ASD2, ASD);
                        
                    } catch (NoQueryException ex) {
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Problemas na atualização da Duplicata\n\n"
                            + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                            + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                            + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                            + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                            + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                            + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                            + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                            + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                            + "\tEntre em Contato com a ACME-SOFT.",
                            ex);

                        loc_retorno = 0;
                        break;
                    }
                    
                    try {
                        
                        // The update Model holds only the transaction id, so only that column
                        // changes on every ahcontas row whose cidedupvenhist is this duplicate.
                        Model ahc = new Model(Mdl_Tables.ahcontas);
                              ahc.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ_i_seq_Ide_fin);
                        
                        Dao_Update update = new Dao_Update(Mdl_Tables.ahcontas);
                                   update.addWhere(
                                       null, 
                                       Mdl_Col_ahcontas.cidedupvenhist,
                                       Tipo_Operacao.IGUAL, 
                                       ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)
                                   );
                        update.update(ahc);
                    } catch (NoQueryException ex) {
                        Conexao.rollback();
                        
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        
                        loc_retorno = 0;
                        break;
                    }
                }
            }

            // Loc_OK is true unless the change dialog below returns false.
            Loc_OK = true;

            // When DIR_TRO is 1 the change dialog is shown with the net amount.
            if (Globais.getInteger(Glo.DIR_TRO) == 1) {
                Loc_OK = setTela(
                    FormaPagamentoVendaRapidaController.class, 
                    getStage(), 
                    false
                ).showAndWaitRetorno(GLO_PARA_TROCO);
            }

            if (!GLO_EXT_RECE.isEmpty()) {

                try {

                    query = new StringBuilder();

                            query.append("SELECT CIdeDupli FROM ASDUPLICATAS");
                            query.append(" WHERE ");
                            query.append("(").append(GLO_EXT_RECE).append(")");
                            query.append(" AND");
                            query.append(" CDtSpcDupli IS NOT NULL");
                            query.append(" AND");
                            query.append(" CBaiSpcDupli IS NULL");
                            query.append(" ORDER BY CIdeDupli;");

                    OmmegaLog.sql(query);

                    Conexao.conectar();

                    try(
                        Statement statement = Conexao.getConnection().createStatement();
                        ResultSet resultSet = statement.executeQuery(query.toString())
                    ) {
                        resultSet.next();
                    }

                    if (Globais.getInteger(Glo.REC_EXT) != 3) {
                        
                    }

                } catch (SQLException | NoQueryException ex) {
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        loc_retorno = 0;
                }
            }
        }
        
        // Marks the SPC release for the settled duplicates before the decision; a failure sets
        // loc_retorno to 0.
        selecionaCancelamento();

         query = new StringBuilder();

             // Gives receipt numbers to every duplicate in GLO_EXT_RECE; this runs before the
             // decision, and a rollback below undoes it.
             query.append("UPDATE ");
             query.append("asduplicatas SET i_asd_seq_recibo = nextval('seque_recibo_duplicatas') ");
             query.append("WHERE ").append(GLO_EXT_RECE);

        query.append(";");

        OmmegaLog.sql(query);

        try(Statement statement = Conexao.getConnection().createStatement()) {

            statement.execute(query.toString());

        } catch(SQLException ex) {

            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                TipoMensagem.ERRO_ACESSAR_RECURSO,
                ex
            );
            return;
        }
       
        // Commits only when a payment step succeeded and the change dialog did not cancel.
        if ((loc_retorno != 0) && Loc_OK == true) {
            
            try {
                Conexao.commit();
                
                // Receipts are offered for every marked duplicate right after the commit; a print
                // error rolls back and reports.
                imprimirRecibo(2, listaMarcados.values().toArray(new Model[listaMarcados.values().size()]));
                
            } catch (Exception e) {
                
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(e);
                return;
            }

            Verifica_Pagamento();

            // Verifica_Pagamento checks that every settled duplicate now has a payment date.
            if (Verifica_Pagamento()) {
                
                if (EMPRESA.getInteger(Mdl_Col_tempresa.i_tem_divide_nota) != 0) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Não foi possível abrir o relatório."
                    );
                }
            
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao efetuar Baixa de Pagamento|"
                    + "Favor entrar em contato com o Suporte Acme Soft."
                );
            }
              
            ImprimeCancelamento();
              
        } else {

            // Rollback undoes every settlement, boleto change, entry and reversal of the batch,
            // and the fields below are reset.
            Conexao.rollback();
            
            REC_MARCADO = 0.0;
            JUR_MARCADO = 0.0;
            TOT_MARCADO = 0.0;

            GLO_EXT_RECE = "";
            GDM_PRE_PAGO = 0.0;
            GDM_TOT_PAGO = 0.0;
            GDM_JUR_PAGO = 0.0;
            GDM_DES_PAGO = 0.0;

            TOTAL_DUPLICATAS = 0.0;

            GLO_PARA_TROCO = 0.0;
            GLO_fgt_cre = 0.0;
            GLO_fgt_deb = 0.0;
            VALORESCRITO = "";

            Linha1Extenso = "";
            Linha2Extenso = "";
            ULTIMA = 0;         

            QUE_BAIXAS.clear();
        }

        // Cleared on both paths so the next batch starts from zero.
        GLO_PARA_TROCO = 0.0;
        GLO_fgt_cre = 0.0;
        GLO_fgt_deb = 0.0;

        // Marks and their labels are cleared and the grid reloaded whatever the outcome.
        limparMarcadas();
        limpaLabelMarcadas();
        attDuplicatas();
    }

    /**
     * Resets only the five marked-selection labels; the client totals keep their values.
     */
    private void limpaLabelMarcadas() {
        lb_juros_marc.setText("0,00");
        lb_marcadas.setText("0,00");
        lb_receber_mac.setText("0,00");
        lb_credito_marc.setText("0,00");
        lb_saldo.setText("0,00");
    }

    /**
     * The map and the grid's selected list must be cleared together, or the ticks shown would not
     * match what will be settled.
     */
    private void limparMarcadas() {
        listaMarcados.clear();
        tb_duplicatas.getListaItensSelecionados().clear();
    }

    /**
     * Prints the client statement in one of two layouts, filtered by the company and the current
     * FILTRO_PREST.
     */
    private void handleExtrato() {
        if (tb_cliente.getSelectionModel().getSelectedItem() != null
                && tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo) != 0) {
            // The custom buttons are shared enum constants, so their captions are set again before
            // each dialog that uses them.
            TipoBotao.CUSTOM_1.setTexto("Jato de tinta");
            TipoBotao.CUSTOM_2.setTexto("Não fiscal");
            TipoBotao tipoRelatorio = MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.INTERROGACAO).showAndWait(
                    "Qual tipo de relatório deseja imprimir?", TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2, TipoBotao.CANCELAR);

            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
            parametros.put("codCliente", tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo));
            // status carries the current filter code 0, 1 or 2, so the statement matches the list
            // on screen.
            parametros.put("status", FILTRO_PREST);

            switch (tipoRelatorio) {
                case CUSTOM_1:
                    try {
                        FuncaoRelatorio.visualizarPDF(getStage(), "PRE-Extrato-Duplicatas", parametros);
                    } catch (Exception e) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
                    }
                    break;
                case CUSTOM_2:
                    try {
                        FuncaoRelatorio.visualizarPDF(getStage(), "PRE-Extrato-Duplicatas-Nao-Fiscal", parametros);
                    } catch (Exception e) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
                    }
                    break;
                // Cancel or any other answer prints nothing.
                default:
                    break;
            }

        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        }
    }

    /**
     * Reprints the receipt of the selected duplicate after a confirmation, only if it is already
     * paid.
     */
    private void handleRecibo() {
        Model mdl_item = tb_duplicatas.getSelectionModel().getSelectedItem();
        if (mdl_item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja imprimir o recibo?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
            if (tb_duplicatas.getSelectionModel().getSelectedItem().get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Escolha uma prestação que já esteja paga.");
            } else {
                // The current filter code becomes the report's tipoprest; controlarBotoes enables
                // this button only outside the open filter, so it is 1 or 2 here.
                imprimirRecibo(FILTRO_PREST, mdl_item);
            }
        }
    }

    /**
     * Opens the outgoing NF behind the selected duplicate.
     */
    private void handleDetalhe_nf() {
        Model mdl_ASD = tb_duplicatas.getItem();
        if (mdl_ASD == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Only a positive cisadupli links a duplicate to an NF; anything else counts as nothing
        // selected.
        if (mdl_ASD.getInteger(Mdl_Col_asduplicatas.cisadupli) > 0) {
            setTela(ConsultaNFSaidaController.class, getStage(), false).showAndWait(mdl_ASD.getInteger(Mdl_Col_asduplicatas.cisadupli));
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        }
    }

    /**
     * Opens the audit history of the selected duplicate with the client name shown.
     */
    private void handleAuditoria() {
        if (tb_duplicatas.getSelectionModel().getSelectedItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        AuditoriaPrestacaoController controller = setTela(AuditoriaPrestacaoController.class, getStage(), false);
        controller.set(tb_duplicatas.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_asduplicatas.cidedupli),
                tb_cliente.getSelectionModel().getSelectedItem().get(Mdl_Col_aclientes.cnomecliente));
        controller.showAndWait();
    }

    private void openWindow() {
    }

    /**
     * Returns true when every duplicate in GLO_EXT_RECE has a payment date. At the first unpaid
     * one it deletes any ahcontas rows of SEQ_i_seq_Ide_fin and returns false. Query errors are
     * reported and also return false.
     */
    private boolean Verifica_Pagamento() {
        query = new StringBuilder();
        query.append("SELECT ");
        query.append("cidedupli, CDpaDupli ");
        query.append("FROM asduplicatas ");
        // GLO_EXT_RECE must hold a complete condition here, or the WHERE clause is invalid.
        query.append("where ").append(GLO_EXT_RECE).append(" ");
        query.append(";");
        OmmegaLog.sql(query);
        try {
            Statement statement1;
            ResultSet resultSet1;
            Conexao.conectar();
            statement1 = Conexao.getConnection().createStatement();
            resultSet1 = statement1.executeQuery(query.toString());
            // Para verificar os Lancamento de forma a excluir caso nao tenha recebimento
            while (resultSet1.next()) {
                // A null or empty payment date means this duplicate was not settled.
                if (resultSet1.getString(2) == null || resultSet1.getString(2).isEmpty()) {
                    query = new StringBuilder();
                    query.append("SELECT ");
                    query.append("IDHISTORICO ");
                    query.append("FROM ahcontas ");
                    query.append("WHERE i_ahc_ide_transacao_fin = ").append(SEQ_i_seq_Ide_fin);
                    query.append(";");
                    OmmegaLog.sql(query);
                    try {
                        Statement statement2;
                        ResultSet resultSet2;
                        statement2 = Conexao.getConnection().createStatement();
                        resultSet2 = statement2.executeQuery(query.toString());
                        //Exclui pois nao foi recebido (nesta etapa)
                        if (resultSet2.next()) {
                            // Deletes the cash-flow entries of the whole transaction; these
                            // statements run on the same connection and are not committed here.
                            query = new StringBuilder();
                            query.append("DELETE ");
                            query.append("FROM ahcontas ");
                            query.append("WHERE i_ahc_ide_transacao_fin = ").append(SEQ_i_seq_Ide_fin);
                            query.append(";");
                            OmmegaLog.sql(query);
                            try {
                                Statement statement3;
                                statement3 = Conexao.getConnection().createStatement();
                                statement3.execute(query.toString());
                                statement3.close();
                                // Returns at once after the delete, so later rows are not checked.
                                return false;
                            } catch (SQLException ex) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                                return false;
                            }
                        }
                        resultSet2.close();
                        statement2.close();
                    } catch (SQLException ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                        return false;
                    }
                }
            }
            resultSet1.close();
            statement1.close();
            // Reached only when no duplicate was unpaid.
            return true;
        } catch (SQLException | NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return false;
        }
    }

    /**
     * The automatic-account settings must agree: with CTA_SAIDA set, all three favorecidos
     * FAV_SAIJU, FAV_SAIDE and FAV_SAIDU must be nonzero, and with CTA_SAIDA 0 all three must be
     * 0. Any mix shows an error and returns false.
     */
    private boolean checaContas() {
        if (Globais.getInteger(Glo.CTA_SAIDA) != 0) {
            if (Globais.getInteger(Glo.FAV_SAIJU) == 0
                    || Globais.getInteger(Glo.FAV_SAIDE) == 0
                    || Globais.getInteger(Glo.FAV_SAIDU) == 0) {
                MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(
                        "Erro no preenchimento do(s) favorecido(s) da conta automática!\nVerifique os parametros do usuário.");
                return false;
            }
        } else if (!(Globais.getInteger(Glo.FAV_SAIJU) == 0
                && Globais.getInteger(Glo.FAV_SAIDE) == 0
                && Globais.getInteger(Glo.FAV_SAIDU) == 0)) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(
                    "Erro no preenchimento do(s) favorecido(s) da conta automática!\nVerifique os parametros do usuário.");

            return false;
        }

        return true;

    }

    /**
     * For the settled duplicates that have CDtSpcDupli and no CBaiSpcDupli, the UPDATE sets
     * CBaiSpcDupli to today and CSpcDupli to 0, inside the open transaction so a rollback undoes
     * it. Any error is reported and sets loc_retorno to 0.
     */
    private void selecionaCancelamento() {
        Statement statement;
        // With an empty condition nothing is run.
        if (!GLO_EXT_RECE.isEmpty()) {
            try {
                query = new StringBuilder();
                query.append("SELECT ");
                query.append("CIdeDupli ");
                query.append("FROM ASDUPLICATAS ");
                query.append("WHERE ").append(GLO_EXT_RECE).append(" ");
                query.append("AND CDtSpcDupli IS NOT NULL ");
                query.append("AND CBaiSpcDupli IS NULL ");
                query.append("ORDER BY CIdeDupli");
                query.append(";");
                OmmegaLog.sql(query);
                Conexao.conectar();
                statement = Conexao.getConnection().createStatement();
                statement.execute(query.toString());
                statement.close();

                query = new StringBuilder();
                query.append("UPDATE ASDUPLICATAS ");
                query.append("SET CBaiSpcDupli = current_date, ");
                query.append("CSpcDupli = 0 ");
                query.append("WHERE ").append(GLO_EXT_RECE).append(" ");
                query.append("AND CDtSpcDupli IS NOT NULL ");
                query.append("AND CBaiSpcDupli IS NULL");
                query.append(";");
                OmmegaLog.sql(query);
                statement = Conexao.getConnection().createStatement();
                statement.execute(query.toString());
                statement.close();
            } catch (SQLException | NoQueryException ex) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);

                loc_retorno = 0;

            }
        }
    }

    /**
     * Completes and inserts the ahcontas entry in AHC. It needs AFA holding a favorecido code, ASD
     * and ACL set for the messages, and LOC_CTA set. On any failure it shows the error, sets
     * loc_retorno to 0 and loc_erro to true, and returns false.
     */
    private boolean INCLUI_RESULT() {
        Dao_Select select;
        try {
            select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido));
            // Replaces AFA with the full favorecido row, which supplies the category code.
            AFA = select.select().get(0);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas ao ler favorecido\n\n\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                    + "\n\n\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli)
                    + "\n\n\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente)
                    + "\n\n\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli)
                    + "\n\n\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli)
                    + "\n\n\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli)
                    + "\n\n\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli)
                    + "\n\n\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli)
                    + "\n\n\tEntre em Contato com a ACME-SOFT.", ex);
            //MENSAGEM DE ERRO
            loc_retorno = 0;
            loc_erro = true;
            return false;
        }

        //CRIA REGISTRO NO FLUXO DE CAIXA (ahcontas)
        AHC.put(Mdl_Col_ahcontas.cparticiparesumos, AFA.get(Mdl_Col_afavorecidos.cparticiparesumos));
        // A type "S" duplicate zeroes the debit side and a type "E" duplicate zeroes the credit
        // side, except for a summary entry (i_ahc_tip_lancto 2). Any other type leaves both sides
        // as they were in AHC.
        if (AHC.getInteger(Mdl_Col_ahcontas.i_ahc_tip_lancto) != 2 && ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
            // cvalordebitohistorico set to 0.
            AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, 0d);
        }
        if (AHC.getInteger(Mdl_Col_ahcontas.i_ahc_tip_lancto) != 2 && ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
            AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, 0d);
        }

        try {
            select = new Dao_Select(Mdl_Tables.acategoria);
            // Loads the favorecido's category into ACA.
            select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo));
            ACA = select.select().get(0);
        } catch (NoQueryException ex) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas ao ler categoria\n\n\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                    + "\n\n\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli)
                    + "\n\n\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente)
                    + "\n\n\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli)
                    + "\n\n\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli)
                    + "\n\n\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli)
                    + "\n\n\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli)
                    + "\n\n\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli)
                    + "\n\n\tEntre em Contato com a ACME-SOFT.", ex);

            //MENSAGEM DE ERRO
            loc_retorno = 0;
            loc_erro = true;
            return false;
        }

        // Fills the category, favorecido, account, company, origin, operator and timestamps of the
        // entry.
        AHC.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, ACA.get(Mdl_Col_acategoria.ccodigocategoria));
        AHC.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, AFA.get(Mdl_Col_afavorecidos.ccodigofavorecido));
        // This replaces the cparticiparesumos copied from the favorecido above, so the category's
        // flag is what gets inserted.
        AHC.put(Mdl_Col_ahcontas.cparticiparesumos, ACA.get(Mdl_Col_acategoria.cparticiparesultadoscategoria));
        AHC.put(Mdl_Col_ahcontas.ccodigocontahistorico, LOC_CTA);
        AHC.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
        AHC.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        AHC.put(Mdl_Col_ahcontas.corigemcadastro, "F");
        AHC.put(Mdl_Col_ahcontas.ctipolanc, 1);
        AHC.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
        AHC.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
        AHC.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
        AHC.put(Mdl_Col_ahcontas.cdtcahis, loc_data.toString());

        // AHCONTAS_insert shows the database error first, and this message then names the
        // duplicate involved.
        if (!AHCONTAS_insert()) {
            //MENSAGEM DE ERRO
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(
                    "Problemas na Inclusão no lançamento historico fluxo caixa\n\n\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                    + "\n\n\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli)
                    + "\n\n\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente)
                    + "\n\n\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli)
                    + "\n\n\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli)
                    + "\n\n\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli)
                    + "\n\n\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli)
                    + "\n\n\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli)
                    + "\n\n\tEntre em Contato com a ACME-SOFT.");
            loc_retorno = 0;
            loc_erro = true;
            return false;
        }

        return true;
    }

    /**
     * Looks again for settled duplicates that have CDtSpcDupli and no CBaiSpcDupli. Once
     * selecionaCancelamento has stamped them in the same session, the query finds none and the
     * loop ends on its first pass. Any SQL error also ends it.
     */
    private void ImprimeCancelamento() {
        ResultSet rs;
        Statement stmt;
        if (!GLO_EXT_RECE.isEmpty()) {
            while (true) {
                query = new StringBuilder();
                query.append("SELECT CIdeDupli FROM ASDUPLICATAS WHERE (").append(GLO_EXT_RECE).append(") AND CDtSpcDupli IS NOT NULL AND CBaiSpcDupli IS NULL ORDER BY CIdeDupli;");
                OmmegaLog.sql(query);
                try {
                    Conexao.conectar();
                    stmt = Conexao.getConnection().createStatement();
                    rs = stmt.executeQuery(query.toString());

                    // A found id is appended to GLO_EXT_RECE with a trailing OR and the query runs
                    // again; an empty result ends the loop.
                    if (rs.next()) {
                        GLO_EXT_RECE = GLO_EXT_RECE + " CIdeDupli = " + rs.getString(1) + " OR";
                    } else {
                        break;
                    }
                    rs.close();
                    stmt.close();
                } catch (SQLException | NoQueryException ex) {
                    break;
                }

            }

            // Remove o "OR" deixado no fim da condicao
            if (GLO_EXT_RECE.endsWith("OR")) {
                GLO_EXT_RECE = GLO_EXT_RECE.substring(0, GLO_EXT_RECE.length() - 2);
            }
        }
    }
    
    
    /**
     * Maps the selected radio button to FILTRO_PREST: em aberto 0, todas 1, pagas 2.
     */
    private void attRadioButton(){
        
        if(rb_em_aberto.isSelected()) FILTRO_PREST = 0;
        
        else if(rb_todas.isSelected()) FILTRO_PREST = 1; 
        
        else if(rb_pagas.isSelected()) FILTRO_PREST = 2; 
        
        
        // Marks are dropped because they are valid only for the open list.
        this.limparMarcadas();
        
        // attDuplicatas reads the new FILTRO_PREST to reload the grid.
        this.attDuplicatas();
        
        tb_duplicatas.getSelectionModel().select(0);//coloca o ponteiro no primeiro
        
        
        // Label visibility follows the new filter; the totals themselves are not recomputed here.
        this.controlarLabels();
    }
    
    
    private boolean seq_transacao_fin_insert()
    {
        // Inserts an empty seq_transacao_fin row, and the key returned by insert becomes
        // SEQ_i_seq_Ide_fin.
        Model mdl_seq_transacao_fin = new Model(Mdl_Tables.seq_transacao_fin);
        
        try 
        {
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.seq_transacao_fin);
            insert.setPrimaryKey(Mdl_Col_seq_transacao_fin.i_seq_ide_fin);

            SEQ_i_seq_Ide_fin = insert.insert(mdl_seq_transacao_fin);
        } 
        
        catch (NoQueryException ex) 
        {
            // Fails without a message; the caller shows the error.
            return false;
        }
        
        return true;
    }
    
    /**
     * Sets every optional ahcontas column to 0 or an empty string again before the insert. Any
     * value a caller put in these columns is overwritten, except i_ahc_tip_lancto. The method
     * returns false when the insert fails, after showing the error to the user.
     */
    private boolean AHCONTAS_insert()
    {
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
        AHC.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
        AHC.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        AHC.put(Mdl_Col_ahcontas.cusathis, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");
        
        try{
            
            // idhistorico is set as the insert's primary key column.
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.ahcontas);
            insert.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
            insert.insert(AHC);
            
        }
        catch(NoQueryException ex){
            // The database error is shown here, before INCLUI_RESULT adds its own message.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        return true;
        
    }
    
    /**
     * Returns a new ahcontas Model with the optional columns set to 0 or empty and
     * i_ahc_tip_lancto 0; it also assigns the AHC field, so callers may use either.
     */
    private Model clearAHC(){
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
     * Writes the observation text of the selected row to its duplicate, reloads the grid, and
     * locks the field again.
     */
    private void handleSalvarObservacao() {
        Model mdl = tb_duplicatas.getSelectionModel().getSelectedItem();
        if(mdl == null) return;
        
        // The Model holds only obs_dupli, so the update changes no other column.
        Model m = new Model(Mdl_Tables.asduplicatas);
        m.put(Mdl_Col_asduplicatas.obs_dupli, this.tf_observacao.getText());
        Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
        update.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, mdl.getInteger(Mdl_Col_asduplicatas.cidedupli));
        try {
            update.update(m);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        OmmegaLog.debug("Teste"); 
        // The grid is reloaded and the field relocked even after a failed update, so the shown
        // text always comes from the database.
        this.attDuplicatas();
        tf_observacao.setDisable(true);
        btn_salvar_observacao.setDisable(true);
    }
    
    /**
     * Switches between editing and read-only; entering edit mode focuses the field and selects its
     * text.
     */
    private void handleAlterarObservacao() {
        if(tf_observacao.isDisabled())
        {
            tf_observacao.setDisable(false);
            btn_salvar_observacao.setDisable(false);
            tf_observacao.requestFocus();
            tf_observacao.selectAll();
        }
        else
        {
            tf_observacao.setDisable(true);
            btn_salvar_observacao.setDisable(true);
        }
    }
    
    /**
     * Asks for the receipt layout, then for several duplicates whether to print one joint receipt
     * or one per duplicate. At least one duplicate must be passed, since duplicatas[0] is read. If
     * the layout dialog returns neither button, the report name stays empty.
     */
    private void imprimirRecibo(int tipo_pagamento, Model... duplicatas)
    {        
        String relatorio = "";   
        // Captions are set just before this dialog because the same enum buttons get other
        // captions in other dialogs.
        TipoBotao.CUSTOM_1.setTexto("Jato de Tinta");
        TipoBotao.CUSTOM_2.setTexto("Não Fiscal");
        switch(MensagemConfirmacaoController.criar(getStage()).showAndWait("Escolha um relatório:",TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2))
        {
            case CUSTOM_1:
                relatorio = "PRE-ReciboPrestacao"; 
                break;
            case CUSTOM_2:
                relatorio = "PRE-ReciboPrestacao-Nao-Fiscal"; 
                break;
        }

        int juntoOuSeparado = 0;
        OmmegaLog.debug(duplicatas.length);
        // Only several duplicates give a choice; the joint receipt uses the first duplicate to
        // find the transaction shared by all.
        if(duplicatas.length > 1){
            TipoBotao.CUSTOM_1.setTexto("Único");
            TipoBotao.CUSTOM_2.setTexto("Separados");
            switch(MensagemConfirmacaoController.criar(getStage()).showAndWait("Imprimir duplicatas em um único relatório ou separadamente.",TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2))
            {
                case CUSTOM_1:
                    juntoOuSeparado = 1;
                    this.imprimirRecibo(relatorio, duplicatas[0], tipo_pagamento, juntoOuSeparado);
                    break;
                case CUSTOM_2:
                    juntoOuSeparado = 2;
                    for(Model duplicata : duplicatas){
                        // Separate mode prints one receipt per duplicate, each asking nothing
                        // more.
                        this.imprimirRecibo(relatorio, duplicata, tipo_pagamento, juntoOuSeparado);
                    }
                    break;
            }
        } else {
            // A single duplicate always gets its own receipt.
            juntoOuSeparado = 2;
            this.imprimirRecibo(relatorio, duplicatas[0], tipo_pagamento, juntoOuSeparado);
        }
    }
    
    /**
     * Prints one receipt. Mode 1 passes the first duplicate's financial transaction id and
     * ideCideDupli 0 for a joint receipt; mode 2 passes the duplicate's id and ideTransacaoFin 0.
     * The copy count, printer and preview setting come from ConfiguracaoNFeIni.
     */
    private void imprimirRecibo(String relatorio, Model duplicata, int tipo_pagamento, int juntoOuSeparado)
    {  
        int juntoSeparado = juntoOuSeparado;
 
        Map<String, Object> parametros = new HashMap<String, Object>(); 
        
        if(juntoSeparado == 1)
        {
            int ideTransacaoFin = 0;
            try
            {
                // Reads i_asd_ide_trans_fin from the database, set for the batch by the rapid
                // settlement.
                ideTransacaoFin = SelectFactory.createSelect(Mdl_Col_asduplicatas.cidedupli, duplicata.getInteger(Mdl_Col_asduplicatas.cidedupli),
                            new Mdl_Col[]{Mdl_Col_asduplicatas.i_asd_ide_trans_fin}).getInteger(Mdl_Col_asduplicatas.i_asd_ide_trans_fin);
                
            }
            catch(Exception ex){
                // Without the transaction id no receipt is printed.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO,ex);
                return;
            }
            
            OmmegaLog.debug("ideTransacaoFin", ideTransacaoFin);
            parametros.put("ideTransacaoFin", ideTransacaoFin);
            parametros.put("ideCideDupli", 0);
        } else {
            OmmegaLog.debug("ideCideDupli",duplicata.getInteger(Mdl_Col_asduplicatas.cidedupli));
            parametros.put("ideCideDupli", duplicata.getInteger(Mdl_Col_asduplicatas.cidedupli));
            parametros.put("ideTransacaoFin", 0);
        }
        // The client, the company and the payment type go to the report with every receipt.
        parametros.put("codcliente", duplicata.getInteger(Mdl_Col_asduplicatas.cclidupli));
        parametros.put("emp", Globais.getInteger(Glo.GCEMP));
        parametros.put("tipoprest", tipo_pagamento);
        
        //Configurações de impressão
        boolean       semPreview    = false;
        int           numeroVias    = 1;
        String        impressora    = "";
        
        try{
            // When the file cannot be read, the defaults above stay: preview on, one copy, default
            // printer.
            ConfiguracaoNFeIni config = new ConfiguracaoNFeIni();
            config.carregarArquivo();
            
            semPreview    = config.relatorioRecebimentoPrestacoes_semPreview == 1;
            numeroVias    = config.relatorioRecebimentoPrestacoes_numeroVias;
            impressora    = config.relatorioRecebimentoPrestacoes_impressoraPadrao;
            // A copy count of 0 or less is raised to 1.
            numeroVias    = numeroVias > 0 ? numeroVias : 1;
            
        } catch (IOException ex) {
            OmmegaLog.exception("Erro ao ler o arquivo de configuração.", ex);
        }
        
        try{
            // Each copy is printed, or previewed, in turn.
            for(int i = 0; i < numeroVias; i++){
                
                if(semPreview){
                    // A blank printer name means the system default printer.
                    if(impressora.isBlank()){
                        new FuncaoRelatorio(relatorio, parametros, getStage()).imprimeImpressoraPadrao();
                    } else {
                        new FuncaoRelatorio(relatorio, parametros, getStage()).imprime(impressora);
                    }
                } else {
                    // In preview mode the PDF viewer opens once per copy.
                    FuncaoRelatorio.visualizarPDF(getStage(), relatorio, parametros);
                }
            }
            
        }catch(Exception ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não foi possível abrir o relatório.", ex);
        }
        
    }

    /**
     * Enables buttons from the grid content and filter: an empty grid disables all, the open
     * filter allows either the single settlement (no marks) or the marked settlements (with marks)
     * but no receipt, and other filters allow only the receipt.
     */
    private void controlarBotoes() {
        if (tb_duplicatas.getItems().isEmpty()) {
            btn_baixa_pg.setDisable(true);
            btn_baixas_detalhada_marcadas.setDisable(true);
            btn_baixas_rapida_marcadas.setDisable(true);
            btn_extrato.setDisable(true);
            btn_recibo.setDisable(true);
            btn_detalhe_nf.setDisable(true);
            btn_auditoria.setDisable(true);
            return;
        }
        
        btn_extrato.setDisable(false);
        btn_detalhe_nf.setDisable(false);
        btn_auditoria.setDisable(false);
        if (rb_em_aberto.isSelected()) {
            // With marks the single settlement is off, matching handleBaixaPg's refusal of marked
            // rows.
            boolean vazio = listaMarcados.isEmpty();
            btn_baixa_pg.setDisable(!vazio);
            btn_baixas_detalhada_marcadas.setDisable(vazio);
            btn_baixas_rapida_marcadas.setDisable(vazio);
            btn_recibo.setDisable(true);
        } else {
            btn_baixa_pg.setDisable(true);
            btn_baixas_detalhada_marcadas.setDisable(true);
            btn_baixas_rapida_marcadas.setDisable(true);
            btn_recibo.setDisable(false);

        }
    }
    
    /**
     * With the check box off every total label is hidden. Otherwise em aberto shows the open
     * totals and the marked totals, pagas shows only the paid total and clears the marked labels,
     * and todas shows all client totals but no marked totals.
     */
    private void controlarLabels() {
        if (!chb_calcular_totais.isSelected()) {
            lb_label_prestacoes_a_vencer.setVisible(false);
            lb_prestacoes_a_vencer.setVisible(false);
            lb_label_prestacoes_a_receber.setVisible(false);
            lb_prestacoes_a_receber.setVisible(false);
            lb_label_prestacoes_vencidas.setVisible(false);
            lb_prestacoes_vencidas.setVisible(false);
            lb_label_juros_a_receber.setVisible(false);
            lb_juros_a_receber.setVisible(false);
            lb_label_prestacoes_pagas.setVisible(false);
            lb_prestacoes_pagas.setVisible(false);
            lb_label_total_a_receber.setVisible(false);
            lb_total_a_receber.setVisible(false);
            lb_juros_marc.setVisible(false);
            lb_marcadas.setVisible(false);
            lb_receber_mac.setVisible(false);
            lb_credito_marc.setVisible(false);
            lb_saldo.setVisible(false);
        } else {
            if (rb_em_aberto.isSelected()) {
                lb_label_prestacoes_a_vencer.setVisible(true);
                lb_prestacoes_a_vencer.setVisible(true);
                lb_label_prestacoes_a_receber.setVisible(true);
                lb_prestacoes_a_receber.setVisible(true);
                lb_label_prestacoes_vencidas.setVisible(true);
                lb_prestacoes_vencidas.setVisible(true);
                lb_label_juros_a_receber.setVisible(true);
                lb_juros_a_receber.setVisible(true);
                lb_label_prestacoes_pagas.setVisible(false);
                lb_prestacoes_pagas.setVisible(false);
                lb_label_total_a_receber.setVisible(true);
                lb_total_a_receber.setVisible(true);
                lb_juros_marc.setVisible(true);
                lb_marcadas.setVisible(true);
                lb_receber_mac.setVisible(true);
                lb_credito_marc.setVisible(true);
                lb_saldo.setVisible(true);
            } else if (rb_pagas.isSelected()) {
                lb_label_prestacoes_a_vencer.setVisible(false);
                lb_prestacoes_a_vencer.setVisible(false);
                lb_label_prestacoes_a_receber.setVisible(false);
                lb_prestacoes_a_receber.setVisible(false);
                lb_label_prestacoes_vencidas.setVisible(false);
                lb_prestacoes_vencidas.setVisible(false);
                lb_label_juros_a_receber.setVisible(false);
                lb_juros_a_receber.setVisible(false);
                lb_label_prestacoes_pagas.setVisible(true);
                lb_prestacoes_pagas.setVisible(true);
                lb_label_total_a_receber.setVisible(false);
                lb_total_a_receber.setVisible(false);
                // The marked labels are cleared before hiding, so they show zeros when visible
                // again.
                this.limpaLabelMarcadas();
                lb_juros_marc.setVisible(false);
                lb_marcadas.setVisible(false);
                lb_receber_mac.setVisible(false);
                lb_credito_marc.setVisible(false);
                lb_saldo.setVisible(false);
            } else if (rb_todas.isSelected()) {
                lb_label_prestacoes_a_vencer.setVisible(true);
                lb_prestacoes_a_vencer.setVisible(true);
                lb_label_prestacoes_a_receber.setVisible(true);
                lb_prestacoes_a_receber.setVisible(true);
                lb_label_prestacoes_vencidas.setVisible(true);
                lb_prestacoes_vencidas.setVisible(true);
                lb_label_juros_a_receber.setVisible(true);
                lb_juros_a_receber.setVisible(true);
                lb_label_prestacoes_pagas.setVisible(true);
                lb_prestacoes_pagas.setVisible(true);
                lb_label_total_a_receber.setVisible(true);
                lb_total_a_receber.setVisible(true);
                lb_juros_marc.setVisible(false);
                lb_marcadas.setVisible(false);
                lb_receber_mac.setVisible(false);
                lb_credito_marc.setVisible(false);
                lb_saldo.setVisible(false);
            }
        }
    }

    /**
     * Puts JURO, MULTA, CORRECAO, their rounded total BRO_JUR_REC, LOC_DIAS and TIPO_PRE on a
     * duplicate for the grid. Paid rows and rows of type other than S get zeros; open S rows past
     * the grace days are charged from the first or the second due date.
     */
    private void calcularJuros(Model duplicata) {

        double valorJuros = 0;
        double valorMulta = 0;
        double valorCorrecao = 0;
        double valorTotal = 0;
        double dias = 0;
        String tipoPrestacao = "N";

        // TIPO_PRE becomes P when ctpincdupli is 1 or ctpgdupli is P, otherwise N, for paid and
        // open rows alike.
        if (duplicata.getInteger(Mdl_Col_asduplicatas.ctpincdupli) == 1 || duplicata.get(Mdl_Col_asduplicatas.ctpgdupli).equals("P")
        ) {
            tipoPrestacao = "P";
        }

        // Paid rows and non-S rows keep every value at zero.
        if (!duplicata.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty() || !duplicata.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
            // Não vence mais
        } else {

            LocalDate dataVencimento = duplicata.getLocalDate(Mdl_Col_asduplicatas.d_asd_segundo_vencto);

            Mdl_Col mdlJuros;
            Mdl_Col mdlMulta;
            Mdl_Col mdlCorrecao;

            // The second-due rates and date apply only when i_tem_trabalha_2_venctos_dups is 1,
            // the row has a second due date, and today is past it; otherwise the first-due rates
            // and cvendupli apply.
            if (Globais.getInteger(Glo.i_tem_trabalha_2_venctos_dups) == 1 && dataVencimento != null && loc_data.isAfter(dataVencimento)) {

                mdlJuros = Mdl_Col_tempresa.n_tem_juros_seg_vencto;
                mdlMulta = Mdl_Col_tempresa.n_tem_multa_seg_vencto;
                mdlCorrecao = Mdl_Col_tempresa.n_tem_correcao_seg_vencto;

            } else {

                mdlJuros = Mdl_Col_tempresa.cjurpreempresa;
                mdlMulta = Mdl_Col_tempresa.cmulpreempresa;
                mdlCorrecao = Mdl_Col_tempresa.ccorpreempresa;

                dataVencimento = duplicata.getLocalDate(Mdl_Col_asduplicatas.cvendupli);
            }

            // The grace period compared is cdiasempresa in both cases; example: 45 days past due
            // with 5 grace days passes, while exactly 5 days does not.
            if ((int) ChronoUnit.DAYS.between(dataVencimento, loc_data) > duplicata.getInteger(Mdl_Col_tempresa.cdiasempresa)) {

                if (loc_data.isAfter(dataVencimento)) {
                    // Days count only when today is after the due date.
                    dias = (int) ChronoUnit.DAYS.between(dataVencimento, loc_data);
                }

                // Example: 300.00 at 3% monthly for 45 days gives 300 × 0.03 / 30 × 45 = 13.50; a
                // 2% fine adds 6.00, and 0% correction adds 0.
                valorJuros = ((duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli)
                        * (duplicata.getDouble(mdlJuros) / 100)) / 30) * dias;
                valorMulta = duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (duplicata.getDouble(mdlMulta) / 100);
                valorCorrecao = ((duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli)
                        * (duplicata.getDouble(mdlCorrecao) / 100)) / 30) * dias;
                // The three parts are handed to Utilitarios.round with 2 places to give the total
                // the grid shows.
                valorTotal = Utilitarios.round(2, valorJuros, valorMulta, valorCorrecao);

            }
        }

        // Always written, so every row carries the computed columns even when it is not charged.
        duplicata.put(Mdl_Col_duplicata.JURO, valorJuros);
        duplicata.put(Mdl_Col_duplicata.MULTA, valorMulta);
        duplicata.put(Mdl_Col_duplicata.CORRECAO, valorCorrecao);
        duplicata.put(Mdl_Col_duplicata.BRO_JUR_REC, valorTotal);
        duplicata.put(Mdl_Col_duplicata.LOC_DIAS, dias);
        duplicata.put(Mdl_Col_duplicata.TIPO_PRE, tipoPrestacao);

    }

    // ===================================================================================================
    // Controle da Tabela
    // ==================================================================================================

    // Lambda bodies of init (filter radio buttons, totals check box) and iniciarTabelas (due-date cells).
    private void acaoRadioEmAberto(ActionEvent event) {
        acaoAttRadioButton1(event);
    }

    private void acaoRadioTodas(ActionEvent event) {
        acaoAttRadioButton2(event);
    }

    private void acaoRadioPagas(ActionEvent event) {
        acaoAttRadioButton3(event);
    }

    private void acaoCheckCalcularTotais(ActionEvent event) {
        acaoCalcularTotais(event);
    }

    /**
     * Makes a due-date cell for the vencto column through the static factory.
     */
    private TableCell<Model, String> fabricaCelulaDataVencimento(TableColumn coluna) {
        return criarCelulaDataVencimento(coluna);
    }

    private static TableCell criarCelulaDataVencimento(TableColumn cellData) {
        TableCell<Model, String> cell = new TableCell<>();

        // The colour is recomputed only when the cell's item changes, which is why show and
        // showAndWait call refresh.
        cell.itemProperty()
                .addListener((obs, oldValue, newValue)
                        -> atualizarEstiloCelula(cell, obs, oldValue, newValue)
                );
        return cell;
    }

    /**
     * Shows the due date in dd/MM/yyyy and colours it red when an unpaid row is past due today or
     * a paid row was paid after its due date.
     */
    private static void atualizarEstiloCelula(TableCell cell, ObservableValue obs, String oldValue, String newValue) {

        TableRow row = cell.getTableRow();
        // Before JavaFX places the cell in a row, there is no row and no item to style.
        if (row == null) {
            return;
        }

        Model item = (Model) cell.getTableRow().getItem();
        if (item == null) {
            return;
        }

        // The text comes from the row's duplicate, not from newValue, so it matches the Model even
        // when the bound value differs.
        cell.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(item.get(Mdl_Col_asduplicatas.cvendupli)));

        if (item.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
            // Unpaid rows turn red once today is after the due date; a row due today stays plain.
            if (DataWrapper.get().dataAtual.isAfter(item.getLocalDate(Mdl_Col_asduplicatas.cvendupli))) {
                cell.setStyle("-fx-text-fill: -cor-vermelho;");
            } else {
                cell.setStyle(null);
            }
        } else {
            // Logs the two dates, and whether each parses, before the comparison below uses them.
            OmmegaLog.debug(item.get(Mdl_Col_asduplicatas.cdpadupli));
            OmmegaLog.debug(item.get(Mdl_Col_asduplicatas.cvendupli));
            try {
                OmmegaLog.debug(item.getLocalDate(Mdl_Col_asduplicatas.cdpadupli));
            } catch (Exception e) {
                OmmegaLog.debug("item.getLocalDate(Mdl_Col_asduplicatas.cdpadupli) é null");
            }
            try {
                OmmegaLog.debug(item.getLocalDate(Mdl_Col_asduplicatas.cvendupli));
            } catch (Exception e) {
                OmmegaLog.debug("item.getLocalDate(Mdl_Col_asduplicatas.cvendupli) é null");
            }

            // Paid rows turn red when the payment date is after the due date, and plain otherwise.
            if (item.getLocalDate(Mdl_Col_asduplicatas.cdpadupli).isAfter(item.getLocalDate(Mdl_Col_asduplicatas.cvendupli))) {
                cell.setStyle("-fx-text-fill: -cor-vermelho;");
            } else {
                cell.setStyle(null);
            }
        }

    }

    private void acaoCalcularTotais(ActionEvent event) {
        // The check box action runs calcularTotais.
        calcularTotais();
    }

    private void acaoAttRadioButton3(ActionEvent event) {
        attRadioButton();
    }

    private void acaoAttRadioButton2(ActionEvent event) {
        attRadioButton();
    }

    private void acaoAttRadioButton1(ActionEvent event) {
        attRadioButton();
    }
}
