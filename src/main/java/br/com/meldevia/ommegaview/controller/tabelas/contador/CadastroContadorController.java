/*
 * Edits one accountant record of the tcontador table in a modal form. The form has CPF, CNPJ, CEP
 * and phone masks, an address lookup driven by the CEP, and read-only audit fields for creation
 * and the last change. showAndWaitRetorno loads the row for a positive code, or starts an empty
 * tcontador model, then fills every field and blocks until the window closes. Saving goes through
 * Cadastravel.handleSalvar with i_tcon_codigo and modelInicial, and the code it returns goes back
 * to the caller. getModelFinal checks the Validador rules first, then stamps either the creation
 * or the alteration audit columns with the current operator, user, date and time.
 */
package br.com.meldevia.ommegaview.controller.tabelas.contador;

import br.com.meldevia.mkcode.models.Mdl_Col_tcontador;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaCEPController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.time.LocalTime;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

import static br.com.meldevia.mkcode.models.Mdl_Col_tcontador.*;
import static br.com.meldevia.ommegaview.core.validacao.TipoValidacao.CNPJ;
import static br.com.meldevia.ommegaview.core.validacao.TipoValidacao.CPF;
import static br.com.meldevia.ommegaview.core.validacao.TipoValidacao.NAO_VAZIO;
import static br.com.meldevia.utilformatavalida.Formatacao.DATA_PARA_DD_MM_AAAA;

