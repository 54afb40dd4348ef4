/*
 * Runs a JavaFX form that creates or edits one carrier row in the atransportadora table.
 * showAndWaitRetorno loads the row for a positive code, or starts a blank Model otherwise. It
 * copies the columns into the fields, blocks until the window closes, and returns codRetorno,
 * which the save button sets from Cadastravel.handleSalvar. Saving goes through getModelFinal,
 * which runs verificarCampos and then builds a fresh Model from the fields, keeping only the
 * digits of masked numbers. The person-type combo switches between the CPF field and the CNPJ/IE
 * fields. cepAnterior remembers the last accepted CEP so that CEP lookups and checks run again
 * only after the CEP changes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaCEPController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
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
import br.com.meldevia.utilformatavalida.Valida;
import br.com.meldevia.utilformatavalida.Validacao;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class CadastroTransportadoraController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;

    @FXML
    private TextFieldValor<String> tf_nomeTransportadora;

    @FXML
    private ComboBoxValor<String, String> cb_tipoPessoa;

    @FXML
    private Label lb_cnpj;

    @FXML
    private TextFieldValor<String> tf_cnpj;

    @FXML
    private Label lb_cpf;

    @FXML
    private TextFieldValor<String> tf_cpf;

    @FXML
    private MaterialButton btn_buscarDadosCnpj;

    @FXML
    private Label lb_inscricaoEstadual;

    @FXML
    private TextFieldValor<String> tf_inscricaoEstadual;

    @FXML
    private TextFieldValor<String> tf_codigoAntt;

    @FXML
    private TextFieldValor<String> tf_endereco;

    @FXML
    private TextFieldValor<String> tf_bairro;

    @FXML
    private TextFieldValor<String> tf_cidade;

    @FXML
    private ComboBoxValor<String, String> cb_uf;

    @FXML
    private TextFieldValor<String> tf_cep;

    @FXML
    private MaterialButton btn_cep;

    @FXML
    private TextFieldValor<String> tf_telefone;

    @FXML
    private TextFieldValor<String> tf_fax;

    @FXML
    private TextFieldValor<String> tf_contato;

    @FXML
    private TextFieldValor<String> tf_email;

    @FXML
    private TextFieldValor<String> tf_placaVeiculo;

    @FXML
    private ComboBoxValor<String, String> cb_ufVeiculo;

    @FXML
    private TextFieldValor<String> tf_especieNormTransp;

    @FXML
    private TextFieldValor<String> tf_marcaNormTransp;

    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Row loaded when the form opens, or an empty Model for a new record. It is handed to
     * handleSalvar, and atualizarTipoPessoa reads its saved documents, so it must be set before
     * atualizarTipoPessoa runs.
     */
    private Model modelInicial;

    /**
     * Value returned by showAndWaitRetorno; it stays 0 unless the save handler assigns it.
     */
    private int codRetorno = 0;

    /**
     * CEP that last filled the address or passed verification; a CEP equal to it skips both the
     * lookup and the check at save.
     */
    private String cepAnterior;

    @Override
    public void init() {
        setTitulo("Cadastro de Transportadora");
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves, and the handler's result is kept in codRetorno so showAndWaitRetorno can
        // return it after the window closes; F12 or Escape cancels.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_atransportadora.ccodtransportadora, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        addButton(btn_buscarDadosCnpj, this::buscarDadosCnpj);
    }

    @Override
    protected void iniciarTextFields() {
        // The code is never typed; its value comes only from the argument of showAndWaitRetorno.
        tf_codigo.setDisable(true);
        tf_endereco.setValor("");
        tf_bairro.setValor("");
        tf_cidade.setValor("");
        tf_cep.setValor("");
        tf_telefone.setFormatacao(Formatacao.FONE);
        tf_fax.setFormatacao(Formatacao.FONE);
        tf_cep.setFormatacao(Formatacao.CEP);
        tf_cpf.setFormatacao(Formatacao.CPF);
        tf_cnpj.setFormatacao(Formatacao.CNPJ);
        // Runs the lookup only when the CEP differs from cepAnterior, and moves cepAnterior only
        // when completarCampos succeeds, so a failed lookup is retried on the next action while a
        // repeated good CEP does nothing.
        tf_cep.setAction(() -> {
            if (!tf_cep.getValor().equals(cepAnterior)) {
                if (TabelaCEPController.completarCampos(tf_cep, tf_cidade, tf_endereco, tf_bairro, cb_uf)) {
                    cepAnterior = tf_cep.getValor();
                }
            }
        });
        // Clears the previous mark first, then flags the CPF only when it is non-empty and fails
        // validation, so an empty CPF is accepted.
        tf_cpf.setAction(() -> {
            Efeito.validaCampo(tf_cpf, null);
            if (!tf_cpf.getValor().isEmpty() && !Validacao.CPF.valida(tf_cpf.getValor())) {
                Efeito.validaCampo(tf_cpf, TipoMensagem.INVALIDO.getMensagem());
            }
        });
        // Same rule as the CPF action: an empty CNPJ passes, and a filled one must validate.
        tf_cnpj.setAction(() -> {
            Efeito.validaCampo(tf_cnpj, null);
            if (!tf_cnpj.getValor().isEmpty() && !Validacao.CNPJ.valida(tf_cnpj.getValor())) {
                Efeito.validaCampo(tf_cnpj, TipoMensagem.INVALIDO.getMensagem());
            }
        });
    }

    @Override
    protected void iniciarComponentes() {
        cepAnterior = "";

        // The type combo starts on its first item, and changing it later calls atualizarTipoPessoa
        // to swap the document fields.
        cb_tipoPessoa.getItems().addAll(ItemComboboxTipoPessoa.values());
        cb_tipoPessoa.getSelectionModel().selectFirst();
        cb_tipoPessoa.setAction(this::atualizarTipoPessoa);

        cb_uf.getItems().addAll(ItemComboboxUF.values());
        cb_ufVeiculo.getItems().addAll(ItemComboboxUF.values());

        // Gives the CEP button the same change guard as the tf_cep action, so both paths share the
        // one cepAnterior.
        TipoHandle.CEP.setCustom(this, tf_cep, btn_cep, null, () -> {
            if (!tf_cep.getValor().equals(cepAnterior)) {
                if (TabelaCEPController.completarCampos(tf_cep, tf_cidade, tf_endereco, tf_bairro, cb_uf)) {
                    cepAnterior = tf_cep.getValor();
                }
            }
        });
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // Returns null when any check fails, leaving the error marks that verificarCampos set on
        // the fields.
        if (!verificarCampos()) {
            return null;
        }
        Model modelFinal = new Model(Mdl_Tables.atransportadora);
        // The code comes from the disabled field, so it equals the code passed to
        // showAndWaitRetorno, for example 0 for a new record.
        modelFinal.put((Mdl_Col) Mdl_Col_atransportadora.ccodtransportadora, (Object) tf_codigo.getValor());
        // The mask is stripped before storing; the CEP, phone and fax below are stored the same
        // way, e.g. "(11) 2345-6789" becomes "1123456789".
        modelFinal.put(Mdl_Col_atransportadora.ccnpjtransportadora, Formata.somenteDigitos(tf_cnpj.getValor()));
        modelFinal.put(Mdl_Col_atransportadora.cinstransportadora, tf_inscricaoEstadual.getValor());
        modelFinal.put(Mdl_Col_atransportadora.cnomtransportadora, tf_nomeTransportadora.getValor());
        modelFinal.put(Mdl_Col_atransportadora.cendtransportadora, tf_endereco.getValor());
        modelFinal.put(Mdl_Col_atransportadora.ccidtransportadora, tf_cidade.getValor());
        // Stores the selected item's inner value, or "" when no UF is chosen.
        modelFinal.put(Mdl_Col_atransportadora.cuftransportadora, cb_uf.getValue() == null ? "" : (String) ((ItemCombobox) cb_uf.getValue()).getValue());
        modelFinal.put(Mdl_Col_atransportadora.cceptransportadora, Formata.somenteDigitos(tf_cep.getValor()));
        modelFinal.put(Mdl_Col_atransportadora.cbaitransportadora, tf_bairro.getValor());
        modelFinal.put(Mdl_Col_atransportadora.cfontransportadora, Formata.somenteDigitos(tf_telefone.getValor()));
        modelFinal.put(Mdl_Col_atransportadora.cfaxtransportadora, Formata.somenteDigitos(tf_fax.getValor()));
        modelFinal.put(Mdl_Col_atransportadora.cematransportador, tf_email.getValor());
        modelFinal.put(Mdl_Col_atransportadora.ccontransportadora, tf_contato.getValor());
        modelFinal.put(Mdl_Col_atransportadora.cplatransportadora, tf_placaVeiculo.getValor());
        // Type "J" is stored as "0" and any other type as "1"; showAndWaitRetorno maps these back
        // when loading.
        modelFinal.put(Mdl_Col_atransportadora.ctiptransportadora,
                cb_tipoPessoa.getSelectedValue().equals("J") ? "0" : "1");
        modelFinal.put(Mdl_Col_atransportadora.ccpftransportadora, Formata.somenteDigitos(tf_cpf.getValor()));
        modelFinal.put(Mdl_Col_atransportadora.cesptransportadora, tf_especieNormTransp.getValor());
        modelFinal.put(Mdl_Col_atransportadora.cmarcatransportadora, tf_marcaNormTransp.getValor());
        modelFinal.put(Mdl_Col_atransportadora.s_atr1_codigo_antt, tf_codigoAntt.getValor());
        // Stores the vehicle combo's value as returned by getValue, or "" when nothing is
        // selected.
        modelFinal.put((Mdl_Col) Mdl_Col_atransportadora.s_atr1_uf_veiculo, cb_ufVeiculo.getValue() == null ? "" : (Object) cb_ufVeiculo.getValue());

        return modelFinal;
    }

    /**
     * Runs every check without stopping at the first failure, so all bad fields are marked at
     * once. Each check clears its old mark before testing, and the result is false if any check
     * failed.
     */
    private boolean verificarCampos() {
        boolean valido = true;
        // The name is the only field that must be filled; the others are checked only when they
        // have a value.
        if (tf_nomeTransportadora.getValor().isEmpty()) {
            valido = false;
            Efeito.validaCampo(tf_nomeTransportadora, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_nomeTransportadora, null);
        }
        Efeito.validaCampo(tf_cpf, null);

        if (!tf_cpf.getValor().isEmpty() && !Validacao.CPF.valida(tf_cpf.getValor())) {
            valido = false;
            Efeito.validaCampo(tf_cpf, TipoMensagem.INVALIDO.getMensagem());
        }
        Efeito.validaCampo(tf_cnpj, null);
        if (!tf_cnpj.getValor().isEmpty() && !Validacao.CNPJ.valida(tf_cnpj.getValor())) {
            valido = false;
            Efeito.validaCampo(tf_cnpj, TipoMensagem.INVALIDO.getMensagem());
        }
        Efeito.validaCampo(tf_inscricaoEstadual, null);
        // Sem UF selecionada a IE não pode ser validada
        if (!tf_inscricaoEstadual.getValor().isEmpty()
                && (cb_uf.getValue() == null
                || !Valida.validaIE(tf_inscricaoEstadual.getValor(), (String) ((ItemCombobox) cb_uf.getValue()).getValue()))) {
            valido = false;
            Efeito.validaCampo(tf_inscricaoEstadual, "Inscrição Estadual Inválida.\nVerifique a UF e se a IE esta correta!");
        }
        // The CEP is verified only when it differs from cepAnterior, so a CEP loaded with the
        // record or already filled by a lookup is not checked again.
        if (!tf_cep.getValor().equals(cepAnterior)) {
            if (!TabelaCEPController.verificaCep(tf_cep)) {
                valido = false;
            }
        }
        return valido;
    }

    @Override
    @Deprecated
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    /**
     * Loads the row for a positive codigo and shows the query error and returns early when the
     * load fails. It then copies each column into its field, applies the person type, records the
     * loaded CEP, and blocks until the window closes. It returns codRetorno, which is 0 unless a
     * save assigned it.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code edits an existing row; zero or a negative code opens a blank record.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.atransportadora);
            ds.addWhere(null, Mdl_Col_atransportadora.ccodtransportadora, Tipo_Operacao.IGUAL, codigo);
            try {
                // A missing row or a query error shows the error and leaves the form closed.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }
        // The field takes the argument as given, so a new record keeps the code passed in.
        tf_codigo.setValor(codigo);
        tf_cnpj.setValor(modelInicial.get(Mdl_Col_atransportadora.ccnpjtransportadora));
        tf_inscricaoEstadual.setValor(modelInicial.get(Mdl_Col_atransportadora.cinstransportadora));
        tf_nomeTransportadora.setValor(modelInicial.get(Mdl_Col_atransportadora.cnomtransportadora));
        tf_endereco.setValor(modelInicial.get(Mdl_Col_atransportadora.cendtransportadora));
        tf_cidade.setValor(modelInicial.get(Mdl_Col_atransportadora.ccidtransportadora));
        // A blank stored UF leaves the combo without a selection instead of selecting an empty
        // value.
        if (!modelInicial.get(Mdl_Col_atransportadora.cuftransportadora).trim().isEmpty()) {
            cb_uf.selectValue(modelInicial.get(Mdl_Col_atransportadora.cuftransportadora));
        }
        tf_cep.setValor(modelInicial.get(Mdl_Col_atransportadora.cceptransportadora));
        tf_bairro.setValor(modelInicial.get(Mdl_Col_atransportadora.cbaitransportadora));
        tf_telefone.setValor(modelInicial.get(Mdl_Col_atransportadora.cfontransportadora));
        tf_fax.setValor(modelInicial.get(Mdl_Col_atransportadora.cfaxtransportadora));
        tf_email.setValor(modelInicial.get(Mdl_Col_atransportadora.cematransportador));
        tf_contato.setValor(modelInicial.get(Mdl_Col_atransportadora.ccontransportadora));
        tf_placaVeiculo.setValor(modelInicial.get(Mdl_Col_atransportadora.cplatransportadora));
        // "0" selects J and "1" selects F; any other stored value keeps the combo on its first
        // item.
        if (modelInicial.get(Mdl_Col_atransportadora.ctiptransportadora).equals("0")) {
            cb_tipoPessoa.selectValue("J");
        } else if (modelInicial.get(Mdl_Col_atransportadora.ctiptransportadora).equals("1")) {
            cb_tipoPessoa.selectValue("F");
        }
        tf_cpf.setValor(modelInicial.get(Mdl_Col_atransportadora.ccpftransportadora));
        tf_especieNormTransp.setValor(modelInicial.get(Mdl_Col_atransportadora.cesptransportadora));
        tf_marcaNormTransp.setValor(modelInicial.get(Mdl_Col_atransportadora.cmarcatransportadora));
        tf_codigoAntt.setValor(modelInicial.get(Mdl_Col_atransportadora.s_atr1_codigo_antt));
        if (!modelInicial.get(Mdl_Col_atransportadora.s_atr1_uf_veiculo).isEmpty()) {
            cb_ufVeiculo.selectValue(modelInicial.get(Mdl_Col_atransportadora.s_atr1_uf_veiculo));
        }

        // Called after the fields are filled, so the document fields of the type not in use are
        // hidden and cleared.
        atualizarTipoPessoa();
        // Must follow tf_cep.setValor; it makes the loaded CEP count as already accepted, so
        // saving an unchanged record does not verify the CEP again.
        cepAnterior = tf_cep.getValor();
        // Blocks here until the window closes; codRetorno then holds whatever the save handler
        // stored.
        super.showAndWait();
        return codRetorno;
    }

    /**
     * Shows only the document fields of the selected type and clears the hidden ones with their
     * marks. Because verificarCampos checks only non-empty values, a hidden invalid value cannot
     * block a save, and getModelFinal writes empty values for it.
     */
    private void atualizarTipoPessoa() {
        if (cb_tipoPessoa.getSelectedValue().equals("J")) {
            lb_cpf.setVisible(false);
            tf_cpf.setVisible(false);
            lb_cnpj.setVisible(true);
            tf_cnpj.setVisible(true);
            lb_inscricaoEstadual.setVisible(true);
            tf_inscricaoEstadual.setVisible(true);
            btn_buscarDadosCnpj.setVisible(true);
            tf_cpf.clear();
            Efeito.validaCampo(tf_cpf, null);
            // For a saved record (code not 0), switching back to J restores the stored CNPJ and
            // IE, so toggling the type does not lose them; a new record keeps them empty.
            if (modelInicial.getInteger(Mdl_Col_atransportadora.ccodtransportadora) != 0) {
                tf_cnpj.setValor(modelInicial.get(Mdl_Col_atransportadora.ccnpjtransportadora));
                tf_inscricaoEstadual.setValor(modelInicial.get(Mdl_Col_atransportadora.cinstransportadora));
            }
        } else {
            lb_cpf.setVisible(true);
            tf_cpf.setVisible(true);
            lb_cnpj.setVisible(false);
            tf_cnpj.setVisible(false);
            lb_inscricaoEstadual.setVisible(false);
            tf_inscricaoEstadual.setVisible(false);
            btn_buscarDadosCnpj.setVisible(false);
            // Clears CNPJ and IE together with their marks so nothing hidden is saved or flagged.
            tf_cnpj.clear();
            tf_inscricaoEstadual.clear();
            Efeito.validaCampo(tf_cnpj, null);
            Efeito.validaCampo(tf_inscricaoEstadual, null);
            // For a saved record, switching back to F restores the stored CPF.
            if (modelInicial.getInteger(Mdl_Col_atransportadora.ccodtransportadora) != 0) {
                tf_cpf.setValor(modelInicial.get(Mdl_Col_atransportadora.ccpftransportadora));
            }
        }
    }

    /**
     * Acts only when the CNPJ is filled and valid, and otherwise returns without a message. Any
     * answer other than SIM in the confirmation leaves every field untouched.
     */
    private void buscarDadosCnpj() {
        if (!tf_cnpj.getValor().isEmpty() && Validacao.CNPJ.valida(tf_cnpj.getValor())) {
            if (MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Tem certeza que deseja sobrescrever as informações?",
                            TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
                return;
            }
            try {
                // Sends only the CNPJ digits to the web service.
                CnpjHttpWS.DadosCnpjWs dadosCnpjWs = CnpjHttpWS.getDadosCnpjHttp(Formata.somenteDigitos(tf_cnpj.getValor()));
                // The trade name is used first, and the legal name is used only when the trade
                // name comes back empty.
                tf_nomeTransportadora.setValor(dadosCnpjWs.getFantasia());
                if (tf_nomeTransportadora.getValor().isEmpty()) {
                    tf_nomeTransportadora.setValor(dadosCnpjWs.getNome());
                }
                tf_endereco.setValor(dadosCnpjWs.getLogradouro());
                tf_bairro.setValor(dadosCnpjWs.getBairro());
                tf_cep.setValor(dadosCnpjWs.getCep());
                // cepAnterior moves only when the returned CEP passes verificaCep, so a bad CEP
                // from the service is still checked at save.
                if (TabelaCEPController.verificaCep(tf_cep)) {
                    cepAnterior = tf_cep.getValor();
                }
                tf_telefone.setValor(dadosCnpjWs.getTelefone());
                tf_fax.setValor(dadosCnpjWs.getOutroFone1());
                tf_email.setValor(dadosCnpjWs.getEmail());
            } catch (IOException ex) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Não foi possível encontrar as informações referentes ao CNPJ informado.\n"
                                + "Verifique sua conexão com a internet.\n", ex);
            }
        }
    }

}
