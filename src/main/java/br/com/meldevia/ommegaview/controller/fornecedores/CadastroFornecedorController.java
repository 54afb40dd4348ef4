/*
 * Drives a JavaFX form that creates or edits one supplier row in the afornecedor table.
 * showAndWaitRetorno is the entry point. It loads the row for a positive code or starts from an
 * empty model, copies the columns into the fields, blocks while the window is open and returns
 * codRetorno. The F5 save action fills codRetorno from Cadastravel.handleSalvar. getModelFinal,
 * the Cadastravel method, validates the fields, asks about a duplicate CNPJ and builds a fresh
 * model from the form with audit columns stamped. modelInicial and cepAnterior are state shared by
 * loading, the CEP handler, the web CNPJ lookup and validation, so showAndWaitRetorno sets both
 * before the window is shown.
 */
package br.com.meldevia.ommegaview.controller.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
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
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import br.com.meldevia.utilformatavalida.Valida;
import br.com.meldevia.utilformatavalida.Validacao;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

/**
 * The no-argument show and showAndWait(int) overloads throw, so only showAndWaitRetorno opens this
 * form. The init and iniciar* overrides configure the fields, buttons and combos that it then
 * fills, and the edited data lives only in those fields until getModelFinal reads it back.
 */
public class CadastroFornecedorController extends Controller implements Cadastravel
{

    //<editor-fold defaultstate="collapsed" desc="Atributos FXML">
    @FXML
    private Tab tab_dadosCadastrais;
    @FXML
    private TextFieldValor<Integer> tf_dadosCadastrais_codigo;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_nome;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_razaoSocial;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_endereco;
    @FXML
    private ComboBoxValor<String, String> cb_dadosCadastrais_tipoPessoa;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_bairro;
    @FXML
    private Label lb_cpf;
    @FXML
    private Label lb_cnpj;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_cpf;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_cnpj;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_cidade;
    @FXML
    private Label lb_ie;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_ie;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_cep;
    @FXML
    private MaterialButton btn_dadosCadastrais_cep;
    @FXML
    private ComboBoxValor<String, String> cb_dadosCadastrais_uf;
    @FXML
    private MaterialButton btn_buscarCnpjWeb;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_contato;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_celular;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_telefone;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_fax;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_outro1;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_outro2;
    @FXML
    private TextFieldValor<Integer> tf_dadosCadastrais_tipoFornecedor;
    @FXML
    private MaterialButton btn_dadosCadastrais_tipoFornecedor;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_site;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_email;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_emailSec;
    @FXML
    private TextFieldValor<String> tf_dadosCadastrais_skype;
    @FXML
    private Tab tab_observacoes;
    @FXML
    private TextArea ta_observacoes_observacoes;
    @FXML
    private Tab auditoria;
    @FXML
    private TextFieldValor<String> tf_auditoria_dataCadastro;
    @FXML
    private TextFieldValor<String> tf_auditoria_operadorCadastro;
    @FXML
    private TextFieldValor<String> tf_auditoria_horaCadastro;
    @FXML
    private TextFieldValor<String> tf_auditoria_usuarioCadastro;
    @FXML
    private TextFieldValor<String> tf_auditoria_dataAtualizacao;
    @FXML
    private TextFieldValor<String> tf_auditoria_operadorAtualizacao;
    @FXML
    private TextFieldValor<String> tf_auditoria_horaAtualizacao;
    @FXML
    private TextFieldValor<String> tf_auditoria_usuarioAtualizacao;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    //</editor-fold>

    private String operador;
    /**
     * Together with operador, captured once in init from Globais; getModelFinal writes them into
     * either the creation or the update audit columns.
     */
    private String usuario;
    /**
     * Company type read from Globais in init; any value other than "2" makes verificarCampos also
     * demand razão social, address, bairro, CEP and the CPF or CNPJ plus IE.
     */
    private String tipoEmpresa;

    /**
     * Row the form was opened with: the loaded supplier, or an empty Model for a new one. Its code
     * decides whether getModelFinal stamps creation or update audit columns and which record the
     * duplicate-CNPJ search excludes, and it is handed to Cadastravel.handleSalvar on save.
     */
    private Model modelInicial;
    /**
     * Value returned by showAndWaitRetorno; starts at 0 and is replaced by whatever
     * Cadastravel.handleSalvar returns each time the save action runs.
     */
    private int codRetorno = 0;
    /**
     * Last CEP that was completed or verified successfully. Comparing the field against it lets
     * the CEP handler and verificarCampos skip the lookup for an unchanged CEP, e.g. a loaded
     * record saved with its CEP untouched is not verified again.
     */
    private String cepAnterior;

