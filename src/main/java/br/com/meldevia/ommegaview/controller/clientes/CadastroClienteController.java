/*
 * Runs a tabbed JavaFX form that creates or edits one client row of the aclientes table. For a
 * positive code, showAndWaitRetorno loads that row into modelInicial. Otherwise it prefills the
 * address from the current company and seeds a fresh Model. It then copies every column into the
 * controls, calls controlaCampos to fit the form to the person type, and opens the window. The
 * save button passes this controller, the code column and modelInicial to
 * Cadastravel.handleSalvar, and stores the result in codRetorno. getModelFinal gives back null
 * unless verificarCampos passes. The shared fields cepAnterior and cepEntregaAnterior hold the
 * last confirmed CEPs, so CEP lookups and checks run only after a CEP changes.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_fonte_indicacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaCEPController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.notificacao.Notificacoes;
import br.com.meldevia.ommegaview.util.CnpjHttpWS;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxBairro;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxEstadoCivil;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxLogradouro;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSexo;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSituacaoCliente;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoMercado;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Valida;
import br.com.meldevia.utilformatavalida.Validacao;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

/**
 * Implements Cadastravel by supplying getModelFinal. The window lifecycle comes from the inherited
 * Controller: the init and iniciar* hooks, plus addButton, getStage, getBundle and showAndWait,
 * which this class calls without defining.
 */
public class CadastroClienteController extends Controller implements Cadastravel {

    /**
     * The outer tab pane. trocaTab selects a tab in it so that a field which fails validation is
     * on screen.
     */
    @FXML private TabPane tab_principal;
    @FXML private Tab tab_dadosPrincipais;
    /**
     * Holds the client code passed to showAndWaitRetorno, which is zero or below for a new client.
     * getModelFinal writes it into ccodigo, and the duplicate CPF/CNPJ queries exclude it so that
     * a record being edited does not match itself.
     */
    @FXML private TextFieldValor<Integer> tf_dadosPrincipais_codigo;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_nome;
    @FXML private ComboBoxValor<String, String> cb_dadosPrincipais_tipoPessoa;
    /**
     * One label shared by two inputs in the same spot. controlaCampos sets it to "Nome Mãe:" for a
     * natural person and to "Denominação Social:" for a legal entity, and shows only the matching
     * text field.
     */
    @FXML private Label lb_dadosPrincipais_nomeMae_denominacaoSocial;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_nomeMae;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_denominacaoSocial;
    @FXML private ComboBoxValor<String, Integer> cb_dadosPrincipais_situacaoCliente;
    @FXML private Label lb_dadosPrincipais_estadoCivil;
    @FXML private ComboBoxValor<String, String> cb_dadosPrincipais_estadoCivil;
    /**
     * Shared label that switches between "Nome Pai:" and "Responsável:". controlaCampos swaps
     * which of tf_dadosPrincipais_nomePai and tf_dadosPrincipais_responsavel is visible.
     */
    @FXML private Label lb_dadosPrincipais_nomePai_responsavel;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_nomePai;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_responsavel;
    @FXML private TextFieldValor<Integer> tf_dadosPrincipais_empresaCadastro;
    @FXML private Label lb_dadosPrincipais_sexo;
    @FXML private ComboBoxValor<String, String> cb_dadosPrincipais_sexo;
    @FXML private Label lb_dadosPrincipais_dataNascimento;
    @FXML private CustomDatePicker dp_dadosPrincipais_dataNascimento;
    @FXML private Label lb_dadosPrincipais_naturalidade;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_naturalidade;
    @FXML private Label lb_dadosPrincipais_uf;
    @FXML private ComboBoxValor<String, String> cb_dadosPrincipais_uf;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_dataCadastro;
    /**
     * controlaCampos sets the text to "CPF:" or "CNPJ:" according to the person type, and shows
     * only the matching input.
     */
    @FXML private Label lb_dadosPrincipais_cpf_cnpj;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_cpf;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_cnpj;
    /**
     * Visible only for a legal entity. It triggers handleBuscarCnpjWeb, which can overwrite name,
     * address and phone fields with data fetched for the CNPJ.
     */
    @FXML private MaterialButton btn_dadosPrincipais_buscarCnpjWeb;
    @FXML private Label lb_dadosPrincipais_rg;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_rg;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_inscEstadual;
    @FXML private Label lb_dadosPrincipais_tituloEleitor;
    @FXML private TextFieldValor<String> tf_dadosPrincipais_tituloEleitor;
    /**
     * The keys are fonte_indicacao descriptions and the values are list positions 0, 1, 2… in
     * description order, not table codes. For that reason, getCodigoIndicacao and the loading code
     * both go through the description to reach i_fon_codigo.
     */
    @FXML private ComboBoxValor<String, Integer> cb_dadosPrincipais_comoConheceuEmpresa;
    @FXML private TextFieldValor<Integer> tf_dadosPrincipais_tipoCliente;
    @FXML private MaterialButton btn_dadosPrincipais_tipoCliente;
    @FXML private Label lb_dadosPrincipais_tipoCliente;
    @FXML private TextFieldValor<Integer> tf_dadosPrincipais_grupo;
    @FXML private MaterialButton btn_dadosPrincipais_grupo;
    @FXML private Label lb_dadosPrincipais_grupo;
    @FXML private TextFieldValor<Integer> tf_dadosPrincipais_classe;
    @FXML private MaterialButton btn_dadosPrincipais_classe;
    @FXML private Label lb_dadosPrincipais_classe;
    @FXML private TextFieldValor<Integer> tf_dadosPrincipais_codParceiro;
    @FXML private MaterialButton btn_dadosPrincipais_codParceiro;
    @FXML private Label lb_dadosPrincipais_codParceiro;
    @FXML private TextFieldValor<Integer> tf_dadosPrincipais_codConvenio;
    @FXML private MaterialButton btn_dadosPrincipais_codConvenio;
    @FXML private Label lb_dadosPrincipais_codConvenio;
    @FXML private TextFieldValor<Integer> tf_dadosPrincipais_vendedorResponsavel;
    @FXML private MaterialButton btn_dadosPrincipais_vendedorResponsavel;
    @FXML private Label lb_dadosPrincipais_vendedorResponsavel;
    @FXML private Tab tab_localizacao;
    @FXML private ComboBoxValor<String, String> cb_localizacao_tipoLogradouro;
    @FXML private TextFieldValor<String> tf_localizacao_endereco;
    @FXML private TextFieldValor<String> tf_localizacao_numero;
    @FXML private TextFieldValor<String> tf_localizacao_proximidade;
    @FXML private ComboBoxValor<String, String> cb_localizacao_tipoBairro;
    @FXML private TextFieldValor<String> tf_localizacao_bairro;
    @FXML private TextFieldValor<String> tf_localizacao_cepTabela;
    @FXML private MaterialButton btn_localizacao_cepTabela;
    @FXML private TextFieldValor<String> tf_localizacao_cidade;
    @FXML private ComboBoxValor<String, String> cb_localizacao_uf;
    @FXML private TextFieldValor<Integer> tf_localizacao_regiao;
    @FXML private MaterialButton btn_localizacao_regiao;
    @FXML private Label lb_localizacao_regiao;
    /**
     * Saved as "1" when on and "" when off. Loading turns it on only when the stored value equals
     * "1".
     */
    @FXML private CustomToggleSwitch ts_localizacao_endCorreto;
    @FXML private TextFieldValor<String> tf_localizacao_foneResidencial;
    @FXML private TextFieldValor<String> tf_localizacao_foneComercial;
    @FXML private TextFieldValor<String> tf_localizacao_outroFone1;
    @FXML private TextFieldValor<String> tf_localizacao_fax;
    @FXML private TextFieldValor<String> tf_localizacao_foneCelular;
    @FXML private TextFieldValor<String> tf_localizacao_outroFone2;
    /**
     * Unlike most switches here, this one is saved as "1" or "0". Loading still tests only for
     * "1".
     */
    @FXML private CustomToggleSwitch ts_localizacao_possuiInternet;
    @FXML private TextFieldValor<String> tf_localizacao_email;
    @FXML private TextFieldValor<String> tf_localizacao_homepage;
    @FXML private TextFieldValor<String> tf_localizacao_facebook;
    @FXML private TextFieldValor<String> tf_localizacao_skype;
    @FXML private Tab tab_conjuge;
    @FXML private TextFieldValor<String> tf_conjuge_nome;
    @FXML private TextFieldValor<String> tf_conjuge_mae;
    @FXML private TextFieldValor<String> tf_conjuge_pai;
    @FXML private TextFieldValor<String> tf_conjuge_naturalidade;
    @FXML private CustomDatePicker dp_conjuge_nascimento;
    @FXML private TextFieldValor<String> tf_conjuge_rg;
    @FXML private TextFieldValor<String> tf_conjuge_cpf;
    @FXML private CustomDatePicker dp_conjuge_dataCasamento;
    @FXML private TextFieldValor<String> tf_conjuge_localTrabalho;
    @FXML private TextFieldValor<String> tf_conjuge_enderecoTrabalho;
    @FXML private TextFieldValor<String> tf_conjuge_renda;
    @FXML private TextFieldValor<String> tf_conjuge_foneComercial;
    @FXML private TextFieldValor<String> tf_conjuge_foneCelular;
    @FXML private TextFieldValor<Integer> tf_conjuge_profissao;
    @FXML private MaterialButton btn_conjuge_profissao;
    @FXML private Label lb_conjuge_profissao;
    @FXML private CustomDatePicker dp_conjuge_dataAdmissao;
    @FXML private Tab tab_referenciaCobranca;
    @FXML private TextArea ta_referenciaCobranca_referenciasComerciais;
    @FXML private TextFieldValor<String> tf_referenciaCobranca_codigoSpc;
    @FXML private CustomDatePicker dp_referenciaCobranca_ultimaCompra;
    @FXML private TextFieldValor<String> tf_referenciaCobranca_enderecoPagamento;
    @FXML private TextFieldValor<String> tf_referenciaCobranca_cidadePagamento;
    @FXML private ComboBoxValor<String, String> cb_referenciaCobranca_estadoPagamento;
    @FXML private TextFieldValor<String> tf_referenciaCobranca_cepPagamento;
    @FXML private TextFieldValor<String> tf_referenciaCobranca_dependenteCliente;
    @FXML private MaterialButton btn_referenciaCobranca_dependenteCliente;
    @FXML private CustomDatePicker dp_referenciaCobranca_dataPrevisaoPagto;
    @FXML private CustomToggleSwitch ts_referenciaCobranca_avisaClienteVencimento;
    @FXML private CustomToggleSwitch ts_referenciaCobranca_emitirAvisoVencimento;
    @FXML private CustomToggleSwitch ts_referenciaCobranca_enviaRegistroSpc;
    /**
     * This switch and ts_financeiro_bloqueiaTodasVendas both load from cblovencliente.
     * getModelFinal writes that column from each of them, and the financial switch is written
     * later.
     */
    @FXML private CustomToggleSwitch ts_referenciaCobranca_bloqueiaSenhaCliente;
    @FXML private TextFieldValor<String> tf_referenciaCobranca_tipoCobrebem;
    @FXML private MaterialButton btn_referenciaCobranca_tipoCobrebem;
    @FXML private Tab tab_dadosEntrega;
    @FXML private TextFieldValor<String> tf_dadosEntrega_endereco;
    @FXML private TextFieldValor<String> tf_dadosEntrega_complemento;
    @FXML private TextFieldValor<String> tf_dadosEntrega_bairro;
    @FXML private TextFieldValor<String> tf_dadosEntrega_cep;
    @FXML private MaterialButton btn_dadosEntrega_cep;
    @FXML private ComboBoxValor<String, String> cb_dadosEntrega_uf;
    /**
     * Saved as "1" or "0" into i_acl_calcula_imp_por_entrega.
     */
    @FXML private CustomToggleSwitch ts_dadosEntrega_utilizadoCalcularImpostos;
    @FXML private Tab tab_profissionalEstatistica;
    @FXML private TextFieldValor<String> tf_profissionalEstatistica_localTrabalho;
    @FXML private TextFieldValor<String> tf_profissionalEstatistica_enderecoTrabalho;
    @FXML private TextFieldValor<Integer> tf_profissionalEstatistica_profissao;
    @FXML private MaterialButton btn_profissionalEstatistica_profissao;
    @FXML private Label lb_profissionalEstatistica_profissao;
    @FXML private CustomDatePicker dp_profissionalEstatistica_dataAdmissao;
    @FXML private TextArea ta_profissionalEstatistica_estatistica;
    @FXML private Tab tab_observacao;
    @FXML private TextArea ta_observacao_observacoes;
    @FXML private Tab tab_fiscal;
    @FXML private ComboBoxValor<String, String> cb_fiscal_tipoMercado;
    @FXML private ComboBoxValor<String, Integer> cb_fiscal_modeloCliente;
    /**
     * This label and cb_fiscal_tipoEmpresa are shown only for a legal entity, and only then does
     * getModelFinal store the selected index.
     */
    @FXML private Label lb_fiscal_tipoEmpresa;
    @FXML private ComboBoxValor<String, Integer> cb_fiscal_tipoEmpresa;
    @FXML private TextFieldValor<String> tf_fiscal_inscricaoRural;
    @FXML private TextArea ta_fiscal_mensagemNfe;
    @FXML private Tab tab_financeiro;
    /**
     * May have to be non-zero. verificarCampos rejects 0 when Glo.RES_BLO is non-zero and
     * Glo.i_par_lim_cliente is 1. controlaCampos disables the field when Glo.RES_BLO is 0.
     */
    @FXML private TextFieldValor<Double> tf_financeiro_limiteCredito;
    @FXML private ComboBoxValor<String, Integer> cb_financeiro_atitudeLimite;
    @FXML private TextFieldValor<String> tf_financeiro_pontuacaoCliente;
    @FXML private CustomToggleSwitch ts_financeiro_bloqueiaTodasVendas;
    @FXML private CustomToggleSwitch ts_financeiro_bloqueiaVendasPrazo;
    @FXML private CustomToggleSwitch ts_financeiro_bloqueiaGeracaoCredito;
    @FXML private CustomToggleSwitch ts_financeiro_bloqueiaNfDevolucao;
    @FXML private TextArea ta_financeiro_motivoBloqueio;
    /**
     * The eight auditoria fields are disabled in iniciarTextFields and only show the creation and
     * alteration stamps read from the loaded row.
     */
    @FXML private TextFieldValor<Integer> tf_auditoria_cadastro_codigo;
    @FXML private TextFieldValor<String> tf_auditoria_cadastro_usuario;
    @FXML private TextFieldValor<LocalDate> tf_auditoria_cadastro_data;
    @FXML private TextFieldValor<String> tf_auditoria_cadastro_hora;
    @FXML private TextFieldValor<Integer> tf_auditoria_alteracao_codigo;
    @FXML private TextFieldValor<String> tf_auditoria_alteracao_usuario;
    @FXML private TextFieldValor<LocalDate> tf_auditoria_alteracao_data;
    @FXML private TextFieldValor<String> tf_auditoria_alteracao_hora;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;
    
