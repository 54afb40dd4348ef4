/*
 * Shows one outbound invoice record as a read-only screen, with its line items and its instalments
 * (duplicatas), and offers reprint, a detail report, a QR code link and a history view. The caller
 * runs showAndWait(int). It loads the asaidas row into ASA, then the related lookup rows keyed on
 * ASA's columns, and copies every value into disabled fields before opening the window. The two
 * table refresh lambdas and the handlers all read ASA's cidesaidas at call time, so they depend on
 * showAndWait having loaded ASA first. Each table refresh runs a paged row query and then a
 * separate aggregate query that fills the summary labels under the table.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Emissor;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Col_tmensagens;
import br.com.meldevia.mkcode.models.Mdl_Col_tnaturezaoperacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Overrides the base Controller's init, iniciarComponentes, iniciarBotoes and iniciarTabelas
 * hooks. It adds showAndWait(int), which must load ASA before it delegates to the inherited
 * showAndWait.
 */
public class ConsultaNFSaidaController extends Controller {

    @FXML
    private Tab Tab1;
    @FXML
    private Label tipo_nota;
    @FXML
    private Label forma_pagto;
    @FXML
    private Label tipo;
    @FXML
    private TextField ASA_CCliSaidas;
    @FXML
    private Label ASA_nome_saidas;
    @FXML
    private TextField ASA_CSriSaidas;
    @FXML
    private TextField ASA_CNotSaidas;
    @FXML
    private TextField ASA_CPedSaidas;
    @FXML
    private TextField ASA_CNatSaidas;
    @FXML
    private TextField ASA_C2NotSaidas;
    @FXML
    private TextField ASA_C2SriSaidas;
    @FXML
    private TextField ASA_CEmpSaidas;
    @FXML
    private TextField ASA_i_asa_codigo_tna;
    @FXML
    private Label TNA_CDesNatureza;
    @FXML
    private TextField ASA_CVenSaidas;
    @FXML
    private Label TVE_CNomVendedor;
    @FXML
    private CheckBox ACL_i_acl_tipo_cliente_juridico;
    @FXML
    private TextField ASA_CFpgSaidas;
    @FXML
    private Label TFO_CDesFormaPgto;
    @FXML
    private TextField ASA_CEmiSaidas;
    @FXML
    private MaterialButton btn_formaPagtoVenda;
    @FXML
    private Tab Tab12;
    @FXML
    private TextArea ASA_s_asa_chave_nfe;
    @FXML
    private TextField ASA_s_asa_protocolo_nfe;
    /**
     * Selected when s_asa_status_nf is "E". The three status radios are only display: they are
     * disabled in init and at most one of them is ever selected.
     */
    @FXML
    private RadioButton ASA_s_asa_status_nf_Radio1;
    /**
     * Selected when s_asa_status_nf is "R".
     */
    @FXML
    private RadioButton ASA_s_asa_status_nf_Radio3;
    /**
     * Selected when s_asa_status_nf is "C".
     */
    @FXML
    private RadioButton ASA_s_asa_status_nf_Radio2;
    @FXML
    private Tab Tab4;
    @FXML
    private TextField ASA_CtfreSaidas;
    @FXML
    private TextField ASA_CpliqvolSaidas;
    @FXML
    private TextField ASA_CpbruSaidas;
    @FXML
    private TextField ASA_CvespSaidas;
    @FXML
    private TextField ASA_CvnumSaidas;
    @FXML
    private TextField ASA_CvmarSaidas;
    @FXML
    private TextField ASA_CtraSaidas;
    @FXML
    private Label ATR1_CNomTransportadora;
    @FXML
    private TextField ASA_CvqtdSaidas;
    @FXML
    private Tab Tab3;
    @FXML
    private TextField ASA_d_asa_previsao;
    @FXML
    private TextField ASA_d_asa_conclusao;
    @FXML
    private TextField ASA_d_asa_retirada;
    /**
     * The profitability tab. showAndWait enables it and fills its four fields only when the global
     * parameter i_par_permite_ver_rentabilidade equals 1.
     */
    @FXML
    private Tab Tab7;
    @FXML
    private TextField LOC_n_loc_tot_custo;
    @FXML
    private TextField LOC_n_loc_tot_venda;
    @FXML
    private TextField LOC_n_loc_rentabilidade;
    @FXML
    private TextField LOC_n_loc_perc_rentabil;
    @FXML
    private Tab Tab13;
    @FXML
    private TextField ASA_s_asa_codigo_exportador;
    @FXML
    private TextField ASA_s_asa_uf_desembaraco_adu;
    @FXML
    private TextField ASA_s_asa_local_desembaraco;
    @FXML
    private TextField ASA_d_asa_data_desembaraco;
    @FXML
    private TextField ASA_d_asa_data_di;
    @FXML
    private TextField ASA_s_asa_numero_di;
    @FXML
    private TextField ASA_i_asa_codigo_nfi;
    @FXML
    private TextField ASA_i_asa_codigo_nfs;
    @FXML
    private TextField ASA_n_asa_base_ii;
    @FXML
    private TextField ASA_n_asa_valor_ii;
    @FXML
    private Tab Tab2;
    @FXML
    private TextField ASA_CdtcSaidas;
    @FXML
    private TextField ASA_CHocSaidas;
    @FXML
    private TextField ASA_COpcSaidas;
    @FXML
    private TextField ASA_CUscSaidas;
    @FXML
    private TextField ASA_CdtaSaidas;
    @FXML
    private TextField ASA_ChoaSaidas;
    @FXML
    private TextField ASA_COpaSaidas;
    @FXML
    private TextField ASA_CUsaSaidas;
    @FXML
    private Tab Tab8;
    @FXML
    private TextField ASA_CMerSaidas;
    @FXML
    private TextField ASA_CSerSaidas;
    @FXML
    private TextField ASA_CVbrSaidas;
    @FXML
    private TextField ASA_CEntSaidas;
    @FXML
    private TextField ASA_CDesSaidas;
    @FXML
    private TextField ASA_CAcrSaidas;
    @FXML
    private TextField ASA_CAcesoSaidas;
    @FXML
    private TextField ASA_n_asa_valor_fun_rural;
    @FXML
    private TextField ASA_CValorFrete;
    @FXML
    private Label lb_bc_icms;
    @FXML
    private TextField ASA_CBtrSaidas;
    @FXML
    private Label lb_valor_icms;
    @FXML
    private TextField ASA_CIcmSaidas;
    @FXML
    private TextField ASA_CBisSaidas;
    @FXML
    private TextField ASA_CBimSaidas;
    @FXML
    private Label lb_valor_iss;
    @FXML
    private TextField ASA_CIMPSaidas;
    @FXML
    private Label lb_base_ipi;
    @FXML
    private TextField ASA_CbipSaidas;
    @FXML
    private Label lb_valor_ipi;
    @FXML
    private TextField ASA_CIpiSaidas;
    @FXML
    private Label lb_ASA_CBstSaidas;
    @FXML
    private TextField ASA_CBstSaidas;
    @FXML
    private Label lb_ASA_CVstSaidas;
    @FXML
    private TextField ASA_CVstSaidas;
    @FXML
    private TextField ASA_n_asa_valor_calc_ret_inss;
    @FXML
    private TextField ASA_n_asa_valor_calc_ret_issqn;
    @FXML
    private TextField ASA_n_asa_icms_destaque;
    @FXML
    private TextField ASA_n_asa_st_destaque;
    @FXML
    private TextField ASA_n_asa_valor_red_icms;
    @FXML
    private Label lb_valor_pis;
    @FXML
    private TextField ASA_n_asa_valor_pis;
    @FXML
    private Label lb_valor_cofins;
    @FXML
    private TextField ASA_n_asa_valor_cofins;
    @FXML
    private TextField ASA_n_asa_valor_seguro;
    @FXML
    private Label lb_valor_total;
    @FXML
    private TextField ASA_CTotSaidas;
    @FXML
    private Tab Tab9;
    @FXML
    private TextField ASA_CMsgSaidas;
    @FXML
    private Label TME_CTx1mensagem;
    @FXML
    private TextArea ASA_s_asa_obs_pedido;
    @FXML
    private TextArea ASA_log_permissoes;
    @FXML
    private TextArea ASA_CObsSaidas;
    @FXML
    private Tab Tab11;
    /**
     * Set by atualizarCalculoItens to the COUNT of item rows for this record. It counts all rows
     * of the record, not only the page loaded into tb_itens.
     */
    @FXML
    private LabelValor<Integer> lb_total_itens;
    /**
     * Set by atualizarCalculoItens to the SUM of csaihisotorico for this record, and shown with
     * Formatacao.VALOR.
     */
    @FXML
    private LabelValor<Double> lb_qtde_produtos;
    @FXML
    private CustomTableView<Model> tb_itens;
    /**
     * Bound in init, then removed from the table at the end of init. LOC_Qtde_Lista_Item shows the
     * chosen quantity in its place.
     */
    @FXML
    private TableColumn<Model, String> AHI_CSaiHisotorico;
    /**
     * A computed column. It shows either the entry or the exit quantity of each item, depending on
     * the record's ctessaidas.
     */
    @FXML
    private TableColumn<Model, String> LOC_Qtde_Lista_Item;
    @FXML
    private TableColumn<Model, String> AHI_CEntHistorico;
    @FXML
    private TableColumn<Model, String> AHI_CProHistorico;
    @FXML
    private TableColumn<Model, String> AHI_i_ahi_codigo_tcb;
    @FXML
    private TableColumn<Model, String> AHI_CCfoHistorico;
    @FXML
    private TableColumn<Model, String> AHI_s_ahi_sit_tributaria;
    @FXML
    private TableColumn<Model, String> AHI_i_ahi_csosn;
    @FXML
    private TableColumn<Model, String> AHI_CDesHistorico;
    @FXML
    private TableColumn<Model, String> AHI_CVTOTHistorico;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_valor_desc_item;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_perc_desconto_item;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_valor_desconto_nota;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_perc_desc_nota;
    @FXML
    private TableColumn<Model, String> AHI_CVdesHistorico;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_valor_tot_nota;
    @FXML
    private TableColumn<Model, String> AHI_CVBrHistorico;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_valor_tot_item;
    @FXML
    private TableColumn<Model, String> AHI_CVlqHistorico;
    @FXML
    private TableColumn<Model, String> AHI_CVaRealHistorico;
    @FXML
    private TableColumn<Model, String> AHI_CVipHistorico;
    @FXML
    private TableColumn<Model, String> AHI_CVisHistorico;
    @FXML
    private TableColumn<Model, String> AHI_CVfiHistorico;
    @FXML
    private TableColumn<Model, String> AHI_i_ahi_codigo_ven;
    @FXML
    private TableColumn<Model, String> AHI_dep_historico;
    @FXML
    private TableColumn<Model, String> AHI_i_ahi_cod_produto_cli_acl;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_base_icms;
    @FXML
    private TableColumn<Model, String> AHI_CIcmHistorico;
    @FXML
    private TableColumn<Model, String> AHI_CVicHistorico;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_base_substituicao;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_per_icms_subs;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_per_conv_subst;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_icms_substituicao;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_seguro_item;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_valor_pis;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_aliquota_pis;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_valor_cofins;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_aliquota_cofins;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_valor_red_icms;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_base_ii;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_valor_ii;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_aliquota_ii;
    @FXML
    private TableColumn<Model, String> AHI_CRefPorduto;
    @FXML
    private TableColumn<Model, String> AHI_n_ahi_perc_diferimento;
    @FXML
    private TableColumn<Model, String> AHI_i_ahi_valor_imposto_diferido;
    @FXML
    private TableColumn<Model, String> AHI_s_apr_descricao_grades;
    @FXML
    private Tab Tab10;
    @FXML
    private MaterialButton btn_formaPagtoDuplicata;
    @FXML
    private CustomTableView<Model> tb_duplicatas;
    @FXML
    private TableColumn<Model, String> ASD_CVenDupli;
    @FXML
    private TableColumn<Model, String> ASD_CNprDupli;
    @FXML
    private TableColumn<Model, String> ASD_CVprDupli;
    @FXML
    private TableColumn<Model, String> ASD_CDpaDupli;
    @FXML
    private TableColumn<Model, String> ASD_CVpaDupli;
    @FXML
    private TableColumn<Model, String> ASD_CJurDupli;
    @FXML
    private TableColumn<Model, String> ASD_CcjuDupli;
    @FXML
    private TableColumn<Model, String> ASD_CMulDupli;
    @FXML
    private TableColumn<Model, String> ASD_CCorDupli;
    @FXML
    private TableColumn<Model, String> ASD_CDesDupli;
    @FXML
    private TableColumn<Model, String> ASD_venc_original_dup;
    @FXML
    private TableColumn<Model, String> LOC_s_loc_reparcelamento;
    @FXML
    private TableColumn<Model, String> ASD_CBolDupli;
    @FXML
    private TableColumn<Model, String> ASD_CSpcDupli;
    @FXML
    private TableColumn<Model, String> ASD_CDtSpcDupli;
    @FXML
    private TableColumn<Model, String> ASD_CbaiSpcDupli;
    @FXML
    private TableColumn<Model, String> TTI2_CDescCobranca;
    @FXML
    private TableColumn<Model, String> ASD_CIdeDupli;
    @FXML
    private TableColumn<Model, String> ASD_i_asd_codigo_afat;
    /**
     * Set to the unpaid amount plus the paid amount by atualizarCalculoDuplicatas.
     */
    @FXML
    private LabelValor<Double> lb_valorTotal;
    @FXML
    private LabelValor<Double> lb_pago;
    @FXML
    private LabelValor<Double> lb_juros;
    @FXML
    private LabelValor<Double> lb_vencidos;
    @FXML
    private LabelValor<Double> lb_aVencer;
    @FXML
    private Label label_LOC_VAL_ARECEBER;
    @FXML
    private LabelValor<Double> lb_total;
    @FXML
    private MaterialButton btn_reimpressaoNFiscal;
    /**
     * Hidden in iniciarBotoes. For à vista records showAndWait also disables it, and its handler
     * has no body.
     */
    @FXML
    private MaterialButton btn_reimpressaoBoletoCarne;
    @FXML
    private MaterialButton btn_historico;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private TabPane tabpane_abas;
    @FXML
    private Tab tab_principais;
    @FXML
    private MaterialButton btn_consultarQRCode;
    @FXML
    private MaterialButton btn_impressaoDetalhesNFiscal;

