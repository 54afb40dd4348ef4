/*
 * Edits one row of the tconfcobrebem table, the bank-slip settings for a company, in a modal
 * JavaFX form. showAndWaitRetorno loads the row by code or starts a new one, copies its columns
 * into the controls, fills an empty identification and title from the global company data, and
 * then adjusts the carteira controls for the chosen bank and integration before blocking on the
 * window. The initial model stays in tconfcobrebemInicial and is handed to the save handler, while
 * getModelFinal rebuilds a fresh model from whatever the controls hold at save time. The combo
 * boxes are filled once in init, and their change actions re-run controlarCampos against the same
 * initial model.
 */
package br.com.meldevia.ommegaview.controller.tabelas.boletos;

import static br.com.meldevia.mkcode.models.Mdl_Col_tconfcobrebem.*;

import br.com.meldevia.devokboleto.banco.TipoBanco;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.stage.DirectoryChooser;

public class CadastroCobrebemController extends Controller implements Cadastravel{

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<Integer> tf_empresa;
    @FXML
    private MaterialButton btn_empresa;
    @FXML
    private Label lb_empresa;
    @FXML
    private TextFieldValor<String> tf_licenca;
    @FXML
    private ComboBoxValor<String,String> cb_bancoCobranca;
    @FXML
    private TextFieldValor<String> tf_agencia;
    @FXML
    private TextFieldValor<String> tf_codigoCedente;
    @FXML
    private TextFieldValor<String> tf_contaCorrente;
    @FXML
    private TextFieldValor<String> tf_inicioNossoNumero;
    @FXML
    private TextFieldValor<String> tf_fimNossoNumero;
    @FXML
    private TextFieldValor<String> tf_proximoNossoNumero;
    @FXML
    private ComboBoxValor<String,Integer> cb_tipoNossoNumero;
    @FXML
    private ComboBoxValor<String,String> cb_especieDocumento;
    @FXML
    private ComboBoxValor<String,Integer> cb_integracao;
    @FXML
    private Label lb_carteira;
    @FXML
    private TextFieldValor<String> tf_carteira;
    @FXML
    private Label lb_mensagemCarteira;
    @FXML
    private Label lb_tipocarteira;
    @FXML
    private ComboBoxValor<String,String> cb_tipoCarteira;
    @FXML
    private MaterialButton btn_ajuda;
    @FXML
    private TextFieldValor<Integer> tf_primeiraInstrucaoCobranca;
    @FXML
    private TextFieldValor<Integer> tf_segundaInstrucaoCobranca;
    @FXML
    private TextFieldValor<Integer> tf_terceiraInstrucaoCobranca;
    @FXML
    private TextFieldValor<Double> tf_percentualMultaAtraso;
    @FXML
    private TextFieldValor<Double> tf_valorJurosDiaAtraso;
    @FXML
    private TextFieldValor<Integer> tf_protestarApos;
    @FXML
    private TextFieldValor<String> tf_primeiroDadoConfiguracao;
    @FXML
    private TextFieldValor<String> tf_segundoDadoConfiguracao;
    @FXML
    private TextFieldValor<Double> tf_valorAdicionalBoleto;
    @FXML
    private TextFieldValor<Integer> tf_favorecidoBaixa;
    @FXML
    private MaterialButton btn_favorecidoBaixa;
    @FXML
    private Label lb_favorecidoBaixa;
    @FXML
    private TextFieldValor<Integer> tf_contaBaixa;
    @FXML
    private MaterialButton btn_contaBaixa;
    @FXML
    private Label lb_contaBaixa;
    @FXML
    private TextFieldValor<String> tf_identificacao;
    @FXML
    private TextFieldValor<String> tf_nTitulo;
    @FXML
    private TextFieldValor<String> tf_msgValorJurosDia;
    @FXML
    private TextFieldValor<String> tf_padraoLayoutBoleto;
    @FXML
    private CustomToggleSwitch ts_numeroDocumentoNNota;
    @FXML
    private CustomToggleSwitch ts_mostrarServicosObservacoesBoleto;
    @FXML
    private CustomToggleSwitch ts_comPreview;
    @FXML
    private TextArea ta_descricao1;
    @FXML
    private TextArea ta_descricao2;
    @FXML
    private ComboBoxValor<String,Integer> cb_nomeUsadoImprimirBoletoPessoaJuridica;
    @FXML
    private TextFieldValor<String> tf_caminhoSalvarRemessas;
    @FXML
    private MaterialButton btn_caminhoSalvarRemessas;
    @FXML
    private TextFieldValor<String> tf_layoutArquivoRemessa;
    @FXML
    private TextFieldValor<String> tf_layoutArquivoRetorno;
    @FXML
    private TextFieldValor<Integer> tf_formaPagamento;
    @FXML
    private TextFieldValor<Integer> tf_diasBaixaDevolucao;
    @FXML
    private TextFieldValor<Integer> tf_sequenciaUltimaRemessa;
    @FXML
    private CustomToggleSwitch ts_gerarArquivosRemessa;
    @FXML
    private CustomToggleSwitch ts_gerarRegistroCancelamento;
    @FXML
    private CustomToggleSwitch ts_preencherNControle;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    /** MODEL */
    private Model tconfcobrebemInicial;
    /**
     * Value returned by showAndWaitRetorno once the window closes; it stays 0 unless the save
     * button's handler assigns it, and cancelling does not reset a value set by an earlier save.
     */
    private int codRetorno = 0;

