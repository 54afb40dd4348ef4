/*
 * Edits one company row of the tempresa table through a multi-tab JavaFX form. showAndWaitRetorno
 * loads the row by code, or starts from an empty Model, and copies each column into its control.
 * It then runs the dependent-field handlers so that enabled and visible states match the loaded
 * data, and blocks until the window closes. The save button passes this controller and
 * modelInicial to Cadastravel.handleSalvar. getModelFinal, from the Cadastravel contract,
 * validates through verificarCampos and rebuilds every column from the controls, adding defaults
 * when the code is zero. Helpers keep the NF-e and NFS-e HTTP toggles in step, pick folders, and
 * fill address data from CEP and CNPJ lookups.
 */
package br.com.meldevia.ommegaview.controller.tabelas.empresa;

import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaCEPController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.CnpjHttpWS;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxImpostoEmpPro;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxMsgEstNegEmpresa;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPerfilSped;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxRamoTipoEmpresa;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSeqBuscaProduto;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTemCrt;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoEmpresa;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoJuros;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoQuebra;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Valida;
import br.com.meldevia.utilformatavalida.Validacao;

import java.io.File;
import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.stage.DirectoryChooser;

/**
 * Overrides the Controller hooks init, close, iniciarBotoes, iniciarTextFields and
 * iniciarComponentes, and implements getModelFinal for Cadastravel. The plain show and showAndWait
 * are disabled, so showAndWaitRetorno is the way to open this form. Besides the injected controls,
 * the only state is modelInicial, cepAnterior and codRetorno.
 */
public class CadastroEmpresaController extends Controller implements Cadastravel {

    /**
     * Top-level tab pane. init removes the NF-e and OS tabs from it depending on the installed
     * components, and trocaTab selects tab_cadastro in it when validation finds a problem on that
     * tab.
     */
    @FXML private TabPane tab_principal;
    @FXML private Tab tab_cadastro;
    /**
     * Holds the company code passed to showAndWaitRetorno. It is disabled in iniciarTextFields, so
     * the user cannot change it, and getModelFinal treats a value of zero as a new company that
     * needs default columns.
     */
    @FXML private TextFieldValor<Integer> tf_cadastro_codigoEmpresa;
    @FXML private TextFieldValor<String> tf_cadastro_nomeFantasia, tf_cadastro_razaoSocial;
    /**
     * Uses the CNPJ mask for display. Every place that stores or sends the number first strips it
     * to digits with Formata.somenteDigitos.
     */
    @FXML private TextFieldValor<String> tf_cadastro_cnpj;
    /**
     * Triggers handleBuscarCnpjWeb, which fills the name and address fields from the web CNPJ
     * lookup.
     */
    @FXML private MaterialButton btn_buscarCnpjWeb;
    @FXML private TextFieldValor<String> tf_cadastro_inscEstadual, tf_cadastro_endereco;
    @FXML private TextFieldValor<String> tf_cadastro_inscMunicipal, tf_cadastro_cidade;
    @FXML private TextFieldValor<String> tf_cadastro_numero, tf_cadastro_bairro;
    /**
     * State combo. Its selected value is stored in s_tem_uf and is also the second argument of
     * Valida.validaIE, so whether a state registration counts as valid depends on which state is
     * chosen here.
     */
    @FXML private ComboBoxValor<String, String> cb_cadastro_uf;
    @FXML private TextFieldValor<String> tf_cadastro_cep;
    @FXML private MaterialButton btn_cadastro_cep;
    @FXML private TextFieldValor<String> tf_cadastro_telefone, tf_cadastro_email, tf_cadastro_fax;
    @FXML private TextFieldValor<String> tf_cadastro_descricaoParaEstoque;
    @FXML private TextFieldValor<String> tf_cadastro_nomeResponsavel, tf_cadastro_telResponsavel;
    @FXML private ComboBoxValor<String, String> cb_cadastro_ramoAtividade;
    /**
     * The crt combo drives tipoEmpresa. Through the action set in iniciarComponentes, CRT values 1
     * and 2 force tipoEmpresa to its third item and lock it. In verificarCampos, a tipoEmpresa
     * value of 2 makes the Simples rate mandatory.
     */
    @FXML private ComboBoxValor<String, Integer> cb_cadastro_tipoEmpresa, cb_cadastro_crt;
    @FXML private ComboBoxValor<String, String> cb_fusoHorario_nfe;
    /**
     * NF-e software choice with values 0 to 2. It is disabled while HTTP sending is off, and
     * changing it shows a restart notice.
     */
    @FXML private ComboBoxValor<String, Integer> cb_softwareNfe;
    @FXML private ComboBoxValor<String, Integer> cb_tipoEntradaTroca;
    /**
     * Simples rate. It starts at 0 from iniciarTextFields and must be greater than zero whenever
     * the selected tipoEmpresa value is 2.
     */
    @FXML private TextFieldValor<Double> tf_cadastro_aliquotaParaSimples;
    @FXML private Label lb_cadastro_perfilSped;
    /**
     * SPED profile combo. init hides it and its label when the SPED component is off, but
     * getModelFinal still stores its selected value either way.
     */
    @FXML private ComboBoxValor<String, String> cb_cadastro_perfilSped;
    /**
     * The row loaded for the requested code, or an empty Model for a new company. getModelFinal
     * compares the NFC-e folder against it, and the save action passes it to handleSalvar.
     */
    private Model modelInicial;
    /**
     * The last CEP for which the address fields were filled. The CEP handler queries only when the
     * typed CEP differs from it, so a loaded or web-filled address is not replaced unless the CEP
     * actually changes.
     */
    private String cepAnterior;
    @FXML private Tab tab_parametros;
    /**
     * Instalment interest, fine and correction, all with the VALOR mask. On a new company the
     * default block in getModelFinal writes zero to these same columns after the typed values.
     */
    @FXML private TextFieldValor<Double> tf_parametros_jurosPagtoPrestacoes, tf_parametros_multaPagtoPrestacao, tf_parametros_correcaoPagtoPrestacao;
    @FXML private TextFieldValor<Integer> tf_parametros_diasCarencia;
    @FXML private Tab tab_configuracoes;
    @FXML private ComboBoxValor<String, String> cb_configuracoes_sequenciaBuscaProduto;
    @FXML private ComboBoxValor<String, Integer> cb_configuracoes_avisaBloqueiaVendaEstoqueNegativo;
    @FXML private TextFieldValor<String> tf_configuracoes_cnae;
    /**
     * The margin base combo holds Compra 0, Custo 1, Preço Mínimo 2 and Preço Padrão 3, stored as
     * that number in base_apli_pre_venda.
     */
    @FXML private ComboBoxValor<String, Integer> cb_configuracoes_tipoQuebra, cb_aplicaMargemLucroSobrePreco;
    @FXML private ComboBoxValor<String, Integer> cb_configuracoes_tipoJuro;
    /**
     * Approximate-tax mode. Choosing PRODUTO hides the percentage field and its label, and
     * getModelFinal then stores 0 as the percentage.
     */
    @FXML private ComboBoxValor<String, Integer> cb_configuracoes_tipoImpostoAproximado;
    @FXML private TextFieldValor<Double> tf_configuracoes_percImpostoAproximado;
    @FXML private Label lb_configuracoes_percImpostoAproximado;
    @FXML private TextFieldValor<String> tf_configuracoes_codigoAssociacaoSpc, tf_configuracoes_cidadeUfSpc;
    /**
     * Most of these toggles are stored as isSelected and read back with getBoolean. The ICMS cost
     * toggle is stored inverted, and the scale position toggle is read back by comparing an
     * integer with 1.
     */
    @FXML private CustomToggleSwitch
        ts_configuracoes_calculaCustoXmlComImpostos,
        ts_configuracoes_alteraCstXml,
        ts_configuracoes_atualizaCodBarrasProdutoXml,
        ts_configuracoes_utilizaGrade,
        ts_configuracoes_bloqueiaEstoqueNegativoPedido,
        ts_configuracoes_descontaIcmPrecoCustoCompraManual,
        ts_utilizarManagerSaas_nfe,
        ts_promocao_valor_produto,
        ts_i_tem_preco_imp_xml,
        ts_utilizaPosicaoBalanca;
    /**
     * The electronic-invoice tab. init removes it when the NF-e component is 0, yet its controls
     * are still loaded and saved by the code below.
     */
    @FXML private Tab tab_notaeletronica;
    @FXML private TabPane tab_notaseletronicas;
    @FXML private Tab tab_nfe, tab_nfse;
    /**
     * Folder paths for NFS-e output. They are filled by the directory chooser through
     * btn_nfse_destino and btn_nfse_pastaPadrao.
     */
    @FXML private TextFieldValor<String> tf_nfse_destinoNfse, tf_nfse_pastaPadrao;
    @FXML private ComboBoxValor<String, Integer> cb_nfse_nomenclatura;
    @FXML private MaterialButton btn_nfse_destino, btn_nfse_pastaPadrao;
    /**
     * The NFS-e HTTP toggle is mirrored with ts_nfe_usaEnvioHttp, and both are saved into the same
     * i_tem_usa_http column.
     */
    @FXML private CustomToggleSwitch ts_nfse_usaEnvioHttp, ts_nfse_abrirTelaDigitarEmailNFSE, ts_nfse_possibilitaVenderMaisDeUmServicoNFSE, ts_nfse_AbrirTelaSalvarPDF_NFSE;
    @FXML private Tab tab_nfce;
    @FXML private CustomToggleSwitch ts_nfe_abrirTelaEmailNfe, ts_nfe_permiteCancelarNotaForaDoPrazo, ts_nfe_validaRegrasNt2015, ts_nfe_abrirTelaSalvaDanfe;
    @FXML private CustomToggleSwitch ts_nfe_referenciaCodigoNFe, ts_nfe_enviaEmailEmitente, ts_nfe_enviaEmailContador, ts_nfe_usaEnvioHttp;
    /**
     * NF-e environment, DANFE naming and DANFE orientation. Each combo stores its item value
     * rather than its index, for example Homologação is 2 and Produção is 1.
     */
    @FXML private ComboBoxValor<String, Integer> cb_tipoAmbiente, cb_nomenclaturaDanfe, cb_impressaoDanfe;
    /**
     * NF-e destination and DANFE folders. Both are filled by the directory chooser and stored as
     * plain paths, without the backslash doubling used for the NFC-e folder.
     */
    @FXML private TextFieldValor<String> tf_destinoNfe, tf_pastaSalvarDanfe;
    @FXML private MaterialButton btn_destinoNfe, btn_pastaSalvarDanfe;
    @FXML private ComboBoxValor<String, Integer> cb_nfce_destinoNfce;
    /**
     * NFC-e folder. It is written to the row only when it differs from the loaded value, with each
     * backslash doubled.
     */
    @FXML private TextFieldValor<String> tf_nfce_ambiente;
    @FXML private MaterialButton btn_nfce_ambiente;
    @FXML private Tab tab_pontos;
    /**
     * Loyalty point values, all with the REAIS mask and starting at 0 before any load.
     */
    @FXML private TextFieldValor<Double> tf_pontos_valorPontoVenda, tf_pontos_valorPontoAVista, tf_pontos_valorPontoAPrazo, tf_pontosNaConversao;
    @FXML private ComboBoxValor<String, Integer> cb_pontos_gerarPontoCliente;
    @FXML private CustomToggleSwitch chb_pontos_visualizarPontosTelaClientes;
    @FXML private Tab tab_tabelaPreco;
    /**
     * Names of the ten price tables, stored in s_tem_descricao_tabela1 to
     * s_tem_descricao_tabela10.
     */
    @FXML private TextFieldValor<String>
        tf_tabelaPreco_descricaoTabela1,
        tf_tabelaPreco_descricaoTabela2,
        tf_tabelaPreco_descricaoTabela3,
        tf_tabelaPreco_descricaoTabela4,
        tf_tabelaPreco_descricaoTabela5,
        tf_tabelaPreco_descricaoTabela6,
        tf_tabelaPreco_descricaoTabela7,
        tf_tabelaPreco_descricaoTabela8,
        tf_tabelaPreco_descricaoTabela9,
        tf_tabelaPreco_descricaoTabela10;
    /**
     * Percentages of the ten price tables. Tables 1 to 3 map to perc_tabN_prod and tables 4 to 10
     * map to n_tem_perc_tabelaN, so adding a table means following the second naming pattern.
     */
    @FXML private TextFieldValor<Double>
        tf_tabelaPreco_faturamentoTabela1,
        tf_tabelaPreco_faturamentoTabela2,
        tf_tabelaPreco_faturamentoTabela3,
        tf_tabelaPreco_faturamentoTabela4,
        tf_tabelaPreco_faturamentoTabela5,
        tf_tabelaPreco_faturamentoTabela6,
        tf_tabelaPreco_faturamentoTabela7,
        tf_tabelaPreco_faturamentoTabela8,
        tf_tabelaPreco_faturamentoTabela9,
        tf_tabelaPreco_faturamentoTabela10;
    /**
     * Service-order tab. init removes it unless the OS component value is exactly 1.
     */
    @FXML private Tab tab_os;
    @FXML private CustomToggleSwitch ts_os_utilizaEntregaOS;
    /**
     * Save is bound to F5 and cancel to F12 and Escape in iniciarBotoes.
     */
    @FXML private MaterialButton btn_salvar, btn_cancelar;
    /**
     * HTTP sending settings for NF-e and NFS-e plus the NFC-e CSC pair. habilitaFuncoesEnvioHttp
     * enables or disables all of the HTTP fields together, and getModelFinal stores them whether
     * they are enabled or not.
     */
    @FXML private TextFieldValor<String>
        tf_cnpjDeEnvio_nfe,
        tf_portaHttp_nfe,
        tf_urlHttp_nfe,
        tf_senhaHttp_nfe,
        tf_grupoHttp_nfe,
        tf_loginHttp_nfe,
        tf_cnpjDeEnvio_nfse,
        tf_portaHttp_nfse,
        tf_urlHttp_nfse,
        tf_senhaHttp_nfse,
        tf_grupoHttp_nfse,
        tf_loginHttp_nfse,
        tf_nfe_nfce_codigoCsc,
        tf_nfe_nfce_csc;