    /**
     * The loaded asaidas row. It is null until showAndWait assigns it. It becomes an empty Model
     * if the select fails or returns no row, and every handler and refresh lambda reads it.
     */
    private Model ASA;
    /**
     * The operation nature row matched on i_asa_codigo_tna. It supplies only the description
     * label.
     */
    private Model TNA;
    /**
     * The client row matched on cclisaidas. Its cpessoa controls whether the legal-entity checkbox
     * is visible, and its flag sets the checkbox's checked state.
     */
    private Model ACL;
    /**
     * The seller row matched on cvensaidas. It supplies the seller name label.
     */
    private Model TVE;
    /**
     * The carrier row. It is assigned both inside selectTransportadora and by its caller, and it
     * is never left null after showAndWait.
     */
    private Model ATR1;
    /**
     * The series row matched on csrisaidas, holding only cserserie. gerenciaFormulario queries
     * tseriesnf again itself for its wider column set.
     */
    private Model TSE;
    /**
     * The message row matched on cmsgsaidas. It supplies the first message text line.
     */
    private Model TME;
    /**
     * The payment form row matched on cfpgsaidas. It supplies the payment description label.
     */
    private Model TFO;
    
    /**
     * Runs before any data is loaded. It binds the table columns, disables every data field so the
     * screen is view-only, attaches formula tooltips, makes key labels bold and removes the two
     * raw quantity columns.
     */
    @Override
    public void init() {
        setTitulo("Consulta Nota Fiscal de Saída");

        CustomTableView.setCol(AHI_CSaiHisotorico, Mdl_Col_ahistorico.csaihisotorico);
        // Saídas e pedidos mostram a quantidade de saída; os demais tipos, a de entrada
        LOC_Qtde_Lista_Item.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            // This lambda reads ASA for every cell, so it requires ASA to be assigned before any
            // item row is rendered. Example: for ctessaidas "E" neither "S" nor "P" matches, so
            // centhistorico is shown. For "S" or "P" csaihisotorico is shown.
            return new SimpleObjectProperty(!ASA.get(Mdl_Col_asaidas.ctessaidas).equals("S") 
                    && !ASA.get(Mdl_Col_asaidas.ctessaidas).equals("P") 
                    ? param.getValue().get(Mdl_Col_ahistorico.centhistorico) 
                    : param.getValue().get(Mdl_Col_ahistorico.csaihisotorico));
        });
        // Columns bound by a hand-written cell factory get the same two property keys by hand.
        // This one is named csaihisotorico even when the cell shows the entry quantity.
        LOC_Qtde_Lista_Item.getProperties().put("PROPERTIE_NOME", "csaihisotorico");
        LOC_Qtde_Lista_Item.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        CustomTableView.setCol(AHI_CEntHistorico, Mdl_Col_ahistorico.centhistorico);
        CustomTableView.setCol(AHI_CProHistorico, Mdl_Col_ahistorico.cprohistorico);
        CustomTableView.setCol(AHI_i_ahi_codigo_tcb, Mdl_Col_ahistorico.i_ahi_codigo_tcb);
        CustomTableView.setCol(AHI_CCfoHistorico, Mdl_Col_ahistorico.ccfohistorico);
        CustomTableView.setCol(AHI_s_ahi_sit_tributaria, Mdl_Col_ahistorico.s_ahi_sit_tributaria);
        CustomTableView.setCol(AHI_i_ahi_csosn, Mdl_Col_ahistorico.i_ahi_csosn);
        CustomTableView.setCol(AHI_CDesHistorico, Mdl_Col_ahistorico.cdeshistorico);
        CustomTableView.setCol(AHI_CVTOTHistorico, Mdl_Col_ahistorico.cvtothistorico);

        CustomTableView.setCol(AHI_n_ahi_valor_desc_item, Mdl_Col_ahistorico.n_ahi_valor_desc_item);
        CustomTableView.setCol(AHI_n_ahi_perc_desconto_item, Mdl_Col_ahistorico.n_ahi_perc_desconto_item);

        CustomTableView.setCol(AHI_n_ahi_valor_desconto_nota, Mdl_Col_ahistorico.n_ahi_valor_desconto_nota);
        CustomTableView.setCol(AHI_n_ahi_perc_desc_nota, Mdl_Col_ahistorico.n_ahi_perc_desc_nota);

        CustomTableView.setCol(AHI_CVdesHistorico, Mdl_Col_ahistorico.cvdeshistorico);
        CustomTableView.setCol(AHI_n_ahi_valor_tot_nota, Mdl_Col_ahistorico.n_ahi_valor_tot_nota);
        CustomTableView.setCol(AHI_CVBrHistorico, Mdl_Col_ahistorico.cvbrhistorico);

        CustomTableView.setCol(AHI_n_ahi_valor_tot_item, Mdl_Col_ahistorico.n_ahi_valor_tot_item);
        CustomTableView.setCol(AHI_CVlqHistorico, Mdl_Col_ahistorico.cvlqhistorico);
        CustomTableView.setCol(AHI_CVaRealHistorico, Mdl_Col_ahistorico.cvarealhistorico);

        CustomTableView.setCol(AHI_CVipHistorico, Mdl_Col_ahistorico.cviphistorico);
        CustomTableView.setCol(AHI_CVisHistorico, Mdl_Col_ahistorico.cvishistorico);
        CustomTableView.setCol(AHI_CVfiHistorico, Mdl_Col_ahistorico.cvfihistorico);

        CustomTableView.setCol(AHI_i_ahi_codigo_ven, Mdl_Col_ahistorico.i_ahi_codigo_ven);
        CustomTableView.setCol(AHI_dep_historico, Mdl_Col_ahistorico.dep_historico);
        CustomTableView.setCol(AHI_i_ahi_cod_produto_cli_acl, Mdl_Col_ahistorico.i_ahi_cod_produto_cli_acl);

        CustomTableView.setCol(AHI_n_ahi_base_icms, Mdl_Col_ahistorico.n_ahi_base_icms);
        CustomTableView.setCol(AHI_CIcmHistorico, Mdl_Col_ahistorico.cicmhistorico);
        CustomTableView.setCol(AHI_CVicHistorico, Mdl_Col_ahistorico.cvichistorico);

        CustomTableView.setCol(AHI_n_ahi_base_substituicao, Mdl_Col_ahistorico.n_ahi_base_substituicao);
        CustomTableView.setCol(AHI_n_ahi_per_icms_subs, Mdl_Col_ahistorico.n_ahi_per_icms_subs);
        CustomTableView.setCol(AHI_n_ahi_per_conv_subst, Mdl_Col_ahistorico.n_ahi_per_conv_subst);
        CustomTableView.setCol(AHI_n_ahi_icms_substituicao, Mdl_Col_ahistorico.n_ahi_icms_substituicao);

        CustomTableView.setCol(AHI_n_ahi_seguro_item, Mdl_Col_ahistorico.n_ahi_seguro_item);

        CustomTableView.setCol(AHI_n_ahi_valor_pis, Mdl_Col_ahistorico.n_ahi_valor_pis);
        CustomTableView.setCol(AHI_n_ahi_aliquota_pis, Mdl_Col_ahistorico.n_ahi_aliquota_pis);

        CustomTableView.setCol(AHI_n_ahi_valor_cofins, Mdl_Col_ahistorico.n_ahi_valor_cofins);
        CustomTableView.setCol(AHI_n_ahi_aliquota_cofins, Mdl_Col_ahistorico.n_ahi_aliquota_cofins);

        CustomTableView.setCol(AHI_n_ahi_valor_red_icms, Mdl_Col_ahistorico.n_ahi_valor_red_icms);

        CustomTableView.setCol(AHI_n_ahi_base_ii, Mdl_Col_ahistorico.n_ahi_base_ii);
        CustomTableView.setCol(AHI_n_ahi_valor_ii, Mdl_Col_ahistorico.n_ahi_valor_ii);
        CustomTableView.setCol(AHI_n_ahi_aliquota_ii, Mdl_Col_ahistorico.n_ahi_aliquota_ii);

        // This column and the grade description column read aprodutos fields. These values exist
        // in the row model only because the item query joins APRODUTOS and copies those columns
        // in.
        CustomTableView.setCol(AHI_CRefPorduto, Mdl_Col_aprodutos.crefporduto);

        CustomTableView.setCol(AHI_n_ahi_perc_diferimento, Mdl_Col_ahistorico.n_ahi_perc_diferimento);
        CustomTableView.setCol(AHI_i_ahi_valor_imposto_diferido, Mdl_Col_ahistorico.i_ahi_valor_imposto_diferido);

        CustomTableView.setCol(AHI_s_apr_descricao_grades, Mdl_Col_aprodutos.s_apr_descricao_grades);

        CustomTableView.setCol(ASD_CVenDupli, Mdl_Col_asduplicatas.cvendupli);
        CustomTableView.setCol(ASD_CNprDupli, Mdl_Col_asduplicatas.cnprdupli);
        CustomTableView.setCol(ASD_CVprDupli, Mdl_Col_asduplicatas.cvprdupli);
        CustomTableView.setCol(ASD_CDpaDupli, Mdl_Col_asduplicatas.cdpadupli);

        // The paid value and the columns below are bound with explicit factories rather than
        // setCol. Each one wraps the raw model value in a SimpleObjectProperty and records its
        // name and type under the property keys.
        ASD_CVpaDupli.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.cvpadupli));
        });
        ASD_CVpaDupli.getProperties().put("PROPERTIE_NOME", "cvpadupli");
        ASD_CVpaDupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_CJurDupli.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.cjurdupli));
        });
        ASD_CJurDupli.getProperties().put("PROPERTIE_NOME", "cjurdupli");
        ASD_CJurDupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_CcjuDupli.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.ccjudupli));
        });
        ASD_CcjuDupli.getProperties().put("PROPERTIE_NOME", "ccjudupli");
        ASD_CcjuDupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_CMulDupli.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.cmuldupli));
        });
        ASD_CMulDupli.getProperties().put("PROPERTIE_NOME", "cmuldupli");
        ASD_CMulDupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_CCorDupli.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.ccordupli));
        });
        ASD_CCorDupli.getProperties().put("PROPERTIE_NOME", "ccordupli");
        ASD_CCorDupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_CDesDupli.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.cdesdupli));
        });
        ASD_CDesDupli.getProperties().put("PROPERTIE_NOME", "cdesdupli");
        ASD_CDesDupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_venc_original_dup.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            // The original due date is passed through Formatacao.formataModel, so it is shown
            // formatted rather than as the raw stored string.
            return new SimpleObjectProperty(Formatacao.formataModel(param.getValue(), Mdl_Col_asduplicatas.venc_original_dup));
        });
        ASD_venc_original_dup.getProperties().put("PROPERTIE_NOME", "venc_original_dup");
        ASD_venc_original_dup.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        LOC_s_loc_reparcelamento.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            // Shows "Não" only when i_asd_repacelamento is 0. Any other integer, for example 1 or
            // 2, is shown as "Sim".
            return new SimpleObjectProperty(param.getValue().getInteger(Mdl_Col_asduplicatas.i_asd_repacelamento) == 0 ? "Não" : "Sim");
        });
        LOC_s_loc_reparcelamento.getProperties().put("PROPERTIE_NOME", "venc_original_dup");
        LOC_s_loc_reparcelamento.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_CBolDupli.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.cboldupli));
        });
        ASD_CBolDupli.getProperties().put("PROPERTIE_NOME", "cboldupli");
        ASD_CBolDupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        CustomTableView.setCol(ASD_CSpcDupli, Mdl_Col_asduplicatas.cspcdupli);
        CustomTableView.setCol(ASD_CDtSpcDupli, Mdl_Col_asduplicatas.cdtspcdupli);
        CustomTableView.setCol(ASD_CbaiSpcDupli, Mdl_Col_asduplicatas.cbaispcdupli);

        TTI2_CDescCobranca.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            // Reads cdesccobranca, which comes from the LEFT OUTER JOIN with TTIPCOBRANCA in
            // atualizarTabelaDuplicata. An instalment without a matching charge type row gets a
            // SQL NULL there.
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_ttipcobranca.cdesccobranca));
        });
        TTI2_CDescCobranca.getProperties().put("PROPERTIE_NOME", "cdesccobranca");
        TTI2_CDescCobranca.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_CIdeDupli.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.cidedupli));
        });
        ASD_CIdeDupli.getProperties().put("PROPERTIE_NOME", "cidedupli");
        ASD_CIdeDupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        ASD_i_asd_codigo_afat.setCellValueFactory((CellDataFeatures<Model, String> param) -> {
            return new SimpleObjectProperty(param.getValue().get(Mdl_Col_asduplicatas.i_asd_codigo_afat));
        });
        ASD_i_asd_codigo_afat.getProperties().put("PROPERTIE_NOME", "i_asd_codigo_afat");
        ASD_i_asd_codigo_afat.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        // Every value field is disabled because the screen only consults. Nothing on it writes
        // back to the database.
        ASA_CCliSaidas.setDisable(true);
        ASA_CSriSaidas.setDisable(true);
        ASA_CNotSaidas.setDisable(true);
        ASA_CPedSaidas.setDisable(true);
        ASA_CNatSaidas.setDisable(true);
        ASA_C2NotSaidas.setDisable(true);
        ASA_C2SriSaidas.setDisable(true);
        ASA_CEmpSaidas.setDisable(true);
        ASA_i_asa_codigo_tna.setDisable(true);
        ASA_CVenSaidas.setDisable(true);
        ACL_i_acl_tipo_cliente_juridico.setDisable(true);
        ASA_CFpgSaidas.setDisable(true);
        ASA_CEmiSaidas.setDisable(true);

        // The text areas are made non-editable instead of disabled. JavaFX still lets the user
        // scroll and select text in a non-editable TextArea, but not in a disabled one.
        ASA_s_asa_chave_nfe.setEditable(false);
        ASA_s_asa_protocolo_nfe.setDisable(true);

        ASA_s_asa_status_nf_Radio1.setDisable(true);
        ASA_s_asa_status_nf_Radio3.setDisable(true);
        ASA_s_asa_status_nf_Radio2.setDisable(true);

        ASA_CtfreSaidas.setDisable(true);
        ASA_CpliqvolSaidas.setDisable(true);
        ASA_CpbruSaidas.setDisable(true);
        ASA_CvespSaidas.setDisable(true);
        ASA_CvnumSaidas.setDisable(true);
        ASA_CvmarSaidas.setDisable(true);
        ASA_CtraSaidas.setDisable(true);
        ASA_CvqtdSaidas.setDisable(true);

        ASA_d_asa_previsao.setDisable(true);
        ASA_d_asa_conclusao.setDisable(true);
        ASA_d_asa_retirada.setDisable(true);

        LOC_n_loc_tot_custo.setDisable(true);
        LOC_n_loc_tot_venda.setDisable(true);
        LOC_n_loc_rentabilidade.setDisable(true);
        LOC_n_loc_perc_rentabil.setDisable(true);

        ASA_s_asa_codigo_exportador.setDisable(true);
        ASA_s_asa_uf_desembaraco_adu.setDisable(true);
        ASA_s_asa_local_desembaraco.setDisable(true);
        ASA_d_asa_data_desembaraco.setDisable(true);
        ASA_d_asa_data_di.setDisable(true);
        ASA_s_asa_numero_di.setDisable(true);
        ASA_i_asa_codigo_nfi.setDisable(true);
        ASA_i_asa_codigo_nfs.setDisable(true);
        ASA_n_asa_base_ii.setDisable(true);
        ASA_n_asa_valor_ii.setDisable(true);

        ASA_CdtcSaidas.setDisable(true);
        ASA_CHocSaidas.setDisable(true);
        ASA_COpcSaidas.setDisable(true);
        ASA_CUscSaidas.setDisable(true);

        ASA_CdtaSaidas.setDisable(true);
        ASA_ChoaSaidas.setDisable(true);
        ASA_COpaSaidas.setDisable(true);
        ASA_CUsaSaidas.setDisable(true);

        ASA_CMerSaidas.setDisable(true);
        ASA_CSerSaidas.setDisable(true);
        ASA_CVbrSaidas.setDisable(true);
        ASA_CEntSaidas.setDisable(true);
        ASA_CDesSaidas.setDisable(true);
        ASA_CAcrSaidas.setDisable(true);
        ASA_CAcesoSaidas.setDisable(true);
        ASA_n_asa_valor_fun_rural.setDisable(true);
        ASA_CValorFrete.setDisable(true);
        ASA_CBtrSaidas.setDisable(true);
        ASA_CIcmSaidas.setDisable(true);
        ASA_CBisSaidas.setDisable(true);
        ASA_CBimSaidas.setDisable(true);
        ASA_CIMPSaidas.setDisable(true);
        ASA_CbipSaidas.setDisable(true);
        ASA_CIpiSaidas.setDisable(true);
        ASA_CBstSaidas.setDisable(true);
        ASA_CVstSaidas.setDisable(true);
        ASA_n_asa_valor_calc_ret_inss.setDisable(true);
        ASA_n_asa_valor_calc_ret_issqn.setDisable(true);
        ASA_n_asa_icms_destaque.setDisable(true);
        ASA_n_asa_st_destaque.setDisable(true);
        ASA_n_asa_valor_red_icms.setDisable(true);
        ASA_n_asa_valor_pis.setDisable(true);
        ASA_n_asa_valor_cofins.setDisable(true);
        ASA_n_asa_valor_seguro.setDisable(true);

        ASA_CTotSaidas.setDisable(true);
        ASA_CMsgSaidas.setDisable(true);
        ASA_s_asa_obs_pedido.setEditable(false);
        ASA_log_permissoes.setEditable(false);
        ASA_CObsSaidas.setEditable(false);

        // The tooltips only describe how the stored totals were calculated elsewhere. Nothing here
        // recomputes them. Each tooltip is attached to both the label and its field.
        Utilitarios.setTooltip("IPI = (Valor líquido da venda * Percentual de IPI)/100",
                lb_valor_ipi, ASA_CIpiSaidas);
        Utilitarios.setTooltip("BASE IPI = Valor Produtos + Acréscimo Financeiro + Despesas Acessórias  + Valor Seguro", 
                lb_base_ipi, ASA_CbipSaidas);
        Utilitarios.setTooltip("PIS = (Valor líquido da venda * Percentual de PIS)/100", 
                lb_valor_pis, ASA_n_asa_valor_pis);
        Utilitarios.setTooltip("COFINS = (Valor líquido da venda * Percentual de COFINS)/100", 
                lb_valor_cofins, ASA_n_asa_valor_cofins);
        Utilitarios.setTooltip("BC ICMS = Valor líquido da venda + Valor IPI", 
                lb_bc_icms, ASA_CBtrSaidas);
        Utilitarios.setTooltip("Valor ICMS = (BC ICMS * Alíquota ICMS)/100", 
                lb_valor_icms, ASA_CIcmSaidas);
        Utilitarios.setTooltip("Valor ISS = (Valor Produtos * Percentual de ISS) /100", 
                lb_valor_iss, ASA_CIMPSaidas);
        Utilitarios.setTooltip("Valor Total = (Valor Produtos + Acréscimo Financeiro + Despesas Acessórias + Seguro + Frete + Valor IPI + Valor Sub. Trib. - Desconto)", 
                lb_valor_total, ASA_CTotSaidas);
        Utilitarios.setTooltip("BASE ST = (Valor Líquido da Venda + Valor IPI) + (((Valor Líquido da Venda + Valor IPI) * Perc. MVA) / 100)\n" +
                "BASE ST Redução = BASE ST - ((BSE ST * Perc. Red. ICMS ST) /100)", 
                lb_ASA_CBstSaidas, ASA_CBstSaidas);
        Utilitarios.setTooltip("Valor BASE ST = (( BASE ST * Alíquota ICMS) /100) - Valor ICMS", 
                lb_ASA_CVstSaidas, ASA_CVstSaidas);

        // Appends to the existing inline style so that any style already set on the node in FXML
        // is kept.
        ASA_nome_saidas.setStyle(ASA_nome_saidas.getStyle() + "-fx-font-weight: bold; ");
        TNA_CDesNatureza.setStyle(TNA_CDesNatureza.getStyle() + "-fx-font-weight: bold; ");
        TVE_CNomVendedor.setStyle(TVE_CNomVendedor.getStyle() + "-fx-font-weight: bold; ");
        TFO_CDesFormaPgto.setStyle(TFO_CDesFormaPgto.getStyle() + "-fx-font-weight: bold; ");

        label_LOC_VAL_ARECEBER.setStyle(label_LOC_VAL_ARECEBER.getStyle() + "-fx-font-weight: bold; ");
        lb_total.setStyle(lb_total.getStyle() + "-fx-font-weight: bold; ");

        // getTableView() only works because FXML has already placed these columns in a table.
        // After removal their setCol bindings stay on the detached columns.
        AHI_CSaiHisotorico.getTableView().getColumns().remove(AHI_CSaiHisotorico);
        AHI_CEntHistorico.getTableView().getColumns().remove(AHI_CEntHistorico);
    }

    /**
     * Loads the record with id IDE, then each lookup keyed on ASA's columns, fills every field and
     * label, and then blocks in the inherited showAndWait. ASA must be loaded first, because every
     * later query reads its values.
     */
    public void showAndWait(int IDE) {
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.asaidas);
            // Filters on cidesaidas equal to IDE, so at most the first matching row is used
            // through get(0).
            select.addWhere(null, Mdl_Col_asaidas.cidesaidas, Tipo_Operacao.IGUAL, IDE);
            // Only the listed columns are loaded into ASA. Any ASA.get used later on this screen
            // must name one of them.
            ASA = select.select(
                    Mdl_Col_asaidas.cidesaidas,
                    Mdl_Col_asaidas.caviaprsaidas,
                    Mdl_Col_asaidas.ctessaidas,
                    Mdl_Col_asaidas.cemisaidas,
                    Mdl_Col_asaidas.cempsaidas,
                    Mdl_Col_asaidas.cpedsaidas,
                    Mdl_Col_asaidas.cnatsaidas,
                    Mdl_Col_asaidas.cnotsaidas,
                    Mdl_Col_asaidas.c2notsaidas,
                    Mdl_Col_asaidas.c2srisaidas,
                    Mdl_Col_asaidas.csrisaidas,
                    Mdl_Col_asaidas.cclisaidas,
                    Mdl_Col_asaidas.cmersaidas,
                    Mdl_Col_asaidas.csersaidas,
                    Mdl_Col_asaidas.cvbrsaidas,
                    Mdl_Col_asaidas.cacrsaidas,
                    Mdl_Col_asaidas.ctotsaidas,
                    Mdl_Col_asaidas.cdessaidas,
                    Mdl_Col_asaidas.centsaidas,
                    Mdl_Col_asaidas.cvensaidas,
                    Mdl_Col_asaidas.cbtrsaidas,
                    Mdl_Col_asaidas.cicmsaidas,
                    Mdl_Col_asaidas.cbissaidas,
                    Mdl_Col_asaidas.cbimsaidas,
                    Mdl_Col_asaidas.cimpsaidas,
                    Mdl_Col_asaidas.cbstsaidas,
                    Mdl_Col_asaidas.cvstsaidas,
                    Mdl_Col_asaidas.cbipsaidas,
                    Mdl_Col_asaidas.cipisaidas,
                    Mdl_Col_asaidas.ctrasaidas,
                    Mdl_Col_asaidas.cmsgsaidas,
                    Mdl_Col_asaidas.cfpgsaidas,
                    Mdl_Col_asaidas.copcsaidas,
                    Mdl_Col_asaidas.cuscsaidas,
                    Mdl_Col_asaidas.chocsaidas,
                    Mdl_Col_asaidas.cdtcsaidas,
                    Mdl_Col_asaidas.copasaidas,
                    Mdl_Col_asaidas.cusasaidas,
                    Mdl_Col_asaidas.choasaidas,
                    Mdl_Col_asaidas.cdtasaidas,
                    Mdl_Col_asaidas.ccussaidas,
                    Mdl_Col_asaidas.cacesosaidas,
                    Mdl_Col_asaidas.cvalorfrete,
                    Mdl_Col_asaidas.cpliqvolsaidas,
                    Mdl_Col_asaidas.cpbrusaidas,
                    Mdl_Col_asaidas.cvqtdsaidas,
                    Mdl_Col_asaidas.cvespsaidas,
                    Mdl_Col_asaidas.cvmarsaidas,
                    Mdl_Col_asaidas.cvnumsaidas,
                    Mdl_Col_asaidas.ctfresaidas,
                    Mdl_Col_asaidas.cobssaidas,
                    Mdl_Col_asaidas.log_permissoes,
                    Mdl_Col_asaidas.nome_saidas,
                    Mdl_Col_asaidas.d_asa_previsao,
                    Mdl_Col_asaidas.d_asa_conclusao,
                    Mdl_Col_asaidas.d_asa_retirada,
                    Mdl_Col_asaidas.s_asa_obs_pedido,
                    Mdl_Col_asaidas.n_asa_despesas_produtos,
                    Mdl_Col_asaidas.n_asa_valor_fun_rural,
                    Mdl_Col_asaidas.i_asa_ccf,
                    Mdl_Col_asaidas.n_asa_valor_calc_ret_inss,
                    Mdl_Col_asaidas.n_asa_valor_calc_ret_issqn,
                    Mdl_Col_asaidas.n_asa_valor_pis,
                    Mdl_Col_asaidas.n_asa_valor_cofins,
                    Mdl_Col_asaidas.s_asa_chave_nfe,
                    Mdl_Col_asaidas.i_asa_codigo_tna,
                    Mdl_Col_asaidas.n_asa_icms_destaque,
                    Mdl_Col_asaidas.n_asa_st_destaque,
                    Mdl_Col_asaidas.s_asa_protocolo_nfe,
                    Mdl_Col_asaidas.s_asa_status_nf,
                    Mdl_Col_asaidas.i_asa_codigo_nfs,
                    Mdl_Col_asaidas.i_asa_codigo_nfi,
                    Mdl_Col_asaidas.s_asa_numero_di,
                    Mdl_Col_asaidas.d_asa_data_di,
                    Mdl_Col_asaidas.d_asa_data_desembaraco,
                    Mdl_Col_asaidas.s_asa_tipo_venda,
                    Mdl_Col_asaidas.n_asa_valor_seguro,
                    Mdl_Col_asaidas.s_asa_local_desembaraco,
                    Mdl_Col_asaidas.s_asa_uf_desembaraco_adu,
                    Mdl_Col_asaidas.s_asa_codigo_exportador,
                    Mdl_Col_asaidas.n_asa_valor_red_icms,
                    Mdl_Col_asaidas.n_asa_base_ii,
                    Mdl_Col_asaidas.n_asa_valor_ii,
                    Mdl_Col_asaidas.i_asa_url_code_nfce,
                    Mdl_Col_asaidas.i_asa_contigencia
            ).get(0);
        } catch (Exception ex) {
            // Any exception lands here, including IndexOutOfBoundsException from get(0) on an
            // empty result. The screen then opens with an empty model instead of failing.
            ASA = new Model(Mdl_Tables.asaidas);
        }

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.tnaturezaoperacao);
            // Each lookup below follows the same pattern: filter on a code taken from ASA, take
            // the first row, and fall back to an empty Model of that table if anything throws.
            select.addWhere(null, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao, Tipo_Operacao.IGUAL, ASA.getInteger(Mdl_Col_asaidas.i_asa_codigo_tna));
            TNA = select.select(
                    Mdl_Col_tnaturezaoperacao.cdesnatureza,
                    Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao
            ).get(0);
        } catch (Exception ex) {
            TNA = new Model(Mdl_Tables.tnaturezaoperacao);
        }

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.aclientes);
            // Selects cpessoa and the legal-entity flag. These two values drive the checkbox's
            // visibility and its checked state further down.
            select.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.IGUAL, ASA.getInteger(Mdl_Col_asaidas.cclisaidas));
            ACL = select.select(
                    Mdl_Col_aclientes.ccodigo,
                    Mdl_Col_aclientes.cpessoa,
                    Mdl_Col_aclientes.i_acl_tipo_cliente_juridico
            ).get(0);
        } catch (Exception ex) {
            ACL = new Model(Mdl_Tables.aclientes);
        }

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.tvendedores);
            select.addWhere(null, Mdl_Col_tvendedores.ccodvendedor, Tipo_Operacao.IGUAL, ASA.getInteger(Mdl_Col_asaidas.cvensaidas));
            TVE = select.select(
                    Mdl_Col_tvendedores.ccodvendedor,
                    Mdl_Col_tvendedores.cnomvendedor
            ).get(0);
        } catch (Exception ex) {
            TVE = new Model(Mdl_Tables.tvendedores);
        }

        // Carrier lookup is delegated so that codes of zero or less skip the query entirely. The
        // helper also assigns ATR1 itself.
        ATR1 = selectTransportadora(ASA.getInteger(Mdl_Col_asaidas.ctrasaidas));

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.tseriesnf);
            select.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, ASA.getInteger(Mdl_Col_asaidas.csrisaidas));
            TSE = select.select(
                    Mdl_Col_tseriesnf.cserserie
            ).get(0);
        } catch (Exception ex) {
            TSE = new Model(Mdl_Tables.tseriesnf);
        }

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.tmensagens);
            select.addWhere(null, Mdl_Col_tmensagens.ccodmensagem, Tipo_Operacao.IGUAL, ASA.getInteger(Mdl_Col_asaidas.cmsgsaidas));
            TME = select.select(
                    Mdl_Col_tmensagens.ccodmensagem,
                    Mdl_Col_tmensagens.ctx1mensagem
            ).get(0);
        } catch (Exception ex) {
            TME = new Model(Mdl_Tables.tmensagens);
        }

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.tformapagto);
            select.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, ASA.getInteger(Mdl_Col_asaidas.cfpgsaidas));
            TFO = select.select(
                    Mdl_Col_tformapagto.ccodformapgto,
                    Mdl_Col_tformapagto.cdesformapgto
            ).get(0);
        } catch (Exception ex) {
            TFO = new Model(Mdl_Tables.tformapagto);
        }

        // From here on the loaded models are copied into the disabled controls. Most values go in
        // as raw strings, and date and time columns go through Formatacao.formataModel.
        ASA_CCliSaidas.setText(ASA.get(Mdl_Col_asaidas.cclisaidas));
        ASA_nome_saidas.setText(ASA.get(Mdl_Col_asaidas.nome_saidas));
        ASA_CSriSaidas.setText(ASA.get(Mdl_Col_asaidas.csrisaidas));
        ASA_CNotSaidas.setText(ASA.get(Mdl_Col_asaidas.cnotsaidas));
        ASA_CPedSaidas.setText(ASA.get(Mdl_Col_asaidas.cpedsaidas));
        ASA_CNatSaidas.setText(ASA.get(Mdl_Col_asaidas.cnatsaidas));
        ASA_C2NotSaidas.setText(ASA.get(Mdl_Col_asaidas.c2notsaidas));
        ASA_C2SriSaidas.setText(ASA.get(Mdl_Col_asaidas.c2srisaidas));
        ASA_CEmpSaidas.setText(ASA.get(Mdl_Col_asaidas.cempsaidas));
        ASA_i_asa_codigo_tna.setText(ASA.get(Mdl_Col_asaidas.i_asa_codigo_tna));
        TNA_CDesNatureza.setText(TNA.get(Mdl_Col_tnaturezaoperacao.cdesnatureza));
        ASA_CVenSaidas.setText(ASA.get(Mdl_Col_asaidas.cvensaidas));
        TVE_CNomVendedor.setText(TVE.get(Mdl_Col_tvendedores.cnomvendedor));
        // The checkbox state comes from the client flag even when the checkbox is later hidden
        // because cpessoa is not "J".
        ACL_i_acl_tipo_cliente_juridico.setSelected(ACL.getBoolean(Mdl_Col_aclientes.i_acl_tipo_cliente_juridico));
        ASA_CFpgSaidas.setText(ASA.get(Mdl_Col_asaidas.cfpgsaidas));
        TFO_CDesFormaPgto.setText(TFO.get(Mdl_Col_tformapagto.cdesformapgto));
        ASA_CEmiSaidas.setText(Formatacao.formataModel(ASA, Mdl_Col_asaidas.cemisaidas));
        ASA_s_asa_chave_nfe.setText(ASA.get(Mdl_Col_asaidas.s_asa_chave_nfe));
        ASA_s_asa_protocolo_nfe.setText(ASA.get(Mdl_Col_asaidas.s_asa_protocolo_nfe));

        // Any status other than "E", "R" or "C" leaves all three radios unselected.
        switch (ASA.get(Mdl_Col_asaidas.s_asa_status_nf)) {
            case "E":
                ASA_s_asa_status_nf_Radio1.setSelected(true);
                break;
            case "R":
                ASA_s_asa_status_nf_Radio3.setSelected(true);
                break;
            case "C":
                ASA_s_asa_status_nf_Radio2.setSelected(true);
                break;
        }

        ASA_CtfreSaidas.setText(ASA.get(Mdl_Col_asaidas.ctfresaidas));
        ASA_CpliqvolSaidas.setText(ASA.get(Mdl_Col_asaidas.cpliqvolsaidas));
        ASA_CpbruSaidas.setText(ASA.get(Mdl_Col_asaidas.cpbrusaidas));
        ASA_CvespSaidas.setText(ASA.get(Mdl_Col_asaidas.cvespsaidas));
        ASA_CvnumSaidas.setText(ASA.get(Mdl_Col_asaidas.cvnumsaidas));
        ASA_CvmarSaidas.setText(ASA.get(Mdl_Col_asaidas.cvmarsaidas));
        ASA_CtraSaidas.setText(ASA.get(Mdl_Col_asaidas.ctrasaidas));
        ATR1_CNomTransportadora.setText(ATR1.get(Mdl_Col_atransportadora.cnomtransportadora));
        ASA_CvqtdSaidas.setText(ASA.get(Mdl_Col_asaidas.cvqtdsaidas));

        ASA_d_asa_previsao.setText(ASA.get(Mdl_Col_asaidas.d_asa_previsao));
        ASA_d_asa_conclusao.setText(ASA.get(Mdl_Col_asaidas.d_asa_conclusao));
        ASA_d_asa_retirada.setText(ASA.get(Mdl_Col_asaidas.d_asa_retirada));

        ASA_s_asa_codigo_exportador.setText(ASA.get(Mdl_Col_asaidas.s_asa_codigo_exportador));
        ASA_s_asa_uf_desembaraco_adu.setText(ASA.get(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu));
        ASA_s_asa_local_desembaraco.setText(ASA.get(Mdl_Col_asaidas.s_asa_local_desembaraco));
        ASA_d_asa_data_desembaraco.setText(ASA.get(Mdl_Col_asaidas.d_asa_data_desembaraco));
        ASA_d_asa_data_di.setText(ASA.get(Mdl_Col_asaidas.d_asa_data_di));
        ASA_s_asa_numero_di.setText(ASA.get(Mdl_Col_asaidas.s_asa_numero_di));
        ASA_i_asa_codigo_nfi.setText(ASA.get(Mdl_Col_asaidas.i_asa_codigo_nfi));
        ASA_i_asa_codigo_nfs.setText(ASA.get(Mdl_Col_asaidas.i_asa_codigo_nfs));
        ASA_n_asa_base_ii.setText(ASA.get(Mdl_Col_asaidas.n_asa_base_ii));
        ASA_n_asa_valor_ii.setText(ASA.get(Mdl_Col_asaidas.n_asa_valor_ii));

        ASA_CdtcSaidas.setText(Formatacao.formataModel(ASA, Mdl_Col_asaidas.cdtcsaidas));
        ASA_CHocSaidas.setText(Formatacao.formataModel(ASA, Mdl_Col_asaidas.chocsaidas));
        ASA_COpcSaidas.setText(ASA.get(Mdl_Col_asaidas.copcsaidas));
        ASA_CUscSaidas.setText(ASA.get(Mdl_Col_asaidas.cuscsaidas));

        ASA_CdtaSaidas.setText(Formatacao.formataModel(ASA, Mdl_Col_asaidas.cdtasaidas));
        ASA_ChoaSaidas.setText(Formatacao.formataModel(ASA, Mdl_Col_asaidas.choasaidas));
        ASA_COpaSaidas.setText(ASA.get(Mdl_Col_asaidas.copasaidas));
        ASA_CUsaSaidas.setText(ASA.get(Mdl_Col_asaidas.cusasaidas));

        ASA_CMerSaidas.setText(ASA.get(Mdl_Col_asaidas.cmersaidas));
        ASA_CSerSaidas.setText(ASA.get(Mdl_Col_asaidas.csersaidas));
        ASA_CVbrSaidas.setText(ASA.get(Mdl_Col_asaidas.cvbrsaidas));
        ASA_CEntSaidas.setText(ASA.get(Mdl_Col_asaidas.centsaidas));
        ASA_CDesSaidas.setText(ASA.get(Mdl_Col_asaidas.cdessaidas));
        ASA_CAcrSaidas.setText(ASA.get(Mdl_Col_asaidas.cacrsaidas));
        ASA_CAcesoSaidas.setText(ASA.get(Mdl_Col_asaidas.cacesosaidas));
        ASA_n_asa_valor_fun_rural.setText(ASA.get(Mdl_Col_asaidas.n_asa_valor_fun_rural));
        ASA_CValorFrete.setText(ASA.get(Mdl_Col_asaidas.cvalorfrete));
        ASA_CBtrSaidas.setText(ASA.get(Mdl_Col_asaidas.cbtrsaidas));
        ASA_CIcmSaidas.setText(ASA.get(Mdl_Col_asaidas.cicmsaidas));
        ASA_CBisSaidas.setText(ASA.get(Mdl_Col_asaidas.cbissaidas));
        ASA_CBimSaidas.setText(ASA.get(Mdl_Col_asaidas.cbimsaidas));
        ASA_CIMPSaidas.setText(ASA.get(Mdl_Col_asaidas.cimpsaidas));
        ASA_CbipSaidas.setText(ASA.get(Mdl_Col_asaidas.cbipsaidas));
        ASA_CIpiSaidas.setText(ASA.get(Mdl_Col_asaidas.cipisaidas));
        ASA_CBstSaidas.setText(ASA.get(Mdl_Col_asaidas.cbstsaidas));
        ASA_CVstSaidas.setText(ASA.get(Mdl_Col_asaidas.cvstsaidas));
        ASA_n_asa_valor_calc_ret_inss.setText(ASA.get(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss));
        ASA_n_asa_valor_calc_ret_issqn.setText(ASA.get(Mdl_Col_asaidas.n_asa_valor_calc_ret_issqn));
        ASA_n_asa_icms_destaque.setText(ASA.get(Mdl_Col_asaidas.n_asa_icms_destaque));
        ASA_n_asa_st_destaque.setText(ASA.get(Mdl_Col_asaidas.n_asa_st_destaque));
        ASA_n_asa_valor_red_icms.setText(ASA.get(Mdl_Col_asaidas.n_asa_valor_red_icms));
        ASA_n_asa_valor_pis.setText(ASA.get(Mdl_Col_asaidas.n_asa_valor_pis));
        ASA_n_asa_valor_cofins.setText(ASA.get(Mdl_Col_asaidas.n_asa_valor_cofins));
        ASA_n_asa_valor_seguro.setText(ASA.get(Mdl_Col_asaidas.n_asa_valor_seguro));

        ASA_CTotSaidas.setText(ASA.get(Mdl_Col_asaidas.ctotsaidas));
        ASA_CMsgSaidas.setText(ASA.get(Mdl_Col_asaidas.cmsgsaidas));
        TME_CTx1mensagem.setText(TME.get(Mdl_Col_tmensagens.ctx1mensagem));
        ASA_s_asa_obs_pedido.setText(ASA.get(Mdl_Col_asaidas.s_asa_obs_pedido));
        ASA_log_permissoes.setText(ASA.get(Mdl_Col_asaidas.log_permissoes));
        ASA_CObsSaidas.setText(ASA.get(Mdl_Col_asaidas.cobssaidas));

        // A caviaprsaidas of "V" labels the sale "AVISTA" and disables the boleto reprint button.
        // Every other value, not only "P", is labelled "APRAZO".
        if (ASA.get(Mdl_Col_asaidas.caviaprsaidas).equals("V")) {
            btn_reimpressaoBoletoCarne.setDisable(true);
            forma_pagto.setText("AVISTA");
        } else {
            forma_pagto.setText("APRAZO");
        }

        // Only "S", "E" and "P" change the label. Any other type leaves tipo_nota with whatever
        // text it already has.
        switch (ASA.get(Mdl_Col_asaidas.ctessaidas)) {
            case "S":
                tipo_nota.setText("SAÍDA");
                break;
            case "E":
                tipo_nota.setText("ENTRADA");
                break;
            case "P":
                tipo_nota.setText("PEDIDO");
                break;
        }

        // The legal-entity checkbox is visible only when the client's cpessoa is exactly "J".
        if (ACL.get(Mdl_Col_aclientes.cpessoa).equals("J")) {
            ACL_i_acl_tipo_cliente_juridico.setVisible(true);
        } else {
            ACL_i_acl_tipo_cliente_juridico.setVisible(false);
        }

        // When the parameter is not 1, the tab keeps its FXML state and its fields stay empty.
        if (Globais.getInteger(Glo.i_par_permite_ver_rentabilidade) == 1) {
            Tab7.setDisable(false);

            double n_loc_perc_rentabil = 0;
            double n_loc_tot_custo = ASA.getDouble(Mdl_Col_asaidas.ccussaidas);
            double n_loc_tot_venda = ASA.getDouble(Mdl_Col_asaidas.ctotsaidas);
            double n_loc_rentabilidade = n_loc_tot_venda - n_loc_tot_custo;

            // The percentage is markup over cost. Example: cost 80 and sale 100 give a profit of
            // 20 and (100/80 − 1)·100 = 25. A cost or sale of zero or less leaves the percentage
            // at 0 at this step.
            if (n_loc_tot_custo > 0 && n_loc_tot_venda > 0) {
                n_loc_perc_rentabil = (n_loc_tot_venda / n_loc_tot_custo - 1) * 100;
            }
            // A profit equal to the sale happens when cost is 0. The percentage is then forced to
            // 100. Example: cost 0 and sale 50 give a profit of 50, so 100%. Cost 0 and sale 0
            // also give 100.
            if (n_loc_tot_venda == n_loc_rentabilidade) {
                n_loc_perc_rentabil = 100;
            }
            LOC_n_loc_tot_custo.setText(Formatacao.REAIS.formata(n_loc_tot_custo));
            LOC_n_loc_tot_venda.setText(Formatacao.REAIS.formata(n_loc_tot_venda));
            LOC_n_loc_rentabilidade.setText(Formatacao.REAIS.formata(n_loc_rentabilidade));
            // The percentage goes through the REAIS formatter, the same one used for the three
            // money fields.
            LOC_n_loc_perc_rentabil.setText(Formatacao.REAIS.formata(n_loc_perc_rentabil));
        }

        // Only "N", "E" and "I" set the sale kind label. Other values leave it unchanged.
        if (ASA.get(Mdl_Col_asaidas.s_asa_tipo_venda).equals("N")) {
            tipo.setText("NACIONAL");
        } else if (ASA.get(Mdl_Col_asaidas.s_asa_tipo_venda).equals("E")) {
            tipo.setText("EXPORTAÇÃO");
        } else if (ASA.get(Mdl_Col_asaidas.s_asa_tipo_venda).equals("I")) {
            tipo.setText("IMPORTAÇÃO");
        }
        // Called only after every field is filled. This is the call that blocks until the window
        // closes.
        super.showAndWait();
    }

    /**
     * Sets only display formats. Quantities use VALOR, and all money summary labels use REAIS.
     */
    @Override
    protected void iniciarComponentes() {
        lb_qtde_produtos.setFormatacao(Formatacao.VALOR);

        lb_valorTotal.setFormatacao(Formatacao.REAIS);
        lb_pago.setFormatacao(Formatacao.REAIS);
        lb_juros.setFormatacao(Formatacao.REAIS);
        lb_vencidos.setFormatacao(Formatacao.REAIS);
        lb_aVencer.setFormatacao(Formatacao.REAIS);
        lb_total.setFormatacao(Formatacao.REAIS);
    }

    /**
     * Binds each button to its handler and keyboard shortcuts: F2 reprint, F3 boleto, F6 history,
     * and F12 or Escape to close.
     */
    @Override
    protected void iniciarBotoes() {
        addButton(btn_formaPagtoVenda, () -> handleFormaPagtoVenda());
        addButton(btn_formaPagtoDuplicata, () -> handleFormaPagtoDuplicata());
        addButton(btn_impressaoDetalhesNFiscal, () -> handleImpressaoDetalhesNFiscal());
        addButton(btn_consultarQRCode, () -> handleConsultarQRCode());
        addButton(btn_reimpressaoNFiscal, () -> handleReimpressaoNFiscal(), KeyCode.F2);
        addButton(btn_reimpressaoBoletoCarne, () -> handleReimpressaoBoletoCarne(), KeyCode.F3);
        addButton(btn_historico, () -> handleHistorico(), KeyCode.F6);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);

        // The boleto button is hidden on every record, whatever the payment kind.
        btn_reimpressaoBoletoCarne.setVisible(false);
    }

    @Override
    protected void iniciarTabelas() {
        // These lambdas read cidesaidas from ASA each time they run rather than capturing it here.
        // A refresh therefore always uses the record loaded by showAndWait.
        tb_itens.set(() -> atualizarTabelaItens(ASA.getInteger(Mdl_Col_asaidas.cidesaidas)));
        tb_duplicatas.set(() -> atualizarTabelaDuplicata(ASA.getInteger(Mdl_Col_asaidas.cidesaidas)));
    }

    /**
     * Clears the table, runs the item query for one record page by page, turns each result row
     * into an ahistorico Model and then refreshes the totals. If the query fails it shows the
     * error and skips the totals.
     */
    private void atualizarTabelaItens(int cisahistorico) {
        tb_itens.getItems().clear();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("A.CIDEHISTORICO, A.CPROHISTORICO, A.CVBRHISTORICO, A.CVLQHISTORICO, A.CVDESHISTORICO, A.CVICHISTORICO, A.CVIPHISTORICO, A.CVISHISTORICO, A.CVFIHISTORICO, A.CVTOTHISTORICO, A.CDESHISTORICO, A.CCFOHISTORICO, A.CSAIHISOTORICO, A.CENTHISTORICO, A.CICMHISTORICO, A.CVAREALHISTORICO, A.DEP_HISTORICO, A.I_AHI_CODIGO_VEN, A.N_AHI_BASE_ICMS, A.N_AHI_BASE_SUBSTITUICAO, A.N_AHI_ICMS_SUBSTITUICAO, A.S_AHI_SIT_TRIBUTARIA, A.N_AHI_PER_ICMS_SUBS, A.N_AHI_PER_CONV_SUBST, A.I_AHI_COD_PRODUTO_CLI_ACL, A.N_AHI_VALOR_DESCONTO_NOTA, A.N_AHI_PERC_DESCONTO_ITEM, A.I_AHI_CODIGO_TCB, A.N_AHI_PERC_DESC_NOTA, A.N_AHI_VALOR_TOT_ITEM, A.N_AHI_VALOR_TOT_NOTA, A.N_AHI_VALOR_DESC_ITEM, A.N_AHI_VALOR_PIS, A.N_AHI_VALOR_COFINS, A.N_AHI_ALIQUOTA_PIS, A.N_AHI_ALIQUOTA_COFINS, A.I_AHI_CSOSN, A.N_AHI_VALOR_RED_ICMS, A.N_AHI_SEGURO_ITEM, A.N_AHI_BASE_II, A.N_AHI_VALOR_II, A.N_AHI_ALIQUOTA_II, A.N_AHI_PERC_DIFERIMENTO, A.I_AHI_VALOR_IMPOSTO_DIFERIDO, ");
        query.append("B.CCODPRODUTO, B.CREFPORDUTO, B.S_APR_DESCRICAO_GRADES ");
        query.append("FROM AHISTORICO A ");
        // The LEFT OUTER JOIN keeps items whose product code has no APRODUTOS row. Their reference
        // and grade description are then SQL NULL.
        query.append("LEFT OUTER JOIN APRODUTOS B ON A.CPROHISTORICO = B.CCODPRODUTO ");
        // This is the only placeholder, and it is bound to cisahistorico below. The table's
        // sorting and paging clauses are appended after it.
        query.append("WHERE cisahistorico = ? ");
        // These three calls must run in this order, because SQL needs ORDER BY before LIMIT and
        // LIMIT before OFFSET. They must also run before the terminating semicolon is appended.
        tb_itens.addOrderBy(query);
        tb_itens.getLimit(query);
        tb_itens.getOffset(query);
        query.append(";");
        try {
            // conectar is called before getConnection. Only the statement and result set are
            // closed by try-with-resources here; the connection obtained from Conexao is left
            // open.
            Conexao.conectar();
            try (PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query.toString())) {
                preparedStatement.setInt(1, cisahistorico);
                OmmegaLog.sql(preparedStatement);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        Model model = new Model(Mdl_Tables.ahistorico);
                        // Copies the listed columns from the current result row into the model.
                        // Every column named here must appear in the SELECT list built above.
                        model.put(resultSet,
                                Mdl_Col_ahistorico.cidehistorico,
                                Mdl_Col_ahistorico.cprohistorico,
                                Mdl_Col_ahistorico.cvbrhistorico,
                                Mdl_Col_ahistorico.cvlqhistorico,
                                Mdl_Col_ahistorico.cvdeshistorico,
                                Mdl_Col_ahistorico.cvichistorico,
                                Mdl_Col_ahistorico.cviphistorico,
                                Mdl_Col_ahistorico.cvishistorico,
                                Mdl_Col_ahistorico.cvfihistorico,
                                Mdl_Col_ahistorico.cvtothistorico,
                                Mdl_Col_ahistorico.cdeshistorico,
                                Mdl_Col_ahistorico.ccfohistorico,
                                Mdl_Col_ahistorico.csaihisotorico,
                                Mdl_Col_ahistorico.centhistorico,
                                Mdl_Col_ahistorico.cicmhistorico,
                                Mdl_Col_ahistorico.cvarealhistorico,
                                Mdl_Col_ahistorico.dep_historico,
                                Mdl_Col_ahistorico.i_ahi_codigo_ven,
                                Mdl_Col_ahistorico.n_ahi_base_icms,
                                Mdl_Col_ahistorico.n_ahi_base_substituicao,
                                Mdl_Col_ahistorico.n_ahi_icms_substituicao,
                                Mdl_Col_ahistorico.s_ahi_sit_tributaria,
                                Mdl_Col_ahistorico.n_ahi_per_icms_subs,
                                Mdl_Col_ahistorico.n_ahi_per_conv_subst,
                                Mdl_Col_ahistorico.i_ahi_cod_produto_cli_acl,
                                Mdl_Col_ahistorico.n_ahi_valor_desconto_nota,
                                Mdl_Col_ahistorico.n_ahi_perc_desconto_item,
                                Mdl_Col_ahistorico.i_ahi_codigo_tcb,
                                Mdl_Col_ahistorico.n_ahi_perc_desc_nota,
                                Mdl_Col_ahistorico.n_ahi_valor_tot_item,
                                Mdl_Col_ahistorico.n_ahi_valor_tot_nota,
                                Mdl_Col_ahistorico.n_ahi_valor_desc_item,
                                Mdl_Col_ahistorico.n_ahi_valor_pis,
                                Mdl_Col_ahistorico.n_ahi_valor_cofins,
                                Mdl_Col_ahistorico.n_ahi_aliquota_pis,
                                Mdl_Col_ahistorico.n_ahi_aliquota_cofins,
                                Mdl_Col_ahistorico.i_ahi_csosn,
                                Mdl_Col_ahistorico.n_ahi_valor_red_icms,
                                Mdl_Col_ahistorico.n_ahi_seguro_item,
                                Mdl_Col_ahistorico.n_ahi_base_ii,
                                Mdl_Col_ahistorico.n_ahi_valor_ii,
                                Mdl_Col_ahistorico.n_ahi_aliquota_ii,
                                Mdl_Col_ahistorico.n_ahi_perc_diferimento,
                                Mdl_Col_ahistorico.i_ahi_valor_imposto_diferido,
                                Mdl_Col_aprodutos.ccodproduto,
                                Mdl_Col_aprodutos.crefporduto,
                                Mdl_Col_aprodutos.s_apr_descricao_grades
                        );
                        tb_itens.getItems().add(model);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        // Totals come from a separate unpaged query, so they cover every item of the record even
        // when the table shows only one page.
        atualizarCalculoItens(cisahistorico);
    }

    /**
     * Counts the item rows and sums their exit quantity for one record. If the record has no
     * items, SUM yields SQL NULL, which getDouble returns as 0, so both labels show 0.
     */
    private void atualizarCalculoItens(int cisahistorico) {
        String query = "SELECT COUNT(csaihisotorico), SUM(csaihisotorico) FROM ahistorico WHERE cisahistorico = ?;";
        int totalItens = 0;
        double qtdeProdutos = 0;
        try {
            Conexao.conectar();
            try (PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query)) {
                preparedStatement.setInt(1, cisahistorico);
                OmmegaLog.sql(preparedStatement);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        totalItens = resultSet.getInt(1);
                        qtdeProdutos = resultSet.getDouble(2);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        } finally {
            lb_total_itens.setValor(totalItens);
            lb_qtde_produtos.setValor(qtdeProdutos);
        }
    }

    /**
     * Works like the item refresh but for instalments. It clears the table, runs a paged query
     * joined with the charge type and rebuilds the rows, and the summary labels are recomputed
     * only if the query succeeds.
     */
    private void atualizarTabelaDuplicata(int cisadupli) {
        tb_duplicatas.getItems().clear();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("A.CIDEDUPLI, A.CVPRDUPLI, A.CVENDUPLI, A.CNPRDUPLI, A.CJURDUPLI, A.CCJUDUPLI, A.CMULDUPLI, A.CCORDUPLI, A.CDESDUPLI, A.CDPADUPLI, A.CVPADUPLI, A.CBOLDUPLI, A.CSPCDUPLI, A.CDTSPCDUPLI, A.CBAISPCDUPLI, A.CTIPCOBRANCA, A.VENC_ORIGINAL_DUP, A.I_ASD_CODIGO_AFAT, A.I_ASD_REPACELAMENTO, ");
        query.append("B.CCODCOBRANCA, B.CDESCCOBRANCA ");
        query.append("FROM ASDUPLICATAS A ");
        // The LEFT OUTER JOIN keeps instalments whose charge type code has no TTIPCOBRANCA row.
        // Their description is then SQL NULL.
        query.append("LEFT OUTER JOIN TTIPCOBRANCA B ON A.CTIPCOBRANCA = B.CCODCOBRANCA ");
        query.append("WHERE A.CISADUPLI = ? ");
        tb_duplicatas.addOrderBy(query);
        tb_duplicatas.getLimit(query);
        tb_duplicatas.getOffset(query);
        query.append(";");
        try {
            Conexao.conectar();

            try (PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query.toString())) {
                preparedStatement.setInt(1, cisadupli);
                OmmegaLog.sql(preparedStatement);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        Model model = new Model(Mdl_Tables.asduplicatas);
                        model.put(resultSet,
                                Mdl_Col_asduplicatas.cidedupli,
                                Mdl_Col_asduplicatas.cvprdupli,
                                Mdl_Col_asduplicatas.cvendupli,
                                Mdl_Col_asduplicatas.cnprdupli,
                                Mdl_Col_asduplicatas.cjurdupli,
                                Mdl_Col_asduplicatas.ccjudupli,
                                Mdl_Col_asduplicatas.cmuldupli,
                                Mdl_Col_asduplicatas.ccordupli,
                                Mdl_Col_asduplicatas.cdesdupli,
                                Mdl_Col_asduplicatas.cdpadupli,
                                Mdl_Col_asduplicatas.cvpadupli,
                                Mdl_Col_asduplicatas.cboldupli,
                                Mdl_Col_asduplicatas.cspcdupli,
                                Mdl_Col_asduplicatas.cdtspcdupli,
                                Mdl_Col_asduplicatas.cbaispcdupli,
                                Mdl_Col_asduplicatas.ctipcobranca,
                                Mdl_Col_asduplicatas.venc_original_dup,
                                Mdl_Col_asduplicatas.i_asd_codigo_afat,
                                Mdl_Col_asduplicatas.i_asd_repacelamento,
                                Mdl_Col_ttipcobranca.cdesccobranca
                        );
                        tb_duplicatas.getItems().add(model);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        atualizarCalculoDuplicatas(cisadupli);
    }

    /**
     * One statement with five scalar subqueries, all filtered on the same record. Paid is the sum
     * of non-zero paid values. Interest covers every instalment. Overdue, due and receivable cover
     * unpaid instalments, meaning a paid value of 0, split by due date against CURRENT_DATE.
     */
    private void atualizarCalculoDuplicatas(int cisadupli) {
        double val_pago = 0, val_jur = 0, val_vencidos = 0, val_vencer = 0, val_areceber = 0;
        // Example: one instalment of 100 paid in full, one of 200 unpaid and due yesterday, one of
        // 300 unpaid and due tomorrow. That gives paid 100, overdue 200, due 300, receivable 500,
        // and a total label of 500 + 100 = 600.
        String query = "SELECT(SELECT SUM(A.CVPADUPLI) FROM ASDUPLICATAS A LEFT OUTER JOIN TTIPCOBRANCA B ON A.CTIPCOBRANCA = B.CCODCOBRANCA WHERE A.CVPADUPLI <> 0 AND A.CISADUPLI = ?) AS LOC_VAL_PAGO, (SELECT SUM(A.CJURDUPLI) FROM ASDUPLICATAS A LEFT OUTER JOIN TTIPCOBRANCA B ON A.CTIPCOBRANCA = B.CCODCOBRANCA WHERE A.CISADUPLI = ?) AS LOC_VAL_JUR, (SELECT SUM(A.CVPRDUPLI) FROM ASDUPLICATAS A LEFT OUTER JOIN TTIPCOBRANCA B ON A.CTIPCOBRANCA = B.CCODCOBRANCA WHERE A.CVPADUPLI = 0 AND A.CVENDUPLI < CURRENT_DATE AND A.CISADUPLI = ?) AS LOC_VAL_VENCIDOS, (SELECT SUM(A.CVPRDUPLI) FROM ASDUPLICATAS A LEFT OUTER JOIN TTIPCOBRANCA B ON A.CTIPCOBRANCA = B.CCODCOBRANCA WHERE A.CVPADUPLI = 0 AND A.CVENDUPLI >= CURRENT_DATE AND A.CISADUPLI = ?) AS LOC_VAL_VENCER, (SELECT SUM(A.CVPRDUPLI) FROM ASDUPLICATAS A LEFT OUTER JOIN TTIPCOBRANCA B ON A.CTIPCOBRANCA = B.CCODCOBRANCA WHERE A.CVPADUPLI = 0 AND A.CISADUPLI = ?) AS LOC_VAL_ARECEBER;";
        try {
            Conexao.conectar();
            try (PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query)) {
                // All five placeholders take the same id. The counter steps from 1 to 5 in the
                // order the subqueries appear.
                int c = 1;
                preparedStatement.setInt(c++, cisadupli);
                preparedStatement.setInt(c++, cisadupli);
                preparedStatement.setInt(c++, cisadupli);
                preparedStatement.setInt(c++, cisadupli);
                preparedStatement.setInt(c++, cisadupli);
                OmmegaLog.sql(preparedStatement);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        val_pago = resultSet.getDouble(1);
                        val_jur = resultSet.getDouble(2);
                        val_vencidos = resultSet.getDouble(3);
                        val_vencer = resultSet.getDouble(4);
                        // A subquery that matches no rows returns SQL NULL, and getDouble turns it
                        // into 0, so each label falls back to zero individually.
                        val_areceber = resultSet.getDouble(5);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        } finally {
            // The overall value is derived rather than queried: the unpaid amount plus the amount
            // already paid.
            lb_valorTotal.setValor(val_areceber + val_pago);
            lb_pago.setValor(val_pago);
            lb_juros.setValor(val_jur);
            lb_vencidos.setValor(val_vencidos);
            lb_aVencer.setValor(val_vencer);
            lb_total.setValor(val_areceber);
        }
    }

    private void handleFormaPagtoVenda() {
    }

    private void handleFormaPagtoDuplicata() {
    }

    /**
     * Reprint has no logic of its own and delegates entirely to gerenciaFormulario.
     */
    private void handleReimpressaoNFiscal() {
        gerenciaFormulario();
    }

    private void handleReimpressaoBoletoCarne() {
    }

    private void handleHistorico() {
        // Opens the history screen for the same record id and waits for it to close.
        setTela(HistoricoNotaFiscalController.class, stage, false)
                .showAndWait(ASA.getInteger(Mdl_Col_asaidas.cidesaidas));
    }
    
    /**
     * Opens the stored NFC-e QR code URL in the system browser. A null or empty value shows a
     * message instead.
     */
    private void handleConsultarQRCode() {
        
        if ((ASA.get(Mdl_Col_asaidas.i_asa_url_code_nfce) != null)
        && (!(ASA.get(Mdl_Col_asaidas.i_asa_url_code_nfce).isEmpty()))) {
            try {
                // java.net.URI rejects a raw "|" as an illegal character. Each one is therefore
                // replaced with its URL-encoded form "%7C" first. Example: "a|b" becomes "a%7Cb".
                String url = ASA.get(Mdl_Col_asaidas.i_asa_url_code_nfce).replace("|", URLEncoder.encode("|", "UTF-8"));
               
                // Desktop.browse hands the URI to the operating system's default browser. Its
                // IOException, and the encoding exception, which is also an IOException, are shown
                // in the dialog.
                Desktop.getDesktop().browse(new URI(url));
            } catch (URISyntaxException | IOException ex) {
                 MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        } else {
             MensagemConfirmacaoController.criar(getStage()).showAndWait("Nota fiscal não possui QRCode.");
        }
    }

    
    /**
     * Reads the series print configuration for the record's series into a Grupo_Emissor. It then
     * produces the main fiscal document according to the derived Tipo, followed by up to three
     * additional forms, each gated by its own condition. Any exception after loading is shown only
     * as its message.
     */
    private void gerenciaFormulario() {
        Dao_Select selectEmissor = new Dao_Select(Mdl_Tables.tseriesnf);
        selectEmissor.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, ASA.getInteger(Mdl_Col_asaidas.csrisaidas));

        // Built before the query so that the whole configuration block below can fill its public
        // fields one by one.
        Grupo_Emissor Grupo_Emissor1 = new Grupo_Emissor();

        try {
            List<Model> listaSelect = selectEmissor.select(
                    Mdl_Col_tseriesnf.i_tse_nf_eletronica,
                    Mdl_Col_tseriesnf.cbaiserie,
                    Mdl_Col_tseriesnf.cempserie,
                    Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional,
                    Mdl_Col_tseriesnf.i_tse_cond_impressao,
                    Mdl_Col_tseriesnf.cforserie,
                    Mdl_Col_tseriesnf.s_tse_1report_manager,
                    Mdl_Col_tseriesnf.s_tse_imp_padrao_report1,
                    Mdl_Col_tseriesnf.i_tse_cond_impressao_2,
                    Mdl_Col_tseriesnf.cfor2serie,
                    Mdl_Col_tseriesnf.s_tse_2report_manager,
                    Mdl_Col_tseriesnf.s_tse_imp_padrao_report2,
                    Mdl_Col_tseriesnf.i_tse_cond_impressao_3,
                    Mdl_Col_tseriesnf.cfor3serie,
                    Mdl_Col_tseriesnf.s_tse_3report_manager,
                    Mdl_Col_tseriesnf.s_tse_imp_padrao_report3
            );

            // With no series row there is nothing to print, so the method stops after the message.
            if (listaSelect.size() <= 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar emissor.\nNenhum emissor encontrado na tabela tseriesnf.");
                return;
            }

            Grupo_Emissor1.Codigo = ASA.getInteger(Mdl_Col_asaidas.csrisaidas);

            // Tipo comes from i_tse_nf_eletronica. A value of 2 gives 11, with preview only when
            // the additional coupon flag is 1. A value of 1 gives 2, always previewed. A value of
            // 0 with ctiposerie 0 gives 3, previewed. Com_Preview is shared by the main document
            // and all three forms.
            if (listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.i_tse_nf_eletronica) == 2) {
                Grupo_Emissor1.Tipo = 11;
                Grupo_Emissor1.Com_Preview = (listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional) == 1);
            } else if (listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.i_tse_nf_eletronica) == 1) {
                Grupo_Emissor1.Com_Preview = true;
                Grupo_Emissor1.Tipo = 2;
            } else if ((listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.ctiposerie) == 0) && (listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.i_tse_nf_eletronica) == 0)) {
                Grupo_Emissor1.Com_Preview = true;
                Grupo_Emissor1.Tipo = 3;
            }

            // The three form slots are copied one by one. Each has its own kind, print condition,
            // report name and default printer, and the names and printer are trimmed of
            // surrounding spaces.
            Grupo_Emissor1.Tipo_Formulario_Impressao = listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.cforserie);
            Grupo_Emissor1.Tipo_Formulario_Impressao_2 = listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.cfor2serie);
            Grupo_Emissor1.Tipo_Formulario_Impressao_3 = listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.cfor3serie);
            Grupo_Emissor1.Condicao_Impressao = listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao);
            Grupo_Emissor1.Condicao_Impressao_2 = listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao_2);
            Grupo_Emissor1.Condicao_Impressao_3 = listaSelect.get(0).getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao_3);
            Grupo_Emissor1.Formulario_Impressao = listaSelect.get(0).get(Mdl_Col_tseriesnf.s_tse_1report_manager).trim();
            Grupo_Emissor1.Formulario_Impressao_2 = listaSelect.get(0).get(Mdl_Col_tseriesnf.s_tse_2report_manager).trim();
            Grupo_Emissor1.Formulario_Impressao_3 = listaSelect.get(0).get(Mdl_Col_tseriesnf.s_tse_3report_manager).trim();
            Grupo_Emissor1.Impressora_Padrao = listaSelect.get(0).get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report1).trim();
            Grupo_Emissor1.Impressora_Padrao_2 = listaSelect.get(0).get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report2).trim();
            Grupo_Emissor1.Impressora_Padrao_3 = listaSelect.get(0).get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report3).trim();

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        Map<String, Object> parametros = new HashMap<>();
        // These parameters go to the NFC-e report, the MEI receipt and the three extra forms. The
        // NF-e branch uses the stored XML instead.
        parametros.put("id_nf", ASA.getInteger(Mdl_Col_asaidas.cidesaidas));
        
        // imprime_resumido is true only when the tipo_impressao setting in the NFe ini is exactly
        // "1".
        parametros.put("imprime_resumido", new NfeIni().get(NfeIni.ConfigIni.tipo_impressao).equals("1"));
        
        FuncaoRelatorio funcaoRelatorio;
        
        try {
            switch (Grupo_Emissor1.Tipo) {
                // Tipo 2 renders the NF-e DANFE from the XML stored for this record. It always
                // previews, whatever Com_Preview says.
                case 2:
                    
                    String xmlRelatorio = "";
                    final String query 
                            = "select b_nfe_xml from xmlnfe where i_nfe_codigo_asa = ?\n";
                    
                    // Selects the XML blob by record id. The bytes are decoded as UTF-8 before
                    // being given to the report.
                    try (PreparedStatement statement = Conexao.get(query)) {
                        statement.setObject(1, ASA.getInteger(Mdl_Col_asaidas.cidesaidas));
                        
                         OmmegaLog.sql(statement);
                         
                        try (ResultSet result = statement.executeQuery()) {
                            // No row means there is no stored XML. The exception is wrapped and
                            // rethrown into the outer catch.
                            if (!result.next()) throw new Exception("Erro ao buscar xml da NFE.");
                             xmlRelatorio = new String(result.getBytes(1), StandardCharsets.UTF_8);
                        }
                    } catch (Exception ex) {
                       // The wrapper's message is the cause's toString(). The dialog then reads
                       // "java.lang.Exception: Erro ao buscar xml da NFE." rather than the bare
                       // text.
                       throw new Exception(ex);
                    }
                    
                    FuncaoRelatorio funcaoRelatorio1 = new FuncaoRelatorio("DANFE-NFE", xmlRelatorio, getStage());
                    funcaoRelatorio1.visualizarPDF();
                        
                    
                    break;
                
                case 11:

                    // The last argument is true only when the record's i_asa_contigencia equals 1.
                    funcaoRelatorio = new FuncaoRelatorio("DANFE-NFCE_PADRAO", parametros, stage, (ASA.getInteger(Mdl_Col_asaidas.i_asa_contigencia) == 1));

                    // Com_Preview decides between preview and printing. Printing goes to the first
                    // slot's default printer.
                    if (Grupo_Emissor1.Com_Preview) {
                        funcaoRelatorio.visualizarPDF();
                    } else {
                        funcaoRelatorio.imprime(Grupo_Emissor1.Impressora_Padrao);
                    }
                    break;

                case 3:
                    
                    // Tipo 3 produces a main document only when the running application is
                    // DEVOK_MEI. For any other application this branch prints nothing and only the
                    // extra forms below may run.
                    switch (Aplicacao.getAplicacao()) {
                        
                        case DEVOK_MEI:
                            
                             funcaoRelatorio = new FuncaoRelatorio("MEI-COMPROVANTE-NAO-FISCAL", parametros, getStage());
                         
                                if (Grupo_Emissor1.Com_Preview) {
                                    
                            funcaoRelatorio.visualizarPDF();
                            
                        } else {
                            
                            funcaoRelatorio.imprime(Grupo_Emissor1.Impressora_Padrao);
                            
                        }
            
                            break;
                            
                        default:
                            
                            break;
                    }
            }

            // The first form prints only when its kind is 20 and its condition holds. Condition 0
            // always holds, 1 requires caviaprsaidas "V", and 2 requires "P". Example: condition 1
            // on a "P" record skips the form. Any other condition value never prints.
            if (((Grupo_Emissor1.Condicao_Impressao == 0)
                    || (((Grupo_Emissor1.Condicao_Impressao == 1) && ASA.get(Mdl_Col_asaidas.caviaprsaidas).equals("V")))
                    || (((Grupo_Emissor1.Condicao_Impressao == 2) && ASA.get(Mdl_Col_asaidas.caviaprsaidas).equals("P"))))
                    && (Grupo_Emissor1.Tipo_Formulario_Impressao == 20)) {

                // A form that qualifies but has an empty report name only produces a message and
                // prints nothing.
                if (Grupo_Emissor1.Formulario_Impressao.isEmpty()) {

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum arquivo de extensão .jrxml configurado no 1º formulário.");

                } else {

                    // Uses the same parameters as the main document and the shared preview flag.
                    // When printing, the report goes to the first slot's printer.
                    FuncaoRelatorio funcaoRelatorioformulario1 = new FuncaoRelatorio(Grupo_Emissor1.Formulario_Impressao, parametros, stage);

                    if (Grupo_Emissor1.Com_Preview) {

                        funcaoRelatorioformulario1.visualizarPDF();

                    } else {

                        funcaoRelatorioformulario1.imprime(Grupo_Emissor1.Impressora_Padrao);

                    }
                }
            }

            // The second form follows the same rule using the second slot's condition, kind,
            // report name and printer.
            if (((Grupo_Emissor1.Condicao_Impressao_2 == 0)
                    || (((Grupo_Emissor1.Condicao_Impressao_2 == 1) && ASA.get(Mdl_Col_asaidas.caviaprsaidas).equals("V")))
                    || (((Grupo_Emissor1.Condicao_Impressao_2 == 2) && ASA.get(Mdl_Col_asaidas.caviaprsaidas).equals("P"))))
                    && (Grupo_Emissor1.Tipo_Formulario_Impressao_2 == 20)) {

                if (Grupo_Emissor1.Formulario_Impressao_2.isEmpty()) {

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum arquivo de extensão .jrxml configurado no 2º formulário.");

                } else {

                    FuncaoRelatorio funcaoRelatorioformulario2 = new FuncaoRelatorio(Grupo_Emissor1.Formulario_Impressao_2, parametros, stage);

                    if (Grupo_Emissor1.Com_Preview) {

                        funcaoRelatorioformulario2.visualizarPDF();

                    } else {

                        funcaoRelatorioformulario2.imprime(Grupo_Emissor1.Impressora_Padrao_2);

                    }
                }
            }

            // The third form follows the same rule using the third slot's fields.
            if (((Grupo_Emissor1.Condicao_Impressao_3 == 0)
                    || (((Grupo_Emissor1.Condicao_Impressao_3 == 1) && ASA.get(Mdl_Col_asaidas.caviaprsaidas).equals("V")))
                    || (((Grupo_Emissor1.Condicao_Impressao_3 == 2) && ASA.get(Mdl_Col_asaidas.caviaprsaidas).equals("P"))))
                    && (Grupo_Emissor1.Tipo_Formulario_Impressao_3 == 20)) {

                if (Grupo_Emissor1.Formulario_Impressao_3.isEmpty()) {

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum arquivo de extensão .jrxml configurado no 3º formulário.");

                } else {

                    FuncaoRelatorio funcaoRelatorioformulario3 = new FuncaoRelatorio(Grupo_Emissor1.Formulario_Impressao_3, parametros, stage);

                    if (Grupo_Emissor1.Com_Preview) {

                        funcaoRelatorioformulario3.visualizarPDF();

                    } else {

                        funcaoRelatorioformulario3.imprime(Grupo_Emissor1.Impressora_Padrao_3);

                    }
                }
            }

        } catch (Exception ex) {
            // Only the exception's message reaches the dialog. For the wrapped XML error, that
            // message includes the inner exception's class name.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
        }
    }

    /**
     * Always previews the detail report. It passes the record id and the current company code from
     * the globals, and shows any failure in the dialog.
     */
    private void handleImpressaoDetalhesNFiscal() {
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("id_nf", ASA.getInteger(Mdl_Col_asaidas.cidesaidas));
        parametros.put("gcemp", Globais.getInteger(Glo.GCEMP));
        try {
            new FuncaoRelatorio("NOT-Fiscal-Venda", parametros, stage).visualizarPDF();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    /**
     * Returns the carrier model for the given code and also stores it in ATR1. Codes of zero or
     * less skip the query. A failed query shows its error. In both cases an empty atransportadora
     * Model is returned, so the result is never null.
     */
    private Model selectTransportadora(int codTransportadora) {
        Model model = null;

        if (codTransportadora > 0) {
            try {
                // The chained assignment sets both the local result and the field from the
                // single-row select built by SelectFactory on the carrier code.
                model = ATR1 = SelectFactory.createSelect(Mdl_Col_atransportadora.ccodtransportadora, codTransportadora,
                        Mdl_Col_atransportadora.ccodtransportadora,
                        Mdl_Col_atransportadora.cnomtransportadora);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        }

        // Covers a code of zero or less, a failed query and a null result from the factory alike.
        // Example: code 0 never touches the database and yields an empty model.
        if (model == null)
            model = ATR1 = new Model(Mdl_Tables.atransportadora);
        
        return model;
    }
}