    /**
     * Runs the combo setup that both preencheOsCamposDaTela and controlarCampos rely on, since
     * those methods select values inside lists built here.
     */
    @Override
    public void init() {
        setTitulo("Cadastro Cobrebem");
        iniciarComboBox();
    }

    /**
     * Both plain show variants throw, so the form can only be opened through showAndWaitRetorno,
     * the path that loads tconfcobrebemInicial before any field is filled.
     */
    @Override@Deprecated
    public void show() {
        throw new RuntimeException("Não implementado!");
    }

    @Override@Deprecated
    public void showAndWait() {
        throw new RuntimeException("Não implementado!");
    }

    /**
     * A load failure is shown to the user and returns 0 without opening the window. The later
     * steps run in a fixed order: fields are filled from the model, empty identification and title
     * are then overwritten with defaults, and controlarCampos runs last because it rewrites the
     * carteira field and clears the carteira-type list. super.showAndWait blocks until close, so
     * codRetorno is read only after any save.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object...parametros) {
        try {
            carregaModelInicial(codigo);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return 0;
        }
        preencheOsCamposDaTela();
        // Must come after preencheOsCamposDaTela, otherwise filling the fields would put the
        // model's empty values back over the defaults.
        preencheNomeCnpjNoModelCasoVazio();
        controlarCampos();
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public void close() {
        super.close(true);
    }

    /**
     * Builds a new Model from the current screen state, one column per control, and does not reuse
     * tconfcobrebemInicial. Combo boxes contribute their selected value, such as a bank code or
     * "DM", and not the visible label. The toggle switches are stored as booleans, while
     * preencheOsCamposDaTela reads the same columns back as integers equal to 1.
     */
    @Override
    public Model getModelFinal(){
        Model modelFinal = new Model(Mdl_Tables.tconfcobrebem);
        modelFinal.put(i_tco1_codigo, tf_codigo.getValor());
        modelFinal.put(i_tco1_codigo_tem, tf_empresa.getValor());
        modelFinal.put(s_tco1_licenca, tf_licenca.getValor());
        modelFinal.put(i_tco1_banco_cobranca, cb_bancoCobranca.getSelectedValue());
        modelFinal.put(s_tco1_agencia, tf_agencia.getValor());
        modelFinal.put(s_tco1_cedente, tf_codigoCedente.getValor());
        modelFinal.put(s_tco1_cco, tf_contaCorrente.getValor());
        modelFinal.put(s_tco1_ini_nosso_num, tf_inicioNossoNumero.getValor());
        modelFinal.put(s_tco1_fim_nosso_num, tf_fimNossoNumero.getValor());
        modelFinal.put(s_tco1_pro_nosso_num, tf_proximoNossoNumero.getValor());
        modelFinal.put(i_tco_tipo_nosso_numero, cb_tipoNossoNumero.getSelectedValue());
        modelFinal.put(s_tco1_especie_documento, cb_especieDocumento.getSelectedValue());
        modelFinal.put(i_tco1_integracao, cb_integracao.getSelectedValue());
        modelFinal.put(s_tco1_carteira, tf_carteira.getValor());
        modelFinal.put(s_tco1_desc_carteira, cb_tipoCarteira.getSelectedValue());
        modelFinal.put(i_tco1_introducaocobranca1, tf_primeiraInstrucaoCobranca.getValor());
        modelFinal.put(i_tco1_introducaocobranca2, tf_segundaInstrucaoCobranca.getValor());
        modelFinal.put(i_tco1_instrucaocobranca3, tf_terceiraInstrucaoCobranca.getValor());
        modelFinal.put(n_tco1_percentualmultaatraso, tf_percentualMultaAtraso.getValor());
        modelFinal.put(n_tco1_valorjurusdiaatraso, tf_valorJurosDiaAtraso.getValor());
        modelFinal.put(i_tco1_diasprotesto, tf_protestarApos.getValor());
        // The two configuration-data text fields are written to the modalidade and modalidade2
        // columns.
        modelFinal.put(i_tco_modalidade, tf_primeiroDadoConfiguracao.getValor());

        modelFinal.put(i_tco_modalidade2, tf_segundoDadoConfiguracao.getValor());
        modelFinal.put(n_tco1_valor_adicional, tf_valorAdicionalBoleto.getValor());
        modelFinal.put(i_tco1_favorecido_baixo, tf_favorecidoBaixa.getValor());
        modelFinal.put(i_tco1_conta_baixa, tf_contaBaixa.getValor());
        modelFinal.put(s_tco1_identificacao, tf_identificacao.getValor());
        modelFinal.put(s_tco1_titulo, tf_nTitulo.getValor());
        modelFinal.put(s_tco1_juros_dia, tf_msgValorJurosDia.getValor());
        modelFinal.put(s_tco1_pad_bol, tf_padraoLayoutBoleto.getValor());
        modelFinal.put(i_tco1_flag_numero_doc, ts_numeroDocumentoNNota.isSelected());
        modelFinal.put(i_tco1_mostra_servico_boleto, ts_mostrarServicosObservacoesBoleto.isSelected());
        modelFinal.put(i_tco1_preview, ts_comPreview.isSelected());
        modelFinal.put(s_tco1_des1, ta_descricao1.getText());
        modelFinal.put(s_tco1_des2, ta_descricao2.getText());
        modelFinal.put(i_tco1_imprime_nome_pessoa, cb_nomeUsadoImprimirBoletoPessoaJuridica.getSelectedValue());
        modelFinal.put(s_tco1_caminho_salvar, tf_caminhoSalvarRemessas.getValor());
        modelFinal.put(s_tco1_layout, tf_layoutArquivoRemessa.getValor());
        modelFinal.put(s_tco1_layout_retorno, tf_layoutArquivoRetorno.getValor());
        modelFinal.put(i_tco1_forma_pagamento, tf_formaPagamento.getValor());
        modelFinal.put(i_tco1_diasbaixadevolucao, tf_diasBaixaDevolucao.getValor());
        modelFinal.put(i_tco1_sequencia_remessa, tf_sequenciaUltimaRemessa.getValor());
        modelFinal.put(i_tco1_gera_arq_remessa, ts_gerarArquivosRemessa.isSelected());
        modelFinal.put(i_tco1_gera_registro_cancelamento, ts_gerarRegistroCancelamento.isSelected());
        modelFinal.put(i_tco1_numero_convenio, ts_preencherNControle.isSelected());

        return modelFinal;
    }