    /**
     * Stays 0 unless the save button assigns the result of Cadastravel.handleSalvar.
     * showAndWaitRetorno returns it after the window closes, and also returns it early (still 0)
     * when the row cannot be loaded.
     */
    private int codRetorno = 0;
    /**
     * Either the row as loaded, or, for a new client, a fresh Model holding only situação 1.
     * getModelFinal reads its ccodigo to choose between creation and alteration audit columns, and
     * it is handed to handleSalvar.
     */
    private Model modelInicial;
    /**
     * Last address CEP known to be in the CEP table. It is set after loading, after a lookup that
     * succeeds, and after a successful CNPJ fetch. While the field equals it, the lookup does not
     * refill the address and verificarCampos skips the table check.
     */
    private String cepAnterior;
    /**
     * The same idea for the delivery CEP, compared against tf_dadosEntrega_cep.
     */
    private String cepEntregaAnterior;
    
    @Override
    public void init() {
        setTitulo("Cadastro de Cliente");
        // Takes the professional/statistics tab out of its pane so the user never sees it. Its
        // controls still exist, are filled on load and are written by getModelFinal, so any stored
        // values for those columns pass through unchanged.
        tab_profissionalEstatistica.getTabPane().getTabs().remove(tab_profissionalEstatistica);
    }

    @Override
    public void close() {
        super.close(true);
    }

    /**
     * Gives back null when verificarCampos fails, so nothing reaches the save. Otherwise it builds
     * a new aclientes Model from the controls. Empty date pickers become "" and set ones become
     * ISO text. Switches become "1"/"" or "1"/"0", and CPF, CNPJ, CEP and phone fields go through
     * Formata.somenteDigitos.
     */
    @Override
    public Model getModelFinal() {
        
        if (!verificarCampos()) {
            return null;
        }
        
        Model modelFinal = new Model(Mdl_Tables.aclientes);
        
        // For a legal entity it first blanks the person-only inputs in the form itself, so values
        // typed before switching the type are neither saved nor left on screen. Sexo and estado
        // civil receive the marker "J".
        if (cb_dadosPrincipais_tipoPessoa.getValue().getValue().equals("J")) {
            
            tf_dadosPrincipais_nomeMae.setValor("");
            tf_dadosPrincipais_nomePai.setValor("");
            dp_dadosPrincipais_dataNascimento.setValue(null);
            tf_dadosPrincipais_naturalidade.setValor("");
            
            tf_dadosPrincipais_cpf.setValor("");
            tf_dadosPrincipais_rg.setValor("");
            tf_dadosPrincipais_tituloEleitor.setValor("");
            
            modelFinal.put(Mdl_Col_aclientes.csexo, "J");
            modelFinal.put(Mdl_Col_aclientes.cestadocivil, "J");
            modelFinal.put(Mdl_Col_aclientes.s_acl_denominacao_social, 
                                tf_dadosPrincipais_denominacaoSocial.getValor());
            
        } else { // Se é Fisica
            
            tf_dadosPrincipais_responsavel.setValor("");
            tf_dadosPrincipais_denominacaoSocial.setValor("");
            tf_dadosPrincipais_cnpj.setValor("");
            
            modelFinal.put(Mdl_Col_aclientes.cestadocivil, 
                               cb_dadosPrincipais_estadoCivil.getValue().getValue());
            // LocalDate.toString gives ISO text such as 1985-07-04, which is the form
            // showAndWaitRetorno later reads back with LocalDate.parse. An empty picker is stored
            // as "".
            modelFinal.put(Mdl_Col_aclientes.cnascimento, 
                               dp_dadosPrincipais_dataNascimento.getValue() == null ? "" :
                               dp_dadosPrincipais_dataNascimento.getValue().toString());
            modelFinal.put(Mdl_Col_aclientes.csexo, 
                               cb_dadosPrincipais_sexo.getValue().getValue());
            
            modelFinal.put(Mdl_Col_aclientes.s_acl_denominacao_social, "");
        }
        
        modelFinal.put(Mdl_Col_aclientes.ccodigo, tf_dadosPrincipais_codigo.getValor());
        modelFinal.put(Mdl_Col_aclientes.cnomecliente, tf_dadosPrincipais_nome.getValor());
        modelFinal.put(Mdl_Col_aclientes.cpessoa, cb_dadosPrincipais_tipoPessoa.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.cmae, tf_dadosPrincipais_nomeMae.getValor());
        modelFinal.put(Mdl_Col_aclientes.i_acl_situacao_cliente, 
                            cb_dadosPrincipais_situacaoCliente.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.cestadocivil, 
                            cb_dadosPrincipais_estadoCivil.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.cpai, tf_dadosPrincipais_nomePai.getValor());
        modelFinal.put(Mdl_Col_aclientes.empresa_cadastro, Globais.getInteger(Glo.COD_EMPR));
        modelFinal.put(Mdl_Col_aclientes.cnaturalidadde, tf_dadosPrincipais_naturalidade.getValor());
        // The registration date is written only when the field has text. It is converted from the
        // field's display form by Formata.dataSql. A new client has today's date here from
        // loading, so the column is normally filled.
        if (!tf_dadosPrincipais_dataCadastro.getValor().isEmpty())
            modelFinal.put(Mdl_Col_aclientes.cdatacadastro, 
                    Formata.dataSql(tf_dadosPrincipais_dataCadastro.getValor()));
        modelFinal.put(Mdl_Col_aclientes.cdocumento, tf_dadosPrincipais_rg.getValor());
        modelFinal.put(Mdl_Col_aclientes.ctituloeleitor, tf_dadosPrincipais_tituloEleitor.getValor());
        modelFinal.put(Mdl_Col_aclientes.cinsest, tf_dadosPrincipais_inscEstadual.getValor());
        
        // Exactly one of ccpf and ccnpj carries digits and the other is set to "", so a record
        // never keeps both after a save.
        if (cb_dadosPrincipais_tipoPessoa.getValue().getValue().equals("F")) {
            modelFinal.put(Mdl_Col_aclientes.ccpf, Formata.somenteDigitos(
                   tf_dadosPrincipais_cpf.getValor()));
            modelFinal.put(Mdl_Col_aclientes.ccnpj, "");
        } else {
            modelFinal.put(Mdl_Col_aclientes.ccnpj, Formata.somenteDigitos(
                   tf_dadosPrincipais_cnpj.getValor()));
            modelFinal.put(Mdl_Col_aclientes.ccpf, "");
        }
        
        modelFinal.put(Mdl_Col_aclientes.ctipcliente, tf_dadosPrincipais_tipoCliente.getValor());
        modelFinal.put(Mdl_Col_aclientes.i_acl_codigo_tgc, tf_dadosPrincipais_grupo.getValor());
        modelFinal.put(Mdl_Col_aclientes.i_acl_codigo_tcc, tf_dadosPrincipais_classe.getValor());
        modelFinal.put(Mdl_Col_aclientes.i_acl_codigo_parceiro_prc, 
                       tf_dadosPrincipais_codParceiro.getValor());
        modelFinal.put(Mdl_Col_aclientes.ccodconvenio, tf_dadosPrincipais_codConvenio.getValor());
        modelFinal.put(Mdl_Col_aclientes.cvencadcliente, 
                       tf_dadosPrincipais_vendedorResponsavel.getValor());
        
        // A code of 0 means nothing is selected, the list is empty or the lookup failed. In those
        // cases i_acl_codigo_fon is not put at all.
        int codIndicacao = getCodigoIndicacao();
        if (codIndicacao != 0) {
            modelFinal.put(Mdl_Col_aclientes.i_acl_codigo_fon, codIndicacao);
        }
        
        modelFinal.put(Mdl_Col_aclientes.s_acl_tipo_logradouro, 
                           cb_localizacao_tipoLogradouro.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.cendereco, tf_localizacao_endereco.getValor());
        modelFinal.put(Mdl_Col_aclientes.i_acl_endereco_numero, tf_localizacao_numero.getValor());
        modelFinal.put(Mdl_Col_aclientes.cproximidade, tf_localizacao_proximidade.getValor());
        modelFinal.put(Mdl_Col_aclientes.s_acl_tipo_bairro, 
                           cb_localizacao_tipoBairro.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.cendcorcliente, 
                           ts_localizacao_endCorreto.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.cbairro, tf_localizacao_bairro.getValor());
        // The same digits-only address CEP goes into both ccep and cceptabcliente. Loading reads
        // the field back from cceptabcliente.
        modelFinal.put(Mdl_Col_aclientes.ccep, 
                Formata.somenteDigitos(tf_localizacao_cepTabela.getValor()));
        modelFinal.put(Mdl_Col_aclientes.cceptabcliente, 
                Formata.somenteDigitos(tf_localizacao_cepTabela.getValor()));
        modelFinal.put(Mdl_Col_aclientes.ccidade, tf_localizacao_cidade.getValor());
        modelFinal.put(Mdl_Col_aclientes.cuf, cb_localizacao_uf.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.cregcliente, tf_localizacao_regiao.getValor());
        // When no natural-state UF is selected, the address UF is stored instead. This happens,
        // for example, for a loaded record whose cestadonatural was empty, because loading leaves
        // that combo box unselected.
        modelFinal.put(Mdl_Col_aclientes.cestadonatural, 
                            cb_dadosPrincipais_uf.getValue() == null 
                            ? cb_localizacao_uf.getValue().getValue() 
                            : cb_dadosPrincipais_uf.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.cfoneresidencial, 
                Formata.somenteDigitos(tf_localizacao_foneResidencial.getValor()));
        modelFinal.put(Mdl_Col_aclientes.cfonecomercial, 
                Formata.somenteDigitos(tf_localizacao_foneComercial.getValor()));
        modelFinal.put(Mdl_Col_aclientes.s_acl_outro_fone, 
                Formata.somenteDigitos(tf_localizacao_outroFone1.getValor()));
        modelFinal.put(Mdl_Col_aclientes.fax_cliente, 
                Formata.somenteDigitos(tf_localizacao_fax.getValor()));
        modelFinal.put(Mdl_Col_aclientes.cfonecelular, 
                Formata.somenteDigitos(tf_localizacao_foneCelular.getValor()));
        modelFinal.put(Mdl_Col_aclientes.s_acl_outro_fone2, 
                Formata.somenteDigitos(tf_localizacao_outroFone2.getValor()));
        // The internet flag uses "1"/"0", while the neighbouring switches use "1"/"".
        modelFinal.put(Mdl_Col_aclientes.i_acl_possui_internet, 
                ts_localizacao_possuiInternet.isSelected() ? "1" : "0");
        modelFinal.put(Mdl_Col_aclientes.cemail, tf_localizacao_email.getValor());
        modelFinal.put(Mdl_Col_aclientes.chomepage, tf_localizacao_homepage.getValor());
        modelFinal.put(Mdl_Col_aclientes.s_acl_msn, tf_localizacao_facebook.getValor());
        modelFinal.put(Mdl_Col_aclientes.s_acl_skype, tf_localizacao_skype.getValor());
        modelFinal.put(Mdl_Col_aclientes.cconjuge, tf_conjuge_nome.getValor());
        modelFinal.put(Mdl_Col_aclientes.cnasconjuge, 
                            dp_conjuge_nascimento.getValue() == null ? "" : 
                            dp_conjuge_nascimento.getValue().toString());
        modelFinal.put(Mdl_Col_aclientes.cmaeconjuge, tf_conjuge_mae.getValor());
        modelFinal.put(Mdl_Col_aclientes.cpaiconjuge, tf_conjuge_pai.getValor());
        modelFinal.put(Mdl_Col_aclientes.cdocconjuge, tf_conjuge_rg.getValor());
        modelFinal.put(Mdl_Col_aclientes.ccpfconjuge, tf_conjuge_cpf.getValor());
        
        if (dp_conjuge_dataCasamento.getValue() != null) {
            modelFinal.put(Mdl_Col_aclientes.d_acl_data_casamento, 
                               dp_conjuge_dataCasamento.getValue().toString());
        } else {
            modelFinal.put(Mdl_Col_aclientes.d_acl_data_casamento, "");
        }
        
        modelFinal.put(Mdl_Col_aclientes.cloctraconjuge, tf_conjuge_localTrabalho.getValor());
        modelFinal.put(Mdl_Col_aclientes.cendtraconjuge, tf_conjuge_enderecoTrabalho.getValor());
        modelFinal.put(Mdl_Col_aclientes.ctelconjuge, 
                        Formata.somenteDigitos(tf_conjuge_foneComercial.getValor()));
        modelFinal.put(Mdl_Col_aclientes.ccelconjuge, 
                        Formata.somenteDigitos(tf_conjuge_foneCelular.getValor()));
        modelFinal.put(Mdl_Col_aclientes.cproconjuge, tf_conjuge_profissao.getValor());
        modelFinal.put(Mdl_Col_aclientes.crdaconjuge, tf_conjuge_renda.getValor());
        modelFinal.put(Mdl_Col_aclientes.cadmconjuge, 
                            dp_conjuge_dataAdmissao.getValue() == null ? "" : 
                            dp_conjuge_dataAdmissao.getValue().toString());
        modelFinal.put(Mdl_Col_aclientes.cnatconjuge, tf_conjuge_naturalidade.getValor());
        modelFinal.put(Mdl_Col_aclientes.clojrefcliente, 
                           ta_referenciaCobranca_referenciasComerciais.getText());
        modelFinal.put(Mdl_Col_aclientes.ccodspccliente, tf_referenciaCobranca_codigoSpc.getValor());
        
        if (dp_referenciaCobranca_ultimaCompra.getValue() != null) {
            modelFinal.put(Mdl_Col_aclientes.cultcomcliente, 
                               dp_referenciaCobranca_ultimaCompra.getValue().toString());
        } else {
            modelFinal.put(Mdl_Col_aclientes.cultcomcliente, "");
        }
        
        if (dp_referenciaCobranca_dataPrevisaoPagto.getValue() != null) {
            modelFinal.put(Mdl_Col_aclientes.cdatavipgtcliente, 
                               dp_referenciaCobranca_dataPrevisaoPagto.getValue().toString());
        } else {
            modelFinal.put(Mdl_Col_aclientes.cdatavipgtcliente, "");
        }
        
        modelFinal.put(Mdl_Col_aclientes.cendpagcliente, tf_referenciaCobranca_enderecoPagamento.getValor());
        modelFinal.put(Mdl_Col_aclientes.ccidpagcliente, tf_referenciaCobranca_cidadePagamento.getValor());
        // Falls back to the address UF when no payment state is selected, the same fallback used
        // for the natural-state UF.
        modelFinal.put(Mdl_Col_aclientes.cestpagcliente, 
                           cb_referenciaCobranca_estadoPagamento.getValue() == null 
                           ? cb_localizacao_uf.getValue().getValue() 
                           : cb_referenciaCobranca_estadoPagamento.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.cceppagcliente, tf_referenciaCobranca_cepPagamento.getValor());
        modelFinal.put(Mdl_Col_aclientes.i_acl_codigo_acl, tf_referenciaCobranca_dependenteCliente.getValor());
        modelFinal.put(Mdl_Col_aclientes.cavicobcliente, 
                           ts_referenciaCobranca_avisaClienteVencimento.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.cemiavicliente, 
                           ts_referenciaCobranca_emitirAvisoVencimento.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.cenvspccliente, 
                           ts_referenciaCobranca_enviaRegistroSpc.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.cblovencliente, 
                           ts_referenciaCobranca_bloqueiaSenhaCliente.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.i_acl_codigo_tco1, tf_referenciaCobranca_tipoCobrebem.getValor());
        modelFinal.put(Mdl_Col_aclientes.s_acl_endereco_entrega, tf_dadosEntrega_endereco.getValor());
        modelFinal.put(Mdl_Col_aclientes.s_acl_complemento_entrega, tf_dadosEntrega_complemento.getValor());
        modelFinal.put(Mdl_Col_aclientes.s_acl_bairro_entrega, tf_dadosEntrega_bairro.getValor());
        modelFinal.put(Mdl_Col_aclientes.i_acl_cep_entrega, tf_dadosEntrega_cep.getValor());
        // The delivery UF has no fallback. With nothing selected it is stored as "".
        modelFinal.put(Mdl_Col_aclientes.s_acl_uf_entrega, cb_dadosEntrega_uf.getValue() == null ? "" : cb_dadosEntrega_uf.getValue().getValue());
        modelFinal.put(Mdl_Col_aclientes.i_acl_calcula_imp_por_entrega, 
                            ts_dadosEntrega_utilizadoCalcularImpostos.isSelected() ? "1" : "0");
        modelFinal.put(Mdl_Col_aclientes.ctracliente, tf_profissionalEstatistica_localTrabalho.getValor());
        modelFinal.put(Mdl_Col_aclientes.cendtracliente, tf_profissionalEstatistica_enderecoTrabalho.getValor());
        modelFinal.put(Mdl_Col_aclientes.cprofissaocliente, tf_profissionalEstatistica_profissao.getValor());
        
        if (dp_profissionalEstatistica_dataAdmissao.getValue() != null) {
            modelFinal.put(Mdl_Col_aclientes.d_acl_admissao, 
                               dp_profissionalEstatistica_dataAdmissao.getValue().toString());
        } else {
            modelFinal.put(Mdl_Col_aclientes.d_acl_admissao, "");
        }
        
        modelFinal.put(Mdl_Col_aclientes.s_acl_estatistica, ta_profissionalEstatistica_estatistica.getText());
        modelFinal.put(Mdl_Col_aclientes.cobsclientes, ta_observacao_observacoes.getText());
        
        // Only a legal entity gets i_acl_tipo_cliente_juridico, stored as the selected index. The
        // index matches the values 0 and 1 that were added in order in iniciarComponentes, so "Não
        // Enquadrada no Simples" saves 1.
        if (cb_dadosPrincipais_tipoPessoa.getValue().getValue().equals("J")) {
            modelFinal.put(Mdl_Col_aclientes.i_acl_tipo_cliente_juridico, 
                    cb_fiscal_tipoEmpresa.getSelectionModel().getSelectedIndex());
        }
        
        modelFinal.put(Mdl_Col_aclientes.i_acl_tipo_mercado, cb_fiscal_tipoMercado.getSelectedValue());
        // Model and limit attitude are also saved as selection indexes. Loading selects them by
        // the same index, so the item order in iniciarComponentes must not change without
        // migrating stored data.
        modelFinal.put(Mdl_Col_aclientes.i_acl_modelo_cliente, 
                cb_fiscal_modeloCliente.getSelectionModel().getSelectedIndex());
        modelFinal.put(Mdl_Col_aclientes.s_acl_inscricao_rural, tf_fiscal_inscricaoRural.getValor());
        modelFinal.put(Mdl_Col_aclientes.s_acl_mensagem_nfe, ta_fiscal_mensagemNfe.getText());
        modelFinal.put(Mdl_Col_aclientes.limite_credito, tf_financeiro_limiteCredito.getValor());
        modelFinal.put(Mdl_Col_aclientes.ati_ult_limite, 
                cb_financeiro_atitudeLimite.getSelectionModel().getSelectedIndex());
        // cblovencliente was already written from the billing switch. This put is later in the
        // sequence, so the financial switch is written last.
        modelFinal.put(Mdl_Col_aclientes.cblovencliente, 
                ts_financeiro_bloqueiaTodasVendas.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.bloq_vendas_aprazo, 
                ts_financeiro_bloqueiaVendasPrazo.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.n_acl_bloq_gerar_cred_venda, 
                ts_financeiro_bloqueiaGeracaoCredito.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.n_acl_bloq_nf_dev_venda, 
                ts_financeiro_bloqueiaNfDevolucao.isSelected() ? "1" : "");
        modelFinal.put(Mdl_Col_aclientes.mot_bloq_venda, ta_financeiro_motivoBloqueio.getText());
        modelFinal.put(Mdl_Col_aclientes.cptucliente, tf_financeiro_pontuacaoCliente.getValor());
        modelFinal.put(Mdl_Col_aclientes.cempcliente, 1);
        modelFinal.put(Mdl_Col_aclientes.empresa_cadastro, Globais.getString(Glo.COD_EMPR));
        
        // A single Date is read once, so the time and date stamps below describe the same instant.
        Date date = Calendar.getInstance().getTime();
        
        // A zero code in modelInicial marks a new record, and only the creation columns (time
        // HH:mm:ss, date yyyy-MM-dd, operator, user) are filled. Otherwise only the alteration
        // columns are filled, so the creation stamps are not put.
        if (modelInicial.getInteger(Mdl_Col_aclientes.ccodigo) == 0) {
            modelFinal.put(Mdl_Col_aclientes.choccliente, new SimpleDateFormat("HH:mm:ss").format(date));
            modelFinal.put(Mdl_Col_aclientes.cdtccliente, new SimpleDateFormat("yyyy-MM-dd").format(date));
            modelFinal.put(Mdl_Col_aclientes.copccliente, Globais.getInteger(Glo.OPERADOR));
            modelFinal.put(Mdl_Col_aclientes.cusccliente, Globais.getString(Glo.USUARIO));
        } else {
            modelFinal.put(Mdl_Col_aclientes.choacliente, new SimpleDateFormat("HH:mm:ss").format(date));
            modelFinal.put(Mdl_Col_aclientes.cdtacliente, new SimpleDateFormat("yyyy-MM-dd").format(date));
            modelFinal.put(Mdl_Col_aclientes.copacliente, Globais.getInteger(Glo.OPERADOR));
            modelFinal.put(Mdl_Col_aclientes.cusacliente, Globais.getString(Glo.USUARIO));
        }
        
        return modelFinal;
    }
    