    /**
     * The value returned by showAndWaitRetorno. It stays 0 until the save action stores
     * handleSalvar's result here. While it is 0, the CNPJ lookup overwrites fields without asking
     * for confirmation.
     */
    private int codRetorno = 0;

    /**
     * Adjusts the form to the installed modules read from Globais before any data is loaded.
     */
    @Override
    public void init() {
        setTitulo("Cadastro de Empresa");
        // Starts with an empty CEP marker, so the first CEP the user types is treated as a change.
        cepAnterior = "";

        // Removing the tab only hides it. Its controls remain, and showAndWaitRetorno and
        // getModelFinal still read and write their columns.
        if (Globais.getInteger(Glo.componente_nfe) == 0) {
            tab_principal.getTabs().remove(tab_notaeletronica);
        }
        // SPED profile is only hidden, not removed, so its default selection is still saved.
        if (Globais.getInteger(Glo.componente_sped) == 0) {
            cb_cadastro_perfilSped.setVisible(false);
            lb_cadastro_perfilSped.setVisible(false);
        }
        // Unlike the two checks above, which test for 0, this one tests for 1. Any value other
        // than 1, including 2, removes the OS tab.
        if (Globais.getInteger(Glo.componente_ordem_servico) != 1) {
            tab_principal.getTabs().remove(tab_os);
        }
    }

    /**
     * Reached from the cancel button and from F12 and Escape. It delegates to the base close with
     * true.
     */
    @Override
    public void close() {
        super.close(true);
    }