    @Override
    protected void iniciarTextFields() {
        // The record code is only shown, never typed; it comes from the loaded model, or whatever
        // a new Model holds.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves and stores the handler's result in codRetorno, which is passed on with the
        // initial model and the key column. F12 and Escape close without touching it.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, i_tco1_codigo, tconfcobrebemInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        addButton(btn_ajuda, () -> handleAjuda());
        addButton(btn_caminhoSalvarRemessas, () -> handleCaminhoSalvarRemessas());
        // Each lookup passes its code field, search button and description label to TipoHandle
        // together, for the company, the favorecido and the account used in baixa.
        TipoHandle.EMPRESA.set(this, tf_empresa, btn_empresa, lb_empresa);
        TipoHandle.FAVORECIDO.set(this, tf_favorecidoBaixa, btn_favorecidoBaixa, lb_favorecidoBaixa);
        TipoHandle.CONTA.set(this, tf_contaBaixa, btn_contaBaixa, lb_contaBaixa);
    }

    /**
     * Copies every column of tconfcobrebemInicial into its control, mirroring getModelFinal. For
     * integer flag columns only the value 1 switches a toggle on, and any other value leaves it
     * off. The bank combo goes through selecionarComboboxCobrebem so that an unknown stored code
     * still leaves a bank selected.
     */
    private void preencheOsCamposDaTela() {
        tf_codigo.setValor(tconfcobrebemInicial.getInteger(i_tco1_codigo));
        tf_empresa.setValor(tconfcobrebemInicial.getInteger(i_tco1_codigo_tem));
        tf_licenca.setValor(tconfcobrebemInicial.get(s_tco1_licenca));
        selecionarComboboxCobrebem();
        tf_agencia.setValor(tconfcobrebemInicial.get(s_tco1_agencia));
        tf_codigoCedente.setValor(tconfcobrebemInicial.get(s_tco1_cedente));
        tf_contaCorrente.setValor(tconfcobrebemInicial.get(s_tco1_cco));
        tf_inicioNossoNumero.setValor(tconfcobrebemInicial.get(s_tco1_ini_nosso_num));
        tf_fimNossoNumero.setValor(tconfcobrebemInicial.get(s_tco1_fim_nosso_num));
        tf_proximoNossoNumero.setValor(tconfcobrebemInicial.get(s_tco1_pro_nosso_num));
        cb_tipoNossoNumero.selectValue(tconfcobrebemInicial.getInteger(i_tco_tipo_nosso_numero));
        cb_especieDocumento.selectValue(tconfcobrebemInicial.get(s_tco1_especie_documento));
        cb_integracao.selectValue(tconfcobrebemInicial.getInteger(i_tco1_integracao));
        tf_carteira.setValor(tconfcobrebemInicial.get(s_tco1_carteira));
        cb_tipoCarteira.selectValue(tconfcobrebemInicial.get(s_tco1_desc_carteira));
        tf_primeiraInstrucaoCobranca.setValor(tconfcobrebemInicial.getInteger(i_tco1_introducaocobranca1));
        tf_segundaInstrucaoCobranca.setValor(tconfcobrebemInicial.getInteger(i_tco1_introducaocobranca2));
        tf_terceiraInstrucaoCobranca.setValor(tconfcobrebemInicial.getInteger(i_tco1_instrucaocobranca3));
        tf_percentualMultaAtraso.setValor(tconfcobrebemInicial.getDouble(n_tco1_percentualmultaatraso));
        tf_valorJurosDiaAtraso.setValor(tconfcobrebemInicial.getDouble(n_tco1_valorjurusdiaatraso));
        tf_protestarApos.setValor(tconfcobrebemInicial.getInteger(i_tco1_diasprotesto));
        tf_primeiroDadoConfiguracao.setValor(tconfcobrebemInicial.get(i_tco_modalidade));
        tf_segundoDadoConfiguracao.setValor(tconfcobrebemInicial.get(i_tco_modalidade2));
        tf_valorAdicionalBoleto.setValor(tconfcobrebemInicial.getDouble(n_tco1_valor_adicional));
        tf_favorecidoBaixa.setValor(tconfcobrebemInicial.getInteger(i_tco1_favorecido_baixo));
        tf_contaBaixa.setValor(tconfcobrebemInicial.getInteger(i_tco1_conta_baixa));
        tf_identificacao.setValor(tconfcobrebemInicial.get(s_tco1_identificacao));
        tf_nTitulo.setValor(tconfcobrebemInicial.get(s_tco1_titulo));
        tf_msgValorJurosDia.setValor(tconfcobrebemInicial.get(s_tco1_juros_dia));
        tf_padraoLayoutBoleto.setValor(tconfcobrebemInicial.get(s_tco1_pad_bol));
        ts_numeroDocumentoNNota.setSelected(tconfcobrebemInicial.getInteger(i_tco1_flag_numero_doc) == 1);
        ts_mostrarServicosObservacoesBoleto.setSelected(tconfcobrebemInicial.getInteger(i_tco1_mostra_servico_boleto) == 1);
        ts_comPreview.setSelected(tconfcobrebemInicial.getInteger(i_tco1_preview) == 1);
        ta_descricao1.setText(tconfcobrebemInicial.get(s_tco1_des1));
        ta_descricao2.setText(tconfcobrebemInicial.get(s_tco1_des2));
        cb_nomeUsadoImprimirBoletoPessoaJuridica.selectValue(tconfcobrebemInicial.getInteger(i_tco1_imprime_nome_pessoa));
        tf_caminhoSalvarRemessas.setValor(tconfcobrebemInicial.get(s_tco1_caminho_salvar));
        tf_layoutArquivoRemessa.setValor(tconfcobrebemInicial.get(s_tco1_layout));
        tf_layoutArquivoRetorno.setValor(tconfcobrebemInicial.get(s_tco1_layout_retorno));
        tf_formaPagamento.setValor(tconfcobrebemInicial.getInteger(i_tco1_forma_pagamento));
        tf_diasBaixaDevolucao.setValor(tconfcobrebemInicial.getInteger(i_tco1_diasbaixadevolucao));
        tf_sequenciaUltimaRemessa.setValor(tconfcobrebemInicial.getInteger(i_tco1_sequencia_remessa));
        ts_gerarArquivosRemessa.setSelected(tconfcobrebemInicial.getInteger(i_tco1_gera_arq_remessa) == 1);
        ts_gerarRegistroCancelamento.setSelected(tconfcobrebemInicial.getInteger(i_tco1_gera_registro_cancelamento) == 1);
        ts_preencherNControle.setSelected(tconfcobrebemInicial.getInteger(i_tco1_numero_convenio) == 1);

        // These calls run only after every setValor above, so the three lookup fields already hold
        // the loaded codes when they are called.
        tf_empresa.getChamaBanco();
        tf_favorecidoBaixa.getChamaBanco();
        tf_contaBaixa.getChamaBanco();
    }