    /**
     * Always throws. This form is opened only through showAndWaitRetorno, which loads or seeds the
     * data first.
     */
    @Override
    @Deprecated
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    /**
     * Always throws, like show. Use showAndWaitRetorno(int, Object...) instead.
     */
    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    /**
     * Loads or seeds modelInicial, copies it into every control, applies controlaCampos, creates
     * the open-installments notification, then shows the window. It returns codRetorno once
     * showAndWait returns, so the result is 0 unless the save handler ran. The parametros varargs
     * are not read here.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        
        if (codigo > 0) {
            // Fetches the client row by code. Only the first row is used.
            Dao_Select ds = new Dao_Select(Mdl_Tables.aclientes);
            ds.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.IGUAL, codigo);
            
            try {
                // A missing row or a failed select shows the error and leaves the form closed.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
            
        } else {
            // A new client takes the current company's CEP, city and UF (from the tempresa row
            // matching Glo.COD_EMPR) as a starting address. A query error is shown, and the form
            // still opens with an empty address.
            Dao_Select dao = new Dao_Select(Mdl_Tables.tempresa);
            dao.addWhere(null, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
            try {
                Model tempresa = dao.select(
                        Mdl_Col_tempresa.ccepempresa,
                        Mdl_Col_tempresa.ccidempresa,
                        Mdl_Col_tempresa.s_tem_uf).get(0);
                tf_localizacao_cepTabela.setValor(tempresa.get(Mdl_Col_tempresa.ccepempresa));
                tf_localizacao_cidade.setValor(tempresa.get(Mdl_Col_tempresa.ccidempresa));
                
                // The UF is selected only when the company has one, so an empty value leaves the
                // combo box without a selection.
                if (tempresa.get(Mdl_Col_tempresa.s_tem_uf) != null 
                            && !tempresa.get(Mdl_Col_tempresa.s_tem_uf).isEmpty()) {
                    cb_localizacao_uf.selectValue(tempresa.get(Mdl_Col_tempresa.s_tem_uf));
                }
                
                // Cleared for the new record. Both fields are assigned again from the field
                // contents once all controls are filled.
                cepAnterior = "";
                cepEntregaAnterior = "";
                
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
            
            // A new client's model holds only situação 1, so the loading code below selects the
            // situação item whose value is 1. Every other column comes from this otherwise empty
            // Model.
            modelInicial = new Model();
            modelInicial.put(Mdl_Col_aclientes.i_acl_situacao_cliente, 1);
        }
        
        // Shows the code passed in, so a new record keeps 0 (or whatever non-positive number the
        // caller gave) until it is saved.
        tf_dadosPrincipais_codigo.setValor(codigo);                
        tf_dadosPrincipais_nome.setValor(modelInicial.get(Mdl_Col_aclientes.cnomecliente));                
        cb_dadosPrincipais_tipoPessoa.selectValue(modelInicial.get(Mdl_Col_aclientes.cpessoa));
        tf_dadosPrincipais_nomeMae.setValor(modelInicial.get(Mdl_Col_aclientes.cmae));    
        tf_dadosPrincipais_denominacaoSocial.setValor(
                 modelInicial.get(Mdl_Col_aclientes.s_acl_denominacao_social));    
        cb_dadosPrincipais_situacaoCliente.selectValue(
                modelInicial.getInteger(Mdl_Col_aclientes.i_acl_situacao_cliente));
        tf_dadosPrincipais_nomePai.setValor(modelInicial.get(Mdl_Col_aclientes.cpai));    
        tf_dadosPrincipais_empresaCadastro.setValor(
                    modelInicial.getInteger(Mdl_Col_aclientes.empresa_cadastro));    
        tf_dadosPrincipais_naturalidade.setValor(
                    modelInicial.get(Mdl_Col_aclientes.cnaturalidadde));    
        // An empty cnascimento leaves the picker empty. Any other text must be ISO yyyy-MM-dd,
        // because LocalDate.parse throws DateTimeParseException on other forms.
        dp_dadosPrincipais_dataNascimento.setValue(
                modelInicial.get(Mdl_Col_aclientes.cnascimento).isEmpty()
                        ? null : LocalDate.parse(
                                    modelInicial.get(Mdl_Col_aclientes.cnascimento))); 
            // The natural-state combo box is selected only for a stored non-empty value. Left
            // unselected, it makes getModelFinal fall back to the address UF.
            if (!modelInicial.get(Mdl_Col_aclientes.cestadonatural).isEmpty()) {
                cb_dadosPrincipais_uf.selectValue(
                         modelInicial.get(Mdl_Col_aclientes.cestadonatural));    
            }
        // A new or undated record shows the current date from DataWrapper. An existing one shows
        // its stored cdatacadastro.
        tf_dadosPrincipais_dataCadastro.setValor(
                modelInicial.get(Mdl_Col_aclientes.cdatacadastro).isEmpty() 
                         ? DataWrapper.getDataAtualToString()
                         : modelInicial.get(Mdl_Col_aclientes.cdatacadastro));                
        tf_dadosPrincipais_rg.setValor(modelInicial.get(Mdl_Col_aclientes.cdocumento));                
        tf_dadosPrincipais_tituloEleitor.setValor(
                modelInicial.get(Mdl_Col_aclientes.ctituloeleitor));                
        tf_dadosPrincipais_inscEstadual.setValor(modelInicial.get(Mdl_Col_aclientes.cinsest));
        
        // For "F" the CPF, sexo and estado civil are loaded. For any other value, including an
        // empty one, the CNPJ is loaded and sexo/estado civil keep their iniciarComponentes
        // defaults. The visibility set here is only provisional: controlaCampos later decides it
        // from the tipoPessoa combo box.
        if (modelInicial.get(Mdl_Col_aclientes.cpessoa).equals("F")) {
            tf_dadosPrincipais_cpf.setValor(modelInicial.get(Mdl_Col_aclientes.ccpf));
            tf_dadosPrincipais_cnpj.setVisible(false);
            cb_dadosPrincipais_sexo.selectValue(
                     modelInicial.get(Mdl_Col_aclientes.csexo));
            cb_dadosPrincipais_estadoCivil.selectValue(
                     modelInicial.get(Mdl_Col_aclientes.cestadocivil));
        } else {
            tf_dadosPrincipais_cnpj.setValor(modelInicial.get(Mdl_Col_aclientes.ccnpj));
            tf_dadosPrincipais_cpf.setVisible(false);
        }
        
        
        tf_dadosPrincipais_tipoCliente.setValor(
                    modelInicial.getInteger(Mdl_Col_aclientes.ctipcliente));
        tf_dadosPrincipais_grupo.setValor(
                    modelInicial.getInteger(Mdl_Col_aclientes.i_acl_codigo_tgc));
        tf_dadosPrincipais_classe.setValor(
                    modelInicial.getInteger(Mdl_Col_aclientes.i_acl_codigo_tcc));
        tf_dadosPrincipais_codParceiro.setValor(
                    modelInicial.getInteger(Mdl_Col_aclientes.i_acl_codigo_parceiro_prc));
        tf_dadosPrincipais_codConvenio.setValor(
                    modelInicial.getInteger(Mdl_Col_aclientes.ccodconvenio));
        tf_dadosPrincipais_vendedorResponsavel.setValor(
                    modelInicial.getInteger(Mdl_Col_aclientes.cvencadcliente));
        
        // Only a stored non-zero source code is resolved. The combo box is keyed by description,
        // so the description is fetched by code and then selected with selectKey.
        if (modelInicial.getInteger(Mdl_Col_aclientes.i_acl_codigo_fon) != 0) {
            Dao_Select daoIndicacao = new Dao_Select(Mdl_Tables.fonte_indicacao);
            daoIndicacao.addWhere(
                    null, Mdl_Col_fonte_indicacao.i_fon_codigo, 
                    Tipo_Operacao.IGUAL, 
                    modelInicial.getInteger(Mdl_Col_aclientes.i_acl_codigo_fon));
            daoIndicacao.addOrderBy(Mdl_Col_fonte_indicacao.i_fon_codigo, Tipo_Ordem.ORDEM_ASC);
            
            try {
                String indicacao = daoIndicacao.select(
                        Mdl_Col_fonte_indicacao.s_fon_descricao).get(0)
                           .get(Mdl_Col_fonte_indicacao.s_fon_descricao);
                cb_dadosPrincipais_comoConheceuEmpresa.selectKey(indicacao);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        }
        
        cb_localizacao_tipoLogradouro.selectValue(
                modelInicial.get(Mdl_Col_aclientes.s_acl_tipo_logradouro));                
        tf_localizacao_endereco.setValor(modelInicial.get(Mdl_Col_aclientes.cendereco));                
        tf_localizacao_numero.setValor(modelInicial.get(Mdl_Col_aclientes.i_acl_endereco_numero));                
        tf_localizacao_proximidade.setValor(modelInicial.get(Mdl_Col_aclientes.cproximidade));                
        cb_localizacao_tipoBairro.selectValue(
                modelInicial.get(Mdl_Col_aclientes.s_acl_tipo_bairro));                
        ts_localizacao_endCorreto.setSelected(
                modelInicial.get(Mdl_Col_aclientes.cendcorcliente).equals("1"));                
        tf_localizacao_bairro.setValor(modelInicial.get(Mdl_Col_aclientes.cbairro));                
        tf_localizacao_cepTabela.setValor(modelInicial.get(Mdl_Col_aclientes.cceptabcliente));                
        tf_localizacao_cidade.setValor(modelInicial.get(Mdl_Col_aclientes.ccidade));                
        // Only a non-empty stored UF is selected. This keeps a company UF that was preselected for
        // a new client when the model has none.
        if (modelInicial.get(Mdl_Col_aclientes.cuf) != null 
                        && !modelInicial.get(Mdl_Col_aclientes.cuf).isEmpty()) {
            cb_localizacao_uf.selectValue(modelInicial.get(Mdl_Col_aclientes.cuf));                
        }
        tf_localizacao_regiao.setValor(modelInicial.getInteger(Mdl_Col_aclientes.cregcliente));                
        tf_localizacao_foneResidencial.setValor(
                modelInicial.get(Mdl_Col_aclientes.cfoneresidencial));                
        tf_localizacao_foneComercial.setValor(
                modelInicial.get(Mdl_Col_aclientes.cfonecomercial));                
        tf_localizacao_outroFone1.setValor(
                modelInicial.get(Mdl_Col_aclientes.s_acl_outro_fone));                
        tf_localizacao_fax.setValor(modelInicial.get(Mdl_Col_aclientes.fax_cliente));                
        tf_localizacao_foneCelular.setValor(
                modelInicial.get(Mdl_Col_aclientes.cfonecelular));                
        tf_localizacao_outroFone2.setValor(
                modelInicial.get(Mdl_Col_aclientes.s_acl_outro_fone2));                
        ts_localizacao_possuiInternet.setSelected(
                modelInicial.get(Mdl_Col_aclientes.i_acl_possui_internet).equals("1"));                
        tf_localizacao_email.setValor(modelInicial.get(Mdl_Col_aclientes.cemail));                
        tf_localizacao_homepage.setValor(modelInicial.get(Mdl_Col_aclientes.chomepage));                
        tf_localizacao_facebook.setValor(modelInicial.get(Mdl_Col_aclientes.s_acl_msn));                
        tf_localizacao_skype.setValor(modelInicial.get(Mdl_Col_aclientes.s_acl_skype));                
        tf_conjuge_nome.setValor(modelInicial.get(Mdl_Col_aclientes.cconjuge));                
        dp_conjuge_nascimento.setValue(
                modelInicial.get(Mdl_Col_aclientes.cnasconjuge).isEmpty() 
                        ? null 
                        : LocalDate.parse(modelInicial.get(Mdl_Col_aclientes.cnasconjuge)));                
        tf_conjuge_mae.setValor(modelInicial.get(Mdl_Col_aclientes.cmaeconjuge));                
        tf_conjuge_pai.setValor(modelInicial.get(Mdl_Col_aclientes.cpaiconjuge));                
        tf_conjuge_rg.setValor(modelInicial.get(Mdl_Col_aclientes.cdocconjuge));                
        tf_conjuge_cpf.setValor(modelInicial.get(Mdl_Col_aclientes.ccpfconjuge));
                // Each stored date below follows the same rule: empty text clears the picker,
                // anything else is parsed as ISO yyyy-MM-dd.
                if (!modelInicial.get(Mdl_Col_aclientes.d_acl_data_casamento).isEmpty()) {
                    dp_conjuge_dataCasamento.setValue(LocalDate.parse(
                               modelInicial.get(Mdl_Col_aclientes.d_acl_data_casamento)));
                } else {
                    dp_conjuge_dataCasamento.setValue(null);
                }                
                tf_conjuge_localTrabalho.setValor(modelInicial.get(Mdl_Col_aclientes.cloctraconjuge));                
                tf_conjuge_enderecoTrabalho.setValor(
                        modelInicial.get(Mdl_Col_aclientes.cendtraconjuge));                
                tf_conjuge_foneComercial.setValor(
                        modelInicial.get(Mdl_Col_aclientes.ctelconjuge));                
                tf_conjuge_foneCelular.setValor(
                        modelInicial.get(Mdl_Col_aclientes.ccelconjuge));                
                tf_conjuge_profissao.setValor(modelInicial.getInteger(Mdl_Col_aclientes.cproconjuge));                
                tf_conjuge_renda.setValor(modelInicial.get(Mdl_Col_aclientes.crdaconjuge));                
                tf_conjuge_naturalidade.setValor(modelInicial.get(Mdl_Col_aclientes.cnatconjuge));                        
                
                if (!modelInicial.get(Mdl_Col_aclientes.cadmconjuge).isEmpty()) {
                    dp_conjuge_dataAdmissao.setValue(
                          LocalDate.parse(modelInicial.get(Mdl_Col_aclientes.cadmconjuge)));
                } else {
                    dp_conjuge_dataAdmissao.setValue(null);
                }                
                ta_referenciaCobranca_referenciasComerciais.setText(
                        modelInicial.get(Mdl_Col_aclientes.clojrefcliente));        
                tf_referenciaCobranca_codigoSpc.setValor(
                        modelInicial.get(Mdl_Col_aclientes.ccodspccliente));
                // The last-purchase date does not come from the client row. It comes from the
                // newest asaidas row for this client code with ctessaidas equal to "S", ordered by
                // cemisaidas descending and limited to one. With no such row the picker keeps its
                // current value, and getModelFinal later writes whatever it shows into
                // cultcomcliente.
                try {
                    Dao_Select selectUltCompra = new Dao_Select(Mdl_Tables.asaidas);
                    selectUltCompra.addWhere(null, Mdl_Col_asaidas.cclisaidas, Tipo_Operacao.IGUAL, codigo);
                    selectUltCompra.addWhere(Tipo_Condicao.AND, Mdl_Col_asaidas.ctessaidas, Tipo_Operacao.IGUAL, "S");
                    selectUltCompra.addOrderBy(Mdl_Col_asaidas.cemisaidas, Tipo_Ordem.ORDEM_DESC);
                    selectUltCompra.setLimit(1);
                    
                    List<Model> listaUltCompra = selectUltCompra.select(Mdl_Col_asaidas.cemisaidas);
                    
                    if (!listaUltCompra.isEmpty()) {
                        dp_referenciaCobranca_ultimaCompra.setValue(
                                LocalDate.parse(listaUltCompra.get(0).get(Mdl_Col_asaidas.cemisaidas))
                        );
                    }
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }                
                tf_referenciaCobranca_enderecoPagamento.setValor(
                        modelInicial.get(Mdl_Col_aclientes.cendpagcliente));                
                tf_referenciaCobranca_cidadePagamento.setValor(
                        modelInicial.get(Mdl_Col_aclientes.ccidpagcliente));                
                if (!modelInicial.get(Mdl_Col_aclientes.cestpagcliente).isEmpty()) {
                    cb_referenciaCobranca_estadoPagamento.selectValue(
                            modelInicial.get(Mdl_Col_aclientes.cestpagcliente));                    
                }
                tf_referenciaCobranca_cepPagamento.setValor(
                        modelInicial.get(Mdl_Col_aclientes.cceppagcliente));                
                tf_referenciaCobranca_dependenteCliente.setValor(
                        modelInicial.get(Mdl_Col_aclientes.i_acl_codigo_acl));                
                // The expected payment date is read from cdatavipgtcliente and cleared when empty,
                // which is the same column getModelFinal writes it back to.
                if (!modelInicial.get(Mdl_Col_aclientes.cdatavipgtcliente).isEmpty()) {
                    dp_referenciaCobranca_dataPrevisaoPagto.setValue(
                            LocalDate.parse(
                                    modelInicial.get(Mdl_Col_aclientes.cdatavipgtcliente)));
                } else {
                    dp_referenciaCobranca_dataPrevisaoPagto.setValue(null);
                }                
                ts_referenciaCobranca_avisaClienteVencimento.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.cavicobcliente).equals("1"));                
                ts_referenciaCobranca_emitirAvisoVencimento.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.cemiavicliente).equals("1"));                
                ts_referenciaCobranca_enviaRegistroSpc.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.cenvspccliente).equals("1"));                
                ts_referenciaCobranca_bloqueiaSenhaCliente.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.cblovencliente).equals("1"));                
                tf_referenciaCobranca_tipoCobrebem.setValor(
                        modelInicial.get(Mdl_Col_aclientes.i_acl_codigo_tco1));                
                tf_dadosEntrega_endereco.setValor(
                        modelInicial.get(Mdl_Col_aclientes.s_acl_endereco_entrega));                
                tf_dadosEntrega_complemento.setValor(
                        modelInicial.get(Mdl_Col_aclientes.s_acl_complemento_entrega));                
                tf_dadosEntrega_bairro.setValor(
                        modelInicial.get(Mdl_Col_aclientes.s_acl_bairro_entrega));                
                tf_dadosEntrega_cep.setValor(
                        modelInicial.get(Mdl_Col_aclientes.i_acl_cep_entrega));                
                ts_dadosEntrega_utilizadoCalcularImpostos.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.i_acl_calcula_imp_por_entrega).equals("1"));                
                cepEntregaAnterior = tf_dadosEntrega_cep.getValor();
                if (!modelInicial.get(Mdl_Col_aclientes.s_acl_uf_entrega).isEmpty()) {
                    cb_dadosEntrega_uf.selectValue(
                            modelInicial.get(Mdl_Col_aclientes.s_acl_uf_entrega));                    
                }
                tf_profissionalEstatistica_localTrabalho.setValor(
                        modelInicial.get(Mdl_Col_aclientes.ctracliente));                
                tf_profissionalEstatistica_enderecoTrabalho.setValor(
                        modelInicial.get(Mdl_Col_aclientes.cendtracliente));                
                tf_profissionalEstatistica_profissao.setValor(
                        modelInicial.getInteger(Mdl_Col_aclientes.cprofissaocliente));                
                ta_profissionalEstatistica_estatistica.setText(
                        modelInicial.get(Mdl_Col_aclientes.s_acl_estatistica));                
                if (!modelInicial.get(Mdl_Col_aclientes.d_acl_admissao).isEmpty()) {
                    dp_profissionalEstatistica_dataAdmissao.setValue(
                           LocalDate.parse(modelInicial.get(Mdl_Col_aclientes.d_acl_admissao)));
                } else {
                    dp_profissionalEstatistica_dataAdmissao.setValue(null);
                }                
                ta_observacao_observacoes.setText(
                        modelInicial.get(Mdl_Col_aclientes.cobsclientes));                
                // Type of company, model and limit attitude are restored by index, matching how
                // getModelFinal saves them.
                cb_fiscal_tipoEmpresa.getSelectionModel().select(
                        modelInicial.getInteger(Mdl_Col_aclientes.i_acl_tipo_cliente_juridico));
                cb_fiscal_tipoMercado.selectValue(modelInicial.get(Mdl_Col_aclientes.i_acl_tipo_mercado));
                cb_fiscal_modeloCliente.getSelectionModel().select(
                        modelInicial.getInteger(Mdl_Col_aclientes.i_acl_modelo_cliente));
                tf_fiscal_inscricaoRural.setValor(
                        modelInicial.get(Mdl_Col_aclientes.s_acl_inscricao_rural));
                ta_fiscal_mensagemNfe.setText(
                        modelInicial.get(Mdl_Col_aclientes.s_acl_mensagem_nfe));
                tf_financeiro_limiteCredito.setValor(
                        modelInicial.getDouble(Mdl_Col_aclientes.limite_credito));
                cb_financeiro_atitudeLimite.getSelectionModel().select(
                        modelInicial.getInteger(Mdl_Col_aclientes.ati_ult_limite));
                ts_financeiro_bloqueiaTodasVendas.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.cblovencliente).equals("1"));
                ts_financeiro_bloqueiaVendasPrazo.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.bloq_vendas_aprazo).equals("1"));
                ts_financeiro_bloqueiaGeracaoCredito.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.n_acl_bloq_gerar_cred_venda).equals("1"));
                ts_financeiro_bloqueiaNfDevolucao.setSelected(
                        modelInicial.get(Mdl_Col_aclientes.n_acl_bloq_nf_dev_venda).equals("1"));
                ta_financeiro_motivoBloqueio.setText(
                        modelInicial.get(Mdl_Col_aclientes.mot_bloq_venda));
                tf_financeiro_pontuacaoCliente.setValor(
                        modelInicial.get(Mdl_Col_aclientes.cptucliente));

                tf_auditoria_cadastro_codigo.setValor(
                        modelInicial.getInteger(Mdl_Col_aclientes.copccliente));
                tf_auditoria_cadastro_usuario.setValor(
                        modelInicial.get(Mdl_Col_aclientes.cusccliente));
                // Audit dates come through getLocalDate because these fields hold LocalDate
                // values, while the hours stay as text.
                tf_auditoria_cadastro_data.setValor(
                        modelInicial.getLocalDate(Mdl_Col_aclientes.cdtccliente));
                tf_auditoria_cadastro_hora.setValor(
                        modelInicial.get(Mdl_Col_aclientes.choccliente));
                
                tf_auditoria_alteracao_codigo.setValor(
                        modelInicial.getInteger(Mdl_Col_aclientes.copacliente));
                tf_auditoria_alteracao_usuario.setValor(
                        modelInicial.get(Mdl_Col_aclientes.cusacliente));
                tf_auditoria_alteracao_data.setValor(
                        modelInicial.getLocalDate(Mdl_Col_aclientes.cdtacliente));
                tf_auditoria_alteracao_hora.setValor(
                        modelInicial.get(Mdl_Col_aclientes.choacliente));
                
                // Taken only after every control is filled, so an unchanged CEP counts as already
                // confirmed. verificarCampos then skips its table check, and a repeat lookup will
                // not overwrite the loaded street, district or city.
                cepAnterior = tf_localizacao_cepTabela.getValor();
                cepEntregaAnterior = tf_dadosEntrega_cep.getValor();
                
                // Run after loading so that labels, visible inputs and the financial lock match
                // the loaded person type and Glo.RES_BLO, whatever visibility the code above set.
                controlaCampos();
                
                // The client code is stored under "cod_cliente" in the controller's bundle. This
                // happens before the open-installments notification is created.
                getBundle().put("cod_cliente", codigo);
                
                try {
                    // Any exception while creating the notification is shown in a dialog, and the
                    // form still opens.
                    Notificacoes.CLIENTE_PARCELAS_EM_ABERTO.criar(this);
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }
        
        super.showAndWait();
        return codRetorno;
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves and keeps the handler's result as the return code. F12 or Escape closes without
        // changing codRetorno.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_aclientes.ccodigo, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        
        // Both of these buttons only show the not-implemented message.
        addButton(btn_referenciaCobranca_tipoCobrebem, this::handleTipoCobrebem);
        addButton(btn_referenciaCobranca_dependenteCliente, this::handleDependenteCliente);
        
        addButton(btn_dadosPrincipais_buscarCnpjWeb, this::handleBuscarCnpjWeb);
    }

    /**
     * Seeds every text field with "" or 0, so the isEmpty, length and equals calls in
     * verificarCampos and getModelFinal start from a value, and a new client begins with blank
     * fields.
     */
    @Override
    protected void iniciarTextFields() {
        tf_dadosPrincipais_codigo.setValor(0);
        tf_dadosPrincipais_nome.setValor("");
        tf_dadosPrincipais_nomeMae.setValor("");
        tf_dadosPrincipais_denominacaoSocial.setValor("");
        tf_dadosPrincipais_nomePai.setValor("");
        tf_dadosPrincipais_responsavel.setValor("");
        tf_dadosPrincipais_empresaCadastro.setValor(0);
        tf_dadosPrincipais_naturalidade.setValor("");
        tf_dadosPrincipais_dataCadastro.setValor("");
        tf_dadosPrincipais_rg.setValor("");
        tf_dadosPrincipais_tituloEleitor.setValor("");
        tf_dadosPrincipais_inscEstadual.setValor("");
        tf_dadosPrincipais_cpf.setValor("");
        tf_dadosPrincipais_cnpj.setValor("");
        tf_dadosPrincipais_tipoCliente.setValor(0);
        tf_dadosPrincipais_grupo.setValor(0);
        tf_dadosPrincipais_classe.setValor(0);
        tf_dadosPrincipais_codParceiro.setValor(0);
        tf_dadosPrincipais_codConvenio.setValor(0);
        tf_dadosPrincipais_vendedorResponsavel.setValor(0);
        tf_localizacao_endereco.setValor("");
        tf_localizacao_numero.setValor("");
        tf_localizacao_proximidade.setValor("");
        tf_localizacao_bairro.setValor("");
        tf_localizacao_cepTabela.setValor("");
        tf_localizacao_cidade.setValor("");
        tf_localizacao_regiao.setValor(0);
        tf_localizacao_foneResidencial.setValor("");
        tf_localizacao_foneComercial.setValor("");
        tf_localizacao_outroFone1.setValor("");
        tf_localizacao_fax.setValor("");
        tf_localizacao_foneCelular.setValor("");
        tf_localizacao_outroFone2.setValor("");
        tf_localizacao_email.setValor("");
        tf_localizacao_homepage.setValor("");
        tf_localizacao_facebook.setValor("");
        tf_localizacao_skype.setValor("");
        tf_conjuge_nome.setValor("");
        tf_conjuge_mae.setValor("");
        tf_conjuge_pai.setValor("");
        tf_conjuge_rg.setValor("");
        tf_conjuge_cpf.setValor("");
        tf_conjuge_localTrabalho.setValor("");
        tf_conjuge_enderecoTrabalho.setValor("");
        tf_conjuge_foneComercial.setValor("");
        tf_conjuge_foneCelular.setValor("");
        tf_conjuge_profissao.setValor(0);
        tf_conjuge_renda.setValor("");
        tf_conjuge_naturalidade.setValor("");
        tf_referenciaCobranca_codigoSpc.setValor("");
        tf_referenciaCobranca_enderecoPagamento.setValor("");
        tf_referenciaCobranca_cidadePagamento.setValor("");
        tf_referenciaCobranca_cepPagamento.setValor("");
        tf_referenciaCobranca_dependenteCliente.setValor("");
        tf_referenciaCobranca_tipoCobrebem.setValor("");
        tf_dadosEntrega_endereco.setValor("");
        tf_dadosEntrega_complemento.setValor("");
        tf_dadosEntrega_bairro.setValor("");
        tf_dadosEntrega_cep.setValor("");
        tf_profissionalEstatistica_localTrabalho.setValor("");
        tf_profissionalEstatistica_enderecoTrabalho.setValor("");
        tf_profissionalEstatistica_profissao.setValor(0);
        tf_fiscal_inscricaoRural.setValor("");
        tf_financeiro_limiteCredito.setValor(0d);
        tf_financeiro_pontuacaoCliente.setValor("");
        
        // Length caps per field, for example 200 characters for the name and 30 for district and
        // city. The street address has no cap here; verificarCampos rejects it past 50 characters
        // instead.
        tf_dadosPrincipais_nome.setFormatacao(Formatacao.LIMITE_TEXTO, 200);
        tf_dadosPrincipais_nomePai.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_dadosPrincipais_nomeMae.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_dadosPrincipais_denominacaoSocial.setFormatacao(Formatacao.LIMITE_TEXTO, 200);
        tf_dadosPrincipais_responsavel.setFormatacao(Formatacao.LIMITE_TEXTO, 100);
        tf_dadosPrincipais_naturalidade.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_dadosPrincipais_tituloEleitor.setFormatacao(Formatacao.LIMITE_TEXTO, 20);
        tf_dadosPrincipais_inscEstadual.setFormatacao(Formatacao.LIMITE_TEXTO, 20);
        tf_localizacao_proximidade.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_localizacao_bairro.setFormatacao(Formatacao.LIMITE_TEXTO, 30);
        tf_localizacao_cidade.setFormatacao(Formatacao.LIMITE_TEXTO, 30);
        tf_localizacao_email.setFormatacao(Formatacao.LIMITE_TEXTO, 512);
        tf_localizacao_homepage.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_localizacao_facebook.setFormatacao(Formatacao.LIMITE_TEXTO, 80);
        tf_localizacao_skype.setFormatacao(Formatacao.LIMITE_TEXTO, 80);
        tf_conjuge_nome.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_conjuge_mae.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_conjuge_pai.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_conjuge_localTrabalho.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_conjuge_enderecoTrabalho.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_conjuge_naturalidade.setFormatacao(Formatacao.LIMITE_TEXTO, 20);
        tf_referenciaCobranca_enderecoPagamento.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_referenciaCobranca_cidadePagamento.setFormatacao(Formatacao.LIMITE_TEXTO, 30);
        tf_referenciaCobranca_cepPagamento.setFormatacao(Formatacao.LIMITE_TEXTO, 15);
        tf_referenciaCobranca_dependenteCliente.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_dadosEntrega_endereco.setFormatacao(Formatacao.LIMITE_TEXTO, 100);
        tf_dadosEntrega_complemento.setFormatacao(Formatacao.LIMITE_TEXTO, 20);
        tf_dadosEntrega_bairro.setFormatacao(Formatacao.LIMITE_TEXTO, 40);
        tf_profissionalEstatistica_localTrabalho.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_profissionalEstatistica_enderecoTrabalho.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        tf_financeiro_pontuacaoCliente.setFormatacao(Formatacao.LIMITE_TEXTO, 50);
        
        // Input masks. The registration date is shown as dd/MM/yyyy text, which getModelFinal
        // converts with Formata.dataSql before storing.
        tf_dadosPrincipais_dataCadastro.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_dadosPrincipais_cpf.setFormatacao(Formatacao.CPF);
        tf_dadosPrincipais_cnpj.setFormatacao(Formatacao.CNPJ);
        tf_localizacao_cepTabela.setFormatacao(Formatacao.CEP);
        tf_localizacao_foneResidencial.setFormatacao(Formatacao.FONE);
        tf_localizacao_fax.setFormatacao(Formatacao.FONE);
        tf_localizacao_foneComercial.setFormatacao(Formatacao.FONE);
        tf_localizacao_foneCelular.setFormatacao(Formatacao.FONE);
        tf_localizacao_outroFone1.setFormatacao(Formatacao.FONE);
        tf_localizacao_outroFone2.setFormatacao(Formatacao.FONE);
        tf_conjuge_foneCelular.setFormatacao(Formatacao.FONE);
        tf_conjuge_foneComercial.setFormatacao(Formatacao.FONE);
        tf_conjuge_cpf.setFormatacao(Formatacao.CPF);
        tf_dadosEntrega_cep.setFormatacao(Formatacao.CEP);
        tf_referenciaCobranca_cepPagamento.setFormatacao(Formatacao.CEP);
        
        // The audit fields are read-only. Their values are written only by getModelFinal's
        // timestamp step, never from these controls.
        tf_auditoria_cadastro_codigo.setDisable(true);
        tf_auditoria_cadastro_usuario.setDisable(true);
        tf_auditoria_cadastro_data.setDisable(true);
        tf_auditoria_cadastro_hora.setDisable(true);
        tf_auditoria_alteracao_codigo.setDisable(true);
        tf_auditoria_alteracao_usuario.setDisable(true);
        tf_auditoria_alteracao_data.setDisable(true);
        tf_auditoria_alteracao_hora.setDisable(true);
        
        // On its action, the CPF field clears its mark and re-marks only a non-empty CPF that
        // fails Validacao.CPF. An empty CPF is accepted here; the exige_cpf rule is enforced in
        // verificarCampos.
        tf_dadosPrincipais_cpf.setAction(() -> {
                        Efeito.validaCampo(tf_dadosPrincipais_cpf, null);
                        if (!tf_dadosPrincipais_cpf.getValor().isEmpty()) {
                            if (!Validacao.CPF.valida(tf_dadosPrincipais_cpf.getValor())) {
                                Efeito.validaCampo(tf_dadosPrincipais_cpf, 
                                        TipoMensagem.INVALIDO.getMensagem());
                            }
                        }
                    });
                    // The CNPJ field works the same way with Validacao.CNPJ. Emptiness is checked
                    // only in verificarCampos, and only for a legal entity.
                    tf_dadosPrincipais_cnpj.setAction(() -> {
                        Efeito.validaCampo(tf_dadosPrincipais_cnpj, null);
                        if (!tf_dadosPrincipais_cnpj.getValor().isEmpty()) {
                            if (!Validacao.CNPJ.valida(tf_dadosPrincipais_cnpj.getValor())) {
                                Efeito.validaCampo(tf_dadosPrincipais_cnpj, 
                                        TipoMensagem.INVALIDO.getMensagem());
                            }
                        }
                    });
    }