    /**
     * Rebuilds a fresh tempresa Model from the controls instead of editing modelInicial, so every
     * column put below is rewritten on each save. It returns null when verificarCampos fails,
     * leaving the problem fields marked.
     */
    @Override
    public Model getModelFinal() {
        if (!verificarCampos()) {
            return null;
        }

        // ccodempresa is not put here. The save action passes that column name and modelInicial to
        // handleSalvar separately.
        Model modelFinal = new Model(Mdl_Tables.tempresa);
        modelFinal.put(Mdl_Col_tempresa.cfanempresa, tf_cadastro_nomeFantasia.getValor());
        modelFinal.put(Mdl_Col_tempresa.crazempresa, tf_cadastro_razaoSocial.getValor());
        // Masked input is reduced to digits before storing, for example 12.345.678/0001-90 becomes
        // 12345678000190. CEP, phone, fax and responsible phone below get the same treatment.
        modelFinal.put(Mdl_Col_tempresa.ccnpjempresa, Formata.somenteDigitos(tf_cadastro_cnpj.getValor()));
        modelFinal.put(Mdl_Col_tempresa.cinsempresa, tf_cadastro_inscEstadual.getValor());
        modelFinal.put(Mdl_Col_tempresa.i_tem_insc_municipal, tf_cadastro_inscMunicipal.getValor());
        modelFinal.put(Mdl_Col_tempresa.cendempresa, tf_cadastro_endereco.getValor());
        // getValue().getValue() stores the selected item's value, not its label. The combo must
        // have a selection, otherwise getValue() is null.
        modelFinal.put(Mdl_Col_tempresa.s_tem_uf, cb_cadastro_uf.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.s_tem_numero_endereco, tf_cadastro_numero.getValor());
        modelFinal.put(Mdl_Col_tempresa.ccidempresa, tf_cadastro_cidade.getValor());
        modelFinal.put(Mdl_Col_tempresa.cbaiempresa, tf_cadastro_bairro.getValor());
        modelFinal.put(Mdl_Col_tempresa.ccepempresa, Formata.somenteDigitos(tf_cadastro_cep.getValor()));
        modelFinal.put(Mdl_Col_tempresa.cfonempresa, Formata.somenteDigitos(tf_cadastro_telefone.getValor()));
        modelFinal.put(Mdl_Col_tempresa.cfaxempresa, Formata.somenteDigitos(tf_cadastro_fax.getValor()));
        modelFinal.put(Mdl_Col_tempresa.cemaempresa, tf_cadastro_email.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descr_estoque, tf_cadastro_descricaoParaEstoque.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_nome_responsavel, tf_cadastro_nomeResponsavel.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_fone_responsavel, Formata.somenteDigitos(tf_cadastro_telResponsavel.getValor()));
        modelFinal.put(Mdl_Col_tempresa.n_tem_aliquota_simples, tf_cadastro_aliquotaParaSimples.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_tipo_empresa, cb_cadastro_ramoAtividade.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.i_tem_tipo_empresa, cb_cadastro_tipoEmpresa.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.i_tem_crt, cb_cadastro_crt.getValue().getValue());
        // Saved even when init has hidden the SPED combo, in which case the default first item is
        // stored.
        modelFinal.put(Mdl_Col_tempresa.s_tem_perfil, cb_cadastro_perfilSped.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.cjurpreempresa, tf_parametros_jurosPagtoPrestacoes.getValor());
        modelFinal.put(Mdl_Col_tempresa.cmulpreempresa, tf_parametros_multaPagtoPrestacao.getValor());
        modelFinal.put(Mdl_Col_tempresa.ccorpreempresa, tf_parametros_correcaoPagtoPrestacao.getValor());
        modelFinal.put(Mdl_Col_tempresa.cdiasempresa, tf_parametros_diasCarencia.getValor());
        modelFinal.put(Mdl_Col_tempresa.i_tem_entrada_troca, cb_tipoEntradaTroca.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.i_tem_tipo_quebra, cb_configuracoes_tipoQuebra.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.s_tem_sequencia_busca_produto, cb_configuracoes_sequenciaBuscaProduto.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.cmsgestnegempresa, cb_configuracoes_avisaBloqueiaVendaEstoqueNegativo.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.i_tem_tipo_juros, cb_configuracoes_tipoJuro.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.s_tem_codigo_associado_spc, tf_configuracoes_codigoAssociacaoSpc.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_cidade_uf_spc, tf_configuracoes_cidadeUfSpc.getValor());
        modelFinal.put(Mdl_Col_tempresa.i_tem_imposto_emp_pro, cb_configuracoes_tipoImpostoAproximado.getValue().getValue());
        // base_apli_pre_venda gets 0 to 3, matching the items added in iniciarComponentes.
        modelFinal.put(Mdl_Col_tempresa.base_apli_pre_venda, cb_aplicaMargemLucroSobrePreco.getValue().getValue());
        
        // With PRODUTO selected, the percentage is forced to 0 regardless of what the hidden field
        // still holds. For example, a loaded 5.0 followed by a switch to PRODUTO saves 0.
        if (cb_configuracoes_tipoImpostoAproximado.getValue().equals(ItemComboboxImpostoEmpPro.PRODUTO)) {
            modelFinal.put(Mdl_Col_tempresa.n_tem_perc_aprox_impos, 0);
        } else {
            modelFinal.put(Mdl_Col_tempresa.n_tem_perc_aprox_impos, tf_configuracoes_percImpostoAproximado.getValor());
        }

        //opções de parâmetros
        modelFinal.put(Mdl_Col_tempresa.i_tem_entrada_custo_imposto, ts_configuracoes_calculaCustoXmlComImpostos.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_utiliza_grade, ts_configuracoes_utilizaGrade.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_estoque_pedido, ts_configuracoes_bloqueiaEstoqueNegativoPedido.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_altera_cst_xml, ts_configuracoes_alteraCstXml.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_atualiza_barras_xml, ts_configuracoes_atualizaCodBarrasProdutoXml.isSelected());
        // Stored inverted, so a switched-on toggle saves false. showAndWaitRetorno negates on
        // load, so the round trip is consistent: on, saved as false, loaded as !false, shown as on
        // again.
        modelFinal.put(Mdl_Col_tempresa.cicmcusempresa, !ts_configuracoes_descontaIcmPrecoCustoCompraManual.isSelected());
        // ts_promocao_valor_produto maps to i_tem_gera_codigos_prod, and showAndWaitRetorno reads
        // the same column back into it.
        modelFinal.put(Mdl_Col_tempresa.i_tem_gera_codigos_prod, ts_promocao_valor_produto.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_preco_imp_xml, ts_i_tem_preco_imp_xml.isSelected());

        modelFinal.put(Mdl_Col_tempresa.i_tem_abrir_tela_salvar_danfe, ts_nfe_abrirTelaSalvaDanfe.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_email_emitente_nfe, ts_nfe_enviaEmailEmitente.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_email_contador_nfe, ts_nfe_enviaEmailContador.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_config_cod_ref_nfe, ts_nfe_referenciaCodigoNFe.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_abre_tela_email_nfe, ts_nfe_abrirTelaEmailNfe.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_permite_canc_fora_prazo, ts_nfe_permiteCancelarNotaForaDoPrazo.isSelected());
        // ts_nfe_validaRegrasNt2015 is kept in i_tem_configura1 both here and on load.
        modelFinal.put(Mdl_Col_tempresa.i_tem_configura1, ts_nfe_validaRegrasNt2015.isSelected());
        // getSelectedValue returns the item value, for example 2 for Homologação and 1 for
        // Produção.
        modelFinal.put(Mdl_Col_tempresa.i_tem_tipo_ambiente, cb_tipoAmbiente.getSelectedValue());
        modelFinal.put(Mdl_Col_tempresa.i_tem_nome_danfe, cb_nomenclaturaDanfe.getSelectedValue());
        modelFinal.put(Mdl_Col_tempresa.i_tem_tipo_impressao_danfe, cb_impressaoDanfe.getSelectedValue());
        modelFinal.put(Mdl_Col_tempresa.s_tem_caminho_pastas, tf_destinoNfe.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_pasta_padrao_danfe, tf_pastaSalvarDanfe.getValor());
        modelFinal.put(Mdl_Col_tempresa.i_tem_usa_http, ts_nfe_usaEnvioHttp.isSelected());
        // HTTP fields are saved as typed even while habilitaFuncoesEnvioHttp has them disabled.
        modelFinal.put(Mdl_Col_tempresa.s_tem_cnpj_envio, tf_cnpjDeEnvio_nfe.getValor());
        modelFinal.put(Mdl_Col_tempresa.i_tem_porta_edoc, tf_portaHttp_nfe.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_url_edoc, tf_urlHttp_nfe.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_senha_edoc, tf_senhaHttp_nfe.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_grupo_edoc, tf_grupoHttp_nfe.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_login_edoc, tf_loginHttp_nfe.getValor());
        // The CSC code and CSC are kept in s_tem_numero_certificado and s_tem_certificado, and
        // they are loaded from the same columns.
        modelFinal.put(Mdl_Col_tempresa.s_tem_numero_certificado, tf_nfe_nfce_codigoCsc.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_certificado, tf_nfe_nfce_csc.getValor());
        modelFinal.put(Mdl_Col_tempresa.i_tem_etiqueta_balanca, ts_utilizaPosicaoBalanca.isSelected());
        // Software choice value 0, 1 or 2.
        modelFinal.put(Mdl_Col_tempresa.i_tem_software_nfe, cb_softwareNfe.getSelectedValue());

        // This second put for i_tem_usa_http replaces the one from the NF-e toggle above.
        // gerenciaFuncoesEnvioHttp keeps the two toggles equal, so the stored flag matches either
        // of them.
        modelFinal.put(Mdl_Col_tempresa.i_tem_usa_http, ts_nfse_usaEnvioHttp.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_abre_tela_email_nfse, ts_nfse_abrirTelaDigitarEmailNFSE.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_abrir_tela_salvar_rps, ts_nfse_AbrirTelaSalvarPDF_NFSE.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_varios_servicos_cidade, ts_nfse_possibilitaVenderMaisDeUmServicoNFSE.isSelected());
        // Saved from a toggle that is disabled while HTTP sending is off, so the toggle keeps its
        // last state while off.
        modelFinal.put(Mdl_Col_tempresa.i_tem_edoc_saas, ts_utilizarManagerSaas_nfe.isSelected());
        modelFinal.put(Mdl_Col_tempresa.s_tem_caminho_pasta_nfse, tf_nfse_destinoNfse.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_pasta_padrao_rps, tf_nfse_pastaPadrao.getValor());
        // NFS-e naming uses values 1 and 2, not 0 and 1 as the DANFE combo does.
        modelFinal.put(Mdl_Col_tempresa.i_tem_nome_rps, cb_nfse_nomenclatura.getSelectedValue());

        modelFinal.put(Mdl_Col_tempresa.s_tem_cnpj_envio_nfse, tf_cnpjDeEnvio_nfse.getValor());
        modelFinal.put(Mdl_Col_tempresa.i_tem_porta_edoc_nfse, tf_portaHttp_nfse.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_url_edoc_nfse, tf_urlHttp_nfse.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_senha_edoc_nfse, tf_senhaHttp_nfse.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_grupo_edoc_nfse, tf_grupoHttp_nfse.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_login_edoc_nfse, tf_loginHttp_nfse.getValor());

        // The NFC-e folder is written only when it differs from the loaded text. When it is
        // unchanged, the column is absent from modelFinal. When written, each backslash is
        // doubled, so a\b becomes a\\b.
        if (!modelInicial.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce).equals(tf_nfce_ambiente.getValor())) {
            modelFinal.put(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce, tf_nfce_ambiente.getValor().replace("\\", "\\\\"));
        }