    /***MODEL****/
    private void carregaModelInicial(int codigo) throws Exception{
        // A positive code reads the existing row, so 5 selects the row whose i_tco1_codigo is 5,
        // while 0 or a negative code starts a new record.
        if (codigo > 0) {
            selectModelInicial(codigo);
        } else {
            criarModelInicial();
        }
    }

    private void selectModelInicial(int codigo) throws Exception{
        // Any exception from the select propagates to showAndWaitRetorno, which shows it and
        // returns 0.
        tconfcobrebemInicial = SelectFactory.createSelect(i_tco1_codigo, codigo);
    }

    private void criarModelInicial(){
        tconfcobrebemInicial = new Model(Mdl_Tables.tconfcobrebem);
        // A new record starts with the cancellation-register column at 1, so its toggle appears
        // switched on; the other columns keep whatever a fresh Model holds.
        tconfcobrebemInicial.put(i_tco1_gera_registro_cancelamento, 1);
    }

    /**
     * Tests the model's stored values, not the fields, and only changes the fields. The defaults
     * therefore reach the database through getModelFinal only if the user saves: the company name
     * for identification and the formatted CNPJ for the title.
     */
    private void preencheNomeCnpjNoModelCasoVazio() {
        if (tconfcobrebemInicial.get(s_tco1_identificacao).isEmpty()) {
            tf_identificacao.setValor(Globais.getString(Glo.EMPRESA));
        }
        if (tconfcobrebemInicial.get(s_tco1_titulo).isEmpty()) {
            tf_nTitulo.setValor(Formatacao.CNPJ.formata(Globais.get(Glo.CNPJ)));
        }
    }