    /**
     * When the global permission flag for registering suppliers reads 0, this shows a warning and
     * returns false; any other value returns true.
     */
    protected boolean verificacao()
    {
        if (Globais.getInteger(Glo.i_par_permite_cadastrar_fornecedores) == 0)
        {
            MensagemConfirmacaoController.criar(getStage())
                .showAndWait("O usuário não possui permissão para cadastrar fornecedores.", new TipoBotao[0]);
            return false;
        }
        return true;
    }

    //<editor-fold defaultstate="collapsed" desc="Configuração Inicial">
    @Override
    public void init()
    {
        setTitulo("Cadastro de Fornecedor");
        operador = Globais.getString(Glo.OPERADOR);
        usuario = Globais.getString(Glo.USUARIO);
        tipoEmpresa = Globais.getString(Glo.i_tem_tipo_empresa);
        // The focus request is queued with Platform.runLater, so it runs after the current setup
        // work on the JavaFX application thread has returned.
        Platform.runLater(tf_dadosCadastrais_nome::requestFocus);
    }

    @Override
    protected void iniciarBotoes()
    {
        // F5 saves through Cadastravel.handleSalvar, passing the key column and modelInicial; its
        // int result is kept in codRetorno so showAndWaitRetorno can return it after the window
        // closes.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_afornecedor.ccodfornecedor, modelInicial), KeyCode.F5);
        // F12 and Escape both close the window without saving.
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
        // The web CNPJ lookup is bound to its button only, with no shortcut key.
        addButton(btn_buscarCnpjWeb, this::buscarCnpjWeb);
    }

    @Override
    protected void iniciarTextFields()
    {
        // Address fields start as empty strings and the supplier type as 0; showAndWaitRetorno
        // later overwrites them from the loaded or empty model.
        tf_dadosCadastrais_endereco.setValor("");
        tf_dadosCadastrais_bairro.setValor("");
        tf_dadosCadastrais_cidade.setValor("");
        tf_dadosCadastrais_cep.setValor("");
        tf_dadosCadastrais_tipoFornecedor.setValor(0);

        // Masks apply to the documents, CEP, phones and dates. getModelFinal strips the mask
        // characters again with Formata.somenteDigitos before storing, e.g. a CEP shown as
        // 12345-678 is stored as 12345678.
        tf_dadosCadastrais_cnpj.setFormatacao(Formatacao.CNPJ);
        tf_dadosCadastrais_cpf.setFormatacao(Formatacao.CPF);
        tf_dadosCadastrais_cep.setFormatacao(Formatacao.CEP);
        tf_dadosCadastrais_telefone.setFormatacao(Formatacao.FONE);
        tf_dadosCadastrais_fax.setFormatacao(Formatacao.FONE);
        tf_dadosCadastrais_celular.setFormatacao(Formatacao.FONE);
        tf_dadosCadastrais_outro1.setFormatacao(Formatacao.FONE);
        tf_dadosCadastrais_outro2.setFormatacao(Formatacao.FONE);
        tf_auditoria_dataCadastro.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_auditoria_dataAtualizacao.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);

        /* Aba de DADOS CADASTRAIS */
        tf_dadosCadastrais_codigo.setDisable(true);
        // City cannot be typed; it is one of the fields the CEP lookup receives to fill, and the
        // code field only displays the code given to showAndWaitRetorno.
        tf_dadosCadastrais_cidade.setDisable(true);

        /* Aba de AUDITORIA */
        tf_auditoria_dataCadastro.setDisable(true);
        // Every audit field is display-only; getModelFinal stamps the stored date, time, operator
        // and user itself.
        tf_auditoria_horaCadastro.setDisable(true);
        tf_auditoria_operadorCadastro.setDisable(true);
        tf_auditoria_usuarioCadastro.setDisable(true);
        tf_auditoria_dataAtualizacao.setDisable(true);
        tf_auditoria_horaAtualizacao.setDisable(true);
        tf_auditoria_operadorAtualizacao.setDisable(true);
        tf_auditoria_usuarioAtualizacao.setDisable(true);