    /**
     * Connects each code field to its button and description label through TipoHandle. PROFISSAO
     * is attached twice, once for the client and once for the spouse, with separate controls.
     */
    @Override
    protected void iniciarComponentes() {
        TipoHandle.CLASSE_CLIENTE.set(this, tf_dadosPrincipais_classe, 
                                             btn_dadosPrincipais_classe, 
                                             lb_dadosPrincipais_classe);
        TipoHandle.CONVENIO.set(this, tf_dadosPrincipais_codConvenio, 
                                      btn_dadosPrincipais_codConvenio, 
                                      lb_dadosPrincipais_codConvenio);
        TipoHandle.GRUPO_CLIENTE.set(this, tf_dadosPrincipais_grupo, 
                                           btn_dadosPrincipais_grupo, 
                                           lb_dadosPrincipais_grupo);
        TipoHandle.PARCERIA.set(this, tf_dadosPrincipais_codParceiro, 
                                      btn_dadosPrincipais_codParceiro, 
                                      lb_dadosPrincipais_codParceiro);
        TipoHandle.PROFISSAO.set(this, tf_profissionalEstatistica_profissao, 
                                       btn_profissionalEstatistica_profissao, 
                                       lb_profissionalEstatistica_profissao);
        TipoHandle.PROFISSAO.set(this, tf_conjuge_profissao, 
                                       btn_conjuge_profissao, 
                                       lb_conjuge_profissao);
        TipoHandle.REGIAO.set(this, tf_localizacao_regiao, 
                                    btn_localizacao_regiao, 
                                    lb_localizacao_regiao);
        TipoHandle.TIPO_CLIENTE.set(this, tf_dadosPrincipais_tipoCliente, 
                                          btn_dadosPrincipais_tipoCliente, 
                                          lb_dadosPrincipais_tipoCliente);
        TipoHandle.VENDEDOR.set(this, tf_dadosPrincipais_vendedorResponsavel, 
                                      btn_dadosPrincipais_vendedorResponsavel, 
                                      lb_dadosPrincipais_vendedorResponsavel);
        
        // The CEP lookup fills city, street, district and UF only when the CEP changed since the
        // last lookup that found it, so edited address fields are not overwritten by a repeat lookup.
        TipoHandle.CEP.setCustom(this, tf_localizacao_cepTabela, btn_localizacao_cepTabela, null,
            () -> {
                if (!tf_localizacao_cepTabela.getValor().equals(cepAnterior)) {
                    if (TabelaCEPController.completarCampos(tf_localizacao_cepTabela, tf_localizacao_cidade, 
                    tf_localizacao_endereco, tf_localizacao_bairro, cb_localizacao_uf)) {
                        cepAnterior = tf_localizacao_cepTabela.getValor();
                    }
                }
            });
        
        // The delivery CEP follows the same rule as the address CEP, tracked by
        // cepEntregaAnterior. No city field is passed, because the delivery section has none.
        TipoHandle.CEP.setCustom(this, tf_dadosEntrega_cep, btn_dadosEntrega_cep, null,
            () -> {
                if (!tf_dadosEntrega_cep.getValor().equals(cepEntregaAnterior)) {
                    if (TabelaCEPController.completarCampos(tf_dadosEntrega_cep, null, 
                    tf_dadosEntrega_endereco, tf_dadosEntrega_bairro, cb_dadosEntrega_uf)) {
                        cepEntregaAnterior = tf_dadosEntrega_cep.getValor();
                    }
                }
            });
        
        // Defaults to a natural person and re-runs controlaCampos on each change, so the visible
        // inputs always follow the selected type.
        cb_dadosPrincipais_tipoPessoa.getItems().addAll(ItemComboboxTipoPessoa.values());
        cb_dadosPrincipais_tipoPessoa.selectKey(ItemComboboxTipoPessoa.FISICA);
        cb_dadosPrincipais_tipoPessoa.setAction(this::controlaCampos);
        
        cb_dadosPrincipais_situacaoCliente.getItems().addAll(
                ItemComboboxSituacaoCliente.values());
        cb_dadosPrincipais_situacaoCliente.selectKey(
                ItemComboboxSituacaoCliente.ATIVO);
        
        cb_dadosPrincipais_estadoCivil.getItems().addAll(ItemComboboxEstadoCivil.values());
        cb_dadosPrincipais_estadoCivil.selectKey(ItemComboboxEstadoCivil.SOLTEIRO);
        
        cb_dadosPrincipais_sexo.getItems().addAll(ItemComboboxSexo.values());
        cb_dadosPrincipais_sexo.selectKey(ItemComboboxSexo.MASCULINO);
        
        cb_localizacao_uf.getItems().addAll(ItemComboboxUF.values());
        
        cb_dadosPrincipais_uf.getItems().addAll(ItemComboboxUF.values());
        
        cb_dadosEntrega_uf.getItems().addAll(ItemComboboxUF.values());
        
        cb_localizacao_tipoLogradouro.getItems().addAll(ItemComboboxLogradouro.values());
        cb_localizacao_tipoLogradouro.selectKey(ItemComboboxLogradouro.RUA);
        
        cb_localizacao_tipoBairro.getItems().addAll(ItemComboboxBairro.values());
        cb_localizacao_tipoBairro.selectKey(ItemComboboxBairro.BAIRRO);
        
        cb_referenciaCobranca_estadoPagamento.getItems().addAll(ItemComboboxUF.values());
        
        // The items are added with values 0 and 1 in that order, so the selected index equals the
        // value. getModelFinal stores the index and loading selects by it.
        cb_fiscal_tipoEmpresa.add("Simples Nacional", 0);
        cb_fiscal_tipoEmpresa.add("Não Enquadrada no Simples", 1);
        cb_fiscal_tipoEmpresa.getSelectionModel().selectFirst();
        
        cb_fiscal_tipoMercado.getItems().addAll(ItemComboboxTipoMercado.values());
        // The market type is preset to INTERNO directly through setValue, and getModelFinal saves
        // its selected value rather than an index.
        cb_fiscal_tipoMercado.setValue(ItemComboboxTipoMercado.INTERNO);
        
        cb_fiscal_modeloCliente.add("Comércio", 0);
        cb_fiscal_modeloCliente.add("Indústria", 1);
        cb_fiscal_modeloCliente.getSelectionModel().selectFirst();
        
        cb_financeiro_atitudeLimite.add("Só Avisa Operador", 0);
        cb_financeiro_atitudeLimite.add("Avisa e Bloqueia a Venda", 1);
        cb_financeiro_atitudeLimite.getSelectionModel().selectFirst();
        
        // Lists the referral sources sorted by description. Each item's value is its position i in
        // that list, not i_fon_codigo; for example the third description alphabetically gets value
        // 2 whatever its code is.
        Dao_Select daoIndicacao = new Dao_Select(Mdl_Tables.fonte_indicacao);
        daoIndicacao.addOrderBy(Mdl_Col_fonte_indicacao.s_fon_descricao, Tipo_Ordem.ORDEM_ASC);
        
        try {
            List<Model> lista = daoIndicacao.select(
                    Mdl_Col_fonte_indicacao.i_fon_codigo,
                    Mdl_Col_fonte_indicacao.s_fon_descricao);
            
            for (int i = 0; i < lista.size(); i++) {
                cb_dadosPrincipais_comoConheceuEmpresa.add(
                lista.get(i).get(Mdl_Col_fonte_indicacao.s_fon_descricao), i);
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    /**
     * Checks run in a fixed order. Most failures mark the field, switch to its tab and continue,
     * so one pass can mark several fields and the tab of the last failure stays selected. An empty
     * address CEP and an address over 50 characters return at once. The duplicate CPF/CNPJ queries
     * and their dialogs run only when everything else has passed.
     */
    private boolean verificarCampos() {
        
        boolean valido = true;
        
        if (tf_dadosPrincipais_nome.getValor().isEmpty()) {
            valido = false;
            tf_dadosPrincipais_nome.requestFocus();
            trocaTab(tab_dadosPrincipais);
            Efeito.validaCampo(tf_dadosPrincipais_nome, TipoMensagem.OBRIGATORIO.getMensagem());            
        } else {
            Efeito.validaCampo(tf_dadosPrincipais_nome, null);            
        }
        // A null person type is marked here, but the later person-type branches still read its
        // value.
        if (cb_dadosPrincipais_tipoPessoa.getValue() == null) {
            valido = false;
            cb_dadosPrincipais_tipoPessoa.requestFocus();
            trocaTab(tab_dadosPrincipais);
            Efeito.validaCampo(cb_dadosPrincipais_tipoPessoa, 
                                   TipoMensagem.INVALIDO.getMensagem());            
        } else {
            Efeito.validaCampo(cb_dadosPrincipais_tipoPessoa, null);            
        }
        if (cb_dadosPrincipais_estadoCivil.getValue() == null) {
            valido = false;
            cb_dadosPrincipais_estadoCivil.requestFocus();
            trocaTab(tab_dadosPrincipais);
            Efeito.validaCampo(cb_dadosPrincipais_estadoCivil, 
                            TipoMensagem.INVALIDO.getMensagem());            
        } else {
            Efeito.validaCampo(cb_dadosPrincipais_estadoCivil, null);            
        }
        if (cb_dadosPrincipais_sexo.getValue() == null) {
            valido = false;
            cb_dadosPrincipais_sexo.requestFocus();
            trocaTab(tab_dadosPrincipais);
            Efeito.validaCampo(cb_dadosPrincipais_sexo, TipoMensagem.INVALIDO.getMensagem());            
        } else {
            Efeito.validaCampo(cb_dadosPrincipais_sexo, null);            
        }
        if (cb_localizacao_uf.getValue() == null) {
            valido = false;
            cb_localizacao_uf.requestFocus();
            trocaTab(tab_localizacao);
            Efeito.validaCampo(cb_localizacao_uf, TipoMensagem.INVALIDO.getMensagem());            
        } else {
            Efeito.validaCampo(cb_localizacao_uf, null);            
        }
        if (cb_localizacao_tipoLogradouro.getValue() == null) {
            valido = false;
            cb_localizacao_tipoLogradouro.requestFocus();
            trocaTab(tab_localizacao);
            Efeito.validaCampo(cb_localizacao_tipoLogradouro, 
                                   TipoMensagem.INVALIDO.getMensagem());            
        } else {
            Efeito.validaCampo(cb_localizacao_tipoLogradouro, null);            
        }
        if (tf_localizacao_cepTabela.getValor().isEmpty()) {
            valido = false;
            tf_localizacao_cepTabela.requestFocus();
            trocaTab(tab_localizacao);
            Efeito.validaCampo(tf_localizacao_cepTabela, 
                                   TipoMensagem.OBRIGATORIO.getMensagem());
            // Returns at once, so none of the later checks run on this attempt. Marks left on
            // later fields by an earlier attempt stay as they were.
            return false;
        } else {
           Efeito.validaCampo(tf_localizacao_cepTabela, null);
        }
        if (cb_localizacao_tipoBairro.getValue() == null) {
            valido = false;
            cb_localizacao_tipoBairro.requestFocus();
            trocaTab(tab_localizacao);
            Efeito.validaCampo(cb_localizacao_tipoBairro, 
                            TipoMensagem.INVALIDO.getMensagem());
        } else {
            Efeito.validaCampo(cb_localizacao_tipoBairro, null);            
        }
        
        // For a legal entity the hidden CPF fields lose their marks. Denominação social is
        // required, and the CNPJ must be present and pass Validacao.CNPJ; empty and invalid get
        // different messages.
        if (cb_dadosPrincipais_tipoPessoa.getValue().getValue().equals("J")) {
            Efeito.validaCampo(tf_dadosPrincipais_cpf, null);
            Efeito.validaCampo(tf_conjuge_cpf, null);
            
            if (tf_dadosPrincipais_denominacaoSocial.getValor().isEmpty()) {
                valido = false;
                trocaTab(tab_dadosPrincipais);
                Efeito.validaCampo(tf_dadosPrincipais_denominacaoSocial, 
                                       TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_dadosPrincipais_denominacaoSocial, null);
            }
            
            Efeito.validaCampo(tf_dadosPrincipais_cnpj, null);
            if (tf_dadosPrincipais_cnpj.getValor().isEmpty()) {
                Efeito.validaCampo(tf_dadosPrincipais_cnpj, 
                                       TipoMensagem.OBRIGATORIO.getMensagem());
                valido = false;
                trocaTab(tab_dadosPrincipais);
            } else if (!Validacao.CNPJ.valida(tf_dadosPrincipais_cnpj.getValor())) {
                Efeito.validaCampo(tf_dadosPrincipais_cnpj, 
                                       TipoMensagem.INVALIDO.getMensagem());
                valido = false;
                trocaTab(tab_dadosPrincipais);
            } 
            
        } else {
            Efeito.validaCampo(tf_dadosPrincipais_cnpj, null);
            Efeito.validaCampo(tf_dadosPrincipais_denominacaoSocial, null);
            Efeito.validaCampo(tf_dadosPrincipais_cpf, null);
            
            // For a natural person the CPF is optional unless Glo.exige_cpf is 1, but a filled one
            // must be valid. A spouse CPF is validated only when filled.
            if (!tf_dadosPrincipais_cpf.getValor().isEmpty()) {
                if (!Validacao.CPF.valida(tf_dadosPrincipais_cpf.getValor())) {
                    valido = false;
                    trocaTab(tab_dadosPrincipais);
                    Efeito.validaCampo(tf_dadosPrincipais_cpf, 
                                           TipoMensagem.INVALIDO.getMensagem());
                }
            } else {
                if (Globais.getInteger(Glo.exige_cpf) == 1 
                            && tf_dadosPrincipais_cpf.getValor().isEmpty()) {
                    valido = false;
                    trocaTab(tab_dadosPrincipais);
                    Efeito.validaCampo(tf_dadosPrincipais_cpf, TipoMensagem.OBRIGATORIO.getMensagem());
                }
            }
            if (!tf_conjuge_cpf.getValor().isEmpty()) {
                if (!Validacao.CPF.valida(tf_conjuge_cpf.getValor())) {
                    valido = false;
                    trocaTab(tab_conjuge);
                    Efeito.validaCampo(tf_conjuge_cpf, 
                                           TipoMensagem.INVALIDO.getMensagem());
                } else {
                    Efeito.validaCampo(tf_conjuge_cpf, null);
                }
            }
        }
        
        // A filled state registration is checked by Valida.validaIE against the address UF. A
        // legal entity may not leave it empty, and the message asks for ISENTA or ISENTO instead.
        Efeito.validaCampo(tf_dadosPrincipais_inscEstadual, null);
        if (!tf_dadosPrincipais_inscEstadual.getValor().isEmpty()) {
            System.out.println("LOCALIZACAO_COMBOBOX: " + cb_localizacao_uf.getValue().getValue());
            System.out.println("LOCALIZACAO_COMBOBOX: " + tf_dadosPrincipais_inscEstadual.getValor());
            if (!Valida.validaIE(tf_dadosPrincipais_inscEstadual.getValor(), 
                                         cb_localizacao_uf.getValue().getValue())) {
                valido = false;
                trocaTab(tab_dadosPrincipais);
                Efeito.validaCampo(tf_dadosPrincipais_inscEstadual, TipoMensagem.INVALIDO.getMensagem());
            }
        } else if (tf_dadosPrincipais_inscEstadual.getValor().isEmpty()
            && cb_dadosPrincipais_tipoPessoa.getValue().getValue().equals("J")  ) {
            // Obriga a ter inscrição estadual para Pessoa Jurídica
            valido = false;
            trocaTab(tab_dadosPrincipais);
            Efeito.validaCampo(tf_dadosPrincipais_inscEstadual, "A inscrição estadual deve ser ISENTA ou ISENTO.");
        }
        
        // The CEP is checked against the table only if it changed since loading or the last
        // lookup that found it.
        if (!tf_localizacao_cepTabela.getValor().equals(cepAnterior)) {
                if (!TabelaCEPController.verificaCep(tf_localizacao_cepTabela)) {
                    valido = false;
                }
        }
        
        // The delivery CEP is checked against the table only when it differs from
        // cepEntregaAnterior, following the same rule as the address CEP.
        if (!tf_dadosEntrega_cep.getValor().equals(cepEntregaAnterior)) {
            if (!TabelaCEPController.verificaCep(tf_dadosEntrega_cep)) {
                valido = false;
            }
        }
        
        // The street address has no typing cap, so it is limited here. A value of 51 or more
        // characters marks the field, focuses it and returns false at once without switching tabs.
        if (tf_localizacao_endereco.getValor().length() > 50) {
            Efeito.validaCampo(tf_localizacao_endereco, "Valor digitado maior que valor permitido de 50 caracteres");
            tf_localizacao_endereco.requestFocus();
            return false;
        } else {
            Efeito.validaCampo(tf_localizacao_endereco, null);
        }
        
        // The district must have at least 2 characters regardless of parameters. For example "A"
        // or an empty field fails.
        if (tf_localizacao_bairro.getValor().length() < 2) {
            valido = false;
            trocaTab(tab_localizacao);
            Efeito.validaCampo(tf_localizacao_bairro, "O bairro precisa ter no mínimo 2 caracteres para ser válido.");
        } else {
            Efeito.validaCampo(tf_localizacao_bairro, null);
        }
        
        // With Glo.exige_endereco set to 1, street and CEP are required. An empty CEP has already
        // returned earlier, so at this point the CEP part can only clear its mark.
        if (Globais.getInteger(Glo.exige_endereco) == 1) {
            if (tf_localizacao_endereco.getValor().isEmpty()) {
                valido = false;
                trocaTab(tab_localizacao);
                Efeito.validaCampo(tf_localizacao_endereco, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_localizacao_endereco, null);
            }
            if (tf_localizacao_cepTabela.getValor().isEmpty()) {
                valido = false;
                trocaTab(tab_localizacao);
                Efeito.validaCampo(tf_localizacao_cepTabela, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_localizacao_cepTabela, null);
            }
        }
        
        // With Glo.exige_nome_composto set to 1, the name needs at least 4 characters and a space.
        // "Ana Li" passes, "Maria" fails for lacking a space, and "A B" fails for having only 3
        // characters.
        if (Globais.getInteger(Glo.exige_nome_composto) == 1) {
            if (tf_dadosPrincipais_nome.getValor().length() >= 4 
                && tf_dadosPrincipais_nome.getValor().contains(" ")) {
                Efeito.validaCampo(tf_dadosPrincipais_nome, null);
            } else {
                valido = false;
                trocaTab(tab_dadosPrincipais);
                Efeito.validaCampo(tf_dadosPrincipais_nome, "Deve ser preenchido o nome completo do cliente");
            }
        }
        // The birth date is required only for a natural person, and only when Glo.exige_data_nasc
        // is 1.
        if (cb_dadosPrincipais_tipoPessoa.getValue().getValue().equals("F")) {
            if (Globais.getInteger(Glo.exige_data_nasc) == 1) {
                if (dp_dadosPrincipais_dataNascimento.getValue() == null) {
                    valido = false;
                    trocaTab(tab_dadosPrincipais);
                    Efeito.validaCampo(dp_dadosPrincipais_dataNascimento, TipoMensagem.OBRIGATORIA.getMensagem());
                } else {
                    Efeito.validaCampo(dp_dadosPrincipais_dataNascimento, null);
                }
            }
        }
        // With the parameter on, a client-type code of 0 counts as no type chosen and is rejected.
        if ((Globais.getInteger(Glo.i_par_exige_tipo_cliente) == 1) 
                && tf_dadosPrincipais_tipoCliente.getValor().equals(0)) {
            valido = false;
            trocaTab(tab_dadosPrincipais);
            Efeito.validaCampo(tf_dadosPrincipais_tipoCliente, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_dadosPrincipais_tipoCliente, null);
        }
        // With the parameter on, the referral source needs a selected item whose key (its
        // description) is not empty.
        if (Globais.getInteger(Glo.i_par_exige_indicacao_cliente) == 1 
                && (cb_dadosPrincipais_comoConheceuEmpresa.getValue() == null
                    || cb_dadosPrincipais_comoConheceuEmpresa.getValue().getKey().isEmpty())) {
            valido = false;
            trocaTab(tab_dadosPrincipais);
            Efeito.validaCampo(cb_dadosPrincipais_comoConheceuEmpresa, 
                                   TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(cb_dadosPrincipais_comoConheceuEmpresa, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_email_cad_cliente) == 1 
                && tf_localizacao_email.getValor().isEmpty()) {
            valido = false;
            trocaTab(tab_localizacao);
            Efeito.validaCampo(tf_localizacao_email, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_localizacao_email, null);
        }
        // With Glo.exige_telefone set to 1, any one of the six phone fields is enough. When all
        // six are empty, a dialog also appears, and only the residential phone is marked.
        if (Globais.getInteger(Glo.exige_telefone) == 1) {
            if (tf_localizacao_foneResidencial.getValor().isEmpty()
                    && tf_localizacao_foneComercial.getValor().isEmpty()
                    && tf_localizacao_foneCelular.getValor().isEmpty()
                    && tf_localizacao_fax.getValor().isEmpty()
                    && tf_localizacao_outroFone1.getValor().isEmpty()
                    && tf_localizacao_outroFone2.getValor().isEmpty()) {
                valido = false;
                trocaTab(tab_localizacao);
                MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("O telefone do cliente deve ser preenchido.");
                Efeito.validaCampo(tf_localizacao_foneResidencial, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_localizacao_foneResidencial, null);
            }
        }
        // The limit is required under the same Glo.RES_BLO condition that keeps the financial
        // controls enabled in controlaCampos, plus Glo.i_par_lim_cliente equal to 1. A limit of
        // 0.0 fails.
        if (Globais.getInteger(Glo.RES_BLO) != 0 
                && Globais.getInteger(Glo.i_par_lim_cliente) == 1) {
            if (tf_financeiro_limiteCredito.getValor() == 0) {
                valido = false;
                trocaTab(tab_financeiro);
                Efeito.validaCampo(tf_financeiro_limiteCredito, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_financeiro_limiteCredito, null);
            }
        }
        
        // The duplicate-number lookups need a valid form first. A setting of 1 blocks the save
        // with a message, 2 lets the user choose to continue, and any other setting skips the
        // check. A query error is shown but does not fail validation.
        if (valido) {
            
            if (cb_dadosPrincipais_tipoPessoa.getValue().getValue().equals("F")) {
                // For a natural person the duplicate check runs only when a CPF was typed, since
                // an empty CPF can pass when it is not required.
                if (!tf_dadosPrincipais_cpf.getValor().isEmpty()) {
                    int parametroDupli = Globais.getInteger(Glo.proibe_cpf_dupli);
                    if (parametroDupli == 1 || parametroDupli == 2) {
                        Dao_Select select = new Dao_Select(Mdl_Tables.aclientes);
                        select.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.DIFERENTE, 
                                       tf_dadosPrincipais_codigo.getValor());                        
                        select.addWhere(Tipo_Condicao.AND, Mdl_Col_aclientes.ccpf, Tipo_Operacao.IGUAL, 
                                Formata.somenteDigitos(tf_dadosPrincipais_cpf.getValor()));
                        try {
                            List<Model> lista = select.select(
                                    Mdl_Col_aclientes.ccodigo,
                                    Mdl_Col_aclientes.cnomecliente
                            );
                            // Only the first matching client is named in the message, even when
                            // several share the number.
                            if (!lista.isEmpty()) {
                               String mensagemAviso = "O CPF " + tf_dadosPrincipais_cpf.getValor() 
                                                  + " já está cadastrado.\n"
                                                  + "Código: " + lista.get(0).get(Mdl_Col_aclientes.ccodigo) + "\n"
                                                  + "Nome:" + lista.get(0).get(Mdl_Col_aclientes.cnomecliente);
                               if (parametroDupli == 1) {
                                   MensagemConfirmacaoController.criar(getStage())
                                           .showAndWait(mensagemAviso);
                                   trocaTab(tab_dadosPrincipais);
                                   tf_dadosPrincipais_cpf.requestFocus();
                                   valido = false;
                               } else if (parametroDupli == 2) {
                                   if (MensagemConfirmacaoController.criar(getStage()).showAndWait(
                                           mensagemAviso + "\nDeseja cadastrar mesmo assim?",
                                           TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
                                       trocaTab(tab_dadosPrincipais);
                                       tf_dadosPrincipais_cpf.requestFocus();
                                       valido = false;
                                   }
                               }
                            }
                        } catch (NoQueryException ex) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        }
                    }
                }
            } else {
                // For a legal entity the earlier checks guarantee a valid, non-empty CNPJ here, so
                // the check runs without an emptiness guard.
                int parametroDupli = Globais.getInteger(Glo.proibe_cnpj_dupli);
                if (parametroDupli == 1 || parametroDupli == 2) {
                    Dao_Select select = new Dao_Select(Mdl_Tables.aclientes);
                    select.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.DIFERENTE, 
                                      tf_dadosPrincipais_codigo.getValor());
                    select.addWhere(Tipo_Condicao.AND, Mdl_Col_aclientes.ccnpj, Tipo_Operacao.IGUAL, 
                            Formata.somenteDigitos(tf_dadosPrincipais_cnpj.getValor()));
                    try {
                        List<Model> lista = select.select(
                                Mdl_Col_aclientes.ccodigo,
                                Mdl_Col_aclientes.cnomecliente
                        );
                        if (!lista.isEmpty()) {
                            String mensagemAviso = "O CNPJ " + tf_dadosPrincipais_cnpj.getValor() 
                                               + " já está cadastrado.\n"
                                               + "Código: " + lista.get(0).get(Mdl_Col_aclientes.ccodigo) + "\n"
                                               + "Nome:" + lista.get(0).get(Mdl_Col_aclientes.cnomecliente);
                            if (parametroDupli == 1) {
                                MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait(mensagemAviso);
                                trocaTab(tab_dadosPrincipais);
                                tf_dadosPrincipais_cnpj.requestFocus();
                                valido = false;
                            } else if (parametroDupli == 2) {
                                if (MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait(mensagemAviso + "\nDeseja cadastrar mesmo assim?", 
                                                TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
                                    trocaTab(tab_dadosPrincipais);
                                    tf_dadosPrincipais_cnpj.requestFocus();
                                    valido = false;
                                }
                            }
                        }
                    } catch (NoQueryException ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    }
                }
            }
        }
        
        return valido;
    }

    /**
     * Switches tabs only when needed, so repeated failures on the same tab leave the selection
     * alone.
     */
    private void trocaTab(Tab tab) {
        if (!tab.isSelected()) {
            tab_principal.getSelectionModel().select(tab);
        }
    }
    
    /**
     * Throws if no person type is selected, because it reads the combo box value directly. "F"
     * shows the personal fields and CPF. Any other value shows CNPJ, denominação social,
     * responsável, the CNPJ fetch button and the company fiscal type.
     */
    private void controlaCampos() {
        
        if (cb_dadosPrincipais_tipoPessoa.getValue().getValue().equals("F")) { // É física
            // CPF
            tf_dadosPrincipais_cpf.setVisible(true);
            tf_dadosPrincipais_cnpj.setVisible(false);
            lb_dadosPrincipais_cpf_cnpj.setText("CPF:"); 
            
            // Mãe
            lb_dadosPrincipais_nomeMae_denominacaoSocial.setText("Nome Mãe:"); 
            lb_dadosPrincipais_nomePai_responsavel.setText("Nome Pai:"); 
            
            lb_dadosPrincipais_dataNascimento.setVisible(true);
            lb_dadosPrincipais_naturalidade.setVisible(true);
            lb_dadosPrincipais_uf.setVisible(true);
            
            lb_dadosPrincipais_rg.setVisible(true);
            lb_dadosPrincipais_tituloEleitor.setVisible(true);
               
            lb_dadosPrincipais_estadoCivil.setVisible(true);
            lb_dadosPrincipais_sexo.setVisible(true);
            
            tf_dadosPrincipais_nomeMae.setVisible(true);
            tf_dadosPrincipais_nomePai.setVisible(true);
            dp_dadosPrincipais_dataNascimento.setVisible(true);
            tf_dadosPrincipais_naturalidade.setVisible(true);
            cb_dadosPrincipais_uf.setVisible(true);
            tf_dadosPrincipais_rg.setVisible(true);
            tf_dadosPrincipais_tituloEleitor.setVisible(true);
            cb_dadosPrincipais_estadoCivil.setVisible(true);
            cb_dadosPrincipais_sexo.setVisible(true);
            
            tf_dadosPrincipais_responsavel.setVisible(false);
            tf_dadosPrincipais_denominacaoSocial.setVisible(false);
            btn_dadosPrincipais_buscarCnpjWeb.setVisible(false);
            
            cb_fiscal_tipoEmpresa.setVisible(false);
            lb_fiscal_tipoEmpresa.setVisible(false);
            
        } else { // É jurídica
            
            // CNPJ
            tf_dadosPrincipais_cnpj.setVisible(true);
            tf_dadosPrincipais_cpf.setVisible(false);
            lb_dadosPrincipais_cpf_cnpj.setText("CNPJ:"); 
            
            // Mãe
            lb_dadosPrincipais_nomeMae_denominacaoSocial.setText("Denominação Social:"); 
            lb_dadosPrincipais_nomePai_responsavel.setText("Responsável:"); 
            lb_dadosPrincipais_dataNascimento.setVisible(false);
            lb_dadosPrincipais_naturalidade.setVisible(false);
            lb_dadosPrincipais_uf.setVisible(false);            
            lb_dadosPrincipais_rg.setVisible(false);
            lb_dadosPrincipais_tituloEleitor.setVisible(false);
               
            lb_dadosPrincipais_estadoCivil.setVisible(false);
            lb_dadosPrincipais_sexo.setVisible(false);
            
            tf_dadosPrincipais_nomeMae.setVisible(false);
            tf_dadosPrincipais_nomePai.setVisible(false);
            dp_dadosPrincipais_dataNascimento.setVisible(false);
            tf_dadosPrincipais_naturalidade.setVisible(false);
            cb_dadosPrincipais_uf.setVisible(false);
            tf_dadosPrincipais_rg.setVisible(false);
            tf_dadosPrincipais_tituloEleitor.setVisible(false);
            cb_dadosPrincipais_estadoCivil.setVisible(false);
            cb_dadosPrincipais_sexo.setVisible(false);
            
            tf_dadosPrincipais_responsavel.setVisible(true);
            tf_dadosPrincipais_denominacaoSocial.setVisible(true);
            btn_dadosPrincipais_buscarCnpjWeb.setVisible(true);
            
            cb_fiscal_tipoEmpresa.setVisible(true);
            lb_fiscal_tipoEmpresa.setVisible(true);
        }
        
        // When Glo.RES_BLO is 0, the credit limit, limit attitude, the two sale-blocking switches
        // and the reason text are locked. The credit-generation and return-invoice blocking
        // switches are not handled here and stay enabled.
        if (Globais.getInteger(Glo.RES_BLO) == 0) {
            tf_financeiro_limiteCredito.setDisable(true);
            cb_financeiro_atitudeLimite.setDisable(true);
            ts_financeiro_bloqueiaTodasVendas.setDisable(true);
            ts_financeiro_bloqueiaVendasPrazo.setDisable(true);
            ta_financeiro_motivoBloqueio.setEditable(false);
        } else {
            tf_financeiro_limiteCredito.setDisable(false);
            cb_financeiro_atitudeLimite.setDisable(false);
            ts_financeiro_bloqueiaTodasVendas.setDisable(false);
            ts_financeiro_bloqueiaVendasPrazo.setDisable(false);
            ta_financeiro_motivoBloqueio.setEditable(true);        }
    }
    
    /**
     * Resolves the selected referral description to its i_fon_codigo, because the combo box value
     * is only a list position. It gives back 0 when the list is empty, nothing is selected or the
     * query fails. When two sources share a description, the ascending order makes the lower code
     * win.
     */
    private int getCodigoIndicacao() {
                
        int codIndicacao = 0;
        
        if (cb_dadosPrincipais_comoConheceuEmpresa.getItems().size() > 0 
                && cb_dadosPrincipais_comoConheceuEmpresa.getValue() != null) {
            
            Dao_Select daoIndicacao = new Dao_Select(Mdl_Tables.fonte_indicacao);
            daoIndicacao.addWhere(null, Mdl_Col_fonte_indicacao.s_fon_descricao, Tipo_Operacao.IGUAL, 
                            ((ItemCombobox) cb_dadosPrincipais_comoConheceuEmpresa.getValue()).getKey());
            daoIndicacao.addOrderBy(Mdl_Col_fonte_indicacao.i_fon_codigo, Tipo_Ordem.ORDEM_ASC);
            
            try {
                codIndicacao = daoIndicacao.select(Mdl_Col_fonte_indicacao.i_fon_codigo).get(0)
                   .getInteger(Mdl_Col_fonte_indicacao.i_fon_codigo);
                OmmegaLog.debug(codIndicacao);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        }        
        return codIndicacao;
    }
    
    /**
     * Acts only on a non-empty CNPJ that passes Validacao.CNPJ, and otherwise does nothing,
     * without a message. After the user confirms the overwrite, it fills name from the trade name,
     * denominação from the legal name, then street, number, district, CEP, phones and e-mail from
     * the fetched data.
     */
    private void handleBuscarCnpjWeb() {
        
        if (!tf_dadosPrincipais_cnpj.getValor().isEmpty() 
                    && Validacao.CNPJ.valida(tf_dadosPrincipais_cnpj.getValor())) {
                
                if (MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Tem certeza que deseja sobrescrever as informações?", 
                                TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
                    return;
                }

                try {
                    CnpjHttpWS.DadosCnpjWs dadosCnpjWs = CnpjHttpWS.getDadosCnpjHttp(Formata
                                .somenteDigitos(tf_dadosPrincipais_cnpj.getValor()));

                    tf_dadosPrincipais_nome.setValor(dadosCnpjWs.getFantasia());
                    tf_dadosPrincipais_denominacaoSocial.setValor(dadosCnpjWs.getNome());
                    tf_localizacao_endereco.setValor(dadosCnpjWs.getLogradouro());
                    tf_localizacao_numero.setValor(dadosCnpjWs.getNumero());
                    tf_localizacao_bairro.setValor(dadosCnpjWs.getBairro());
                    tf_localizacao_cepTabela.setValor(dadosCnpjWs.getCep());
                    
                    // City and UF are filled from the CEP table only when the fetched CEP is found
                    // there. Street and district are passed as null, so the fetched values stay.
                    // The CEP is then recorded as confirmed, so saving does not re-check it.
                    if (TabelaCEPController.verificaCep(tf_localizacao_cepTabela)) {
                        TabelaCEPController.completarCampos(tf_localizacao_cepTabela, tf_localizacao_cidade, null, null, cb_localizacao_uf);
                        cepAnterior = tf_localizacao_cepTabela.getValor();
                    }
                    tf_localizacao_foneComercial.setValor(dadosCnpjWs.getTelefone());
                    tf_localizacao_outroFone1.setValor(dadosCnpjWs.getOutroFone1());
                    tf_localizacao_outroFone2.setValor(dadosCnpjWs.getOutroFone2());
                    tf_localizacao_fax.setValor(dadosCnpjWs.getOutroFone3());
                    tf_localizacao_email.setValor(dadosCnpjWs.getEmail());
                } catch (IOException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Não foi possível encontrar as informações referentes ao CNPJ informado.\n"
                                    + "Verifique sua conexão com a internet.\n\n",
                            ex
                );
                }
            }
    }
    
    /**
     * Only shows the not-implemented message; no dependent client is selected.
     */
    private void handleDependenteCliente() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }
    
    /**
     * Only shows the not-implemented message; tf_referenciaCobranca_tipoCobrebem is not changed.
     */
    private void handleTipoCobrebem() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }
}
