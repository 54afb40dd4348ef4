/*
 * Presents the filter form for cheque queries 12 and 62 and runs the chosen one. The caller passes
 * the login, the client's documents and the query code through setCredenciais, which also adjusts
 * the form for code 62. On consult, cheque12e62 validates the CPF or CNPJ and opens
 * ConsultasSpcWsController with the three CMC7 parts and the document, then waits on its
 * showAndWait. When that screen closes without recorded errors, insereRegistroBd stores a summary
 * row, and the user either gets a message that nothing was found or
 * RetornoSpcCheque12e62Controller opens with the records. The same-name checkbox switches the
 * document source from the form to the client's stored CPF, or to its CNPJ when the CPF is empty.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.consulta;

import br.com.meldevia.classevenda.funcoes.util.Valida;
import br.com.meldevia.consultaspcsc.metodos.MetodosConsulta;
import br.com.meldevia.consultaspcsc.metodos.MetodosConsulta.RegistroConsultaCheque12e62;
import br.com.meldevia.mkcode.models.Mdl_Col_consultas_spc;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTextfieldInteiro;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class OpcaoConsultaSpcCheque12e62Controller extends Controller {

    @FXML private AnchorPane                    anchorPane;
    @FXML private MaterialButton                btn_sair;
    @FXML private MaterialButton                btn_consultar;
    @FXML private CheckBox                      cb_chequeMesmoNome;
    @FXML private ComboBoxValor<String, String> cb_tipoPessoa;
    @FXML private Label                         lb_cpf;
    @FXML private Label                         lb_cnpj;
    @FXML private TextField                     tf_cpf;
    @FXML private TextField                     tf_cnpj;
    @FXML private CustomTextfieldInteiro        tf_cmc71;
    @FXML private CustomTextfieldInteiro        tf_cmc72;
    @FXML private CustomTextfieldInteiro        tf_cmc73;
    @FXML private Label                         lb_tipoConsulta;

    MetodosConsulta metodosSpc;
    private String entidade, usuario, senha;
    private boolean ambienteProducao;
    /**
     * The client's own documents, used instead of the form fields when cb_chequeMesmoNome is
     * checked; the CPF is preferred when it is not empty.
     */
    private String cpf, cnpj;
    /**
     * codMetodo selects the labels, the query that runs and the code written into the stored
     * observation.
     */
    private int codCliente, codMetodo;

    public OpcaoConsultaSpcCheque12e62Controller() {
        super.criarBarraSuperior = false;
    }

    @Override
    public void init() {
        iniciarAtalhos();
    }

    /**
     * Writes to the injected controls, so the form must already be loaded when this is called.
     */
    public void setCredenciais(String entidade, String usuario, String senha, boolean ambienteProducao, String cpf, String cnpj, int codCliente, int codMetodo) {
        this.entidade   = entidade;
        this.usuario    = usuario;
        this.senha      = senha;
        this.ambienteProducao = ambienteProducao;
        this.cpf        = cpf;
        this.cnpj       = cnpj;
        this.codCliente = codCliente;
        this.codMetodo  = codMetodo;

        if(codMetodo == 12) {
            lb_tipoConsulta.setText("Filtros disponíveis para a consulta " + codMetodo + " - Cheque Nacional:");
        }
        else if(codMetodo == 62) {
            lb_tipoConsulta.setText("Filtros disponíveis para a consulta " + codMetodo + " - SPC Plus Master:");
            // For code 62 the person-type choice stays locked, whatever the checkbox state.
            cb_tipoPessoa.setDisable(true);
            // A client without a CPF cannot use the same-name option for code 62;
            // controlaCamposChequeMesmoNome then enables the CPF field and clears both document
            // fields.
            if(this.cpf.isBlank()) {
                cb_chequeMesmoNome.setSelected(false);
                cb_chequeMesmoNome.setDisable(true);
                controlaCamposChequeMesmoNome();
            }
        }
    }

    @Override
    protected void iniciarBotoes() {
        // The button and the F5 shortcut both go through cheque12e62.
        btn_consultar.setOnAction(event -> cheque12e62());
        btn_sair.setOnAction(event -> sair());
    }

    @Override
    protected void iniciarComponentes() {
        cb_tipoPessoa.getItems().addAll(ItemComboboxTipoPessoa.values());
        // Physical person is the starting choice, so the CPF field is the one validated until the
        // user switches.
        cb_tipoPessoa.setValue(ItemComboboxTipoPessoa.FISICA);

        // When the field loses focus, the typed CPF is reformatted and checked; the result of
        // verificaCadastro is ignored here and only marks the field.
        tf_cpf.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue){
                tf_cpf.setText(Formatacao.CPF.formata(tf_cpf.getText()));
                verificaCadastro();
            }
        });

        tf_cnpj.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue){
               tf_cnpj.setText(Formatacao.CNPJ.formata(tf_cnpj.getText()));
               verificaCadastro();
            }
        });

        tf_cnpj.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue){
               tf_cnpj.setText(Formatacao.CNPJ.formata(tf_cnpj.getText()));
               verificaCadastro();
            }
        });

        // A lone 0 in a CMC7 part is cleared when focus leaves, so an empty string is sent to the
        // query instead of 0.
        tf_cmc71.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
                if(tf_cmc71.getText().equals("0")) {
                    tf_cmc71.setText("");
                }
            }
        });

        tf_cmc72.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
                if(tf_cmc72.getText().equals("0")) {
                    tf_cmc72.setText("");
                }
            }
        });

        tf_cmc73.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
                if(tf_cmc73.getText().equals("0")) {
                    tf_cmc73.setText("");
                }
            }
        });

        // Both handlers react to user actions and change which document field is enabled and
        // visible.
        cb_chequeMesmoNome.setOnAction(event-> controlaCamposChequeMesmoNome());
        cb_tipoPessoa.setOnAction(event-> controlaCamposTipoPessoa());
    }

     /**
      * Returns true when the visible document is empty or valid; only a non-empty invalid document
      * returns false and marks the field. For example, a blank CNPJ returns true, so cheque12e62
      * checks for emptiness itself before calling this.
      */
     private boolean verificaCadastro() {
        boolean retornoValida = false;
        if(cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA){
            if(!tf_cnpj.getText().trim().equals("")){
                retornoValida = Valida.validaCNPJ(tf_cnpj.getText().trim());
            }
            else{
                retornoValida = true;
            }
            if(!retornoValida){
                Efeito.validaCampo(tf_cnpj, TipoMensagem.INVALIDO.getMensagem(), retornoValida);
                return false;
            }
            Efeito.validaCampo(tf_cnpj, "", true);
        }
        else{
            // validaCPF runs even on an empty field, but its result only matters when the field
            // has text.
            retornoValida = Valida.validaCPF(tf_cpf.getText().trim());
            if(!retornoValida && !tf_cpf.getText().trim().equals("")) {
                Efeito.validaCampo(tf_cpf, TipoMensagem.INVALIDO.getMensagem(), retornoValida);
                return false;
            }
            Efeito.validaCampo(tf_cpf, "", true);
        }
        return true;
    }

    /**
     * Bound to key release on the root pane, so the shortcuts also work while focus is inside the
     * form; F12 and Escape both close it.
     */
    private void iniciarAtalhos() {
        anchorPane.setOnKeyReleased(event ->{
            switch(event.getCode()){
                case F5:
                    cheque12e62();
                    break;
                case F12:
                    sair();
                    break;
                case ESCAPE:
                    sair();
            }
        });
    }

    /**
     * Shows the field for the chosen type, then clears the hidden field and its error mark so no
     * stale document of the other type remains.
     */
    private void controlaCamposTipoPessoa() {
        if(cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA) {
            tf_cpf.setVisible(false);
            lb_cnpj.setVisible(true);
            lb_cpf.setVisible(false);
            tf_cnpj.setVisible(true);
            tf_cnpj.setDisable(false);
            Efeito.validaCampo(tf_cpf, "", true);
            tf_cpf.setText("");
        }
        else {
            tf_cpf.setVisible(true);
            lb_cnpj.setVisible(false);
            lb_cpf.setVisible(true);
            tf_cnpj.setVisible(false);
            tf_cpf.setDisable(false);
            Efeito.validaCampo(tf_cnpj, "", true);
            tf_cnpj.setText("");
        }
    }

    /**
     * Checking the box forces physical person and locks the CPF field, because the client's stored
     * documents are used instead. For code 62 the type combo is left alone, since setCredenciais
     * already locked it. Both document fields and their marks are cleared either way.
     */
    private void controlaCamposChequeMesmoNome() {
        if(cb_chequeMesmoNome.isSelected()) {
            cb_tipoPessoa.setValue(ItemComboboxTipoPessoa.FISICA);
            tf_cpf.setDisable(true);
            if(codMetodo != 62) {
                cb_tipoPessoa.setDisable(true);
            }
        }
        else {
            tf_cpf.setDisable(false);
            if(codMetodo != 62) {
                cb_tipoPessoa.setDisable(false);
            }
        }
        Efeito.validaCampo(tf_cpf, "", true);
        Efeito.validaCampo(tf_cnpj, "", true);
        tf_cpf.setText("");
        tf_cnpj.setText("");
    }

    private void cheque12e62() {
        // With the same-name option the form fields are disabled and empty, so the required-field
        // check is skipped.
        if(!cb_chequeMesmoNome.isSelected()) {
            if(cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA) { //jurídica
                if(tf_cnpj.getText().trim().equals("")) {
                    Efeito.validaCampo(tf_cnpj, "Obrigatório", false);
                    return;
                }
                Efeito.validaCampo(tf_cnpj, "", false);
            }
            else { //FISICA
                if(tf_cpf.getText().trim().equals("")) {
                    Efeito.validaCampo(tf_cpf, "Obrigatório", false);
                    return;
                }
                Efeito.validaCampo(tf_cpf, "", false);
            }
        }

        // This rejects a CPF or CNPJ that is filled but invalid, since the emptiness check above
        // already ran.
        if(verificaCadastro()) {
            ConsultasSpcWsController consultaController = setTela(ConsultasSpcWsController.class, stage, false);
            // This call already starts the query thread inside the consult screen.
            consultaController.setCredenciais(entidade, usuario, senha, ambienteProducao, codMetodo);
            // The three CMC7 parts are trimmed and passed separately; an empty part is passed as
            // an empty string.
            consultaController.setCmc7(tf_cmc71.getText().trim(), tf_cmc72.getText().trim(), tf_cmc73.getText().trim());
            if(cb_chequeMesmoNome.isSelected()) {
                // The client's CPF is used when present; otherwise the stored CNPJ is sent.
                if(!cpf.equals("")) {
                    consultaController.setCpfCnpj(cpf);
                }
                else {
                    consultaController.setCpfCnpj(cnpj);
                }
            }
            else {
                // Typed documents are reduced to digits, e.g. 123.456.789-09 becomes 12345678909.
                if(cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.FISICA)
                    consultaController.setCpfCnpj(Formata.somenteDigitos(tf_cpf.getText()));
                else
                    consultaController.setCpfCnpj(Formata.somenteDigitos(tf_cnpj.getText()));
            }
            // Blocks until the consult screen closes, which its watchdog does after the call ends
            // or times out.
            consultaController.showAndWait();

            ArrayList<RegistroConsultaCheque12e62> registrosConsultaCheque12e62 = consultaController.getRegistrosConsultaCheque12e62();

            // When errors were recorded, the consult screen has already shown them, so nothing is
            // stored or displayed here.
            if (!consultaController.excecoes()) {
                String nome                     = consultaController.getNome();
                // The row is stored before any message, whether or not records were found.
                insereRegistroBd(registrosConsultaCheque12e62, codMetodo);
                if (registrosConsultaCheque12e62.size() <= 0) {
                    String nomeConsulta = "";
                    if(codMetodo == 12) {
                        nomeConsulta = "Consulta: 12 - Cheque Nacional";
                    }
                    else if(codMetodo == 62) {
                        nomeConsulta = "Consulta: 62 - Plus Master";
                    }

                    if(cb_chequeMesmoNome.isSelected()) {
                        if(!cpf.equals("")) {
                            // Stored documents are raw, so they are formatted for display; the
                            // typed ones below were already formatted when their field lost focus.
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente: " + nome + " - CPF: " + Formatacao.CPF.formata(cpf) + "\n\n" + nomeConsulta + ".\n\nNenhum registro encontrado.");
                        }
                        else {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente: " + nome + " - CNPJ: " + Formatacao.CNPJ.formata(cnpj) + "\n\n" + nomeConsulta + ".\n\nNenhum registro encontrado.");
                        }
                    }
                    else {
                        if(cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.FISICA) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente: " + nome + " - CPF: " + tf_cpf.getText() + "\n\n" + nomeConsulta + ".\n\nNenhum registro encontrado.");
                        }
                        else {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente: " + nome + " - CNPJ: " + tf_cnpj.getText() + "\n\n" + nomeConsulta + ".\n\nNenhum registro encontrado.");
                        }
                    }
                } else {
                    // The result screen receives the raw documents and the full record list;
                    // nothing is read back from it afterwards.
                    RetornoSpcCheque12e62Controller retornoSpcChequeNacional12Controller = setTela(RetornoSpcCheque12e62Controller.class, stage, false);
                    // Passes the client's documents, or the ones typed in the form.
                    String cpfRetorno  = cb_chequeMesmoNome.isSelected() ? cpf : Formata.somenteDigitos(tf_cpf.getText());
                    String cnpjRetorno = cb_chequeMesmoNome.isSelected() ? cnpj : Formata.somenteDigitos(tf_cnpj.getText());
                    retornoSpcChequeNacional12Controller.setInformacoes(nome, cpfRetorno, cnpjRetorno, codMetodo, registrosConsultaCheque12e62);
                    retornoSpcChequeNacional12Controller.showAndWait();
                }
            }
        }
    }

    /**
     * Método responsável por inserir o registro no banco de dados.
     * @param registrosConsultaChequeNacional12
     * @param codMetodo
     */
    private void insereRegistroBd(ArrayList<RegistroConsultaCheque12e62> registrosConsultaChequeNacional12, int codMetodo) {
        // Builds one consultas_spc row for the client in codCliente; the key column is not set
        // here and is named to the insert below.
        Model registroFinal = new Model(Mdl_Tables.consultas_spc);
        registroFinal.put(Mdl_Col_consultas_spc.i_csp_codigo_acl, codCliente);

        String observacoes = "";
        String associado = "";

        // Summarises at most the first three records, because the loop breaks after index 2. Each
        // entry reads like 'Consulta: 12 Associado: ... Valor: ... Data inclusão: ... Motivo: ...
        // - ', with %02d padding the code to two digits.
        if(registrosConsultaChequeNacional12.size() > 0) {
            for(int x = 0; x < registrosConsultaChequeNacional12.size(); x++) {
                associado = registrosConsultaChequeNacional12.get(x).getAssociado();
                // A missing publication date gives an empty date text instead of a formatting call
                // on null.
                observacoes = observacoes.concat("Consulta: "+String.format("%02d", codMetodo)+" Associado: "+associado+" Valor: "
                        + Formatacao.VALOR.formata(registrosConsultaChequeNacional12.get(x).getValor())+" Data inclusão: " +
                        (registrosConsultaChequeNacional12.get(x).getDataPublicacao() == null ? "" : Formatacao.DATA_PARA_DD_MM_AAAA
                        .formata(registrosConsultaChequeNacional12.get(x).getDataPublicacao().toString())) + " Motivo: "+registrosConsultaChequeNacional12.get(x).getMotivo()+ " - ");
                if (x == 2) {
                    break;
                }
            }
        }
        else{
            // With no records only the code is kept, e.g. 'Consulta: 62'.
            observacoes = "Consulta: "+String.format("%02d", codMetodo);
        }

        // Keeps the text under 200 characters; for example, a 250-character summary is cut to its
        // first 199.
        if(observacoes.length() >= 200) {
            observacoes = observacoes.substring(0, 199);
        }

        registroFinal.put(Mdl_Col_consultas_spc.s_csp_observacoes, observacoes);
        registroFinal.put(Mdl_Col_consultas_spc.s_csp_tipo_consulta, "SPC");
        // Situation 1 marks a query that found records, and 0 one that found none.
        if(registrosConsultaChequeNacional12.size() > 0) {
            registroFinal.put(Mdl_Col_consultas_spc.s_csp_situacao, 1);
        } else {
            registroFinal.put(Mdl_Col_consultas_spc.s_csp_situacao, 0);
        }
        registroFinal.put(Mdl_Col_consultas_spc.d_csp_data_consulta, Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()));
        registroFinal.put(Mdl_Col_consultas_spc.t_csp_hora_consulta, Utilitarios.getHoraAtual());
        // The audit text joins the operator code, user, date and time with hyphens, all taken at
        // insert time.
        String auditoria = Globais.getInteger(Glo.OPERADOR) + "-" + Globais.getString(Glo.USUARIO) + "-" + Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()) + "-" + Utilitarios.getHoraAtual();
        registroFinal.put(Mdl_Col_consultas_spc.s_csp_operador, auditoria);

        Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.consultas_spc);
        dao_Insert.setPrimaryKey(Mdl_Col_consultas_spc.i_csp_codigo);
        try {
            // A failed insert is only reported in a dialog; the caller still goes on to show the
            // results.
            dao_Insert.insert(registroFinal);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("NoQueryException: ", ex);
        }
    }

    private void sair() {
        // Closes only this form without starting any query.
        getStage().close();
    }
}