        // On action the CPF mark is cleared first, then set to invalid only for a non-empty value
        // that Validacao.CPF rejects. An empty CPF passes here and is flagged as required only by
        // verificarCampos.
        tf_dadosCadastrais_cpf.setAction(() ->
        {
            Efeito.validaCampo(tf_dadosCadastrais_cpf, null);
            if (!tf_dadosCadastrais_cpf.getValor().isEmpty() && !Validacao.CPF.valida(tf_dadosCadastrais_cpf.getValor()))
            {
                Efeito.validaCampo(tf_dadosCadastrais_cpf, TipoMensagem.INVALIDO.getMensagem());
            }
        });
        // Same rule for the CNPJ: a blank value passes here, while a non-empty value rejected by
        // Validacao.CNPJ is marked invalid.
        tf_dadosCadastrais_cnpj.setAction(() ->
        {
            Efeito.validaCampo(tf_dadosCadastrais_cnpj, null);
            if (!tf_dadosCadastrais_cnpj.getValor().isEmpty() && !Validacao.CNPJ.valida(tf_dadosCadastrais_cnpj.getValor()))
            {
                Efeito.validaCampo(tf_dadosCadastrais_cnpj, TipoMensagem.INVALIDO.getMensagem());
            }
        });
    }

    @Override
    protected void iniciarComponentes()
    {
        /* Aba de DADOS CADASTRAIS */
        cb_dadosCadastrais_uf.getItems().addAll(ItemComboboxUF.values());
        // UF is not picked by hand. The combo is disabled and filled by the CEP lookup, and
        // verificarCampos uses its value to validate the IE.
        cb_dadosCadastrais_uf.setDisable(true);
        cb_dadosCadastrais_tipoPessoa.getItems().addAll(ItemComboboxTipoPessoa.values());
        // Starts on JURIDICA and reruns controlarCamposTipoPessoa on every change;
        // showAndWaitRetorno later reselects from the loaded row.
        cb_dadosCadastrais_tipoPessoa.setValue(ItemComboboxTipoPessoa.JURIDICA);
        cb_dadosCadastrais_tipoPessoa.setAction(this::controlarCamposTipoPessoa);

        TipoHandle.TIPO_FORNECEDOR.set(this, tf_dadosCadastrais_tipoFornecedor, btn_dadosCadastrais_tipoFornecedor);
        // The custom CEP handler looks the CEP up only when it differs from cepAnterior. A
        // successful completarCampos call, which receives city, address, bairro and UF to fill,
        // records the CEP, so confirming the same CEP again does nothing. A failed lookup leaves
        // cepAnterior as it was, so the next attempt tries again.
        TipoHandle.CEP.setCustom(this, tf_dadosCadastrais_cep, btn_dadosCadastrais_cep, null, () ->
        {
            if (!tf_dadosCadastrais_cep.getValor().equals(cepAnterior))
            {
                if (TabelaCEPController.completarCampos(tf_dadosCadastrais_cep, tf_dadosCadastrais_cidade, tf_dadosCadastrais_endereco, tf_dadosCadastrais_bairro, cb_dadosCadastrais_uf))
                {
                    cepAnterior = tf_dadosCadastrais_cep.getValor();
                }
            }
        });
    }

    /**
     * Shows CNPJ, IE and the web lookup button for JURIDICA and only the CPF otherwise. Hidden
     * fields keep their values until getModelFinal blanks them.
     */
    private void controlarCamposTipoPessoa()
    {
        /* Aba de DADOS CADASTRAIS */
        if (cb_dadosCadastrais_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA)
        {
            lb_cpf.setVisible(false);
            tf_dadosCadastrais_cpf.setVisible(false);
            lb_cnpj.setVisible(true);
            tf_dadosCadastrais_cnpj.setVisible(true);
            lb_ie.setVisible(true);
            tf_dadosCadastrais_ie.setVisible(true);
            btn_buscarCnpjWeb.setVisible(true);
        } else
        {
            lb_cpf.setVisible(true);
            tf_dadosCadastrais_cpf.setVisible(true);
            lb_cnpj.setVisible(false);
            tf_dadosCadastrais_cnpj.setVisible(false);
            lb_ie.setVisible(false);
            tf_dadosCadastrais_ie.setVisible(false);
            btn_buscarCnpjWeb.setVisible(false);
        }
    }
    //</editor-fold>

    @Override
    public void close()
    {
        super.close(true);
    }

    /**
     * Returns null when the field check fails, after the generic fill-in warning, or when the user
     * answers NAO to a duplicate CNPJ; otherwise it returns a new model built from the form.
     */
    @Override
    public Model getModelFinal()
    {
        // The document fields of the unselected person type are blanked first, so a CPF typed
        // before switching to JURIDICA is neither validated nor saved, and neither is a CNPJ or IE
        // left after switching away. This runs before validation, so those values are gone even
        // when the save then stops.
        if (cb_dadosCadastrais_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA)
        {
            tf_dadosCadastrais_cpf.setValor("");
        } else
        {
            tf_dadosCadastrais_cnpj.setValor("");
            tf_dadosCadastrais_ie.setValor("");
        }

        if (!verificarCampos())
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
            return null;
        }

        // The duplicate check runs only after every field passes, so the user is asked about a
        // duplicate only once the form is otherwise valid.
        if (verificaFornecedorExiste())
        {
            return null;
        }

        // A fresh model is built from the fields and modelInicial is left unchanged; the supplier
        // code column is not put into it.
        Model modelFinal = new Model(Mdl_Tables.afornecedor);
        modelFinal.put(Mdl_Col_afornecedor.cnomfornecedor, tf_dadosCadastrais_nome.getValor());
        modelFinal.put(Mdl_Col_afornecedor.crazfornecedor, tf_dadosCadastrais_razaoSocial.getValor());
        modelFinal.put(Mdl_Col_afornecedor.cendfornecedor, tf_dadosCadastrais_endereco.getValor());
        modelFinal.put(Mdl_Col_afornecedor.cbaifornecedor, tf_dadosCadastrais_bairro.getValor());
        // Document, CEP and phone columns keep digits only, so masked and unmasked input store the
        // same value and verificaFornecedorExiste can compare CNPJs exactly.
        modelFinal.put(Mdl_Col_afornecedor.ccpfornecedor, Formata.somenteDigitos(tf_dadosCadastrais_cpf.getValor()));
        modelFinal.put(Mdl_Col_afornecedor.ccgcfornecedor, Formata.somenteDigitos(tf_dadosCadastrais_cnpj.getValor()));
        modelFinal.put(Mdl_Col_afornecedor.ccidfornecedor, tf_dadosCadastrais_cidade.getValor());
        modelFinal.put(Mdl_Col_afornecedor.ccepfornecedor, Formata.somenteDigitos(tf_dadosCadastrais_cep.getValor()));
        modelFinal.put(Mdl_Col_afornecedor.cconfornecedor, tf_dadosCadastrais_contato.getValor());
        modelFinal.put(Mdl_Col_afornecedor.cfonfornecedor, Formata.somenteDigitos(tf_dadosCadastrais_telefone.getValor()));
        modelFinal.put(Mdl_Col_afornecedor.cfaxfornecedor, Formata.somenteDigitos(tf_dadosCadastrais_fax.getValor()));
        modelFinal.put(Mdl_Col_afornecedor.s_for_celular, Formata.somenteDigitos(tf_dadosCadastrais_celular.getValor()));
        modelFinal.put(Mdl_Col_afornecedor.s_for_outro_fone_um, Formata.somenteDigitos(tf_dadosCadastrais_outro1.getValor()));
        modelFinal.put(Mdl_Col_afornecedor.s_for_outro_fone_dois, Formata.somenteDigitos(tf_dadosCadastrais_outro2.getValor()));
        modelFinal.put(Mdl_Col_afornecedor.csitfornecedor, tf_dadosCadastrais_site.getValor());
        modelFinal.put(Mdl_Col_afornecedor.cemafornecedor, tf_dadosCadastrais_email.getValor());
        modelFinal.put(Mdl_Col_afornecedor.s_for_msn, tf_dadosCadastrais_emailSec.getValor());
        modelFinal.put(Mdl_Col_afornecedor.s_for_skype, tf_dadosCadastrais_skype.getValor());

        modelFinal.put(Mdl_Col_afornecedor.cobsfornecedor, ta_observacoes_observacoes.getText());
        modelFinal.put(Mdl_Col_afornecedor.cempfornecedor, "0");

        // Stores the item's value, the same value that showAndWaitRetorno passes to selectValue
        // when reloading.
        modelFinal.put(Mdl_Col_afornecedor.ctipforncedor, cb_dadosCadastrais_tipoPessoa.getValue().getValue());
        modelFinal.put(Mdl_Col_afornecedor.ctipofornecedor, tf_dadosCadastrais_tipoFornecedor.getValor());
        // The exemption words are stored in upper case, e.g. "isenta" becomes "ISENTA"; any other
        // IE is stored exactly as typed, without stripping to digits.
        if (tf_dadosCadastrais_ie.getValor().equalsIgnoreCase("ISENTO")
            || tf_dadosCadastrais_ie.getValor().equalsIgnoreCase("ISENTA"))
        {
            modelFinal.put(Mdl_Col_afornecedor.cinsfornecedor, tf_dadosCadastrais_ie.getValor().toUpperCase());
        } else
        {
            modelFinal.put(Mdl_Col_afornecedor.cinsfornecedor, tf_dadosCadastrais_ie.getValor());
        }

        // With no UF chosen, the column gets an empty string instead of a value read from a null
        // item.
        if (cb_dadosCadastrais_uf.getValue() == null)
        {
            modelFinal.put(Mdl_Col_afornecedor.cuffornecedor, "");
        } else
        {
            modelFinal.put(Mdl_Col_afornecedor.cuffornecedor, cb_dadosCadastrais_uf.getValue().getValue());
        }

        // A code of 0 in modelInicial marks a new record, which gets the creation date, time,
        // operator and user. An existing one gets only the update columns, so this method does not
        // write the creation columns again.
        if (modelInicial.getInteger(Mdl_Col_afornecedor.ccodfornecedor) == 0)
        {
            modelFinal.put(Mdl_Col_afornecedor.cdtcadfornecedor, DataWrapper.getDataAtualToString());
            modelFinal.put(Mdl_Col_afornecedor.chocadfornecedor, Utilitarios.getHoraAtual());
            modelFinal.put(Mdl_Col_afornecedor.copcadfornecedor, operador);
            modelFinal.put(Mdl_Col_afornecedor.cuscadfornecedor, usuario);
        } else
        {
            modelFinal.put(Mdl_Col_afornecedor.cdtatufornecedor, DataWrapper.getDataAtualToString());
            modelFinal.put(Mdl_Col_afornecedor.choatufornecedor, Utilitarios.getHoraAtual());
            modelFinal.put(Mdl_Col_afornecedor.copatufornecedor, operador);
            modelFinal.put(Mdl_Col_afornecedor.cusatufornecedor, usuario);
        }

        return modelFinal;
    }

    /**
     * Verifica se os campos estão de acordo.
     *
     * @return
     */
    private boolean verificarCampos()
    {
        // The flag only ever turns false while every check still runs, so all offending fields get
        // their marks in one pass instead of stopping at the first error.
        boolean retornoCamposObrigatorios = true;
        /* Aba de DADOS CADASTRAIS */
        if (tf_dadosCadastrais_nome.getValor().isEmpty())
        {
            Efeito.validaCampo(tf_dadosCadastrais_nome, TipoMensagem.OBRIGATORIO.getMensagem());
            retornoCamposObrigatorios = false;
        } else
        {
            Efeito.validaCampo(tf_dadosCadastrais_nome, null);
        }
        // For JURIDICA the IE is checked against the chosen UF whatever the company type is; with
        // no UF selected, this check is skipped.
        if (cb_dadosCadastrais_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA
            && cb_dadosCadastrais_uf.getValue() != null)
        {
            if (Valida.validaIE(tf_dadosCadastrais_ie.getValor(), cb_dadosCadastrais_uf.getValue().getValue()))
            {
                Efeito.validaCampo(tf_dadosCadastrais_ie, null);
            } else
            {
                Efeito.validaCampo(tf_dadosCadastrais_ie, "Inscrição Estadual Inválida");
                retornoCamposObrigatorios = false;
            }
        }
        // A CEP equal to cepAnterior was already verified. A changed one is checked again with
        // TabelaCEPController.verificaCep, and a failure fails the whole check.
        if (!tf_dadosCadastrais_cep.getValor().equals(cepAnterior))
        {
            if (!TabelaCEPController.verificaCep(tf_dadosCadastrais_cep))
            {
                retornoCamposObrigatorios = false;
            }
        }

        // Company type "2" only needs the name, plus the IE and CEP checks above; every other type
        // also requires the fields below.
        if (!tipoEmpresa.equals("2"))
        {
            if (tf_dadosCadastrais_razaoSocial.getValor().isEmpty())
            {
                Efeito.validaCampo(tf_dadosCadastrais_razaoSocial, TipoMensagem.OBRIGATORIO.getMensagem());
                retornoCamposObrigatorios = false;
            } else
            {
                Efeito.validaCampo(tf_dadosCadastrais_razaoSocial, null);
            }
            if (tf_dadosCadastrais_endereco.getValor().isEmpty())
            {
                Efeito.validaCampo(tf_dadosCadastrais_endereco, TipoMensagem.OBRIGATORIO.getMensagem());
                retornoCamposObrigatorios = false;
            } else
            {
                Efeito.validaCampo(tf_dadosCadastrais_endereco, null);
            }
            if (tf_dadosCadastrais_bairro.getValor().isEmpty())
            {
                Efeito.validaCampo(tf_dadosCadastrais_bairro, TipoMensagem.OBRIGATORIO.getMensagem());
                retornoCamposObrigatorios = false;
            } else
            {
                Efeito.validaCampo(tf_dadosCadastrais_bairro, null);
            }
            if (tf_dadosCadastrais_cep.getValor().isEmpty())
            {
                Efeito.validaCampo(tf_dadosCadastrais_cep, TipoMensagem.OBRIGATORIO.getMensagem());
                retornoCamposObrigatorios = false;
            } else
            {
                Efeito.validaCampo(tf_dadosCadastrais_cep, null);
            }
            // The CPF mark is cleared before the recheck. It is then set to required when the
            // field is blank, or to invalid when Validacao.CPF rejects the value.
            if (cb_dadosCadastrais_tipoPessoa.getValue() == ItemComboboxTipoPessoa.FISICA)
            {
                Efeito.validaCampo(tf_dadosCadastrais_cpf, null);
                if (tf_dadosCadastrais_cpf.getValor().isEmpty())
                {
                    Efeito.validaCampo(tf_dadosCadastrais_cpf, TipoMensagem.OBRIGATORIO.getMensagem());
                    retornoCamposObrigatorios = false;
                } else if (!Validacao.CPF.valida(tf_dadosCadastrais_cpf.getValor()))
                {
                    Efeito.validaCampo(tf_dadosCadastrais_cpf, TipoMensagem.INVALIDO.getMensagem());
                    retornoCamposObrigatorios = false;
                }
            } else if (cb_dadosCadastrais_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA)
            {
                Efeito.validaCampo(tf_dadosCadastrais_cnpj, null);
                if (tf_dadosCadastrais_cnpj.getValor().isEmpty())
                {
                    Efeito.validaCampo(tf_dadosCadastrais_cnpj, TipoMensagem.OBRIGATORIO.getMensagem());
                    retornoCamposObrigatorios = false;
                } else if (!Validacao.CNPJ.valida(tf_dadosCadastrais_cnpj.getValor()))
                {
                    Efeito.validaCampo(tf_dadosCadastrais_cnpj, TipoMensagem.INVALIDO.getMensagem());
                    retornoCamposObrigatorios = false;
                }
                // For JURIDICA the CNPJ follows the same rule as the CPF, and the IE must also be
                // filled in.
                if (tf_dadosCadastrais_ie.getValor().isEmpty())
                {
                    Efeito.validaCampo(tf_dadosCadastrais_ie, TipoMensagem.OBRIGATORIA.getMensagem());
                    retornoCamposObrigatorios = false;
                } else
                {
                    Efeito.validaCampo(tf_dadosCadastrais_ie, null);
                }
            }
        }

        return retornoCamposObrigatorios;
    }

    /**
     * Opening without a code is not supported: this override and showAndWait(int) both throw a
     * RuntimeException.
     */
    @Override
    @Deprecated
    public void show()
    {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo)
    {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    /**
     * Loads the row for a positive code, or starts a new record for 0 or below, and fills every
     * tab. It then blocks in super.showAndWait until the window closes and returns codRetorno.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros)
    {
        if (codigo > 0)
        {
            // Selects the row whose ccodfornecedor equals the code, and only the first result is
            // used.
            Dao_Select ds = new Dao_Select(Mdl_Tables.afornecedor);
            ds.addWhere(null, Mdl_Col_afornecedor.ccodfornecedor, Tipo_Operacao.IGUAL, codigo);
            try
            {
                // A missing row or a query error shows the error and leaves the form closed.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex)
            {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                // Returns codRetorno without ever showing the form.
                return codRetorno;
            }
        } else
        {
            // A new record starts from an empty Model. cepAnterior is reset here but is
            // overwritten again with the field's value before the window opens.
            cepAnterior = "";
            modelInicial = new Model();
        }

        /* Aba de DADOS CADASTRAIS */
        tf_dadosCadastrais_codigo.setValor(codigo);
        // Fields are filled column by column from modelInicial, matching the columns that
        // getModelFinal writes back.
        tf_dadosCadastrais_nome.setValor(modelInicial.get(Mdl_Col_afornecedor.cnomfornecedor));
        tf_dadosCadastrais_razaoSocial.setValor(modelInicial.get(Mdl_Col_afornecedor.crazfornecedor));
        tf_dadosCadastrais_endereco.setValor(modelInicial.get(Mdl_Col_afornecedor.cendfornecedor));
        tf_dadosCadastrais_bairro.setValor(modelInicial.get(Mdl_Col_afornecedor.cbaifornecedor));
        tf_dadosCadastrais_cpf.setValor(modelInicial.get(Mdl_Col_afornecedor.ccpfornecedor));
        tf_dadosCadastrais_cnpj.setValor(modelInicial.get(Mdl_Col_afornecedor.ccgcfornecedor));
        tf_dadosCadastrais_cidade.setValor(modelInicial.get(Mdl_Col_afornecedor.ccidfornecedor));
        tf_dadosCadastrais_ie.setValor(modelInicial.get(Mdl_Col_afornecedor.cinsfornecedor));
        tf_dadosCadastrais_cep.setValor(modelInicial.get(Mdl_Col_afornecedor.ccepfornecedor));
        tf_dadosCadastrais_contato.setValor(modelInicial.get(Mdl_Col_afornecedor.cconfornecedor));
        tf_dadosCadastrais_telefone.setValor(modelInicial.get(Mdl_Col_afornecedor.cfonfornecedor));
        tf_dadosCadastrais_fax.setValor(modelInicial.get(Mdl_Col_afornecedor.cfaxfornecedor));
        tf_dadosCadastrais_celular.setValor(modelInicial.get(Mdl_Col_afornecedor.s_for_celular));
        tf_dadosCadastrais_outro1.setValor(modelInicial.get(Mdl_Col_afornecedor.s_for_outro_fone_um));
        tf_dadosCadastrais_outro2.setValor(modelInicial.get(Mdl_Col_afornecedor.s_for_outro_fone_dois));
        tf_dadosCadastrais_site.setValor(modelInicial.get(Mdl_Col_afornecedor.csitfornecedor));
        tf_dadosCadastrais_email.setValor(modelInicial.get(Mdl_Col_afornecedor.cemafornecedor));
        tf_dadosCadastrais_emailSec.setValor(modelInicial.get(Mdl_Col_afornecedor.s_for_msn));
        tf_dadosCadastrais_skype.setValor(modelInicial.get(Mdl_Col_afornecedor.s_for_skype));

        tf_dadosCadastrais_tipoFornecedor.setValor(modelInicial.getInteger(Mdl_Col_afornecedor.ctipofornecedor));

        // With no stored person type, the first combo item is selected; otherwise the item whose
        // value matches the stored one is selected.
        if (modelInicial.get(Mdl_Col_afornecedor.ctipforncedor) == null || modelInicial.get(Mdl_Col_afornecedor.ctipforncedor).isEmpty())
        {
            cb_dadosCadastrais_tipoPessoa.getSelectionModel().select(0);
        } else
        {
            cb_dadosCadastrais_tipoPessoa.selectValue(modelInicial.get(Mdl_Col_afornecedor.ctipforncedor));
        }
        // UF is selected only when a non-empty value is stored; otherwise the combo keeps whatever
        // selection it already has.
        if (modelInicial.get(Mdl_Col_afornecedor.cuffornecedor) != null && !modelInicial.get(Mdl_Col_afornecedor.cuffornecedor).isEmpty())
        {
            cb_dadosCadastrais_uf.selectValue(modelInicial.get(Mdl_Col_afornecedor.cuffornecedor));
        }

        /* Aba de OBSERVAÇÕES */
        ta_observacoes_observacoes.setText(modelInicial.get(Mdl_Col_afornecedor.cobsfornecedor));

        /* Aba de AUDITORIA */
        tf_auditoria_dataCadastro.setValor(modelInicial.get(Mdl_Col_afornecedor.cdtcadfornecedor));
        tf_auditoria_horaCadastro.setValor(modelInicial.get(Mdl_Col_afornecedor.chocadfornecedor));
        tf_auditoria_operadorCadastro.setValor(modelInicial.get(Mdl_Col_afornecedor.copcadfornecedor));
        tf_auditoria_usuarioCadastro.setValor(modelInicial.get(Mdl_Col_afornecedor.cuscadfornecedor));

        // The update date is set only when a non-empty value is stored, so for a record never
        // updated that field stays as it was. The update time, operator and user are set in every
        // case.
        if (modelInicial.get(Mdl_Col_afornecedor.cdtatufornecedor) != null && !modelInicial.get(Mdl_Col_afornecedor.cdtatufornecedor).isEmpty())
        {
            tf_auditoria_dataAtualizacao.setValor(modelInicial.get(Mdl_Col_afornecedor.cdtatufornecedor));
        }
        tf_auditoria_horaAtualizacao.setValor(modelInicial.get(Mdl_Col_afornecedor.choatufornecedor));
        tf_auditoria_operadorAtualizacao.setValor(modelInicial.get(Mdl_Col_afornecedor.copatufornecedor));
        tf_auditoria_usuarioAtualizacao.setValor(modelInicial.get(Mdl_Col_afornecedor.cusatufornecedor));

        // Records the loaded CEP, so an unchanged CEP is neither looked up again by the CEP
        // handler nor verified again by verificarCampos.
        cepAnterior = tf_dadosCadastrais_cep.getValor();

        // Called directly so the visible document fields match the loaded person type before the
        // window opens.
        controlarCamposTipoPessoa();

        // Blocks until the window closes; any save made in between has already replaced
        // codRetorno.
        super.showAndWait();
        return codRetorno;
    }

    /**
     * Verifica se um fornecedor com CNPJ já existe, se existir, mostra uma
     * mensagem de confirmação para o usuário e pergunta se deseja prosseguir
     * com o cadastro.
     *
     * @return true caso o fornecedor já exista e o usuário não deseje prosseguir.
     * false caso contrário.
     */
    private boolean verificaFornecedorExiste()
    {
        // A blank CNPJ skips the search and returns false. This is always the case for FISICA once
        // getModelFinal has blanked the field.
        if (!tf_dadosCadastrais_cnpj.getValor().isEmpty())
        {
            Dao_Select dao = new Dao_Select(Mdl_Tables.afornecedor);
            // Ordered by code ascending and limited to one row, so the message names the
            // lowest-coded supplier with the same digits-only CNPJ, e.g. a field showing
            // 12.345.678/0001-90 is matched as 12345678000190.
            dao.addOrderBy(Mdl_Col_afornecedor.ccodfornecedor, Tipo_Ordem.ORDEM_ASC);
            dao.setLimit(1);
            dao.addWhere(null, Mdl_Col_afornecedor.ccgcfornecedor, Tipo_Operacao.IGUAL, Formata.somenteDigitos(tf_dadosCadastrais_cnpj.getValor()));
            if (modelInicial != null)
            {
                // When editing, the record itself is excluded by its code, so re-saving a supplier
                // under its unchanged CNPJ does not report itself as a duplicate, while other
                // suppliers sharing that CNPJ still are.
                dao.addWhere(Tipo_Condicao.AND, Mdl_Col_afornecedor.ccodfornecedor, Tipo_Operacao.DIFERENTE, modelInicial.getInteger(Mdl_Col_afornecedor.ccodfornecedor));
            }

            try
            {
                // Only the code and name columns are fetched, since those are the two the message
                // shows.
                List<Model> lista = dao.select(Mdl_Col_afornecedor.ccodfornecedor, Mdl_Col_afornecedor.cnomfornecedor);
                // No match, or any answer other than NAO, lets the save continue. Answering NAO
                // moves focus to the CNPJ field and returns true.
                if (lista.isEmpty() || MensagemConfirmacaoController.criar(getStage()).showAndWait("Fornecedor já cadastrado.\n"
                    + "Código: " + lista.get(0).get(Mdl_Col_afornecedor.ccodfornecedor) + "\n"
                    + "Nome: " + lista.get(0).get(Mdl_Col_afornecedor.cnomfornecedor) + "\n"
                    + "Deseja prosseguir?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.NAO)
                {
                    return false;
                }
                tf_dadosCadastrais_cnpj.requestFocus();
                return true;
            } catch (NoQueryException ex)
            {
                // A query error is shown, then treated as no duplicate, so the method returns
                // false and the save goes on.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        }
        return false;
    }

    /**
     * Busca as informações do CNPJ na internet e preenche os campos.
     */
    private void buscarCnpjWeb()
    {
        // Does nothing for a blank CNPJ or one that Validacao.CNPJ rejects; a valid one still
        // needs the user to confirm overwriting the fields.
        if (!tf_dadosCadastrais_cnpj.getValor().isEmpty()
            && Validacao.CNPJ.valida(tf_dadosCadastrais_cnpj.getValor()))
        {
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Tem certeza que deseja sobrescrever as informações?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM)
            {
                try
                {
                    // The service is queried with the digits-only CNPJ; the trade name goes into
                    // the name field and the registered name into razão social.
                    CnpjHttpWS.DadosCnpjWs dadosCnpjWs = CnpjHttpWS.getDadosCnpjHttp(Formata.somenteDigitos(tf_dadosCadastrais_cnpj.getValor()));
                    tf_dadosCadastrais_nome.setValor(dadosCnpjWs.getFantasia());
                    tf_dadosCadastrais_razaoSocial.setValor(dadosCnpjWs.getNome());
                    // The number is appended only when present, e.g. logradouro "Rua A" with
                    // number "100" gives "Rua A, 100", while an empty number leaves just "Rua A".
                    if (!dadosCnpjWs.getNumero().isEmpty())
                    {
                        tf_dadosCadastrais_endereco.setValor(dadosCnpjWs.getLogradouro() + ", " + dadosCnpjWs.getNumero());
                    } else
                    {
                        tf_dadosCadastrais_endereco.setValor(dadosCnpjWs.getLogradouro());
                    }
                    tf_dadosCadastrais_bairro.setValor(dadosCnpjWs.getBairro());
                    // The returned CEP is verified and, when it passes, remembered in cepAnterior
                    // so saving does not verify it again. This method itself sets neither the city
                    // nor the UF.
                    tf_dadosCadastrais_cep.setValor(dadosCnpjWs.getCep());
                    if (TabelaCEPController.verificaCep(tf_dadosCadastrais_cep))
                    {
                        cepAnterior = tf_dadosCadastrais_cep.getValor();
                    }
                    // The service's extra phones fill the two other-phone fields, and the third
                    // one goes into the fax field.
                    tf_dadosCadastrais_telefone.setValor(dadosCnpjWs.getTelefone());
                    tf_dadosCadastrais_outro1.setValor(dadosCnpjWs.getOutroFone1());
                    tf_dadosCadastrais_outro2.setValor(dadosCnpjWs.getOutroFone2());
                    tf_dadosCadastrais_fax.setValor(dadosCnpjWs.getOutroFone3());
                    tf_dadosCadastrais_email.setValor(dadosCnpjWs.getEmail());

                } catch (IOException ex)
                {
                    // Any IOException from the lookup is reported together with a hint to check
                    // the internet connection.
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Não foi possível encontrar as informações referentes ao CNPJ informado.\n"
                        + "Verifique sua conexão com a internet.\n", ex);
                }
            }
        }
    }
}