    /*****COMBOBOX**********/
    private void iniciarComboBox(){
        // One entry per TipoBanco, with the description as label and the bank code as value; the
        // first bank is preselected so the combo is never empty before a record is loaded.
        for (TipoBanco tipoBanco : TipoBanco.values()) {
            cb_bancoCobranca.add(tipoBanco.getDescricao(), tipoBanco.getCodigo());
        }
        cb_bancoCobranca.getSelectionModel().selectFirst();
        // These combos map fixed labels to the codes stored in the table, for example
        // "Incremental" to 1 and "Duplicata Mercantil p/ Indicação" to "DMI".
        cb_tipoNossoNumero.add("Padrão", 0);
        cb_tipoNossoNumero.add("Incremental", 1);
        cb_especieDocumento.add("Duplicata Mercantil", "DM");
        cb_especieDocumento.add("Duplicata Mercantil p/ Indicação", "DMI");
        cb_integracao.add("Cobrebem", 0);
        cb_integracao.add("Ommega Data", 1);
        cb_integracao.getSelectionModel().selectFirst();
        cb_nomeUsadoImprimirBoletoPessoaJuridica.add("Denominação Social", 0);
        cb_nomeUsadoImprimirBoletoPessoaJuridica.add("Nome Fantasia", 1);
        // Changing the bank or the integration re-runs controlarCampos, so the carteira controls
        // always match the current pair.
        cb_bancoCobranca.setAction(()-> controlarCampos());
        cb_integracao.setAction(() -> controlarCampos());
    }

