/*
 * Shows one incoming purchase note, read-only, given its id. showAndWait stores that id in idNota,
 * then fills the supplier header and the note before the window opens. idNota is the one piece of
 * shared state, and every query uses it as its only parameter. setNotacompra copies the aentradas
 * row into disabled fields and then drives the three other loaders: the item table (ahistorico
 * joined with aprodutos), the duplicatas table and the aggregate totals. The overridden iniciar
 * hooks set formats, defaults, disabling and column bindings. Each query catches its own failure,
 * shows an error dialog and lets the remaining loads go on.
 */
package br.com.meldevia.ommegaview.controller.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_aeduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_aentradas;
import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;

/**
 * Nothing in this controller writes to the database. Every data field is disabled, btn_sair is the
 * only registered button, and tf_pesquisa is the one input left editable, serving as the item
 * table's search box.
 */
public class DetalhesNotaEntradaController extends Controller {

    // Campos de Notacompra
    @FXML
    private TextFieldValor<Integer> tf_ccodfornecedor;
    /**
     * Filled by setFornecedor from the afornecedor row reached through the note's duplicatas. The
     * CNPJ label is given CNPJ formatting in iniciarComponentes.
     */
    @FXML
    private LabelValor<String> lb_ccgcfornecedor, lb_cnomefornecedor;
    /**
     * Integer header fields of the note. setNotacompra fills them with getInteger, so their
     * generic type must stay Integer.
     */
    @FXML
    private TextFieldValor<Integer> tf_dadosPrincipais_cnfientradas,
            tf_dadosPrincipais_cqtventradas,
            tf_dadosPrincipais_ctraentradas,
            tf_dadosPrincipais_i_aen_codigo_afa,
            tf_dadosPrincipais_i_aen_codigo_tna;
    /**
     * String header fields. cemientradas and cdenentradas get the dd/mm/aaaa date format in
     * iniciarTextFields; the others show the raw text from the Model.
     */
    @FXML
    private TextFieldValor<String> tf_dadosPrincipais_i_aen_serie_nf,
            tf_dadosPrincipais_cemientradas,
            tf_dadosPrincipais_cespentradas,
            tf_dadosPrincipais_cdenentradas,
            tf_dadosPrincipais_ctfreentradas;
    /**
     * Monetary header fields. All of them get REAIS formatting and are filled with getDouble.
     */
    @FXML
    private TextFieldValor<Double> tf_dadosPrincipais_cvalentradas,
            tf_dadosPrincipais_caceentradas,
            tf_dadosPrincipais_cfreentradas,
            tf_dadosPrincipais_cfinentradas,
            tf_dadosPrincipais_clucentradas,
            tf_dadosPrincipais_n_aen_seguro,
            tf_dadosPrincipais_cvprentradas,
            tf_dadosPrincipais_cdesentradas,
            tf_dadosPrincipais_n_aen_custo_operacional;
    /**
     * Note-level tax totals, copied one-to-one from aentradas columns of the same names.
     */
    @FXML
    private TextFieldValor<Double>
            tf_impostos_csubentradas,
            tf_impostos_cbasentradas,
            tf_impostos_cicmentradas,
            tf_impostos_cipientradas,
            tf_impostos_n_aen_tot_iss,
            tf_impostos_n_aen_base_substituicao,
            tf_impostos_n_aen_base_isenta;
    /**
     * PIS and COFINS totals of the note, each read with getDouble from aentradas.
     */
    @FXML
    private TextFieldValor<Double>
            tf_pisCofins_n_aen_valor_pis,
            tf_pisCofins_n_aen_valor_pis_st,
            tf_pisCofins_n_aen_valor_cofins,
            tf_pisCofins_n_aen_valor_cofins_st;
    /**
     * Audit fields are plain strings. Only the two date columns, cdtcaentradas and cdtatentradas,
     * are given date formatting; the time, operator and user columns are shown as stored.
     */
    @FXML
    private TextFieldValor<String>
            tf_auditoria_cdtcaentradas,
            tf_auditoria_copecaentrdada,
            tf_auditoria_chocaentradas,
            tf_auditoria_cusucaentrada,
            tf_auditoria_cdtatentradas,
            tf_auditoria_copeatentradas,
            tf_auditoria_choatentradas,
            tf_auditoria_cusuatentrada;
    /**
     * A TextArea rather than a TextFieldValor, so it is filled with setText and disabled in
     * iniciarComponentes instead of iniciarTextFields.
     */
    @FXML
    private TextArea ta_auditoria_s_aen_obs;
    /**
     * NFe identification fields. i_aen_ind_frete is declared as a String field and is filled with
     * the untyped get, not getInteger.
     */
    @FXML
    private TextFieldValor<String>
            tf_dadosNfeEntrada_s_aen_chave_nfe,
            tf_dadosNfeEntrada_s_aen_protocolo_nfe,
            tf_dadosNfeEntrada_s_aen_modelo_nota,
            tf_dadosNfeEntrada_i_aen_ind_frete;

    /**
     * Passed with tf_pesquisa to tb_ahistorico.set in iniciarTabelas as the item table's search
     * controls. That is why tf_pesquisa is reset to an empty string but never disabled.
     */
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;