public class CadastroContadorController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<Integer> tf_codContador;
    @FXML private TextFieldValor<String> tf_nomeContador;
    @FXML private TextFieldValor<String> tf_cpfContador;
    @FXML private TextFieldValor<String> tf_cnpjContador;
    @FXML private TextFieldValor<String> tf_crcContador;
    @FXML private TextFieldValor<String> tf_cepContador;
    @FXML private MaterialButton btn_cep;
    @FXML private TextFieldValor<String> tf_enderecoContador;
    @FXML private TextFieldValor<String> tf_endCompContador;
    @FXML private TextFieldValor<String> tf_bairroContador;
    @FXML private TextFieldValor<String> tf_telefoneContador;
    @FXML private TextFieldValor<String> tf_faxContador;
    @FXML private TextFieldValor<String> tf_emailContador;
    @FXML private TextFieldValor<Integer> tf_codUsuarioCadastro;
    @FXML private TextFieldValor<String> tf_nomeCadastro;
    @FXML private TextFieldValor<String> tf_dataCadastro;
    @FXML private TextFieldValor<String> tf_horaCadastro;
    @FXML private TextFieldValor<String> tf_codUsuarioAlteracao;
    @FXML private TextFieldValor<String> tf_nomeAlteracao;
    @FXML private TextFieldValor<String> tf_dataAlteracao;
    @FXML private TextFieldValor<String> tf_horaAlteracao;
    @FXML private MaterialButton btn_cancelar;
    @FXML private MaterialButton btn_salvar;

    private int codRetorno = 0;
    /**
     * Stays null until showAndWaitRetorno runs. getModelFinal reads its code, so the form must be
     * opened through that method before a save.
     */
    private Model modelInicial = null;
    /**
     * Last CEP for which the address was filled. It starts empty, so the first non-empty CEP
     * always differs and triggers a lookup.
     */
    private String cepAnterior = "";

    /**
     * Holds the rules registered in iniciarTextFields; getModelFinal checks them before building a
     * model.
     */
    private final Validador validador = new Validador();

    @Override
    public void init() {
        setTitulo("Cadastro de Contador");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, () -> {
            codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tcontador.i_tcon_codigo, modelInicial);
        }, KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_cpfContador.setFormatacao(Formatacao.CPF);
        tf_cnpjContador.setFormatacao(Formatacao.CNPJ);
        tf_cepContador.setFormatacao(Formatacao.CEP);
        tf_telefoneContador.setFormatacao(Formatacao.FONE);
        tf_faxContador.setFormatacao(Formatacao.FONE);
        Efeito.limpaCampoTexto(tf_cpfContador);
        Efeito.limpaCampoTexto(tf_cnpjContador);
        validador.add(tf_nomeContador, NAO_VAZIO);
        // CPF and CNPJ are both optional, and each is checked as a valid number only when its
        // field is not empty. A blank CPF with a filled CNPJ passes, while a malformed CPF fails
        // even if the CNPJ is valid.
        validador.add(tf_cpfContador, CPF, () -> !tf_cpfContador.getValor().isEmpty());
        validador.add(tf_cnpjContador, CNPJ, () -> !tf_cnpjContador.getValor().isEmpty());
        // The code and all eight audit fields are display-only. Their values come from the loaded
        // row, and the audit columns are written by getModelFinal.
        tf_codContador.setDisable(true);
        tf_codUsuarioCadastro.setDisable(true);
        tf_nomeCadastro.setDisable(true);
        tf_dataCadastro.setDisable(true);
        tf_horaCadastro.setDisable(true);
        tf_codUsuarioAlteracao.setDisable(true);
        tf_nomeAlteracao.setDisable(true);
        tf_dataAlteracao.setDisable(true);
        tf_horaAlteracao.setDisable(true);
    }

    @Override
    protected void iniciarComponentes() {
        // The custom action queries only when the CEP differs from cepAnterior. Triggering it
        // twice with the same CEP fills endereço and bairro once, so edits made after the first
        // lookup are not overwritten.
        TipoHandle.CEP.setCustom(this, tf_cepContador, btn_cep, null, () -> {
            if (!tf_cepContador.getValor().equals(cepAnterior)) {
                TabelaCEPController.completarCampos(tf_cepContador, null, tf_enderecoContador, tf_bairroContador, null);
                // The CEP is remembered only after the lookup, so each new CEP is looked up once.
                cepAnterior = tf_cepContador.getValor();
            }
        });
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    public Model getModelFinal() {
        // If any rule fails, the method returns null before any column is written.
        if (!validador.validar()) return null;
        Model model = new Model(Mdl_Tables.tcontador);
        model.put(s_tcon_nome, tf_nomeContador.getValor());
        model.put(s_tcon_cpf, tf_cpfContador.getValor());
        model.put(s_tcon_cnpj, tf_cnpjContador.getValor());
        model.put(s_tcon_crc, tf_crcContador.getValor());
        model.put(s_tcon_cep, tf_cepContador.getValor());
        model.put(s_tcon_endereco, tf_enderecoContador.getValor());
        model.put(s_tcon_end_complementar, tf_endCompContador.getValor());
        model.put(s_tcon_bairro, tf_bairroContador.getValor());
        model.put(s_tcon_telefone, tf_telefoneContador.getValor());
        model.put(s_tcon_fax, tf_faxContador.getValor());
        model.put(s_tcon_email, tf_emailContador.getValor());
        // A code of 0 in the loaded model is treated as a new record, and the cadastro columns get
        // the current operator, user name, today's date from DataWrapper and the local time.
        // Otherwise only the alteração columns are stamped, and the creation columns are not put
        // in this model.
        if (modelInicial.getInteger(i_tcon_codigo) == 0) {
            model.put(i_tcon_cad_usuario, Globais.getInteger(Glo.OPERADOR));
            model.put(s_tcon_nome_usu_cad, Globais.getString(Glo.USUARIO));
            model.put(d_tcon_data_cadastro, DataWrapper.get().dataAtual);
            model.put(t_tcon_hora_cadastro, LocalTime.now());
        } else {
            model.put(i_tcon_alt_usuario, Globais.getInteger(Glo.OPERADOR));
            model.put(s_tcon_nome_usu_alt, Globais.getString(Glo.USUARIO));
            model.put(d_tcon_data_alteracao, DataWrapper.get().dataAtual);
            model.put(t_tcon_hora_alteracao, LocalTime.now());
        }
        return model;
    }

    @Deprecated
    @Override
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Logs the code and the extra parameters at debug level.
        OmmegaLog.debug(codigo, parametros);
        if (codigo > 0) {
            try {
                // Selects the listed columns, filtered by i_tcon_codigo equal to codigo.
                modelInicial = SelectFactory.createSelect(i_tcon_codigo, codigo,
                    i_tcon_codigo, s_tcon_nome, s_tcon_cpf, s_tcon_cnpj, s_tcon_crc, s_tcon_cep,
                    s_tcon_endereco, s_tcon_end_complementar, s_tcon_bairro, s_tcon_telefone,
                    s_tcon_fax, s_tcon_email, i_tcon_cad_usuario, s_tcon_nome_usu_cad,
                    d_tcon_data_cadastro, t_tcon_hora_cadastro,
                    i_tcon_alt_usuario, s_tcon_nome_usu_alt, d_tcon_data_alteracao,
                    t_tcon_hora_alteracao);
            } catch (Exception ex) {
                // Any exception shows the error and returns 0 without opening the form.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return 0;
            }
        } else modelInicial = new Model(Mdl_Tables.tcontador);
        OmmegaLog.debug(modelInicial);
        //CAMPOS
        tf_codContador.setValor(codigo);
        tf_nomeContador.setValor(modelInicial.get(s_tcon_nome));
        tf_cpfContador.setValor(modelInicial.get(s_tcon_cpf));
        tf_cnpjContador.setValor(modelInicial.get(s_tcon_cnpj));
        tf_crcContador.setValor(modelInicial.get(s_tcon_crc));
        tf_cepContador.setValor(modelInicial.get(s_tcon_cep));
        tf_enderecoContador.setValor(modelInicial.get(s_tcon_endereco));
        tf_endCompContador.setValor(modelInicial.get(s_tcon_end_complementar));
        tf_bairroContador.setValor(modelInicial.get(s_tcon_bairro));
        tf_telefoneContador.setValor(modelInicial.get(s_tcon_telefone));
        tf_faxContador.setValor(modelInicial.get(s_tcon_fax));
        tf_emailContador.setValor(modelInicial.get(s_tcon_email));
        tf_codUsuarioCadastro.setValor(modelInicial.getInteger(i_tcon_cad_usuario));
        tf_nomeCadastro.setValor(modelInicial.get(s_tcon_nome_usu_cad));
        // Stored dates are shown as dd/mm/aaaa text through Formatacao, while times are set
        // without formatting.
        tf_dataCadastro.setValor(DATA_PARA_DD_MM_AAAA.formata(modelInicial.get(d_tcon_data_cadastro)));
        tf_horaCadastro.setValor(modelInicial.get(t_tcon_hora_cadastro));
        tf_codUsuarioAlteracao.setValor(modelInicial.get(i_tcon_alt_usuario));
        tf_nomeAlteracao.setValor(modelInicial.get(s_tcon_nome_usu_alt));
        tf_dataAlteracao.setValor(DATA_PARA_DD_MM_AAAA.formata(modelInicial.get(d_tcon_data_alteracao)));
        tf_horaAlteracao.setValor(modelInicial.get(t_tcon_hora_alteracao));
        // Blocks until the window closes; codRetorno then holds the code from the last save, or 0
        // if nothing was saved.
        super.showAndWait();
        return codRetorno;
    }
}