        // Stores the offset text itself, for example -03:00.
        modelFinal.put(Mdl_Col_tempresa.s_tem_fuso_horario, cb_fusoHorario_nfe.getValue().getValue());
        modelFinal.put(Mdl_Col_tempresa.n_tem_valor_pontos, tf_pontos_valorPontoVenda.getValor());
        // tf_pontosNaConversao is a Double field stored in i_tem_valor_pontos and loaded back with
        // getDouble.
        modelFinal.put(Mdl_Col_tempresa.i_tem_valor_pontos, tf_pontosNaConversao.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_valor_pontos_avista, tf_pontos_valorPontoAVista.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_valor_pontos_aprazo, tf_pontos_valorPontoAPrazo.getValor());
        modelFinal.put(Mdl_Col_tempresa.i_tem_visualiza_pontos, chb_pontos_visualizarPontosTelaClientes.isSelected());
        modelFinal.put(Mdl_Col_tempresa.i_tem_permite_gerar_ponto, cb_pontos_gerarPontoCliente.getSelectionModel().getSelectedIndex());

        modelFinal.put(Mdl_Col_tempresa.perc_tab1_prod, tf_tabelaPreco_faturamentoTabela1.getValor());
        modelFinal.put(Mdl_Col_tempresa.perc_tab2_prod, tf_tabelaPreco_faturamentoTabela2.getValor());
        modelFinal.put(Mdl_Col_tempresa.perc_tab3_prod, tf_tabelaPreco_faturamentoTabela3.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_perc_tabela4, tf_tabelaPreco_faturamentoTabela4.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_perc_tabela5, tf_tabelaPreco_faturamentoTabela5.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_perc_tabela6, tf_tabelaPreco_faturamentoTabela6.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_perc_tabela7, tf_tabelaPreco_faturamentoTabela7.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_perc_tabela8, tf_tabelaPreco_faturamentoTabela8.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_perc_tabela9, tf_tabelaPreco_faturamentoTabela9.getValor());
        modelFinal.put(Mdl_Col_tempresa.n_tem_perc_tabela10, tf_tabelaPreco_faturamentoTabela10.getValor());