    /**
     * The help button only shows a fixed message.
     */
    private void handleAjuda() {
        MensagemConfirmacaoController.criar(getStage())
            .showAndWait("Não sei como isso funciona.");
    }

    /**
     * Rebuilds the carteira area from the selected integration and bank. The type list is cleared
     * first so repeated calls do not stack duplicate options. The carteira text is taken again
     * from the stored model, not the field, so switching banks discards an edited carteira value.
     * With integration 0 the licence field is enabled and all carteira controls are hidden; with 1
     * the licence is disabled and the bank decides.
     */
    private void controlarCampos() {
        cb_tipoCarteira.getItems().clear();
        String carteira = tconfcobrebemInicial.get(s_tco1_carteira);
        String msgCarteira = "";
        boolean mostrarCarteira = false;
        boolean mostrarTipoCarteira = false;
        if(cb_integracao.getSelectedValue() == 1){//1 == MeldeVia
            tf_licenca.setDisable(true);
            TipoBanco tipoBanco;
            try {
                // An unknown bank code ends the method after the error message, leaving the
                // licence disabled and the carteira controls as they were before.
                tipoBanco = TipoBanco.get(cb_bancoCobranca.getSelectedValue());
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return;
            }
            // Example: with CAIXA the carteira field, its message and the type combo are all
            // shown, and the combo offers only SIGCB. With SICREDI the field is shown and forced
            // to "Simples". Banks without a case here keep every flag false, so the carteira
            // controls stay hidden.
            switch (tipoBanco) {
                case BANCO_DO_BRASIL -> {
                    mostrarCarteira = true;
                    mostrarTipoCarteira = true;
                    cb_tipoCarteira.add("17-Simples", "17-Simples");
                    cb_tipoCarteira.add("17-7", "17-7");
                }
                case AILOS -> {
                    mostrarCarteira = true;
                }
                case CAIXA -> {
                    mostrarCarteira = true;
                    mostrarTipoCarteira = true;
                    cb_tipoCarteira.add("SIGCB", "SIGCB");
                    msgCarteira = "*Informe SR para carteira sem registro e RG para carteira com registro. Início do nosso número é 1.";
                }
                case BRADESCO -> {
                    mostrarCarteira = true;
                }
                case ITAU -> {
                    mostrarCarteira = true;
                }
                case SICREDI -> {
                    mostrarCarteira = true;
                    carteira = "Simples";
                }
                case SICOOB -> {
                    mostrarCarteira = true;
                }
            }
        }else{
            tf_licenca.setDisable(false);
        }
        // The message label follows the carteira field's visibility, but its text is empty for
        // every bank except CAIXA.
        lb_carteira.setVisible(mostrarCarteira);
        tf_carteira.setVisible(mostrarCarteira);
        tf_carteira.setValor(carteira);
        lb_mensagemCarteira.setVisible(mostrarCarteira);
        lb_mensagemCarteira.setText(msgCarteira);
        lb_tipocarteira.setVisible(mostrarTipoCarteira);
        cb_tipoCarteira.setVisible(mostrarTipoCarteira);
        // Reselects the stored carteira type, because the list was just cleared and refilled.
        cb_tipoCarteira.selectValue(tconfcobrebemInicial.get(s_tco1_desc_carteira));
    }

    private void handleCaminhoSalvarRemessas() {
        bloquearChooser = true;
        // The dialog starts at C:/Troll when that folder exists. If the user cancels, showDialog
        // returns null and the current path is kept.
        File pasta = new File("C:/Troll");
        DirectoryChooser directoryChooser = new DirectoryChooser();
        if (pasta.isDirectory())
            directoryChooser.setInitialDirectory(pasta);
        // The dialog is parented to the window that owns this form's stage.
        pasta = directoryChooser.showDialog(getStage().getOwner());
        if(pasta != null)
            tf_caminhoSalvarRemessas.setValor(pasta.getAbsolutePath());
    }

    /**
     * Resolves the stored bank code through TipoBanco and selects that bank's code. Any exception,
     * such as a code no TipoBanco matches, falls back to the first bank, the same default as
     * iniciarComboBox.
     */
    private void selecionarComboboxCobrebem(){
        try {
            TipoBanco tipoBanco = TipoBanco.get(tconfcobrebemInicial.get(i_tco1_banco_cobranca));
            cb_bancoCobranca.selectValue(tipoBanco.getCodigo());
        } catch (Exception e) {
            cb_bancoCobranca.getSelectionModel().selectFirst();
        }
    }
}