    //ahistorico
    @FXML
    private CustomTableView<Model> tb_ahistorico;
    /**
     * Each item column is bound in iniciarTabelas to a column of the Model rows built in
     * atualizarListaItens. Any column bound there must also be selected in that SQL and listed in
     * the Model.put array, or its cells have no value.
     */
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cprohistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_centhistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cdesproduto;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_apr_descricao_grades;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvbrhistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvtothistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvcohistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvcuhistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvlqhistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cpdehistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvdeshistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cicmhistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvichistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cipihistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cviphistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cpfrhistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvfrehistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cpachistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvachistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cvfihistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cpfihistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_ccfohistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_ahi_cfop_contabil;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_cluchistorico;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_ahi_obs_item;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_aliquota_st;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_ahi_cst_ipi;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_base_ipi;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_ahi_apuracao_ipi;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_ahi_cod_enquadramento_ipi;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_ahi_cst_pis;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_base_pis;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_aliquota_pis;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_qtd_base_pis;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_aliq_pis_reais;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_valor_pis;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_ahi_cst_cofins;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_base_cofins;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_aliquota_cofins;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_qtde_base_cofins;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_aliq_cofins_reais;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_valor_cofins;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_valor_red_icms;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_seguro_item;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_i_ahi_csosn;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_s_ahi_sit_tributaria;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_i_ahi_seq_ordem_item;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_base_icms;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_base_substituicao;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_icms_substituicao;
    @FXML
    private TableColumn<Model, String> tb_ahistorico_col_n_ahi_mva_xml;
    /**
     * Set by the first query in calcularTotais. Both use REAIS formatting, the quantity sum
     * included, and start at 0 from iniciarComponentes.
     */
    @FXML
    private LabelValor<Double> lb_totalQtdeProdutos, lb_valorTotalProdutos;

    //aeduplicatas
    @FXML
    private CustomTableView<Model> tb_aeduplicatas;
    /**
     * Bound in iniciarTabelas to the aeduplicatas columns that atualizarListaDuplicatas selects.
     */
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_cparduplicata;
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_ctipduplicata;
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_cvenduplicata;
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_cvalduplicata;
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_cdpaduplicata;
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_cvapduplicata;
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_cjurduplicata;
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_cdesduplicata;
    @FXML
    private TableColumn<Model, String> tb_aeduplicatas_col_cnumduplicata;
    /**
     * Sum of cvalduplicata over every duplicata of the note, regardless of the page the table
     * shows.
     */
    @FXML
    private LabelValor<Double> lb_totalDuplicatas;
    /**
     * Sum of cvalduplicata for rows whose cdpaduplicata is NULL. For example, duplicatas of 100,
     * 200 and 300 with only the 200 one having a payment date give 400 here.
     */
    @FXML
    private LabelValor<Double> lb_valorAPagar;
    /**
     * Sum of cvalduplicata for rows whose cdpaduplicata is set. In the 100/200/300 example this is
     * 200, and together with the unpaid 400 it makes the 600 total.
     */
    @FXML
    private LabelValor<Double> lb_valorPagas;

    //Botão
    @FXML
    private MaterialButton btn_sair;

    /**
     * Id of the note being shown. It stays 0 until showAndWait sets it. It is bound to
     * csidentradas in aentradas and to the note-reference columns cienhistorico and cienduplicata,
     * so every loader must run after it is assigned.
     */
    private int idNota;

    /**
     * Only sets the window title. Data loading happens in showAndWait, once the note id is known.
     */
    @Override
    public void init() {
        setTitulo("Detalhes da Nota");
    }

    /**
     * The id is stored first because setFornecedor and setNotacompra, and through it the table and
     * total loaders, all read idNota. All loading finishes before the base showAndWait is called,
     * so the window opens already filled.
     */
    public void showAndWait(int id_nota) {
        this.idNota = id_nota;
        // The supplier query does not depend on the note fields, so its order relative to
        // setNotacompra only affects which error dialog would appear first.
        setFornecedor();
        setNotacompra();
        super.showAndWait();
    }

    /**
     * Registers the exit button, which is the only button this screen has.
     */
    @Override
    protected void iniciarBotoes() {
        addButtonSair(btn_sair);
    }

    /**
     * Runs in three passes: typed zero or empty defaults, display formats, then disabling. The
     * defaults are overwritten by setNotacompra and only stay visible where a load fails.
     */
    @Override
    protected void iniciarTextFields() {
        // Integer fields get 0, Double fields 0D and String fields "". Each literal must match the
        // field's generic type.
        tf_dadosPrincipais_cnfientradas.setValor(0);
        tf_dadosPrincipais_cemientradas.setValor("");
        tf_dadosPrincipais_cvalentradas.setValor(0D);
        tf_dadosPrincipais_caceentradas.setValor(0D);
        tf_dadosPrincipais_cfreentradas.setValor(0D);
        tf_dadosPrincipais_cfinentradas.setValor(0D);
        tf_dadosPrincipais_clucentradas.setValor(0D);
        tf_dadosPrincipais_ctfreentradas.setValor("");
        tf_dadosPrincipais_cqtventradas.setValor(0);
        tf_dadosPrincipais_cvprentradas.setValor(0D);
        tf_dadosPrincipais_cdesentradas.setValor(0D);
        tf_dadosPrincipais_n_aen_seguro.setValor(0D);
        tf_dadosPrincipais_i_aen_codigo_tna.setValor(0);
        tf_dadosPrincipais_cdenentradas.setValor("");
        tf_dadosPrincipais_ctraentradas.setValor(0);
        tf_dadosPrincipais_i_aen_codigo_afa.setValor(0);
        tf_dadosPrincipais_n_aen_custo_operacional.setValor(0D);
        tf_impostos_n_aen_base_substituicao.setValor(0D);
        tf_impostos_csubentradas.setValor(0D);
        tf_impostos_cbasentradas.setValor(0D);
        tf_impostos_cicmentradas.setValor(0D);
        tf_impostos_n_aen_base_isenta.setValor(0D);
        tf_impostos_cipientradas.setValor(0D);
        tf_impostos_n_aen_tot_iss.setValor(0D);
        tf_pisCofins_n_aen_valor_pis.setValor(0D);
        tf_pisCofins_n_aen_valor_pis_st.setValor(0D);
        tf_pisCofins_n_aen_valor_cofins.setValor(0D);
        tf_pisCofins_n_aen_valor_cofins_st.setValor(0D);
        tf_pesquisa.setValor("");

        // Date fields get dd/mm/aaaa and money fields REAIS. Integer and free-text fields keep no
        // formatter.
        tf_dadosPrincipais_cemientradas.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_dadosPrincipais_cvalentradas.setFormatacao(Formatacao.REAIS);
        tf_dadosPrincipais_caceentradas.setFormatacao(Formatacao.REAIS);
        tf_dadosPrincipais_cfreentradas.setFormatacao(Formatacao.REAIS);
        tf_dadosPrincipais_cfinentradas.setFormatacao(Formatacao.REAIS);
        tf_dadosPrincipais_clucentradas.setFormatacao(Formatacao.REAIS);
        tf_dadosPrincipais_cvprentradas.setFormatacao(Formatacao.REAIS);
        tf_dadosPrincipais_cdesentradas.setFormatacao(Formatacao.REAIS);
        tf_dadosPrincipais_n_aen_seguro.setFormatacao(Formatacao.REAIS);
        tf_dadosPrincipais_cdenentradas.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_dadosPrincipais_n_aen_custo_operacional.setFormatacao(Formatacao.REAIS);
        tf_impostos_n_aen_base_substituicao.setFormatacao(Formatacao.REAIS);
        tf_impostos_csubentradas.setFormatacao(Formatacao.REAIS);
        tf_impostos_cbasentradas.setFormatacao(Formatacao.REAIS);
        tf_impostos_cicmentradas.setFormatacao(Formatacao.REAIS);
        tf_impostos_n_aen_base_isenta.setFormatacao(Formatacao.REAIS);
        tf_impostos_cipientradas.setFormatacao(Formatacao.REAIS);
        tf_impostos_n_aen_tot_iss.setFormatacao(Formatacao.REAIS);
        tf_pisCofins_n_aen_valor_pis.setFormatacao(Formatacao.REAIS);
        tf_pisCofins_n_aen_valor_pis_st.setFormatacao(Formatacao.REAIS);
        tf_pisCofins_n_aen_valor_cofins.setFormatacao(Formatacao.REAIS);
        tf_pisCofins_n_aen_valor_cofins_st.setFormatacao(Formatacao.REAIS);
        tf_auditoria_cdtcaentradas.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_auditoria_cdtatentradas.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);

