package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

/**
 * Screen for receiving installment payments: a client table, that client's installments in a
 * second table, and running totals for the installments the user has marked.
 */
public class RecebimentoPrestacoesController extends Controller {

    @FXML private Label                              lb_pesquisa;
    @FXML private TextFieldValor<String>             tf_pesquisa;
    @FXML private CheckBox                           chb_calcular_totais;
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
    @FXML private CustomTableView<Model>             tb_duplicatas;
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
    @FXML private ToggleGroup                        radioButton;

    /**
     * Marked installments keyed by an integer; a map means the same key marked twice still counts
     * once in the marked totals.
     */
    private Map<Integer, Model>  listaMarcados;

    private Model      EMPRESA;
    private Model      ASD;
    private Model      AHC;
    private Model      ACL;
    private Model      AFA;
    private Model      ACA;

    private String    GLO_EXT_RECE = "";
    private double    GDM_PRE_PAGO = 0;
    private double    GDM_TOT_PAGO = 0;
    private double    GDM_JUR_PAGO = 0;
    private double    GDM_DES_PAGO = 0;
    private double    GLO_PARA_TROCO = 0;
    private double    GLO_fgt_cre = 0;
    private double    GLO_fgt_deb = 0;

    private String  Linha1Extenso = "";
    private String  Linha2Extenso = "";

    private int Loc_Verifica_Tipo_Terminal;
    private int SEQ_i_seq_Ide_fin;

    /**
     * Each entry is an int array; the list starts empty in init and is only created there, so
     * anything reading it before init sees null.
     */
    private List<int[]> QUE_BAIXAS;

    private boolean Loc_OK;
    private boolean loc_erro;
    private int loc_retorno;
    private double   Loc_Saldo;
    private Integer LOC_CTA;

    /**
     * Starts at zero and is changed only outside this file.
     */
    private int ULTIMA = 0;

    private int LOC_MAN = 0;

    private int CTA_ABERTAS;
    private String VALORESCRITO = "";
    private double REC_MARCADO;
    private double JUR_MARCADO;
    private double TOT_MARCADO;
    private double TOT_CRED_MARCADO;
    private double LOC_VAL_PRE;
    private double LOC_VAL_PAG;
    private double LOC_VENCIDOS;
    private double VAL_VENCER;
    private double JUROS_RECEBER;
    private double TOTAL_RECEBER;
    private int FILTRO_PREST = 0;
    private double TOTAL_DUPLICATAS = 0;

    private LocalDate loc_data;

    private StringBuilder query;

    /**
     * Order matters: the company row must be loaded before the window opens and the totals are
     * computed, since the interest, fine and correction settings come from it.
     */
    @Override
    public void init() {

        setTitulo("Recebimento Prestações");

        // Taken once when the screen opens, so a screen left open past midnight keeps the earlier
        // date.
        loc_data                          = DataWrapper.get().dataAtual;

        // Created before any handler is registered so a radio or checkbox action never finds the
        // map null.
        listaMarcados          = new HashMap<>();

        Dao_Select select = new Dao_Select(Mdl_Tables.tempresa);
        // Filters by the current company code held in the globals; the select expects exactly one
        // row back.
        select.addWhere(null, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        try {
            // Takes the first row only. If the select throws, the error is shown and EMPRESA stays
            // null, yet init carries on, so later code that reads company settings must tolerate
            // that. An empty result makes get(0) throw IndexOutOfBoundsException, which this catch
            // does not handle.
            EMPRESA = (Model) select.select(new Mdl_Col[] {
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
            // Blocks until the user dismisses the message, then setup continues with the rest of
            // init.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // The observation field stays read-only until the alter-observation button enables
        // editing.
        tf_observacao.setDisable(true);

        tf_pesquisa.setValor("");
        tf_observacao.setValor("");

        // "Open" is selected first so the first load lists only open installments; selecting it in
        // code does not fire its ACTION handler.
        rb_em_aberto.setSelected(true);
        // Each radio button reloads with its own filter; they share the toggle group, so only one
        // is active at a time.
        rb_em_aberto.addEventHandler(ActionEvent.ACTION, event -> _lambda$init$0(event));

        rb_todas.addEventHandler(ActionEvent.ACTION, event -> _lambda$init$1(event));

        rb_pagas.addEventHandler(ActionEvent.ACTION, event -> _lambda$init$2(event));

        // Toggling the checkbox reruns the totals through its own handler.
        chb_calcular_totais.addEventHandler(ActionEvent.ACTION, event -> _lambda$init$3(event));

        QUE_BAIXAS = new ArrayList<>();

        // Opens the window and only then computes the totals, so the totals reflect what was
        // loaded when it opened.
        openWindow();

        calcularTotais();

    }

    /**
     * The installment table is refreshed after showing so cells reflect data changed while the
     * window was hidden.
     */
    @Override
    public void show() {
        super.show();
        tb_duplicatas.refresh();
    }

    /**
     * With showAndWait the refresh runs only after the window closes, not when it first appears.
     */
    @Override
    public void showAndWait() {
        super.showAndWait();
        tb_duplicatas.refresh();
    }

    /**
     * Several buttons also get function keys; F12 and Escape both close the screen. Recibo and the
     * two observation buttons have no shortcut key.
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

        // Save stays disabled until alter is pressed, so an observation is never saved without
        // first being opened for editing.
        btn_salvar_observacao.setDisable(true);
        // Both observation buttons are made visible only when this parameter equals 1; with any
        // other value their visibility is left as the layout defines it.
        if(Globais.getInteger(Glo.i_par_per_alterar_obs_dupli) == 1) {
            btn_salvar_observacao.setVisible(true);
            btn_alterar_observacao.setVisible(true);
        }

    }

}
