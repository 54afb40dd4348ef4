/*
 * Offers four credit-query options for one client and runs or delegates the chosen one.
 * setCredenciais must store the login values and the client's documents before any button is used.
 * Codes 2 and 65 open the query screen. Unless that screen reports exceptions, they log a row in
 * consultas_spc and then show either a "no records" message or the results screen. Codes 12 and 62
 * pass everything on to a separate option screen. F12 and Escape close the window, as the exit
 * button does.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.consulta;

import br.com.meldevia.consultaspcsc.metodos.MetodosConsulta;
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
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;

public class OpcoesConsultaSpcController extends Controller {

    @FXML
    private AnchorPane anchorPane;

    @FXML
    private MaterialButton btn_nacional02;

    @FXML
    private MaterialButton btn_plusMasterProtestos65;

    @FXML
    private MaterialButton btn_chequeNacional12;

    @FXML
    private MaterialButton btn_plusMaster62;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Login values for the query service, kept only to be forwarded unchanged to the query and
     * option screens.
     */
    private String entidade;
    private String usuario;
    private String senha;
    private boolean ambienteProducao;

    /**
     * Client identity; cpf must be non-null when button 02 or 65 is pressed, because
     * spcNacional02e65 calls equals on it.
     */
    private String cpf;
    private String cnpj;
    private int codCliente;

    public OpcoesConsultaSpcController() {
        // Clears the inherited criarBarraSuperior flag; both result controllers in this package do
        // the same.
        this.criarBarraSuperior = false;
    }

    @Override
    public void init() {
        iniciarAtalhos();
    }

    /**
     * Estabelece os valores do login no SPC.
     *
     * @param entidade - entidade
     * @param usuario - usuário
     * @param senha - senha
     * @param ambienteProducao - ambiente
     * @param cpf - cpf
     * @param cnpj - cnpj
     * @param codCliente - código do cliente
     */
    public void setCredenciais(String entidade, String usuario, String senha, boolean ambienteProducao, String cpf, String cnpj, int codCliente) {

        // Stores the values exactly as given; nothing is validated here, so an empty CPF is only
        // caught later for codes 2 and 65.
        this.entidade = entidade;
        this.usuario = usuario;
        this.senha = senha;
        this.ambienteProducao = ambienteProducao;

        this.cpf = cpf;
        this.cnpj = cnpj;
        this.codCliente = codCliente;

    }

    @Override
    protected void iniciarBotoes() {
        // Each pair of buttons shares one handler and differs only in the code passed, which
        // selects the labels and the query number that gets logged.
        btn_sair.setOnAction(event -> sair());
        btn_nacional02.setOnAction(event -> spcNacional02e65(2));
        btn_plusMasterProtestos65.setOnAction(event -> spcNacional02e65(65));
        btn_chequeNacional12.setOnAction(event -> cheque12e62(12));
        btn_plusMaster62.setOnAction(event -> cheque12e62(62));
    }

    private void iniciarAtalhos() {
        // Listens on key release over the whole pane; both F12 and Escape lead to the same close
        // as the exit button.
        anchorPane.setOnKeyReleased(event -> {
            switch (event.getCode()) {
                case F12:
                    sair();
                    break;
                case ESCAPE:
                    sair();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Método do SPC Nacional 02 e Plus Master Protestos 65.
     *
     */
    private void spcNacional02e65(int codMetodo) {

        // An empty CPF stops the flow with a message, so no query screen opens and nothing is
        // logged; the CNPJ is never used on this path.
        if (cpf.equals("")) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("CPF do cliente não preenchido. Por favor, verifique o cadastro.");
        } else {
            // The query screen gets the login values and the code, then the CPF, before it is
            // shown.
            ConsultasSpcWsController consultaController = setTela(ConsultasSpcWsController.class, stage, false);

            consultaController.setCredenciais(this.entidade, this.usuario, this.senha, this.ambienteProducao, codMetodo);
            consultaController.setCpfCnpj(cpf);
            consultaController.showAndWait();

            // The list is read before the exception check, but it is only used when excecoes()
            // returns false.
            ArrayList<MetodosConsulta.RegistroConsultaSpc02e65> registrosConsultaSpc02 = consultaController.getRegistrosConsultaSpc02e65();

            // When the query screen reports exceptions, nothing is logged and no result or message
            // is shown.
            if (!consultaController.excecoes()) {

                String nome = consultaController.getNome();

                // Logging happens before anything is displayed, for empty and non-empty results
                // alike, so each query without exceptions leaves exactly one row.
                insereRegistroBd(registrosConsultaSpc02, codMetodo);

                // An empty list shows a message naming the query; a code other than 2 or 65 would
                // show nothing, but the handlers only pass those two.
                if (registrosConsultaSpc02.size() <= 0) {

                    if (codMetodo == 2) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente: " + nome + " - CPF: " + Formatacao.CPF.formata(cpf) + "\n\nConsulta: 02 - SPC Nacional.\n\nNenhum registro encontrado.");
                    } else if (codMetodo == 65) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente: " + nome + " - CPF: " + Formatacao.CPF.formata(cpf) + "\n\nConsulta: 65 - SPC Plus Master Protestos.\n\nNenhum registro encontrado.");
                    }

                } else {
                    // The results screen receives the same list that was just logged, together
                    // with the name returned by the query screen.
                    RetornoSpcNacional02e65Controller retornoSpcNacional02e65 = setTela(RetornoSpcNacional02e65Controller.class, stage, false);
                    retornoSpcNacional02e65.setInformacoes(nome, cpf, codMetodo, registrosConsultaSpc02);
                    retornoSpcNacional02e65.showAndWait();
                }
            }
        }
    }

    /**
     * Método do SPC Cheque Nacional 12 e SPC Plus Master 62.
     *
     */
    private void cheque12e62(int codMetodo) {
        // Codes 12 and 62 forward both CPF and CNPJ plus the client code without any check here;
        // the option screen decides which document to use.
        OpcaoConsultaSpcCheque12e62Controller opcaoConsultaChequeNacional12 = setTela(OpcaoConsultaSpcCheque12e62Controller.class, stage, false);
        opcaoConsultaChequeNacional12.setCredenciais(this.entidade, this.usuario, this.senha, this.ambienteProducao, this.cpf, this.cnpj, this.codCliente, codMetodo);
        opcaoConsultaChequeNacional12.showAndWait();
    }

    /**
     * Insere o registro da consulta no banco de dados.
     *
     * @param registrosConsultaSpc02 - registros
     * @param codMetodo - código do método da consulta
     */
    private void insereRegistroBd(ArrayList<MetodosConsulta.RegistroConsultaSpc02e65> registrosConsultaSpc02, int codMetodo) {

        // One row per query, tied to the client through codCliente.
        Model registroFinal = new Model(Mdl_Tables.consultas_spc);

        registroFinal.put(Mdl_Col_consultas_spc.i_csp_codigo_acl, codCliente);

        // Example for code 2 with one record: "Consulta: 02 Associado: <associado> Valor: <reais>
        // Data inclusão: <dd/mm/aaaa> - ". %02d pads 2 to "02", while 65 stays "65".
        String observacoes = "";
        if (registrosConsultaSpc02.size() > 0) {
            for (int i = 0; i < registrosConsultaSpc02.size(); i++) {
                // A record with a null publication date is logged with an empty inclusion date;
                // the result tables also guard for null.
                observacoes = observacoes.concat("Consulta: " + String.format("%02d", codMetodo) + " Associado: " + registrosConsultaSpc02.get(i).getAssociado()
                        + " Valor: " + Formatacao.REAIS.formata(registrosConsultaSpc02.get(i).getValor()) + " Data inclusão: "
                        + (registrosConsultaSpc02.get(i).getDataPublicacao() == null ? "" : Formatacao.DATA_PARA_DD_MM_AAAA.formata(registrosConsultaSpc02.get(i).getDataPublicacao().toString())) + " - ");
                // Registra no máximo os três primeiros registros
                if (i == 2) {
                    break;
                }
            }
        } else {
            // With no records, only the query number is stored, for example "Consulta: 65".
            observacoes = "Consulta: " + String.format("%02d", codMetodo);
        }

        // Text of 200 characters or more is cut to its first 199; for example, a 250-character
        // text keeps characters 0 to 198.
        if (observacoes.length() >= 200) {
            observacoes = observacoes.substring(0, 199);
        }

        registroFinal.put(Mdl_Col_consultas_spc.s_csp_observacoes, observacoes);
        registroFinal.put(Mdl_Col_consultas_spc.s_csp_tipo_consulta, "SPC");

        // The situation is 1 whenever any record came back and 0 otherwise, however many of them
        // were written into the observations.
        if (registrosConsultaSpc02.size() > 0) {
            registroFinal.put(Mdl_Col_consultas_spc.s_csp_situacao, 1);
        } else {
            registroFinal.put(Mdl_Col_consultas_spc.s_csp_situacao, 0);
        }

        // The consultation date is stored formatted, while the audit string below uses the
        // unformatted current date.
        registroFinal.put(Mdl_Col_consultas_spc.d_csp_data_consulta, Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()));
        registroFinal.put(Mdl_Col_consultas_spc.t_csp_hora_consulta, Utilitarios.getHoraAtual());
        // The audit value joins operator code, user, current date and time with hyphens.
        String auditoria = Globais.getInteger(Glo.OPERADOR) + "-" + Globais.getString(Glo.USUARIO) + "-" + DataWrapper.getDataAtualToString() + "-" + Utilitarios.getHoraAtual();
        registroFinal.put(Mdl_Col_consultas_spc.s_csp_operador, auditoria);

        Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.consultas_spc);
        // Names the primary key column for the insert; the model built above never sets it.
        dao_Insert.setPrimaryKey(Mdl_Col_consultas_spc.i_csp_codigo);

        try {
            dao_Insert.insert(registroFinal);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
        }

    }

    /**
     * Fechar.
     */
    private void sair() {
        getStage().close();
    }

}