        // Disables every data field, which makes the screen read-only. tf_ccodfornecedor is
        // included at the end even though it belongs to the supplier header.
        tf_dadosPrincipais_cnfientradas.setDisable(true);
        tf_dadosPrincipais_i_aen_serie_nf.setDisable(true);
        tf_dadosPrincipais_cemientradas.setDisable(true);
        tf_dadosPrincipais_cvalentradas.setDisable(true);
        tf_dadosPrincipais_caceentradas.setDisable(true);
        tf_dadosPrincipais_cfreentradas.setDisable(true);
        tf_dadosPrincipais_cfinentradas.setDisable(true);
        tf_dadosPrincipais_clucentradas.setDisable(true);
        tf_dadosPrincipais_ctfreentradas.setDisable(true);
        tf_dadosPrincipais_cqtventradas.setDisable(true);
        tf_dadosPrincipais_cespentradas.setDisable(true);
        tf_dadosPrincipais_cvprentradas.setDisable(true);
        tf_dadosPrincipais_cdesentradas.setDisable(true);
        tf_dadosPrincipais_n_aen_seguro.setDisable(true);
        tf_dadosPrincipais_i_aen_codigo_tna.setDisable(true);
        tf_dadosPrincipais_cdenentradas.setDisable(true);
        tf_dadosPrincipais_ctraentradas.setDisable(true);
        tf_dadosPrincipais_i_aen_codigo_afa.setDisable(true);
        tf_dadosPrincipais_n_aen_custo_operacional.setDisable(true);
        tf_impostos_n_aen_base_substituicao.setDisable(true);
        tf_impostos_csubentradas.setDisable(true);
        tf_impostos_cbasentradas.setDisable(true);
        tf_impostos_cicmentradas.setDisable(true);
        tf_impostos_n_aen_base_isenta.setDisable(true);
        tf_impostos_cipientradas.setDisable(true);
        tf_impostos_n_aen_tot_iss.setDisable(true);
        tf_pisCofins_n_aen_valor_pis.setDisable(true);
        tf_pisCofins_n_aen_valor_pis_st.setDisable(true);
        tf_pisCofins_n_aen_valor_cofins.setDisable(true);
        tf_pisCofins_n_aen_valor_cofins_st.setDisable(true);
        tf_auditoria_cdtcaentradas.setDisable(true);
        tf_auditoria_copecaentrdada.setDisable(true);
        tf_auditoria_chocaentradas.setDisable(true);
        tf_auditoria_cusucaentrada.setDisable(true);
        tf_auditoria_cdtatentradas.setDisable(true);
        tf_auditoria_copeatentradas.setDisable(true);
        tf_auditoria_choatentradas.setDisable(true);
        tf_auditoria_cusuatentrada.setDisable(true);
        tf_dadosNfeEntrada_s_aen_chave_nfe.setDisable(true);
        tf_dadosNfeEntrada_s_aen_protocolo_nfe.setDisable(true);
        tf_dadosNfeEntrada_s_aen_modelo_nota.setDisable(true);
        tf_dadosNfeEntrada_i_aen_ind_frete.setDisable(true);
        tf_ccodfornecedor.setDisable(true);
    }

    /**
     * Sets formats and zero values on the summary labels. If a totals query fails or returns no
     * row, these zeros are what the user sees.
     */
    @Override
    protected void iniciarComponentes() {
        // The CNPJ format applies to whatever string setFornecedor places here, including null
        // when the joined supplier is missing.
        this.lb_ccgcfornecedor.setFormatacao(Formatacao.CNPJ);
        this.lb_totalQtdeProdutos.setFormatacao(Formatacao.REAIS);
        this.lb_valorTotalProdutos.setFormatacao(Formatacao.REAIS);
        this.lb_totalDuplicatas.setFormatacao(Formatacao.REAIS);
        this.lb_valorAPagar.setFormatacao(Formatacao.REAIS);
        this.lb_valorPagas.setFormatacao(Formatacao.REAIS);

        this.lb_totalQtdeProdutos.setValor(0D);
        this.lb_valorTotalProdutos.setValor(0D);
        this.lb_totalDuplicatas.setValor(0D);
        this.lb_valorAPagar.setValor(0D);
        this.lb_valorPagas.setValor(0D);

        // The observation area is disabled here and not in iniciarTextFields because it is a plain
        // TextArea.
        ta_auditoria_s_aen_obs.setDisable(true);
    }

    /**
     * Binds each TableColumn to a model column, with an optional third argument that formats the
     * cell. It then registers the loader that each table calls for its rows.
     */
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(this.tb_ahistorico_col_cprohistorico, Mdl_Col_ahistorico.cprohistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_centhistorico, Mdl_Col_ahistorico.centhistorico);
        // The product-description column reads ahistorico's cdeshistorico, the description stored
        // on the item row. The aprodutos cdesproduto value is also loaded into each Model but is
        // not shown.
        CustomTableView.setCol(this.tb_ahistorico_col_cdesproduto, Mdl_Col_ahistorico.cdeshistorico);
        // The only visible column from aprodutos. It comes through the LEFT JOIN, so it is empty
        // for items whose product code has no aprodutos row.
        CustomTableView.setCol(this.tb_ahistorico_col_s_apr_descricao_grades, Mdl_Col_aprodutos.s_apr_descricao_grades);
        // Value columns get REAIS formatting. Percentage-style columns such as cpdehistorico,
        // cicmhistorico and cipihistorico are left unformatted.
        CustomTableView.setCol(this.tb_ahistorico_col_cvbrhistorico, Mdl_Col_ahistorico.cvbrhistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cvtothistorico, Mdl_Col_ahistorico.cvtothistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cvcohistorico, Mdl_Col_ahistorico.cvcohistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cvcuhistorico, Mdl_Col_ahistorico.cvcuhistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cvlqhistorico, Mdl_Col_ahistorico.cvlqhistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cpdehistorico, Mdl_Col_ahistorico.cpdehistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_cvdeshistorico, Mdl_Col_ahistorico.cvdeshistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cicmhistorico, Mdl_Col_ahistorico.cicmhistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_cvichistorico, Mdl_Col_ahistorico.cvichistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cipihistorico, Mdl_Col_ahistorico.cipihistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_cviphistorico, Mdl_Col_ahistorico.cviphistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cpfrhistorico, Mdl_Col_ahistorico.cpfrhistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_cvfrehistorico, Mdl_Col_ahistorico.cvfrehistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cpachistorico, Mdl_Col_ahistorico.cpachistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_cvachistorico, Mdl_Col_ahistorico.cvachistorico, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_cvfihistorico, Mdl_Col_ahistorico.cvfihistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_cpfihistorico, Mdl_Col_ahistorico.cpfihistorico,Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_ccfohistorico, Mdl_Col_ahistorico.ccfohistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_s_ahi_cfop_contabil, Mdl_Col_ahistorico.s_ahi_cfop_contabil);
        CustomTableView.setCol(this.tb_ahistorico_col_cluchistorico, Mdl_Col_ahistorico.cluchistorico);
        CustomTableView.setCol(this.tb_ahistorico_col_s_ahi_obs_item, Mdl_Col_ahistorico.s_ahi_obs_item);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_aliquota_st, Mdl_Col_ahistorico.n_ahi_aliquota_st);
        CustomTableView.setCol(this.tb_ahistorico_col_s_ahi_cst_ipi, Mdl_Col_ahistorico.s_ahi_cst_ipi);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_base_ipi, Mdl_Col_ahistorico.n_ahi_base_ipi);
        CustomTableView.setCol(this.tb_ahistorico_col_s_ahi_apuracao_ipi, Mdl_Col_ahistorico.s_ahi_apuracao_ipi);
        CustomTableView.setCol(this.tb_ahistorico_col_s_ahi_cod_enquadramento_ipi, Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi);
        CustomTableView.setCol(this.tb_ahistorico_col_s_ahi_cst_pis, Mdl_Col_ahistorico.s_ahi_cst_pis);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_base_pis, Mdl_Col_ahistorico.n_ahi_base_pis);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_aliquota_pis, Mdl_Col_ahistorico.n_ahi_aliquota_pis);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_qtd_base_pis, Mdl_Col_ahistorico.n_ahi_qtd_base_pis);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_aliq_pis_reais, Mdl_Col_ahistorico.n_ahi_aliq_pis_reais);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_valor_pis, Mdl_Col_ahistorico.n_ahi_valor_pis, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_s_ahi_cst_cofins, Mdl_Col_ahistorico.s_ahi_cst_cofins);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_base_cofins, Mdl_Col_ahistorico.n_ahi_base_cofins);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_aliquota_cofins, Mdl_Col_ahistorico.n_ahi_aliquota_cofins);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_qtde_base_cofins, Mdl_Col_ahistorico.n_ahi_qtde_base_cofins);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_aliq_cofins_reais, Mdl_Col_ahistorico.n_ahi_aliq_cofins_reais);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_valor_cofins, Mdl_Col_ahistorico.n_ahi_valor_cofins, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_valor_red_icms, Mdl_Col_ahistorico.n_ahi_valor_red_icms, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_seguro_item, Mdl_Col_ahistorico.n_ahi_seguro_item);
        CustomTableView.setCol(this.tb_ahistorico_col_i_ahi_csosn, Mdl_Col_ahistorico.i_ahi_csosn);
        CustomTableView.setCol(this.tb_ahistorico_col_s_ahi_sit_tributaria, Mdl_Col_ahistorico.s_ahi_sit_tributaria);
        CustomTableView.setCol(this.tb_ahistorico_col_i_ahi_seq_ordem_item, Mdl_Col_ahistorico.i_ahi_seq_ordem_item);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_base_icms, Mdl_Col_ahistorico.n_ahi_base_icms);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_base_substituicao, Mdl_Col_ahistorico.n_ahi_base_substituicao);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_icms_substituicao, Mdl_Col_ahistorico.n_ahi_icms_substituicao, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_ahistorico_col_n_ahi_mva_xml, Mdl_Col_ahistorico.n_ahi_mva_xml);

        // Sorting is turned off for the aprodutos column, so the item table cannot be reordered by
        // it.
        this.tb_ahistorico_col_s_apr_descricao_grades.setSortable(false);
        // Registers atualizarListaItens as the item table's row loader, with lb_pesquisa and
        // tf_pesquisa as its search controls. The table's filter, order, limit and offset are read
        // back inside that loader.
        this.tb_ahistorico.set(this::atualizarListaItens, this.lb_pesquisa, this.tf_pesquisa, false);

        // Both date columns of the duplicatas (due date and payment date) use dd/mm/aaaa; the
        // money columns use REAIS.
        CustomTableView.setCol(this.tb_aeduplicatas_col_cparduplicata, Mdl_Col_aeduplicatas.cparduplicata);
        CustomTableView.setCol(this.tb_aeduplicatas_col_ctipduplicata, Mdl_Col_aeduplicatas.ctipduplicata);
        CustomTableView.setCol(this.tb_aeduplicatas_col_cvenduplicata, Mdl_Col_aeduplicatas.cvenduplicata, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(this.tb_aeduplicatas_col_cvalduplicata, Mdl_Col_aeduplicatas.cvalduplicata, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_aeduplicatas_col_cdpaduplicata, Mdl_Col_aeduplicatas.cdpaduplicata, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(this.tb_aeduplicatas_col_cvapduplicata, Mdl_Col_aeduplicatas.cvapduplicata,Formatacao.REAIS );
        CustomTableView.setCol(this.tb_aeduplicatas_col_cjurduplicata, Mdl_Col_aeduplicatas.cjurduplicata, Formatacao.REAIS);
        CustomTableView.setCol(this.tb_aeduplicatas_col_cdesduplicata, Mdl_Col_aeduplicatas.cdesduplicata,Formatacao.REAIS );
        CustomTableView.setCol(this.tb_aeduplicatas_col_cnumduplicata, Mdl_Col_aeduplicatas.cnumduplicata);

        // Centres the short code, type, date and number columns; the value columns keep the
        // table's default alignment.
        this.tb_aeduplicatas.setAlinhamentoManual(tb_aeduplicatas_col_cparduplicata, Pos.CENTER);
        this.tb_aeduplicatas.setAlinhamentoManual(tb_aeduplicatas_col_ctipduplicata, Pos.CENTER);
        this.tb_aeduplicatas.setAlinhamentoManual(tb_aeduplicatas_col_cvenduplicata, Pos.CENTER);
        this.tb_aeduplicatas.setAlinhamentoManual(tb_aeduplicatas_col_cdpaduplicata, Pos.CENTER);
        this.tb_aeduplicatas.setAlinhamentoManual(tb_aeduplicatas_col_cnumduplicata, Pos.CENTER);

        // Registers atualizarListaDuplicatas as the duplicatas loader, with no search controls.
        this.tb_aeduplicatas.set(this::atualizarListaDuplicatas);
    }

    /**
     * Builds the item SQL by hand because it joins ahistorico with aprodutos. The table supplies
     * its filter, ordering and paging clauses, and each result row becomes a Model added to the
     * table. setNotacompra calls it directly, and it is also the callback registered with
     * tb_ahistorico.
     */
    private void atualizarListaItens() {
        // Clears first so that each reload replaces the current page instead of adding to it.
        this.tb_ahistorico.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT cidehistorico, cprohistorico, centhistorico, cdeshistorico, cvbrhistorico, cvtothistorico, cvcohistorico, cvcuhistorico, ");
        query.append("cvlqhistorico, cpdehistorico, cvdeshistorico, cicmhistorico, cvichistorico, cipihistorico, cviphistorico, cpfrhistorico, ");
        query.append("cvfrehistorico, cpachistorico, cvachistorico, cvfihistorico, cpfihistorico, ccfohistorico, s_ahi_cfop_contabil, cluchistorico, ");
        query.append("s_ahi_obs_item, n_ahi_aliquota_st, s_ahi_cst_ipi, n_ahi_base_ipi, s_ahi_apuracao_ipi, s_ahi_cod_enquadramento_ipi, s_ahi_cst_pis, ");
        query.append("n_ahi_base_pis, n_ahi_aliquota_pis, n_ahi_qtd_base_pis, n_ahi_aliq_pis_reais, n_ahi_valor_pis, s_ahi_cst_cofins, n_ahi_base_cofins, ");
        query.append("n_ahi_aliquota_cofins, n_ahi_qtde_base_cofins, n_ahi_aliq_cofins_reais, n_ahi_valor_cofins, n_ahi_valor_red_icms, n_ahi_seguro_item, ");
        query.append("i_ahi_csosn, s_ahi_sit_tributaria, i_ahi_seq_ordem_item, n_ahi_base_icms, n_ahi_base_substituicao, n_ahi_icms_substituicao, ");
        // Some selected columns, such as cvishistorico, cisshistorico, perc_imp_venda,
        // n_ahi_custo_medio and prec_mim_produto, have no table column. They are still copied into
        // each Model.
        query.append("n_ahi_mva_xml, cvishistorico, cisshistorico, perc_imp_venda, n_ahi_custo_medio, prec_mim_produto, cdesproduto, s_apr_descricao_grades ");
        query.append("FROM ahistorico ");
        // A LEFT JOIN keeps items whose product code has no aprodutos row; their aprodutos columns
        // come back NULL.
        query.append("LEFT JOIN aprodutos ON cprohistorico = ccodproduto ");
        // This base condition limits rows to the current note. The table's own filter clauses are
        // appended right after it by addWhere.
        query.append("WHERE cienhistorico = ? ");
        // The appends must keep this order (filter, ORDER BY, LIMIT, OFFSET), because SQL requires
        // these clauses in that sequence.
        this.tb_ahistorico.addWhere(query);
        this.tb_ahistorico.addOrderBy(query);
        tb_ahistorico.getLimit(query);
        tb_ahistorico.getOffset(query);
        query.append(";");

        // Conexao.get turns the built text into a PreparedStatement. The try-with-resources closes
        // it, and the inner block closes the ResultSet, even when an exception is raised.
        try (PreparedStatement preparedStatement = Conexao.get(query)) {
            // Binds idNota to the base WHERE placeholder at parameter index 1.
            preparedStatement.setInt(1, idNota);
            // Logs the statement before it runs, so a failing query is recorded along with its
            // bound value.
            OmmegaLog.sql(preparedStatement);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    // One Model per result row. The Mdl_Col array lists the columns put reads from
                    // the ResultSet into it.
                    Model model = new Model();
                    // The columns stored in each row must include every column bound in
                    // iniciarTabelas. cdesproduto and s_apr_descricao_grades come from aprodutos,
                    // and the rest come from ahistorico.
                    model.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_aprodutos.cdesproduto,
                            Mdl_Col_aprodutos.s_apr_descricao_grades,
                            Mdl_Col_ahistorico.cidehistorico,
                            Mdl_Col_ahistorico.cprohistorico,
                            Mdl_Col_ahistorico.centhistorico,
                            Mdl_Col_ahistorico.cdeshistorico,
                            Mdl_Col_ahistorico.cvbrhistorico,
                            Mdl_Col_ahistorico.cvtothistorico,
                            Mdl_Col_ahistorico.cvcohistorico,
                            Mdl_Col_ahistorico.cvcuhistorico,
                            Mdl_Col_ahistorico.cvlqhistorico,
                            Mdl_Col_ahistorico.cpdehistorico,
                            Mdl_Col_ahistorico.cvdeshistorico,
                            Mdl_Col_ahistorico.cicmhistorico,
                            Mdl_Col_ahistorico.cvichistorico,
                            Mdl_Col_ahistorico.cipihistorico,
                            Mdl_Col_ahistorico.cviphistorico,
                            Mdl_Col_ahistorico.cpfrhistorico,
                            Mdl_Col_ahistorico.cvfrehistorico,
                            Mdl_Col_ahistorico.cpachistorico,
                            Mdl_Col_ahistorico.cvachistorico,
                            Mdl_Col_ahistorico.cvfihistorico,
                            Mdl_Col_ahistorico.cpfihistorico,
                            Mdl_Col_ahistorico.ccfohistorico,
                            Mdl_Col_ahistorico.s_ahi_cfop_contabil,
                            Mdl_Col_ahistorico.cluchistorico,
                            Mdl_Col_ahistorico.s_ahi_obs_item,
                            Mdl_Col_ahistorico.n_ahi_aliquota_st,
                            Mdl_Col_ahistorico.s_ahi_cst_ipi,
                            Mdl_Col_ahistorico.n_ahi_base_ipi,
                            Mdl_Col_ahistorico.s_ahi_apuracao_ipi,
                            Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi,
                            Mdl_Col_ahistorico.s_ahi_cst_pis,
                            Mdl_Col_ahistorico.n_ahi_base_pis,
                            Mdl_Col_ahistorico.n_ahi_aliquota_pis,
                            Mdl_Col_ahistorico.n_ahi_qtd_base_pis,
                            Mdl_Col_ahistorico.n_ahi_aliq_pis_reais,
                            Mdl_Col_ahistorico.n_ahi_valor_pis,
                            Mdl_Col_ahistorico.s_ahi_cst_cofins,
                            Mdl_Col_ahistorico.n_ahi_base_cofins,
                            Mdl_Col_ahistorico.n_ahi_aliquota_cofins,
                            Mdl_Col_ahistorico.n_ahi_qtde_base_cofins,
                            Mdl_Col_ahistorico.n_ahi_aliq_cofins_reais,
                            Mdl_Col_ahistorico.n_ahi_valor_cofins,
                            Mdl_Col_ahistorico.n_ahi_valor_red_icms,
                            Mdl_Col_ahistorico.n_ahi_seguro_item,
                            Mdl_Col_ahistorico.i_ahi_csosn,
                            Mdl_Col_ahistorico.s_ahi_sit_tributaria,
                            Mdl_Col_ahistorico.i_ahi_seq_ordem_item,
                            Mdl_Col_ahistorico.n_ahi_base_icms,
                            Mdl_Col_ahistorico.n_ahi_base_substituicao,
                            Mdl_Col_ahistorico.n_ahi_icms_substituicao,
                            Mdl_Col_ahistorico.n_ahi_mva_xml,
                            Mdl_Col_ahistorico.cvishistorico,
                            Mdl_Col_ahistorico.cisshistorico,
                            Mdl_Col_ahistorico.perc_imp_venda,
                            Mdl_Col_ahistorico.n_ahi_custo_medio,
                            Mdl_Col_ahistorico.prec_mim_produto
                    });
                    // Rows are added one by one. A failure partway through leaves the rows read so
                    // far in the table.
                    this.tb_ahistorico.add(model);
                }
            }
        } catch (SQLException ex) {
            // SQL errors are shown in an error dialog and not rethrown, so setNotacompra goes on
            // to load the duplicatas and totals.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Uses the Dao_Select builder instead of raw SQL, since only aeduplicatas is read. It keeps
     * rows whose cienduplicata equals idNota, sorts them by cideduplicata ascending, and pages
     * them with the table's limit and offset.
     */
    private void atualizarListaDuplicatas() {
        // Cleared before reloading, so a page change replaces the rows instead of appending.
        this.tb_aeduplicatas.clear();
        Dao_Select ds = new Dao_Select(Mdl_Tables.aeduplicatas);
        ds.addWhere(null, Mdl_Col_aeduplicatas.cienduplicata, Tipo_Operacao.IGUAL, idNota);
        ds.addOrderBy(Mdl_Col_aeduplicatas.cideduplicata, Tipo_Ordem.ORDEM_ASC);
        // Limit and offset come from the table, so only the current page is fetched. The totals in
        // calcularTotais, by contrast, cover every duplicata.
        ds.setLimit(this.tb_aeduplicatas.getLimit());
        ds.setOffset(this.tb_aeduplicatas.getOffset());
        try {
            // select returns the rows as Models. cideduplicata, c_aceite_duplicata, cbeduplicata
            // and s_aed_observacoes are loaded into them even though no table column shows them.
            this.tb_aeduplicatas.addAll(
                    ds.select(new Mdl_Col[]{
                                Mdl_Col_aeduplicatas.cideduplicata,
                                Mdl_Col_aeduplicatas.cparduplicata,
                                Mdl_Col_aeduplicatas.ctipduplicata,
                                Mdl_Col_aeduplicatas.cvenduplicata,
                                Mdl_Col_aeduplicatas.cvalduplicata,
                                Mdl_Col_aeduplicatas.cdpaduplicata,
                                Mdl_Col_aeduplicatas.cvapduplicata,
                                Mdl_Col_aeduplicatas.cjurduplicata,
                                Mdl_Col_aeduplicatas.cdesduplicata,
                                Mdl_Col_aeduplicatas.cnumduplicata,
                                Mdl_Col_aeduplicatas.c_aceite_duplicata,
                                Mdl_Col_aeduplicatas.cbeduplicata,
                                Mdl_Col_aeduplicatas.s_aed_observacoes
                            })
            );
        } catch (NoQueryException ex) {
            // A query failure shows the error dialog and leaves the table empty, because it was
            // cleared before the select.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Finds the supplier through the note's duplicatas (cforduplicata) and not through aentradas.
     * With no duplicatas the query returns no row and the header stays blank. With several
     * duplicatas the rows repeat, and with no ORDER BY the first one returned fills the header.
     */
    private void setFornecedor() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ccodfornecedor, cnomfornecedor, ccgcfornecedor ");
        query.append("FROM aeduplicatas ");
        // A LEFT JOIN means a duplicata pointing to a missing supplier still returns a row, with
        // NULL code, name and CNPJ.
        query.append("LEFT JOIN afornecedor ON ccodfornecedor = cforduplicata ");
        query.append("WHERE cienduplicata = ?;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, this.idNota);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read.
                if (resultSet.next()) {
                    Model fornecedor = new Model();
                    fornecedor.put(resultSet, new Mdl_Col[]{
                        Mdl_Col_afornecedor.ccodfornecedor,
                        Mdl_Col_afornecedor.cnomfornecedor,
                        Mdl_Col_afornecedor.ccgcfornecedor
                    });
                    // The code goes to the Integer field via getInteger; name and CNPJ go to
                    // String labels via the untyped get.
                    tf_ccodfornecedor.setValor(fornecedor.getInteger(Mdl_Col_afornecedor.ccodfornecedor));
                    lb_cnomefornecedor.setValor(fornecedor.get(Mdl_Col_afornecedor.cnomfornecedor));
                    lb_ccgcfornecedor.setValor(fornecedor.get(Mdl_Col_afornecedor.ccgcfornecedor));
                }
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Loads the aentradas row whose csidentradas equals idNota and copies each column into its
     * field with the getter matching the field's type. It then loads the item table, the
     * duplicatas table and the totals, which makes it the one place that starts every
     * note-dependent load.
     */
    private void setNotacompra() {
        // Starts with an empty Model so that, if the select fails, the field copies below run
        // against an empty Model instead of a null reference.
        Model notaCompraInicial = new Model();
        try {
            // SelectFactory.createSelect takes the key column and its value and returns the
            // matching row as a Model.
            notaCompraInicial = SelectFactory.createSelect(Mdl_Col_aentradas.csidentradas, this.idNota);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // The getter must match each field's generic type: getInteger for Integer fields,
        // getDouble for Double fields and get for String fields. A mismatch would not compile.
        tf_dadosPrincipais_cnfientradas.setValor(notaCompraInicial.getInteger(Mdl_Col_aentradas.cnfientradas));
        tf_dadosPrincipais_caceentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.caceentradas));
        tf_dadosPrincipais_ctfreentradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.ctfreentradas));
        tf_dadosPrincipais_cdesentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.cdesentradas));
        tf_dadosPrincipais_ctraentradas.setValor(notaCompraInicial.getInteger(Mdl_Col_aentradas.ctraentradas));
        tf_dadosPrincipais_i_aen_serie_nf.setValor(notaCompraInicial.get(Mdl_Col_aentradas.i_aen_serie_nf));
        tf_dadosPrincipais_cfreentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.cfreentradas));
        tf_dadosPrincipais_cqtventradas.setValor(notaCompraInicial.getInteger(Mdl_Col_aentradas.cqtventradas));
        tf_dadosPrincipais_n_aen_seguro.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_seguro));
        tf_dadosPrincipais_i_aen_codigo_afa.setValor(notaCompraInicial.getInteger(Mdl_Col_aentradas.i_aen_codigo_afa));
        tf_dadosPrincipais_cemientradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.cemientradas));
        tf_dadosPrincipais_cfinentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.cfinentradas));
        tf_dadosPrincipais_cespentradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.cespentradas));
        tf_dadosPrincipais_i_aen_codigo_tna.setValor(notaCompraInicial.getInteger(Mdl_Col_aentradas.i_aen_codigo_tna));
        tf_dadosPrincipais_cvalentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.cvalentradas));
        tf_dadosPrincipais_clucentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.clucentradas));
        tf_dadosPrincipais_cvprentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.cvprentradas));
        tf_dadosPrincipais_cdenentradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.cdenentradas));
        tf_dadosPrincipais_n_aen_custo_operacional.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_custo_operacional));
        tf_impostos_n_aen_base_substituicao.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_base_substituicao));
        tf_impostos_n_aen_tot_iss.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_tot_iss));
        tf_impostos_csubentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.csubentradas));
        tf_impostos_n_aen_base_isenta.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_base_isenta));
        tf_impostos_cbasentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.cbasentradas));
        tf_impostos_cipientradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.cipientradas));
        tf_impostos_cicmentradas.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.cicmentradas));
        tf_pisCofins_n_aen_valor_pis.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_valor_pis));
        tf_pisCofins_n_aen_valor_cofins.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_valor_cofins));
        tf_pisCofins_n_aen_valor_pis_st.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_valor_pis_st));
        tf_pisCofins_n_aen_valor_cofins_st.setValor(notaCompraInicial.getDouble(Mdl_Col_aentradas.n_aen_valor_cofins_st));
        tf_auditoria_cdtcaentradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.cdtcaentradas));
        tf_auditoria_chocaentradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.chocaentradas));
        tf_auditoria_copecaentrdada.setValor(notaCompraInicial.get(Mdl_Col_aentradas.copecaentrdada));
        tf_auditoria_cusucaentrada.setValor(notaCompraInicial.get(Mdl_Col_aentradas.cusucaentrada));
        tf_auditoria_cdtatentradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.cdtatentradas));
        tf_auditoria_choatentradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.choatentradas));
        tf_auditoria_copeatentradas.setValor(notaCompraInicial.get(Mdl_Col_aentradas.copeatentradas));
        tf_auditoria_cusuatentrada.setValor(notaCompraInicial.get(Mdl_Col_aentradas.cusuatentrada));
        // The observation text goes to the TextArea with setText, since it is not a
        // TextFieldValor.
        ta_auditoria_s_aen_obs.setText(notaCompraInicial.get(Mdl_Col_aentradas.s_aen_obs));
        tf_dadosNfeEntrada_s_aen_chave_nfe.setValor(notaCompraInicial.get(Mdl_Col_aentradas.s_aen_chave_nfe));
        tf_dadosNfeEntrada_s_aen_protocolo_nfe.setValor(notaCompraInicial.get(Mdl_Col_aentradas.s_aen_protocolo_nfe));
        tf_dadosNfeEntrada_s_aen_modelo_nota.setValor(notaCompraInicial.get(Mdl_Col_aentradas.s_aen_modelo_nota));
        // i_aen_ind_frete is read with get and shown as text in a String field.
        tf_dadosNfeEntrada_i_aen_ind_frete.setValor(notaCompraInicial.get(Mdl_Col_aentradas.i_aen_ind_frete));

        // These three run after the header is filled. Each catches its own SQL errors, so a
        // failure in one still lets the next run.
        atualizarListaItens();
        atualizarListaDuplicatas();
        calcularTotais();
    }

    /**
     * Runs two aggregate queries for the note, one over its items and one over its duplicatas, and
     * writes the results to the summary labels. Both aggregate every row of the note, so the
     * totals ignore the tables' current page and any search filter.
     */
    private void calcularTotais() {
        StringBuilder query = new StringBuilder();
        // total_menos_desconto subtracts the per-unit discount times the quantity from each item
        // total. For example, cvtothistorico 100, cvdeshistorico 2 and centhistorico 5 give 100 −
        // 2×5 = 90. A row with NULL in any of these columns yields NULL for that row, and Sum
        // skips it.
        query.append("SELECT Sum(centhistorico) AS total_centhistorico, Sum(cvtothistorico - (cvdeshistorico * centhistorico)) AS total_menos_desconto ");
        query.append("FROM ahistorico ");
        query.append("LEFT JOIN aprodutos ON cprohistorico = ccodproduto ");
        query.append("WHERE cienhistorico = ?;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, this.idNota);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                // An aggregate without GROUP BY always returns one row. With no items, Sum yields
                // NULL, and ResultSet.getDouble returns 0 for SQL NULL, so the labels show 0.
                if (resultSet.next()) {
                    lb_totalQtdeProdutos.setValor(resultSet.getDouble("total_centhistorico"));
                    lb_valorTotalProdutos.setValor(resultSet.getDouble("total_menos_desconto"));
                }
            }
        } catch (SQLException ex) {
            // On error the item labels keep their earlier values, 0 from iniciarComponentes, and
            // the duplicatas query below still runs.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // Consulta para aeduplicatas
        query = new StringBuilder();
        // The builder is replaced because the first statement is already closed. This query reuses
        // the same single placeholder, bound to idNota.
        query.append("SELECT Sum(cvalduplicata) AS total_duplicatas, ");
        // The CASE splits each duplicata's value by whether cdpaduplicata is NULL. total_a_pagar
        // and total_pagas therefore add up to total_duplicatas whenever every cvalduplicata is
        // non-null.
        query.append("Sum(CASE WHEN cdpaduplicata IS NULL THEN cvalduplicata ELSE 0.0 END) AS total_a_pagar, ");
        query.append("Sum(CASE WHEN cdpaduplicata IS NOT NULL THEN cvalduplicata ELSE 0.0 END) AS total_pagas ");
        query.append("FROM aeduplicatas ");
        query.append("WHERE cienduplicata = ?;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, this.idNota);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // getDouble turns a NULL sum, which happens when the note has no duplicatas,
                    // into 0.
                    lb_totalDuplicatas.setValor(resultSet.getDouble("total_duplicatas"));
                    lb_valorAPagar.setValor(resultSet.getDouble("total_a_pagar"));
                    lb_valorPagas.setValor(resultSet.getDouble("total_pagas"));
                }
            }
        } catch (SQLException ex) {
            // Errors only show the dialog, so the duplicatas labels keep their zero defaults.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

}
