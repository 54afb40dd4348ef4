/*
 * A JavaFX dialog that registers a new customer with a reduced set of fields, either as an
 * individual (CPF and RG) or as a company (CNPJ, state registration and corporate name).
 * showAndWaitRetorno preloads CEP, city and UF from the current company's record, applies the
 * visibility for the selected person type, shows the window modally and returns codigoInserido,
 * which starts at 0 and is set only by a successful insert. Changing the person-type combo re-runs
 * controlaCampos, and field actions give immediate validation marks. handleSalvar repeats all
 * checks, applies the global configuration rules, checks for duplicate CPF or CNPJ and inserts the
 * row. The CEP handlers, buscaCep and handleSalvar share cepAnterior, so a CEP that was already
 * resolved is not looked up again.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_tcep;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Funcao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.OmmegaUtil;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaCEPController;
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
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import br.com.meldevia.utilformatavalida.Valida;
import br.com.meldevia.utilformatavalida.Validacao;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class CadastroClienteSimplificadoController extends Controller {

    // COMPONENTES
    @FXML
    private ComboBoxValor<String, String> cb_cpessoa;
    @FXML
    private TextFieldValor<String> tf_ccpf;
    @FXML
    private TextFieldValor<String> tf_ccnpj;
    @FXML
    private MaterialButton btn_buscarCnpjWeb;
    @FXML
    private TextFieldValor<String> tf_cdocumento;
    @FXML
    private TextFieldValor<String> tf_cinsest;
    @FXML
    private TextFieldValor<String> tf_cnomecliente;
    @FXML
    private TextFieldValor<String> tf_denominacao_social;
    @FXML
    private TextFieldValor<String> tf_cceptabcliente;
    @FXML
    private MaterialButton btn_cep;
    @FXML
    private TextFieldValor<String> tf_cbairro;
    @FXML
    private TextFieldValor<String> tf_cfoneresidencial;
    @FXML
    private TextFieldValor<String> tf_cendereco;
    @FXML
    private TextFieldValor<Integer> tf_i_acl_endereco_numero;
    @FXML
    private TextFieldValor<String> tf_cproximidade;
    @FXML
    private Label label_rg;
    @FXML
    private Label label_ie;
    @FXML
    private Label label_cpf_cnpj;
    @FXML
    private TextFieldValor<String> tf_ccidade;
    @FXML
    private ComboBoxValor<String, String> cb_cuf;
    @FXML
    private Label label_mae_denominacao;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Last CEP whose lookup succeeded. It is compared with the current CEP text to decide whether
     * a new lookup is needed, and it is set to null after a failed lookup in the custom CEP
     * handler, so the next comparison always differs.
     */
    private String cepAnterior;
    /**
     * Key returned by Dao_Insert on a successful save. If the window closes without saving, it
     * keeps its default 0, which is what showAndWaitRetorno then returns.
     */
    private int codigoInserido;

    @Override
    public void init() {
        setTitulo("Cadastro Cliente Simplificado");
    }

    /**
     * A positive codigo only shows a notice. The dialog then continues exactly as it does for a
     * new customer, and codigo is not used afterwards.
     */
    public int showAndWaitRetorno(int codigo) {
        if (codigo > 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("UPDATE NÃO IMPLEMENTADO! @@@@@@@@@@@@@@@@@@@");
        }

        Model tempresa;
        // Reads the CEP, city and UF of the company in Glo.COD_EMPR. Any failure falls back to an
        // empty Model, so the three fields get whatever an empty Model returns for those columns.
        try {
            tempresa = SelectFactory.createSelect(Mdl_Col_tempresa.ccodempresa, Globais.getInteger(Glo.COD_EMPR),
                    new Mdl_Col[]{Mdl_Col_tempresa.ccepempresa, Mdl_Col_tempresa.ccidempresa, Mdl_Col_tempresa.s_tem_uf});
        } catch (Exception ex) {
            tempresa = new Model();
        }

        tf_cceptabcliente.setValor(tempresa.get(Mdl_Col_tempresa.ccepempresa));
        tf_ccidade.setValor(tempresa.get(Mdl_Col_tempresa.ccidempresa));
        cb_cuf.selectValue(tempresa.get(Mdl_Col_tempresa.s_tem_uf));

        // Seeding cepAnterior with the company CEP marks it as already resolved. Confirming or
        // saving that CEP unchanged therefore triggers no table lookup.
        cepAnterior = tf_cceptabcliente.getValor();

        // Applies the layout for the currently selected person type before the window appears.
        controlaCampos();
        // Blocks until the window closes. That happens either through close() after a confirmed
        // cancel or through handleSalvar after a successful insert.
        super.showAndWait();
        return codigoInserido;
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_buscarCnpjWeb, () -> handleBuscarCnpjWeb());
        // F5 is bound as a keyboard shortcut for save, alongside the button.
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButtonSair(btn_cancelar);
    }

    @Override
    protected void iniciarComponentes() {
        cb_cpessoa.getItems().addAll(ItemComboboxTipoPessoa.values());
        // Individual is the default person type, so the dialog opens with the CPF layout.
        cb_cpessoa.selectKey(ItemComboboxTipoPessoa.FISICA);
        // Each change of person type re-runs controlaCampos to swap the visible fields. Values
        // typed into the now hidden fields are kept.
        cb_cpessoa.setAction(this::controlaCampos);

        cb_cuf.getItems().addAll(ItemComboboxUF.values());
        // The user cannot pick the UF directly. It is set from the company record, from CEP
        // lookups, or reset by buscaCep when a CEP is not found.
        cb_cuf.setDisable(true);

        TipoHandle.CEP.setCustom(this, tf_cceptabcliente, btn_cep, null, () -> {
            // This runs when a CEP is confirmed or comes back from the CEP search. It refills the
            // address fields only if the value differs from the last one found, so fields the user
            // already edited are not overwritten for the same CEP. A CEP not found blanks the city
            // and leaves no last one, so save looks it up again, as does any CEP typed after it.
            if (!tf_cceptabcliente.getValor().equals(cepAnterior)) {
                cepAnterior = TabelaCEPController.completarCampos(tf_cceptabcliente, tf_ccidade, tf_cendereco, tf_cbairro, cb_cuf)
                        ? tf_cceptabcliente.getValor() : null;
            }

        });    
    }

    @Override
    protected void iniciarTextFields() {
        // Input masks for CPF, CNPJ, phone and CEP. The proximity note is limited to 50
        // characters.
        tf_ccpf.setFormatacao(Formatacao.CPF);
        tf_ccnpj.setFormatacao(Formatacao.CNPJ);
        tf_cfoneresidencial.setFormatacao(Formatacao.FONE);
        tf_cceptabcliente.setFormatacao(Formatacao.CEP);
        tf_cproximidade.setFormatacao(Formatacao.LIMITE_TEXTO, 50);

        // Field actions only give feedback: passing null to Efeito.validaCampo clears the mark,
        // and a message sets it. None of them blocks saving, because handleSalvar runs its own
        // checks again.
        tf_ccpf.setAction(() -> {
            if (Validacao.CPF.valida(tf_ccpf.getValor())) {
                Efeito.validaCampo(tf_ccpf, null);
            } else {
                Efeito.validaCampo(tf_ccpf, "CPF Inválido.");
            }
        });

        tf_ccnpj.setAction(() -> {
            if (Validacao.CNPJ.valida(tf_ccnpj.getValor())) {
                Efeito.validaCampo(tf_ccnpj, null);
            } else {
                Efeito.validaCampo(tf_ccnpj, "CNPJ Inválido.");
            }
        });

        tf_cinsest.setAction(() -> {
            // An empty state registration is accepted. A filled one is checked against the
            // selected UF, so a later UF change from a CEP lookup can make it fail when save
            // checks it again.
            if (!tf_cinsest.getValor().isEmpty() && !Valida.validaIE(tf_cinsest.getValor(), cb_cuf.getSelectedValue())) {
                Efeito.validaCampo(tf_cinsest, "Inscrição Estadual Inválida.");
            } else {
                Efeito.validaCampo(tf_cinsest, null);
            }
        });

        // These required text fields only clear their mark once filled. They never set one here;
        // the required message comes from handleSalvar.
        tf_cnomecliente.setAction(() -> {
            if (!tf_cnomecliente.getValor().isEmpty()) {
                Efeito.validaCampo(tf_cnomecliente, null);
            }
        });

        tf_denominacao_social.setAction(() -> {
            if (!tf_denominacao_social.getValor().isEmpty()) {
                Efeito.validaCampo(tf_denominacao_social, null);
            }
        });

        tf_cendereco.setAction(() -> {
            if (!tf_cendereco.getValor().isEmpty()) {
                Efeito.validaCampo(tf_cendereco, null);
            }
        });

        tf_cbairro.setAction(() -> {
            if (!tf_cbairro.getValor().isEmpty()) {
                Efeito.validaCampo(tf_cbairro, null);
            }
        });

        tf_cceptabcliente.setAction(() -> {
            if (!tf_cceptabcliente.getValor().isEmpty()) {
                Efeito.validaCampo(tf_cceptabcliente, null);
            }

            // Looks up the CEP only when it differs from the last resolved one, and records it
            // only on success. After a failure, cepAnterior keeps the old value, so handleSalvar
            // looks this CEP up again. An empty CEP makes buscaCep return true, so cepAnterior
            // becomes the empty string and the required check is left to save.
            if (!tf_cceptabcliente.getValor().equals(cepAnterior)) {
                if (buscaCep()) {
                    Efeito.validaCampo(tf_cceptabcliente, null);
                    cepAnterior = tf_cceptabcliente.getValor();
                }
            }
        });

        // Every text field gets an explicit empty value, and the number field gets 0, before any
        // action or save reads them.
        tf_ccpf.setValor("");
        tf_ccnpj.setValor("");
        tf_cdocumento.setValor("");
        tf_cinsest.setValor("");
        tf_cnomecliente.setValor("");
        tf_denominacao_social.setValor("");
        tf_cceptabcliente.setValor("");
        tf_cbairro.setValor("");
        tf_cfoneresidencial.setValor("");
        tf_cendereco.setValor("");
        tf_i_acl_endereco_numero.setValor(0);
        tf_cproximidade.setValor("");
        tf_ccidade.setValor("");
        // The city cannot be edited. It is filled by the company defaults or a CEP lookup, and
        // cleared when a CEP is not found.
        tf_ccidade.setDisable(true);
    }

    /**
     * Runs every check without stopping at the first failure, so all invalid fields are marked
     * together, and isValido collects the result. Duplicate checks run only if all field checks
     * pass, and the record is built and inserted only after that. Several failing checks call
     * requestFocus, so focus ends on the last one that did.
     */
    private void handleSalvar() {
        boolean isValido = true;

        if (tf_cnomecliente.getValor().isEmpty()) {
            isValido = false;
            tf_cnomecliente.requestFocus();
            Efeito.validaCampo(tf_cnomecliente, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_cnomecliente, null);
        }

        if (cb_cpessoa.getSelectedValue() == null) {
            isValido = false;
            cb_cpessoa.requestFocus();
            Efeito.validaCampo(cb_cpessoa, "Tipo Pessoa inválido.");
        } else {
            Efeito.validaCampo(cb_cpessoa, null);
        }

        if (cb_cuf.getSelectedValue() == null) {
            isValido = false;
            cb_cuf.requestFocus();
            Efeito.validaCampo(cb_cuf, "UF inválida.");
        } else {
            Efeito.validaCampo(cb_cuf, null);
        }

        if (tf_cceptabcliente.getValor().isEmpty()) {
            isValido = false;
            Efeito.validaCampo(tf_cceptabcliente, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_cceptabcliente, null);
        }

        // The company branch requires the corporate name and a valid CNPJ, and the individual
        // branch requires a valid CPF. Only the document of the chosen type is checked here; the
        // other one is blanked when the record is built.
        if (cb_cpessoa.getSelectedValue().equals("J")) {
            if (tf_denominacao_social.getValor().isEmpty()) {
                isValido = false;
                Efeito.validaCampo(tf_denominacao_social, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_denominacao_social, null);
            }

            if (Validacao.CNPJ.valida(tf_ccnpj.getValor())) {
                Efeito.validaCampo(tf_ccnpj, null);
            } else {
                isValido = false;
                Efeito.validaCampo(tf_ccnpj, "CNPJ Inválido.");
            }
        } else {
            // Clearing the CPF mark first means a failing check below sets it again, while a valid
            // CPF leaves it clear.
            Efeito.validaCampo(tf_ccpf, null);
            if (tf_ccpf.getValor().isEmpty()) {
                isValido = false;
                Efeito.validaCampo(tf_ccpf, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                if (!Validacao.CPF.valida(tf_ccpf.getValor())) {
                    isValido = false;
                    Efeito.validaCampo(tf_ccpf, "CPF Inválido.");
                }
            }
        }

        // The state registration is trimmed before it is validated against the selected UF.
        if (!tf_cinsest.getValor().isEmpty() && !Valida.validaIE(tf_cinsest.getValor().trim(), cb_cuf.getSelectedValue())) {
            isValido = false;
            Efeito.validaCampo(tf_cinsest, "Inscrição Estadual Inválida.");
        } else {
            Efeito.validaCampo(tf_cinsest, null);
        }

        // CEP ALTERADO SEM TER SIDO BUSCADO
        if (!tf_cceptabcliente.getValor().equals(cepAnterior) && !buscaCep()) {
            isValido = false;
        }

        // Validação especializada caso a propriedade esteja habilitada
        if (Globais.getInteger(Glo.exige_endereco) == 1) {
            // With Glo.exige_endereco equal to 1, address, district and CEP are all mandatory.
            if (tf_cendereco.getValor().isEmpty()) {
                isValido = false;
                Efeito.validaCampo(tf_cendereco, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_cendereco, null);
            }

            if (tf_cbairro.getValor().isEmpty()) {
                isValido = false;
                Efeito.validaCampo(tf_cbairro, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_cbairro, null);
            }

            if (tf_cceptabcliente.getValor().isEmpty()) {
                isValido = false;
                Efeito.validaCampo(tf_cceptabcliente, TipoMensagem.OBRIGATORIO.getMensagem());
            } else {
                Efeito.validaCampo(tf_cceptabcliente, null);
            }
        }

        // Verifica se a propriedade exige nome composto
        if (Globais.getInteger(Glo.exige_nome_composto) == 1) {
            // With this option on, the name needs at least 4 characters and a space. For example,
            // "ANA" fails on both counts, while "JO SE" (length 5, has a space) passes.
            if (tf_cnomecliente.getValor().length() < 4 || !tf_cnomecliente.getValor().contains(" ")) {
                isValido = false;
                Efeito.validaCampo(tf_cnomecliente, "Deve ser preenchido o nome completo do cliente.");
            } else {
                Efeito.validaCampo(tf_cnomecliente, null);
            }
        }

        // Verifica se a propriedade exige telefone do cliente
        if (Globais.getInteger(Glo.exige_telefone) == 1) {
            // A missing phone is reported in a dialog rather than as a field mark.
            if (tf_cfoneresidencial.getValor().isEmpty()) {
                isValido = false;
                MensagemConfirmacaoController.criar(getStage()).showAndWait("O telefone do cliente deve ser preenchido.");
            }
        }

        // Duplicate lookups run only once every field check has passed, so their dialogs never
        // appear over a form that still has other errors.
        if (isValido) {
            if (cb_cpessoa.getSelectedValue().equals("F")) {
                if (!tf_ccpf.getValor().isEmpty()) {
                    // proibe_cpf_dupli works like this: 1 blocks a duplicate, 2 asks the user and
                    // continues only on SIM, and any other value skips the query.
                    int parametroDupli = Globais.getInteger(Glo.proibe_cpf_dupli);

                    // Verifica se um mesmo CPF pode ser cadastrado mais vezes
                    if (parametroDupli == 1 || parametroDupli == 2) {
                        Dao_Select select = new Dao_Select(Mdl_Tables.aclientes);
                        select.addWhere(Tipo_Condicao.AND, Mdl_Col_aclientes.ccpf, Tipo_Operacao.IGUAL, tf_ccpf.getValor());

                        try {
                            List<Model> lista = select.select(new Mdl_Col[]{Mdl_Col_aclientes.ccodigo, Mdl_Col_aclientes.cnomecliente});

                            if (!lista.isEmpty()) {
                                // Only the first matching row is shown, with its code and name,
                                // even if several customers share the CPF.
                                String mensagemAviso = "O CPF " + tf_ccpf.getText() + " já está cadastrado.\n"
                                        + "Código: " + lista.get(0).get(Mdl_Col_aclientes.ccodigo) + "\n"
                                        + "Nome:" + lista.get(0).get(Mdl_Col_aclientes.cnomecliente);

                                if (parametroDupli == 1) {
                                    MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagemAviso);
                                    tf_ccpf.requestFocus();
                                    isValido = false;

                                } else if (parametroDupli == 2) {
                                    if (MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagemAviso + "\nDeseja cadastrar mesmo assim?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
                                        tf_ccpf.requestFocus();
                                        isValido = false;
                                    }
                                }
                            }
                        } catch (NoQueryException ex) {
                            // A query failure is reported but leaves isValido unchanged, so the
                            // insert still goes ahead without the duplicate check.
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                        }
                    }
                }
            } else {
                // Same rule as for CPF, driven by proibe_cnpj_dupli. Here the CNPJ is trimmed
                // before the query.
                int parametroDupli = Globais.getInteger(Glo.proibe_cnpj_dupli);

                // Verifica se um mesmo CNPJ pode ser cadastrado mais vezes
                if (parametroDupli == 1 || parametroDupli == 2) {
                    Dao_Select select = new Dao_Select(Mdl_Tables.aclientes);
                    select.addWhere(Tipo_Condicao.AND, Mdl_Col_aclientes.ccnpj, Tipo_Operacao.IGUAL, tf_ccnpj.getValor().trim());

                    try {
                        List<Model> lista = select.select(new Mdl_Col[]{Mdl_Col_aclientes.ccodigo, Mdl_Col_aclientes.cnomecliente});

                        if (!lista.isEmpty()) {
                            String mensagemAviso = "O CNPJ " + tf_ccnpj.getText() + " já está cadastrado.\n"
                                    + "Código: " + lista.get(0).get(Mdl_Col_aclientes.ccodigo) + "\n"
                                    + "Nome:" + lista.get(0).get(Mdl_Col_aclientes.cnomecliente);

                            if (parametroDupli == 1) {
                                isValido = false;
                                tf_ccnpj.requestFocus();
                                MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagemAviso);

                            } else if (parametroDupli == 2) {
                                if (MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagemAviso + "\nDeseja cadastrar mesmo assim?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
                                    isValido = false;
                                    tf_ccnpj.requestFocus();
                                }
                            }
                        }
                    } catch (NoQueryException ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                    }
                }
            }
        }

        if (isValido) {
            Model clienteSalvar = new Model(Mdl_Tables.aclientes);

            // Blanks the hidden document of the other person type in the form, and stores fixed
            // sex and marital-status codes: J and J for companies, M and O for individuals.
            if (cb_cpessoa.getSelectedValue().equals("J")) {
                // PESSOA JURIDICA
                tf_ccpf.setValor("");
                tf_cdocumento.setValor("");
                clienteSalvar.put(Mdl_Col_aclientes.csexo, "J");
                clienteSalvar.put(Mdl_Col_aclientes.cestadocivil, "J");
            } else {
                // PESSOA FISICA
                tf_denominacao_social.setValor("");
                tf_ccnpj.setValor(""); 
                clienteSalvar.put(Mdl_Col_aclientes.cestadocivil, "O");
                clienteSalvar.put(Mdl_Col_aclientes.csexo, "M");
            }

            // ccodigo is sent as 0. The insert below is told that ccodigo is the primary key, and
            // the key it returns becomes codigoInserido.
            clienteSalvar.put(Mdl_Col_aclientes.ccodigo, 0);
            clienteSalvar.put(Mdl_Col_aclientes.cnomecliente, tf_cnomecliente.getValor());
            clienteSalvar.put(Mdl_Col_aclientes.cpessoa, cb_cpessoa.getSelectedValue());
            clienteSalvar.put(Mdl_Col_aclientes.i_acl_situacao_cliente, 1);
            clienteSalvar.put(Mdl_Col_aclientes.empresa_cadastro, Globais.getInteger(Glo.COD_EMPR));
            clienteSalvar.put(Mdl_Col_aclientes.cdocumento, tf_cdocumento.getValor());
            clienteSalvar.put(Mdl_Col_aclientes.cinsest, tf_cinsest.getValor());
            // Only the document of the chosen type is stored. The columns for the other type get
            // empty strings.
            if (cb_cpessoa.getSelectedValue().equals("F")) {
                clienteSalvar.put(Mdl_Col_aclientes.ccpf, tf_ccpf.getValor());
                clienteSalvar.put(Mdl_Col_aclientes.ccnpj, "");
                clienteSalvar.put(Mdl_Col_aclientes.s_acl_denominacao_social, "");
            } else {
                clienteSalvar.put(Mdl_Col_aclientes.ccpf, "");
                clienteSalvar.put(Mdl_Col_aclientes.ccnpj, tf_ccnpj.getValor());
                clienteSalvar.put(Mdl_Col_aclientes.s_acl_denominacao_social, tf_denominacao_social.getValor());
            }

            // The street type and district type are always stored as RUA and BAIRRO. A blank
            // address or district is stored as NÃO INFORMADO.
            clienteSalvar.put(Mdl_Col_aclientes.s_acl_tipo_logradouro, "RUA");

            clienteSalvar.put(Mdl_Col_aclientes.cendereco, tf_cendereco.getValor().isBlank() ? "NÃO INFORMADO" : tf_cendereco.getValor());
            clienteSalvar.put(Mdl_Col_aclientes.i_acl_endereco_numero, tf_i_acl_endereco_numero.getValor());
            clienteSalvar.put(Mdl_Col_aclientes.cproximidade, tf_cproximidade.getValor());

            clienteSalvar.put(Mdl_Col_aclientes.s_acl_tipo_bairro, "BAIRRO");
            clienteSalvar.put(Mdl_Col_aclientes.cbairro, tf_cbairro.getValor().isBlank() ? "NÃO INFORMADO" : tf_cbairro.getValor());

            // The same CEP value goes into both CEP columns.
            clienteSalvar.put(Mdl_Col_aclientes.ccep, tf_cceptabcliente.getValor());
            clienteSalvar.put(Mdl_Col_aclientes.cceptabcliente, tf_cceptabcliente.getValor());
            clienteSalvar.put(Mdl_Col_aclientes.ccidade, tf_ccidade.getValor());
            clienteSalvar.put(Mdl_Col_aclientes.cuf, cb_cuf.getSelectedValue());
            clienteSalvar.put(Mdl_Col_aclientes.cestadonatural, "");
            clienteSalvar.put(Mdl_Col_aclientes.canicliente, "");
            // The phone is stored as digits only, without the mask.
            clienteSalvar.put(Mdl_Col_aclientes.cfoneresidencial, OmmegaUtil.somenteDigitos(tf_cfoneresidencial.getValor()));
            clienteSalvar.put(Mdl_Col_aclientes.i_acl_possui_internet, "0");
            clienteSalvar.put(Mdl_Col_aclientes.copacliente, 0);
            clienteSalvar.put(Mdl_Col_aclientes.cusacliente, "");
            clienteSalvar.put(Mdl_Col_aclientes.cusacliente, "");
            clienteSalvar.put(Mdl_Col_aclientes.cobsclientes, "");
            clienteSalvar.put(Mdl_Col_aclientes.i_acl_tab_preco, 0);
            clienteSalvar.put(Mdl_Col_aclientes.d_acl_admissao, "");
            clienteSalvar.put(Mdl_Col_aclientes.cempcliente, 1);

            try {
                // When getInteger reports 0 for this column, the next accounting code is computed
                // as the table MAX plus 1; for example, a MAX of 152 gives 153. A failed MAX query
                // is reported, and the insert continues without the column.
                if (clienteSalvar.getInteger(Mdl_Col_aclientes.ccodctbcliente) == 0) {
                    Dao_Select dao = new Dao_Select(Mdl_Tables.aclientes, Tipo_Funcao.MAX);
                    try {
                        clienteSalvar.put(Mdl_Col_aclientes.ccodctbcliente, Integer.parseInt(dao.selectFuncao(Mdl_Col_aclientes.ccodctbcliente).toString()) + 1);
                    } catch (NoQueryException ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                    }
                }
                clienteSalvar.put(Mdl_Col_aclientes.choccliente, Utilitarios.getHoraAtual());
                clienteSalvar.put(Mdl_Col_aclientes.cdtccliente, DataWrapper.getDataAtualToString());
                clienteSalvar.put(Mdl_Col_aclientes.copccliente, Globais.getInteger(Glo.OPERADOR));
                clienteSalvar.put(Mdl_Col_aclientes.cusccliente, Globais.getString(Glo.USUARIO));
                // This writes empresa_cadastro again, now with the string from Globais, replacing
                // the integer stored earlier.
                clienteSalvar.put(Mdl_Col_aclientes.empresa_cadastro, Globais.getString(Glo.COD_EMPR));
                clienteSalvar.put(Mdl_Col_aclientes.cestpagcliente, "");
                clienteSalvar.put(Mdl_Col_aclientes.cfonecelular, "");
                clienteSalvar.put(Mdl_Col_aclientes.cemail, "");
                
                Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.aclientes);
                dao_Insert.setPrimaryKey(Mdl_Col_aclientes.ccodigo);
                codigoInserido = dao_Insert.insert(clienteSalvar);

                // super.close bypasses this class's close override, so a successful save closes
                // the window without the cancel confirmation.
                super.close();
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
            }
        }
    }

    @Override
    public void close() {
        if (MensagemConfirmacaoController.criar(getStage())
                .showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    /**
     * An invalid CNPJ does nothing and shows no message. On success, the web service data
     * overwrites name, corporate name, address, number, district, CEP and phone; the trade name
     * goes into the customer name.
     */
    private void handleBuscarCnpjWeb() {
        if (Validacao.CNPJ.valida(tf_ccnpj.getValor())) {
            try {
                CnpjHttpWS.DadosCnpjWs dadosCnpjWs = CnpjHttpWS.getDadosCnpjHttp(tf_ccnpj.getValor());
                tf_cnomecliente.setValor(dadosCnpjWs.getFantasia());
                tf_denominacao_social.setValor(dadosCnpjWs.getNome());
                tf_cendereco.setValor(dadosCnpjWs.getLogradouro());
                // The number from the web service is parsed as an integer. A missing or non-numeric
                // value leaves the number as 0.
                try {
                    tf_i_acl_endereco_numero.setValor(Integer.parseInt(dadosCnpjWs.getNumero()));
                } catch (NumberFormatException ex) {
                    tf_i_acl_endereco_numero.setValor(0);
                }
                tf_cbairro.setValor(dadosCnpjWs.getBairro());
                tf_cceptabcliente.setValor(dadosCnpjWs.getCep());
                // Fills city and UF from the CEP table. Address and district were just set, so
                // they change only if the service returned them empty. The result is ignored and
                // cepAnterior is not updated, so save repeats the lookup unless the CEP equals the
                // last resolved one.
                buscaCep();
                tf_cfoneresidencial.setValor(dadosCnpjWs.getTelefone());
            } catch (IOException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Não foi possível encontrar as informações referentes ao CNPJ informado.\n"
                        + "Verifique sua conexão com a internet.", ex);
            }
        }
    }

    /**
     * Only "F" shows the individual layout; any other selected value shows the company layout.
     * label_mae_denominacao gets an empty text for individuals and the corporate name caption for
     * companies. No field values are cleared here.
     */
    private void controlaCampos() {
        // Se a pessoa for FISICA
        if (cb_cpessoa.getSelectedValue().equals("F")) {
            tf_ccpf.setVisible(true);
            tf_ccnpj.setVisible(false);

            label_cpf_cnpj.setText("CPF:");

            label_rg.setVisible(true);
            tf_cdocumento.setVisible(true);

            tf_denominacao_social.setVisible(false);
            btn_buscarCnpjWeb.setVisible(false);
            tf_cinsest.setVisible(false);
            label_mae_denominacao.setText("");
            label_ie.setVisible(false);
            // Se a pessoa for JURIDICA
        } else {
            tf_ccnpj.setVisible(true);
            tf_ccpf.setVisible(false);

            label_cpf_cnpj.setText("CNPJ:");
            label_mae_denominacao.setText("Denomin. Social:");
            label_rg.setVisible(false);
            tf_cdocumento.setVisible(false);

            tf_denominacao_social.setVisible(true);
            btn_buscarCnpjWeb.setVisible(true);
            tf_cinsest.setVisible(true);
            label_ie.setVisible(true);
        }
    }

    /**
     * Returns true when the CEP is empty or was found with a city code. Returns false when it is
     * not found, when its city code is 0, or when the query fails. Only the not-found and
     * city-code cases mark the field.
     */
    private boolean buscaCep() {
        if (!tf_cceptabcliente.getValor().isEmpty()) {
            Model tcep;
            try {
                tcep = SelectFactory.createSelect(Mdl_Col_tcep.ccodcep, tf_cceptabcliente.getValor(),
                        new Mdl_Col[]{Mdl_Col_tcep.ccidcep, Mdl_Col_tcep.cufcep, Mdl_Col_tcep.cbaicep,
                            Mdl_Col_tcep.s_tce_logradouro, Mdl_Col_tcep.i_tce_codigo_cidade});
            } catch (IndexOutOfBoundsException ex) {
                tcep = null;
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                return false;
            }

            if (tcep == null) {
                // For a CEP that is not found, the city is cleared and the UF is reset to SC
                // before the field is marked.
                tf_ccidade.setValor("");
                cb_cuf.selectKey(ItemComboboxUF.SC);
                Efeito.validaCampo(tf_cceptabcliente, "CEP Inexistente");
                return false;
            } else {
                // A CEP row whose city code is 0 is rejected, and city, UF and address are left as
                // they were.
                if (tcep.getInteger(Mdl_Col_tcep.i_tce_codigo_cidade) == 0) {
                    Efeito.validaCampo(tf_cceptabcliente, "Código da cidade não preechido para o cep");
                    return false;
                } else {
                    // The city always follows the CEP, and the UF changes only when the row has
                    // one. District and address fill only empty fields, so values the user typed
                    // are kept.
                    tf_ccidade.setValor(tcep.get(Mdl_Col_tcep.ccidcep));
                    if (!tcep.get(Mdl_Col_tcep.cufcep).isEmpty()) {
                        cb_cuf.selectValue(tcep.get(Mdl_Col_tcep.cufcep));
                    }

                    if (tf_cbairro.getValor().isEmpty()) {
                        tf_cbairro.setValor(tcep.get(Mdl_Col_tcep.cbaicep));
                    }

                    if (tf_cendereco.getValor().isEmpty()) {
                        tf_cendereco.setValor(tcep.get(Mdl_Col_tcep.s_tce_logradouro));
                    }
                    return true;
                }

            }
        }
        // An empty CEP counts as success here, leaving the required check to handleSalvar.
        return true;
    }
}