        // DESCRIÇÃO DAS TABELAS DE PREÇO
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela1, tf_tabelaPreco_descricaoTabela1.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela2, tf_tabelaPreco_descricaoTabela2.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela3, tf_tabelaPreco_descricaoTabela3.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela4, tf_tabelaPreco_descricaoTabela4.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela5, tf_tabelaPreco_descricaoTabela5.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela6, tf_tabelaPreco_descricaoTabela6.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela7, tf_tabelaPreco_descricaoTabela7.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela8, tf_tabelaPreco_descricaoTabela8.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela9, tf_tabelaPreco_descricaoTabela9.getValor());
        modelFinal.put(Mdl_Col_tempresa.s_tem_descricao_tabela10, tf_tabelaPreco_descricaoTabela10.getValor());

        modelFinal.put(Mdl_Col_tempresa.i_tem_cnae, tf_configuracoes_cnae.getValor());
        // Converted to 1 or 0 explicitly, while most other toggles above are put as booleans.
        modelFinal.put(Mdl_Col_tempresa.i_tem_utiliza_entrega_os, ts_os_utilizaEntregaOS.isSelected() ? 1 : 0);

        // A code of zero means a new company, so columns the form does not edit get initial
        // values. These puts run after the form values, so for any column set in both places, such
        // as cjurpreempresa, i_tem_usa_http or s_tem_caminho_pastas, the new row receives the
        // value from this block.
        if (tf_cadastro_codigoEmpresa.getValor() == 0) {
            modelFinal.put(Mdl_Col_tempresa.s_tem_mensagem_cf, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_mensagem_emp_spn, "");
            modelFinal.put(Mdl_Col_tempresa.n_tem_juros_seg_vencto, 0);
            modelFinal.put(Mdl_Col_tempresa.n_tem_multa_seg_vencto, 0);
            modelFinal.put(Mdl_Col_tempresa.n_tem_correcao_seg_vencto, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_dias_carencia_seg_vencto, 0);
            modelFinal.put(Mdl_Col_tempresa.d_tem_desconto_antecipado, 0);
            modelFinal.put(Mdl_Col_tempresa.c3044jempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.c4559jempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.c6074jempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.c7589jvenda, 0);
            modelFinal.put(Mdl_Col_tempresa.c90104jempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.c105jempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.s_tem_report_ficha_cliente, "");
            modelFinal.put(Mdl_Col_tempresa.i_tem_empresa_prateleira, "");
            modelFinal.put(Mdl_Col_tempresa.cust_fixo_ope, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_pasta_padrao_danfe, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_caminho_pasta_nfse, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_pasta_padrao_rps, "");
            modelFinal.put(Mdl_Col_tempresa.i_tem_varios_servicos_cidade, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_usa_http, 0);
            modelFinal.put(Mdl_Col_tempresa.s_tem_cnpj_envio, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_grupo_edoc, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_login_edoc, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_senha_edoc, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_url_edoc, "");
            modelFinal.put(Mdl_Col_tempresa.i_tem_porta_edoc, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_email_emitente_nfe, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_email_contador_nfe, 0);
            modelFinal.put(Mdl_Col_tempresa.s_tem_cnpj_envio_nfse, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_grupo_edoc_nfse, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_login_edoc_nfse, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_senha_edoc_nfse, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_url_edoc_nfse, "");
            modelFinal.put(Mdl_Col_tempresa.i_tem_porta_edoc_nfse, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_desc_item_os, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_tela_dup_fatura, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_preco_imp_xml, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_entrada_troca, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_edoc_saas, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_gera_codigos_prod, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_utiliza_ipi, 1);
            modelFinal.put(Mdl_Col_tempresa.i_tem_etiqueta_balanca, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_divide_nota, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_utiliza_evento, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_utiliza_parceria, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_adic_ncm_cest_cupom, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_utiliza_eqp_venda, 0);
            modelFinal.put(Mdl_Col_tempresa.s_tem_caminho_pastas, "");
            modelFinal.put(Mdl_Col_tempresa.caviso1, 0);
            modelFinal.put(Mdl_Col_tempresa.c1diasaviso, 0);
            modelFinal.put(Mdl_Col_tempresa.caviso2, 0);
            modelFinal.put(Mdl_Col_tempresa.c2diasaviso, 0);
            modelFinal.put(Mdl_Col_tempresa.caviso3, 0);
            modelFinal.put(Mdl_Col_tempresa.c3diasaviso, 0);
            modelFinal.put(Mdl_Col_tempresa.caviso4, 0);
            modelFinal.put(Mdl_Col_tempresa.c4diasaviso, 0);
            modelFinal.put(Mdl_Col_tempresa.caminho_transf, "");
            modelFinal.put(Mdl_Col_tempresa.caminho_transf, "");
            modelFinal.put(Mdl_Col_tempresa.servidor_banco_imagem, "");
            modelFinal.put(Mdl_Col_tempresa.caminho_banco_imagem, "");
            modelFinal.put(Mdl_Col_tempresa.servidor_email, ""); //Servidor do email
            modelFinal.put(Mdl_Col_tempresa.porta_email, 0); //Porta do servidor
            modelFinal.put(Mdl_Col_tempresa.conta_email, ""); //Conta que envia o email
            modelFinal.put(Mdl_Col_tempresa.s_tem_senha_email, ""); //Senha para envio do email
            modelFinal.put(Mdl_Col_tempresa.login_ftp, ""); //LOGIN PARA UPLOAD DE IMAGENS PARA O FTP
            modelFinal.put(Mdl_Col_tempresa.senha_ftp, ""); //SENHA PARA UPLOAD DE IMAGENS PARA O FTP
            modelFinal.put(Mdl_Col_tempresa.imprime_em, 0);
            modelFinal.put(Mdl_Col_tempresa.pasta_ftp, ""); //PASTA PARA UPLOAD DE IMAGENS PARA O FTP
            modelFinal.put(Mdl_Col_tempresa.s_tem_link_fotoflex, "");
            modelFinal.put(Mdl_Col_tempresa.i_tem_codigo_acl, 0);
            modelFinal.put(Mdl_Col_tempresa.i_tem_situacao_ordem, 0);
            modelFinal.put(Mdl_Col_tempresa.cod_vend_fotoflex, 0);
            modelFinal.put(Mdl_Col_tempresa.principal, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_recebe_mini, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_exigencia_caracteres, "0");
            modelFinal.put(Mdl_Col_tempresa.i_tem_disponivel_ff_local, "0");
            modelFinal.put(Mdl_Col_tempresa.aut_auto_ord_fotoflex, "0");
            modelFinal.put(Mdl_Col_tempresa.i_nobanco, 0);
            modelFinal.put(Mdl_Col_tempresa.s_tem_art_crea, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_registro_crea, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_prof_nome, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_prof_cpf, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_titulo_profissional, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_prof_endereco, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_prof_cidade, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_prof_bairro, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_prof_cep, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_prof_uf, "");
            modelFinal.put(Mdl_Col_tempresa.s_tem_prof_fone, "");
            modelFinal.put(Mdl_Col_tempresa.i_seq_nsu, 0); //SEQUÊNCIA DE NSU POR FILIAL
            modelFinal.put(Mdl_Col_tempresa.i_tem_seq_receituario, 0); //SEQUÊNCIA DE RECEITUARIO
            modelFinal.put(Mdl_Col_tempresa.cjurpreempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.cextrecibo, 0);
            modelFinal.put(Mdl_Col_tempresa.cmulpreempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.ccorpreempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.cdiasempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.cforpgtempresa, 0);
            modelFinal.put(Mdl_Col_tempresa.ser_ordem, 0);
            modelFinal.put(Mdl_Col_tempresa.disponivel_net, 0);
            modelFinal.put(Mdl_Col_tempresa.path_lab_interno, "");
            modelFinal.put(Mdl_Col_tempresa.local_laboratorio, "");
        }

        return modelFinal;
    }

    /**
     * Always throws, so this form can only be opened through showAndWaitRetorno.
     */
    @Deprecated
    @Override
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    /**
     * Always throws for the same reason as show.
     */
    @Deprecated
    @Override
    public void showAndWait() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    /**
     * Returns codRetorno, which is still 0 unless the save action set it before the window closed.
     * The parametros argument is not read.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code loads that company; anything else opens an empty form for insertion. If
        // the select fails, the error is shown and 0 is returned without opening the form.
        if (codigo > 0) {
            // Filters tempresa by ccodempresa equal to the code and uses only the first row. A
            // code with no row leads to IndexOutOfBoundsException, which the catch treats like a
            // query error.
            Dao_Select ds = new Dao_Select(Mdl_Tables.tempresa);
            ds.addWhere(null, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, codigo);
            
            try {
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // The error dialog is owned by this controller's stage, and the form itself is
                // never shown in this case.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return 0;
            }
        } else {
            modelInicial = new Model();
        }

        // The code field echoes the argument, so a new form shows 0, which is what getModelFinal
        // checks to add the default columns.
        tf_cadastro_codigoEmpresa.setValor(codigo);
        tf_cadastro_nomeFantasia.setValor(modelInicial.get(Mdl_Col_tempresa.cfanempresa));
        tf_cadastro_razaoSocial.setValor(modelInicial.get(Mdl_Col_tempresa.crazempresa));
        tf_cadastro_cnpj.setValor(modelInicial.get(Mdl_Col_tempresa.ccnpjempresa));
        tf_cadastro_inscEstadual.setValor(modelInicial.get(Mdl_Col_tempresa.cinsempresa));
        tf_cadastro_inscMunicipal.setValor(modelInicial.get(Mdl_Col_tempresa.i_tem_insc_municipal));
        tf_cadastro_endereco.setValor(modelInicial.get(Mdl_Col_tempresa.cendempresa));
        tf_cadastro_numero.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_numero_endereco));
        tf_cadastro_cidade.setValor(modelInicial.get(Mdl_Col_tempresa.ccidempresa));
        tf_cadastro_bairro.setValor(modelInicial.get(Mdl_Col_tempresa.cbaiempresa));
        tf_cadastro_cep.setValor(modelInicial.get(Mdl_Col_tempresa.ccepempresa));
        tf_cadastro_telefone.setValor(modelInicial.get(Mdl_Col_tempresa.cfonempresa));
        tf_cadastro_fax.setValor(modelInicial.get(Mdl_Col_tempresa.cfaxempresa));
        tf_cadastro_email.setValor(modelInicial.get(Mdl_Col_tempresa.cemaempresa));
        tf_cadastro_descricaoParaEstoque.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descr_estoque));
        tf_cadastro_nomeResponsavel.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_nome_responsavel));
        tf_cadastro_telResponsavel.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_fone_responsavel));
        // getDouble and getInteger match the generic type of each target field. Switching a field
        // to another numeric type means changing the getter here too.
        tf_cadastro_aliquotaParaSimples.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_aliquota_simples));
        // selectValue picks the item whose value equals the stored column, not its label.
        cb_cadastro_uf.selectValue(modelInicial.get(Mdl_Col_tempresa.s_tem_uf));
        cb_cadastro_ramoAtividade.selectValue(modelInicial.get(Mdl_Col_tempresa.s_tem_tipo_empresa));
        cb_cadastro_tipoEmpresa.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_tipo_empresa));
        cb_cadastro_crt.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_crt));
        cb_cadastro_perfilSped.selectValue(modelInicial.get(Mdl_Col_tempresa.s_tem_perfil));
        tf_parametros_jurosPagtoPrestacoes.setValor(modelInicial.getDouble(Mdl_Col_tempresa.cjurpreempresa));
        tf_parametros_multaPagtoPrestacao.setValor(modelInicial.getDouble(Mdl_Col_tempresa.cmulpreempresa));
        tf_parametros_correcaoPagtoPrestacao.setValor(modelInicial.getDouble(Mdl_Col_tempresa.ccorpreempresa));
        tf_parametros_diasCarencia.setValor(modelInicial.getInteger(Mdl_Col_tempresa.cdiasempresa));
        cb_tipoEntradaTroca.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_entrada_troca));

        tf_configuracoes_cnae.setValor(modelInicial.get(Mdl_Col_tempresa.i_tem_cnae));
        tf_configuracoes_codigoAssociacaoSpc.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_codigo_associado_spc));
        tf_configuracoes_cidadeUfSpc.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_cidade_uf_spc));
        cb_configuracoes_sequenciaBuscaProduto.selectValue(modelInicial.get(Mdl_Col_tempresa.s_tem_sequencia_busca_produto));
        cb_configuracoes_tipoQuebra.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_tipo_quebra));
        cb_configuracoes_avisaBloqueiaVendaEstoqueNegativo.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.cmsgestnegempresa));
        cb_configuracoes_tipoJuro.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_tipo_juros));
        cb_configuracoes_tipoImpostoAproximado.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_imposto_emp_pro));
        // Runs the approximate-tax handler directly so the percentage field's visibility matches
        // the loaded mode. The handler ignores its event, so null is accepted.
        cb_configuracoes_tipoImpostoAproximado.getOnAction().handle(null);
        cb_aplicaMargemLucroSobrePreco.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.base_apli_pre_venda));
        // Loaded after the visibility is set. A hidden field still keeps this value, but
        // getModelFinal stores 0 while PRODUTO is selected.
        tf_configuracoes_percImpostoAproximado.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_perc_aprox_impos));

        //opções de parâmetros
        ts_nfe_abrirTelaSalvaDanfe.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_abrir_tela_salvar_danfe) == 1);
        ts_nfe_enviaEmailEmitente.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_email_emitente_nfe) == 1);
        ts_nfe_enviaEmailContador.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_email_contador_nfe) == 1);
        ts_nfe_referenciaCodigoNFe.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_config_cod_ref_nfe) == 1);
        ts_nfe_abrirTelaEmailNfe.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_abre_tela_email_nfe) == 1);
        ts_nfe_permiteCancelarNotaForaDoPrazo.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_permite_canc_fora_prazo) == 1);
        ts_nfe_validaRegrasNt2015.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_configura1) == 1);
        cb_tipoAmbiente.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_tipo_ambiente));
        cb_nomenclaturaDanfe.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_nome_danfe));
        cb_impressaoDanfe.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_tipo_impressao_danfe));
        tf_destinoNfe.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_caminho_pastas));
        tf_pastaSalvarDanfe.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_pasta_padrao_danfe));
        // Both the NF-e and NFS-e toggles read i_tem_usa_http, so they open in agreement.
        ts_nfe_usaEnvioHttp.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_usa_http) == 1);
        tf_cnpjDeEnvio_nfe.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_cnpj_envio));
        tf_portaHttp_nfe.setValor(modelInicial.get(Mdl_Col_tempresa.i_tem_porta_edoc));
        tf_urlHttp_nfe.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_url_edoc));
        tf_senhaHttp_nfe.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_senha_edoc));
        tf_grupoHttp_nfe.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_grupo_edoc));
        tf_loginHttp_nfe.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_login_edoc));
        cb_softwareNfe.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_software_nfe));
        // The action is attached after the stored software value is selected, and it shows a
        // notice that the system must restart for the choice to take effect.
        cb_softwareNfe.setAction(() -> MensagemConfirmacaoController.criar(getStage()).showAndWait("Você precisará reiniciar o sistema para que as opções do software escolhido sejam habilitadas."));

        ts_utilizaPosicaoBalanca.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_etiqueta_balanca) == 1);

        ts_nfse_usaEnvioHttp.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_usa_http) == 1);
        ts_nfse_abrirTelaDigitarEmailNFSE.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_abre_tela_email_nfse) == 1);
        ts_nfse_AbrirTelaSalvarPDF_NFSE.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_abrir_tela_salvar_rps) == 1);
        ts_nfse_possibilitaVenderMaisDeUmServicoNFSE.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_varios_servicos_cidade) == 1);
        ts_utilizarManagerSaas_nfe.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_edoc_saas) == 1);
        tf_nfse_destinoNfse.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfse));
        tf_nfse_pastaPadrao.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_pasta_padrao_rps));
        cb_nfse_nomenclatura.selectValue(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_nome_rps));
        // Applies the stored HTTP flag to every dependent control at once, covering both document
        // types plus the timezone, software and SaaS toggle. The toggle actions from iniciarBotoes
        // keep this in step afterwards.
        habilitaFuncoesEnvioHttp(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_usa_http) == 1);
        tf_cnpjDeEnvio_nfse.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_cnpj_envio_nfse));
        tf_portaHttp_nfse.setValor(modelInicial.get(Mdl_Col_tempresa.i_tem_porta_edoc_nfse));
        tf_urlHttp_nfse.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_url_edoc_nfse));
        tf_senhaHttp_nfse.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_senha_edoc_nfse));
        tf_grupoHttp_nfse.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_grupo_edoc_nfse));
        tf_loginHttp_nfse.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_login_edoc_nfse));

        // Shows the stored NFC-e folder. getModelFinal compares against this same column to decide
        // whether to write it back.
        tf_nfce_ambiente.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce));
        tf_nfe_nfce_codigoCsc.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_numero_certificado));
        tf_nfe_nfce_csc.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_certificado));
        cb_fusoHorario_nfe.selectValue(modelInicial.get(Mdl_Col_tempresa.s_tem_fuso_horario));
        ts_configuracoes_calculaCustoXmlComImpostos.setSelected(modelInicial.getBoolean(Mdl_Col_tempresa.i_tem_entrada_custo_imposto));
        ts_configuracoes_utilizaGrade.setSelected(modelInicial.getBoolean(Mdl_Col_tempresa.i_tem_utiliza_grade));
        ts_configuracoes_alteraCstXml.setSelected(modelInicial.getBoolean(Mdl_Col_tempresa.i_tem_altera_cst_xml));
        ts_configuracoes_bloqueiaEstoqueNegativoPedido.setSelected(modelInicial.getBoolean(Mdl_Col_tempresa.i_tem_estoque_pedido));
        ts_configuracoes_atualizaCodBarrasProdutoXml.setSelected(modelInicial.getBoolean(Mdl_Col_tempresa.i_tem_atualiza_barras_xml));
        // Negated to match the inverted save in getModelFinal.
        ts_configuracoes_descontaIcmPrecoCustoCompraManual.setSelected(!modelInicial.getBoolean(Mdl_Col_tempresa.cicmcusempresa));
        ts_promocao_valor_produto.setSelected(modelInicial.getBoolean(Mdl_Col_tempresa.i_tem_gera_codigos_prod));
        ts_i_tem_preco_imp_xml.setSelected(modelInicial.getBoolean(Mdl_Col_tempresa.i_tem_preco_imp_xml));
        tf_pontos_valorPontoVenda.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_valor_pontos));
        tf_pontosNaConversao.setValor(modelInicial.getDouble(Mdl_Col_tempresa.i_tem_valor_pontos));
        tf_pontos_valorPontoAVista.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_valor_pontos_avista));
        tf_pontos_valorPontoAPrazo.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_valor_pontos_aprazo));
        chb_pontos_visualizarPontosTelaClientes.setSelected(modelInicial.getBoolean(Mdl_Col_tempresa.i_tem_visualiza_pontos));
        // Selects by index using the stored number, which relies on the item order matching the
        // values 0 and 1.
        cb_pontos_gerarPontoCliente.getSelectionModel().select(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_permite_gerar_ponto));
        tf_tabelaPreco_faturamentoTabela1.setValor(modelInicial.getDouble(Mdl_Col_tempresa.perc_tab1_prod));
        tf_tabelaPreco_faturamentoTabela2.setValor(modelInicial.getDouble(Mdl_Col_tempresa.perc_tab2_prod));
        tf_tabelaPreco_faturamentoTabela3.setValor(modelInicial.getDouble(Mdl_Col_tempresa.perc_tab3_prod));
        tf_tabelaPreco_faturamentoTabela4.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_perc_tabela4));
        tf_tabelaPreco_faturamentoTabela5.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_perc_tabela5));
        tf_tabelaPreco_faturamentoTabela6.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_perc_tabela6));
        tf_tabelaPreco_faturamentoTabela7.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_perc_tabela7));
        tf_tabelaPreco_faturamentoTabela8.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_perc_tabela8));
        tf_tabelaPreco_faturamentoTabela9.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_perc_tabela9));
        tf_tabelaPreco_faturamentoTabela10.setValor(modelInicial.getDouble(Mdl_Col_tempresa.n_tem_perc_tabela10));

        // DESCRIÇÃO DAS TABELAS DE PREÇO
        tf_tabelaPreco_descricaoTabela1.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela1));
        tf_tabelaPreco_descricaoTabela2.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela2));
        tf_tabelaPreco_descricaoTabela3.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela3));
        tf_tabelaPreco_descricaoTabela4.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela4));
        tf_tabelaPreco_descricaoTabela5.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela5));
        tf_tabelaPreco_descricaoTabela6.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela6));
        tf_tabelaPreco_descricaoTabela7.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela7));
        tf_tabelaPreco_descricaoTabela8.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela8));
        tf_tabelaPreco_descricaoTabela9.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela9));
        tf_tabelaPreco_descricaoTabela10.setValor(modelInicial.get(Mdl_Col_tempresa.s_tem_descricao_tabela10));

        ts_os_utilizaEntregaOS.setSelected(modelInicial.getInteger(Mdl_Col_tempresa.i_tem_utiliza_entrega_os) == 1);

        // Reapplies the CRT rule to the loaded CRT. This has to run after the tipoEmpresa
        // selection above, so that for CRT 1 or 2 the forced third item and the lock win over the
        // stored tipoEmpresa.
        cb_cadastro_crt.getAction().executar();
        // Records the loaded CEP as already resolved, so the CEP handler does not overwrite the
        // saved address until the CEP is changed.
        cepAnterior = tf_cadastro_cep.getValor();

        // Blocks until the window closes. The save action may set codRetorno in the meantime.
        super.showAndWait();

        return codRetorno;
    }

    @Override
    protected void iniciarBotoes() {
        // F5 and the save button store handleSalvar's result in codRetorno, which becomes this
        // form's return value.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tempresa.ccodempresa, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        // Each folder button opens the directory chooser for its own field, and the chosen path
        // replaces the field text.
        addButtonCustom(btn_nfce_ambiente, tf_nfce_ambiente);
        addButtonCustom(btn_nfse_destino, tf_nfse_destinoNfse);
        addButtonCustom(btn_nfse_pastaPadrao, tf_nfse_pastaPadrao);
        addButtonCustom(btn_destinoNfe, tf_destinoNfe);
        addButtonCustom(btn_pastaSalvarDanfe, tf_pastaSalvarDanfe);
        addButton(btn_buscarCnpjWeb, this::handleBuscarCnpjWeb);
        // Each HTTP toggle copies its state to the other and refreshes the dependent fields, so
        // NF-e and NFS-e sending can never differ.
        ts_nfe_usaEnvioHttp.setAction(() -> gerenciaFuncoesEnvioHttp(ts_nfe_usaEnvioHttp));
        ts_nfse_usaEnvioHttp.setAction(() -> gerenciaFuncoesEnvioHttp(ts_nfse_usaEnvioHttp));
    }

    /**
     * A single flag enables or disables the HTTP fields for both document types, plus the
     * timezone, software and SaaS controls. true enables them and false disables them.
     */
    private void habilitaFuncoesEnvioHttp(boolean flag) {
        tf_cnpjDeEnvio_nfe.setDisable(!flag);
        tf_portaHttp_nfe.setDisable(!flag);
        tf_urlHttp_nfe.setDisable(!flag);
        tf_senhaHttp_nfe.setDisable(!flag);
        tf_grupoHttp_nfe.setDisable(!flag);
        tf_loginHttp_nfe.setDisable(!flag);
        cb_fusoHorario_nfe.setDisable(!flag);
        cb_softwareNfe.setDisable(!flag);

        tf_cnpjDeEnvio_nfse.setDisable(!flag);
        tf_portaHttp_nfse.setDisable(!flag);
        tf_urlHttp_nfse.setDisable(!flag);
        tf_senhaHttp_nfse.setDisable(!flag);
        tf_grupoHttp_nfse.setDisable(!flag);
        tf_loginHttp_nfse.setDisable(!flag);

        ts_utilizarManagerSaas_nfe.setDisable(!flag);
    }

    /**
     * Identifies the source toggle by its fx:id string, so renaming ts_nfe_usaEnvioHttp in the
     * FXML would route it to the else branch. For example, switching the NFS-e toggle off sets the
     * NF-e toggle off and disables all HTTP fields.
     */
    private void gerenciaFuncoesEnvioHttp(CustomToggleSwitch botao) {
        if (botao.getId().equals("ts_nfe_usaEnvioHttp")) {
            ts_nfse_usaEnvioHttp.setSelected(ts_nfe_usaEnvioHttp.isSelected());
            habilitaFuncoesEnvioHttp(botao.isSelected());
        } else {
            ts_nfe_usaEnvioHttp.setSelected(ts_nfse_usaEnvioHttp.isSelected());
            habilitaFuncoesEnvioHttp(botao.isSelected());
        }
    }

    @Override
    protected void iniciarTextFields() {
        // The code is read-only. It comes only from showAndWaitRetorno.
        tf_cadastro_codigoEmpresa.setDisable(true);
        // Phone-like fields use the FONE mask, and getModelFinal strips them back to digits.
        tf_cadastro_telefone.setFormatacao(Formatacao.FONE);
        tf_cadastro_fax.setFormatacao(Formatacao.FONE);
        tf_cadastro_telResponsavel.setFormatacao(Formatacao.FONE);
        tf_cadastro_cnpj.setFormatacao(Formatacao.CNPJ);
        tf_cadastro_cep.setFormatacao(Formatacao.CEP);
        tf_cadastro_aliquotaParaSimples.setFormatacao(Formatacao.VALOR);
        tf_parametros_jurosPagtoPrestacoes.setFormatacao(Formatacao.VALOR);
        tf_parametros_multaPagtoPrestacao.setFormatacao(Formatacao.VALOR);
        tf_parametros_correcaoPagtoPrestacao.setFormatacao(Formatacao.VALOR);
        tf_pontos_valorPontoVenda.setFormatacao(Formatacao.REAIS);
        tf_pontosNaConversao.setFormatacao(Formatacao.REAIS);
        tf_pontos_valorPontoAVista.setFormatacao(Formatacao.REAIS);
        tf_pontos_valorPontoAPrazo.setFormatacao(Formatacao.REAIS);
        tf_tabelaPreco_faturamentoTabela1.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela2.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela3.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela4.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela5.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela6.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela7.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela8.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela9.setFormatacao(Formatacao.VALOR);
        tf_tabelaPreco_faturamentoTabela10.setFormatacao(Formatacao.VALOR);

        // Numeric fields start at zero so a blank form holds numbers. showAndWaitRetorno then
        // replaces them with the loaded values.
        tf_cadastro_aliquotaParaSimples.setValor(0d);
        tf_pontos_valorPontoVenda.setValor(0d);
        tf_pontosNaConversao.setValor(0d);
        tf_pontos_valorPontoAVista.setValor(0d);
        tf_pontos_valorPontoAPrazo.setValor(0d);
        tf_tabelaPreco_faturamentoTabela1.setValor(0d);
        tf_tabelaPreco_faturamentoTabela2.setValor(0d);
        tf_tabelaPreco_faturamentoTabela3.setValor(0d);
        tf_tabelaPreco_faturamentoTabela4.setValor(0d);
        tf_tabelaPreco_faturamentoTabela5.setValor(0d);
        tf_tabelaPreco_faturamentoTabela6.setValor(0d);
        tf_tabelaPreco_faturamentoTabela7.setValor(0d);
        tf_tabelaPreco_faturamentoTabela8.setValor(0d);
        tf_tabelaPreco_faturamentoTabela9.setValor(0d);
        tf_tabelaPreco_faturamentoTabela10.setValor(0d);

        // Clears any earlier mark first, then flags only a non-empty invalid CNPJ. An empty value
        // is left unmarked here and is caught as required in verificarCampos.
        tf_cadastro_cnpj.setAction(() -> {
            Efeito.validaCampo(tf_cadastro_cnpj, null);

            if (!tf_cadastro_cnpj.getValor().isEmpty()) {
                if (!Validacao.CNPJ.valida(tf_cadastro_cnpj.getValor())) {
                    // CNPJ INVÁLIDO
                    Efeito.validaCampo(tf_cadastro_cnpj, TipoMensagem.INVALIDO.getMensagem());
                }
            }
        });

        // Checks the state registration against the currently selected state. An empty value is
        // accepted, and verificarCampos repeats the check at save.
        tf_cadastro_inscEstadual.setAction(() -> {
            Efeito.validaCampo(tf_cadastro_inscEstadual, null);

            if (!tf_cadastro_inscEstadual.getValor().isEmpty()) {
                if (!Valida.validaIE(tf_cadastro_inscEstadual.getValor(), cb_cadastro_uf.getSelectedValue())) {
                    // INSCRIÇÃO ESTADUAL INVÁLIDA
                    Efeito.validaCampo(tf_cadastro_inscEstadual, TipoMensagem.INVALIDO.getMensagem());
                }
            }
        });
    }

    @Override
    protected void iniciarComponentes() {
        // Combo items come from the enum values, so each combo offers exactly that enum's
        // constants in declaration order.
        cb_cadastro_uf.getItems().addAll(ItemComboboxUF.values());
        cb_cadastro_ramoAtividade.getItems().addAll(ItemComboboxRamoTipoEmpresa.values());
        cb_cadastro_crt.getItems().addAll(ItemComboboxTemCrt.values());
        cb_cadastro_tipoEmpresa.getItems().addAll(ItemComboboxTipoEmpresa.values());
        cb_cadastro_perfilSped.getItems().addAll(ItemComboboxPerfilSped.values());
        cb_configuracoes_tipoQuebra.getItems().addAll(ItemComboboxTipoQuebra.values());
        cb_configuracoes_avisaBloqueiaVendaEstoqueNegativo.getItems().addAll(ItemComboboxMsgEstNegEmpresa.values());
        cb_configuracoes_tipoJuro.getItems().addAll(ItemComboboxTipoJuros.values());
        cb_configuracoes_tipoImpostoAproximado.getItems().addAll(ItemComboboxImpostoEmpPro.values());
        cb_configuracoes_sequenciaBuscaProduto.getItems().addAll(ItemComboboxSeqBuscaProduto.values());

        // Points eligibility, with index and value equal as getModelFinal and showAndWaitRetorno
        // require.
        cb_pontos_gerarPontoCliente.add("Todos", 0);
        cb_pontos_gerarPontoCliente.add("Somente com parceria", 1);
        cb_pontos_gerarPontoCliente.selectFirst();

        cb_aplicaMargemLucroSobrePreco.add("Compra", 0);
        cb_aplicaMargemLucroSobrePreco.add("Custo", 1);
        cb_aplicaMargemLucroSobrePreco.add("Preço Mínimo", 2);
        cb_aplicaMargemLucroSobrePreco.add("Preço Padrão", 3);
        cb_aplicaMargemLucroSobrePreco.selectFirst();

        // Fixed offsets from -01:00 to -05:00, with -03:00 as the default until a stored value is
        // loaded.
        cb_fusoHorario_nfe.add("-01:00", "-01:00");
        cb_fusoHorario_nfe.add("-02:00", "-02:00");
        cb_fusoHorario_nfe.add("-03:00", "-03:00");
        cb_fusoHorario_nfe.add("-04:00", "-04:00");
        cb_fusoHorario_nfe.add("-05:00", "-05:00");
        cb_fusoHorario_nfe.selectValue("-03:00");

        cb_tipoEntradaTroca.add("Entrada Estoque", 0);
        cb_tipoEntradaTroca.add("Entrada Conferência", 1);
        cb_tipoEntradaTroca.selectValue(0);

        // Hides the percentage field and its label for PRODUTO and shows them otherwise. It is
        // also called directly with a null event by showAndWaitRetorno, so it must not use its
        // argument.
        cb_configuracoes_tipoImpostoAproximado.setOnAction(event -> {
            if (cb_configuracoes_tipoImpostoAproximado.getValue().equals(ItemComboboxImpostoEmpPro.PRODUTO)) {
                tf_configuracoes_percImpostoAproximado.setVisible(false);
                lb_configuracoes_percImpostoAproximado.setVisible(false);
            } else {
                tf_configuracoes_percImpostoAproximado.setVisible(true);
                lb_configuracoes_percImpostoAproximado.setVisible(true);
            }
        });

        // Homologação, with value 2, is added first and therefore becomes the default for a new
        // company.
        cb_tipoAmbiente.add("Homologação", 2);
        cb_tipoAmbiente.add("Produção", 1);
        cb_tipoAmbiente.selectFirst();

        cb_nomenclaturaDanfe.add("Chave NFE", 0);
        cb_nomenclaturaDanfe.add("Destinatario + Data + Hora", 1);
        cb_nomenclaturaDanfe.selectFirst();

        cb_impressaoDanfe.add("Retrato", 1);
        cb_impressaoDanfe.add("Paisagem", 2);
        cb_impressaoDanfe.selectFirst();

        // Values 0 to 2 are what i_tem_software_nfe stores, and the first item is the default.
        cb_softwareNfe.add("TecnoSpeed", 0);
        cb_softwareNfe.add("Benefix", 1);
        cb_softwareNfe.add("MeldeVia", 2);
        cb_softwareNfe.selectFirst();

        // NFS-e naming values start at 1, and the first item is the default.
        cb_nfse_nomenclatura.add("Chave NFE", 1);
        cb_nfse_nomenclatura.add("Destinatario + Data + Hora", 2);
        cb_nfse_nomenclatura.selectFirst();

        // CRT 1 or 2 selects the third tipoEmpresa item and locks the combo. Any other CRT only
        // unlocks it and leaves the current selection as it is.
        cb_cadastro_crt.setAction(() -> {
            if ((cb_cadastro_crt.getSelectedValue() == 1) || (cb_cadastro_crt.getSelectedValue() == 2)) {
                cb_cadastro_tipoEmpresa.getSelectionModel().select(2);
                cb_cadastro_tipoEmpresa.setDisable(true);
            } else {
                cb_cadastro_tipoEmpresa.setDisable(false);
            }
        });

        // Default first item for these combos. showAndWaitRetorno later selects the stored values
        // in place of these.
        cb_cadastro_uf.getSelectionModel().select(0);
        cb_cadastro_ramoAtividade.getSelectionModel().select(0);
        cb_cadastro_crt.getSelectionModel().select(0);
        cb_cadastro_perfilSped.getSelectionModel().select(0);
        cb_configuracoes_tipoQuebra.getSelectionModel().select(0);
        cb_configuracoes_avisaBloqueiaVendaEstoqueNegativo.getSelectionModel().select(0);
        cb_configuracoes_tipoJuro.getSelectionModel().select(0);
        cb_configuracoes_sequenciaBuscaProduto.getSelectionModel().select(0);
        cb_aplicaMargemLucroSobrePreco.getSelectionModel().select(0);

        // Binds the CEP field and its button to the CEP handler. The address fields are refreshed
        // only when the CEP differs from cepAnterior, and cepAnterior is then advanced, so
        // repeating the same CEP does not query again.
        TipoHandle.CEP.setCustom(this, tf_cadastro_cep, btn_cadastro_cep, null, () -> {
            if (!tf_cadastro_cep.getValor().equals(cepAnterior)) {
                TabelaCEPController.completarCampos(tf_cadastro_cep, tf_cadastro_cidade,
                                                    tf_cadastro_endereco, tf_cadastro_bairro,
                                                    cb_cadastro_uf);
                cepAnterior = tf_cadastro_cep.getValor();
            }
        });
    }

    /**
     * The address length check returns at once without checking the rest. Every later check runs
     * even after a failure, so all problem fields are marked together and the result is false if
     * any of them fails.
     */
    private boolean verificarCampos() {
        boolean valido = true;

        // The limit is 50 characters: a 51-character address fails, takes focus, and stops
        // validation there.
        if (tf_cadastro_endereco.getValor().length() > 50) {
            Efeito.validaCampo(tf_cadastro_endereco, "Valor digitado maior que valor permitido de 50 caracteres");
            tf_cadastro_endereco.requestFocus();

            return false;
        } else {
            Efeito.validaCampo(tf_cadastro_endereco, null);
        }

        // For example, tipoEmpresa value 2 with a rate of 0 marks the rate as required and
        // switches to the registration tab.
        if (cb_cadastro_tipoEmpresa.getSelectedValue() == 2 && tf_cadastro_aliquotaParaSimples.getValor() <= 0) {
            Efeito.validaCampo(tf_cadastro_aliquotaParaSimples, TipoMensagem.OBRIGATORIO.getMensagem());
            valido = false;
            trocaTab(tab_cadastro);
        } else {
            Efeito.validaCampo(tf_cadastro_aliquotaParaSimples, null);
        }

        if (tf_cadastro_nomeFantasia.getValor().isEmpty()) {
            Efeito.validaCampo(tf_cadastro_nomeFantasia, TipoMensagem.OBRIGATORIO.getMensagem());
            valido = false;
            trocaTab(tab_cadastro);
        } else {
            Efeito.validaCampo(tf_cadastro_nomeFantasia, null);
        }

        if (tf_cadastro_razaoSocial.getValor().isEmpty()) {
            Efeito.validaCampo(tf_cadastro_razaoSocial, TipoMensagem.OBRIGATORIO.getMensagem());
            valido = false;
            trocaTab(tab_cadastro);
        } else {
            Efeito.validaCampo(tf_cadastro_razaoSocial, null);
        }

        if (tf_cadastro_cidade.getValor().isEmpty()) {
            Efeito.validaCampo(tf_cadastro_cidade, TipoMensagem.OBRIGATORIO.getMensagem());
            valido = false;
            trocaTab(tab_cadastro);
        } else {
            Efeito.validaCampo(tf_cadastro_cidade, null);
        }

        // The mark is cleared first, then the field is flagged as required when empty or invalid
        // when it fails the CNPJ check digits.
        Efeito.validaCampo(tf_cadastro_cnpj, null);
        if (tf_cadastro_cnpj.getValor().isEmpty()) {
            Efeito.validaCampo(tf_cadastro_cnpj, TipoMensagem.OBRIGATORIO.getMensagem());
            valido = false;
            trocaTab(tab_cadastro);
        } else if (!Validacao.CNPJ.valida(tf_cadastro_cnpj.getValor())) {
            Efeito.validaCampo(tf_cadastro_cnpj, TipoMensagem.INVALIDO.getMensagem());
            valido = false;
            trocaTab(tab_cadastro);
        }

        // The state registration is optional and is checked against the selected state only when
        // filled.
        Efeito.validaCampo(tf_cadastro_inscEstadual, null);
        if (!tf_cadastro_inscEstadual.getValor().isEmpty()) {
            if (!Valida.validaIE(tf_cadastro_inscEstadual.getValor(), cb_cadastro_uf.getSelectedValue())) {
                Efeito.validaCampo(tf_cadastro_inscEstadual, TipoMensagem.INVALIDO.getMensagem());
                valido = false;
                trocaTab(tab_cadastro);
            }
        }

        // A CEP is required. When verificaCep rejects it, this method sets no mark and does not
        // switch tabs, and only the result turns false.
        Efeito.validaCampo(tf_cadastro_cep, null);
        if (tf_cadastro_cep.getValor().isEmpty()) {
            Efeito.validaCampo(tf_cadastro_cep, TipoMensagem.OBRIGATORIO.getMensagem());
            valido = false;
            tf_cadastro_cep.requestFocus();
            trocaTab(tab_cadastro);
        } else if (!TabelaCEPController.verificaCep(tf_cadastro_cep)) {
            valido = false;
        }

        return valido;
    }

    /**
     * Switches the top-level pane to the given tab only when it is not already showing.
     */
    private void trocaTab(Tab tab) {
        if (!tab.isSelected()) {
            tab_principal.getSelectionModel().select(tab);
        }
    }

    /**
     * Takes a raw TextFieldValor so one handler serves every folder field. The unchecked warning
     * comes from calling setValor with a String.
     */
    @SuppressWarnings("unchecked")
    private void handleSelecionaCaminhos(TextFieldValor textField) {
        bloquearChooser = true;
        DirectoryChooser chooser = new DirectoryChooser();

        // The dialog title depends on the field's fx:id. An unknown id leaves the chooser's
        // default title.
        switch(textField.getId()) {
            case "tf_nfce_ambiente":
                chooser.setTitle("Destino NFCe");
                break;
            case "tf_nfse_pastaPadrao":
                chooser.setTitle("Pasta Padrão NFS-e");
                break;
            case "tf_destinoNfe":
                chooser.setTitle("Destino NF-e");
                break;
            case "tf_pastaSalvarDanfe":
                chooser.setTitle("Destino da DANFE");
                break;
            case "tf_nfse_destinoNfse":
                chooser.setTitle("Destino NFS-e");
                break;
            default:
                break;
        }

        // The chooser opens in that folder only when it exists, otherwise it opens in its own
        // default location.
        File path = new File("C:/Troll");

        if(path.exists()) {
            chooser.setInitialDirectory(path);
        }

        // Blocks until the user picks or cancels. A cancel returns null and leaves the field
        // unchanged.
        path = chooser.showDialog(stage);

        if (path != null) {
            textField.setValor(path.getPath());
        }
    }

    /**
     * Binds a button to the folder chooser for one specific field.
     */
    private void addButtonCustom(MaterialButton botao, TextFieldValor textField) {
        addButton(botao, () -> handleSelecionaCaminhos(textField));
    }

    /**
     * Fills the name, address, CEP, phones and e-mail from the web lookup. City and state are not
     * set here.
     */
    private void handleBuscarCnpjWeb() {
        // Does nothing, without any message, when the CNPJ is empty or fails validation.
        if (!tf_cadastro_cnpj.getValor().isEmpty() && Validacao.CNPJ.valida(tf_cadastro_cnpj.getValor())) {
            // The confirmation is asked only when codRetorno is not 0. Because of the
            // short-circuit, no dialog appears while it is 0.
            if (codRetorno == 0 || MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja sobrescrever os dados já cadastrados?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
                try {
                    // The lookup receives digits only, for example 12345678000190.
                    CnpjHttpWS.DadosCnpjWs dadosCnpjWs = CnpjHttpWS.getDadosCnpjHttp(Formata.somenteDigitos(tf_cadastro_cnpj.getValor()));

                    tf_cadastro_nomeFantasia.setValor(dadosCnpjWs.getFantasia());
                    tf_cadastro_razaoSocial.setValor(dadosCnpjWs.getNome());
                    tf_cadastro_endereco.setValor(dadosCnpjWs.getLogradouro());
                    tf_cadastro_numero.setValor(dadosCnpjWs.getNumero());
                    tf_cadastro_bairro.setValor(dadosCnpjWs.getBairro());
                    tf_cadastro_cep.setValor(dadosCnpjWs.getCep());

                    // cepAnterior advances only when the fetched CEP verifies, so a later CEP
                    // lookup does not overwrite the web-filled address for that same CEP.
                    if (TabelaCEPController.verificaCep(tf_cadastro_cep)) {
                        cepAnterior = tf_cadastro_cep.getValor();
                    }

                    tf_cadastro_telefone.setValor(dadosCnpjWs.getTelefone());
                    tf_cadastro_fax.setValor(dadosCnpjWs.getOutroFone1());
                    tf_cadastro_email.setValor(dadosCnpjWs.getEmail());
                } catch (IOException ex) {
                    // Network failures are reported in a dialog, and any fields already set before
                    // the failure keep their new values.
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Não foi possível encontrar as informações referentes ao CNPJ informado.\nVerifique sua conexão com a internet.", ex);
                }
            }
        }
    }
}
