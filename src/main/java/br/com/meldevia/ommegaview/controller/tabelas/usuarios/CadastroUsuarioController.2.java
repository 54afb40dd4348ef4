package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * User registration form. The left-hand Accordion menu uses hyperlinks to move between groups of
 * fields, and the form is saved through the Cadastravel contract.
 */
public class CadastroUsuarioController extends Controller implements Cadastravel {

    @FXML
    private Accordion accordion;

    @FXML
    private TitledPane tp_login;

    @FXML
    private Hyperlink hl_login;

    @FXML
    private TitledPane tp_gestao;

    @FXML
    private Hyperlink hl_gestao_compras;

    @FXML
    private Hyperlink hl_gestao_recebimento;

    @FXML
    private TitledPane tp_acessos;

    @FXML
    private Hyperlink hl_acessos;

    @FXML
    private Hyperlink hl_acessos_restricoesClientes;

    @FXML
    private Hyperlink hl_acessos_restricoesProdutos;

    @FXML
    private Hyperlink hl_acessos_restricoesFornecedores;

    @FXML
    private TitledPane tp_venda;

    @FXML
    private Hyperlink hl_venda_frenteCaixa;

    @FXML
    private Hyperlink hl_venda_padroes;

    @FXML
    private Hyperlink hl_venda_vendas;

    @FXML
    private Hyperlink hl_venda_recebimentos;

    @FXML
    private Hyperlink hl_venda_result;

    @FXML
    private TextFieldValor<String> tf_login_cnomope;

    @FXML
    private TextFieldValor<Integer> tf_login_clogempresa;

    @FXML
    private TextFieldValor<Integer> tf_restricoesProdutos_i_par_trib_padrao;

    @FXML
    private TextFieldValor<Integer> tf_vendaPadroes_cvendusuario;

    @FXML
    private TextFieldValor<Integer> tf_vendaPadroes_ccliusuario;

    @FXML
    private TextFieldValor<Integer> tf_vendaPadroes_cseruusario;

    @FXML
    private TextFieldValor<Integer> tf_vendaPadroes_ctranusuario;

    @FXML
    private TextFieldValor<Integer> tf_vendaPadroes_i_par_emissor_padrao_nfce;

    @FXML
    private TextFieldValor<Integer> tf_vendaPadroes_i_par_operacao_venda_tna;

    @FXML
    private MaterialButton btn_vendaPadroes_operacoesPermitidas;

    @FXML
    private MaterialButton btn_vendaPadroes_tabelasPrecoPermitidas;

    @FXML
    private MaterialButton btn_vendaPadroes_emissoresPermitidos;

    @FXML
    private TextFieldValor<Double> tf_venda_vendas_i_par_desconto_maximo_item;

    @FXML
    private TextFieldValor<Double> tf_venda_vendas_cperdesvenda;

    @FXML
    private TextFieldValor<Double> tf_venda_vendas_per_max_dacr;

    @FXML
    private TextFieldValor<String> tf_vendaRecebimentos_s_par_emp_visua_receber;

    @FXML
    private MaterialButton btn_vendaRecebimentos_selecionaEmpresa;

    @FXML
    private TextFieldValor<Double> tf_vendaRecebimentos_per_max_drec;

    @FXML
    private TextFieldValor<Double> tf_vendaRecebimentos_per_max_dmul;

    @FXML
    private TextFieldValor<Double> tf_vendaRecebimentos_per_max_dcor;

    @FXML
    private TextFieldValor<Double> tf_vendaRecebimentos_per_max_djur;

    @FXML
    private GridPane pane_venda_result;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_i_par_cta_dest_fpgto;

    @FXML
    private MaterialButton btn_vendaResult_selecionaContaDest;

    @FXML
    private LabelValor<String> lb_vendaResult_contaDest;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_f_avi_din;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoF5;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoF5;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_i_par_favorecido_troco;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoTroco;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoTroco;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_f_rec_din;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoF5Prestacoes;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoF5Prestacoes;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_bai_rap_formas_pgto;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_i_par_codigo_favo_cred_auto;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoNotaDevolucao;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoNotaDevolucao;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_i_par_favo_vale_compra;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoValeCompra;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoValePresente;

    @FXML
    private ComboBoxValor<String, String> cb_vendaResult_i_par_cta_visualiza_front;

    @FXML
    private ComboBoxValor<String, String> cb_vendaResult_vis_movi_front;

    @FXML
    private ComboBoxValor<String, String> cb_vendaResult_per_ace_flu_front;

    @FXML
    private CustomToggleSwitch ts_vendaResult_csalantfluxo;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_permite_selec_usu_flu;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_permite_ver_todas_contas;

    @FXML
    private CustomToggleSwitch ts_vendaResult_cpervermov;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_bloq_transacao_fora_mes;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_bloq_fluxo_fora_mes;

    @FXML
    private Hyperlink hl_venda_restricoesVenda;

    @FXML
    private VBox pane_venda_restricoesVenda;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado;

    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaPrazoDias1;

    @FXML
    private TextFieldValor<Integer> tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p;

    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaPrazoDias2;

    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaVistaDias1;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista;

    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaVistaDias2;

    @FXML
    private TextFieldValor<Integer> tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_lib_lim_cliente;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_libera_cli_cidade;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_libera_cli_consulta_spc;

    @FXML
    private Hyperlink hl_venda_os;

    @FXML
    private VBox pane_venda_os;

    @FXML
    private CustomToggleSwitch ts_venda_os_permiteFaturarOS;

    @FXML
    private Hyperlink hl_venda_pedido;

    @FXML
    private VBox pane_venda_pedido;

    @FXML
    private CustomToggleSwitch ts_venda_pedido_bloqueiaCancelarItemPedido;

    @FXML
    private CustomToggleSwitch ts_venda_pedido_bloqueiaCancelarPedido;

    @FXML
    private CustomToggleSwitch ts_venda_pedido_bloqueiaCarregarPedido;

    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private MaterialButton btn_cancelar;

    @FXML
    private MaterialButton btn_ajudaBloqueiosPermissoes;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_vendas_casasDecimaisValorUnit;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_vendas_casasDecimaisQuantidadeProd;

    private int tseriesnf_inicial;

    /**
     * The user record is held as two Model references, one Inicial and one Final.
     */
    private Model usuarioInicial;
    private Model usuarioFinal;
    /**
     * The permitted lists come in Inicial/Final pairs and start as null, not empty. Code reading
     * them before they are filled must handle null.
     */
    private ArrayList<Model> listaTabelaPrecosPermitidasInicial = null;
    private ArrayList<Model> listaTabelaPrecosPermitidasFinal = null;
    private ArrayList<Integer> listaOperacoesPermitidasInicial = null;
    private ArrayList<Integer> listaOperacoesPermitidasFinal = null;
    private ArrayList<Integer> listaEmissoresPermitidosInicial = null;
    private ArrayList<Integer> listaEmissoresPermitidosFinal = null;
    private int codRetorno;
    /**
     * This starts as a new Hyperlink that belongs to no menu, so it is never null before the first
     * selection.
     */
    private Hyperlink hyperlink_selecionado = new Hyperlink();
    private boolean isInsert;
    private int emissor_padrao_nfce;

    /**
     * Starts false.
     */
    private boolean flag = false;

    @Override
    public void init() {
        // This is the window title shown for this form.
        setTitulo("Cadastro de Usuário");
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves. Both F12 and Escape close the form without saving.
        addButton(btn_salvar, this::salvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);

        // These selection buttons get no key shortcut, only the click action.
        addButton(btn_vendaPadroes_operacoesPermitidas, this::selecionaOperacoesPermitidas);
        addButton(btn_vendaPadroes_tabelasPrecoPermitidas, this::selecionaTabelasPrecoPermitidas);
        addButton(btn_vendaPadroes_emissoresPermitidos, this::selecionaEmissoresPermitidos);
        addButton(btn_vendaRecebimentos_selecionaEmpresa, this::selecionaEmpresas);

        // The help button only shows a message. It changes no field.
        addButton(btn_ajudaBloqueiosPermissoes, this::handleAjudaBloqueiosPermissoes);
    }

    private void handleAjudaBloqueiosPermissoes() {
        // The text describes how some permissions and blocks interact. If that interaction
        // changes, this message must change with it.
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Algumas permissões e bloqueios cumprem a mesma finalidade. Se uma for habilitada a outra será modificada.\n\n" +
                "Por exemplo:\nAo habilitar \"Permite liberar vendas para clientes no SPC\",\n" +
                "Caso a opção \"Bloqueia se estiver no SPC\" estiver selecionada,\n" +
                "será alterada para a \"Avisar\".");
    }

    /**
     * Configura as ações dos hyperlinks e dos painéis do menu lateral.
     */
    private void iniciarAccordion() {

        // AÇÕES DOS HYPERLINKS DO MENU
        hl_login.setOnAction(e -> _lambda$iniciarAccordion$0(e));
        // Each menu hyperlink has its own handler.
        hl_gestao_compras.setOnAction(e -> _lambda$iniciarAccordion$1(e));
        hl_gestao_recebimento.setOnAction(e -> _lambda$iniciarAccordion$2(e));
        hl_acessos.setOnAction(e -> _lambda$iniciarAccordion$3(e));
        hl_acessos_restricoesClientes.setOnAction(e -> _lambda$iniciarAccordion$4(e));
        hl_acessos_restricoesProdutos.setOnAction(e -> _lambda$iniciarAccordion$5(e));
        hl_acessos_restricoesFornecedores.setOnAction(e -> _lambda$iniciarAccordion$6(e));
        hl_venda_frenteCaixa.setOnAction(e -> _lambda$iniciarAccordion$7(e));
        hl_venda_padroes.setOnAction(e -> _lambda$iniciarAccordion$8(e));
        hl_venda_vendas.setOnAction(e -> _lambda$iniciarAccordion$9(e));
        hl_venda_recebimentos.setOnAction(e -> _lambda$iniciarAccordion$10(e));
        hl_venda_result.setOnAction(e -> _lambda$iniciarAccordion$11(e));
        hl_venda_restricoesVenda.setOnAction(e -> _lambda$iniciarAccordion$12(e));
        hl_venda_os.setOnAction(e -> _lambda$iniciarAccordion$13(e));
        hl_venda_pedido.setOnAction(e -> _lambda$iniciarAccordion$14(e));

        // CLIQUE NOS PAINÉIS DO ACCORDION
        tp_login.setOnMousePressed(event -> _lambda$iniciarAccordion$15(event));
        // A press on a pane header runs its own handler, separate from the hyperlink actions
        // above.
        tp_gestao.setOnMousePressed(event -> _lambda$iniciarAccordion$16(event));
        tp_acessos.setOnMousePressed(event -> _lambda$iniciarAccordion$17(event));
        tp_venda.setOnMousePressed(event -> _lambda$iniciarAccordion$18(event));

        // The login pane opens expanded by default, whichever pane was open when the form was
        // built.
        accordion.setExpandedPane(tp_login);
    }

    /**
     * Iniciar todos os valores iniciais dos campos.
     */
    @Override
    protected void iniciarTextFields() {
        // Every code field starts at 0 and the name field starts empty, so no field holds null
        // after this method.
        tf_login_cnomope.setValor("");
        tf_login_clogempresa.setValor(0);

        tf_restricoesProdutos_i_par_trib_padrao.setValor(0);

        // The check only runs for a nonzero code, so 0 is always accepted. When verificaNfce()
        // fails, the field goes back to 0 rather than keeping a code that did not pass.
        tf_vendaPadroes_i_par_emissor_padrao_nfce.setAction(() -> {
            if (tf_vendaPadroes_i_par_emissor_padrao_nfce.getValor() != 0) {
                if (!verificaNfce())
                    tf_vendaPadroes_i_par_emissor_padrao_nfce.setValor(0);
            }
        });
        tf_vendaPadroes_cvendusuario.setValor(0);
        tf_vendaPadroes_ccliusuario.setValor(0);
        tf_vendaPadroes_cseruusario.setValor(0);
        tf_vendaPadroes_ctranusuario.setValor(0);
        // The emissor field gets its action before this initial 0. Any code later typed or loaded
        // into it is checked by that action.
        tf_vendaPadroes_i_par_emissor_padrao_nfce.setValor(0);
        tf_vendaPadroes_i_par_operacao_venda_tna.setValor(0);

        // Each Double field gets Formatacao.VALOR with 2 as the second argument, set before its
        // starting 0.0. Keep that order when adding a field of this kind.
        tf_venda_vendas_i_par_desconto_maximo_item.setFormatacao(Formatacao.VALOR, 2);
        tf_venda_vendas_i_par_desconto_maximo_item.setValor(0.0);
        tf_venda_vendas_cperdesvenda.setFormatacao(Formatacao.VALOR, 2);
        tf_venda_vendas_cperdesvenda.setValor(0.0);
        tf_venda_vendas_per_max_dacr.setFormatacao(Formatacao.VALOR, 2);
        tf_venda_vendas_per_max_dacr.setValor(0.0);

        tf_vendaRecebimentos_per_max_drec.setFormatacao(Formatacao.VALOR, 2);
        tf_vendaRecebimentos_per_max_drec.setValor(0.0);
        tf_vendaRecebimentos_per_max_dmul.setFormatacao(Formatacao.VALOR, 2);
        tf_vendaRecebimentos_per_max_dmul.setValor(0.0);
        tf_vendaRecebimentos_per_max_dcor.setFormatacao(Formatacao.VALOR, 2);
        tf_vendaRecebimentos_per_max_dcor.setValor(0.0);
        tf_vendaRecebimentos_per_max_djur.setFormatacao(Formatacao.VALOR, 2);
        tf_vendaRecebimentos_per_max_djur.setValor(0.0);
        // This String field has no initial value, unlike its neighbours. Its action passes the
        // field to Formata.formataCampoNumericoIn on every trigger.
        tf_vendaRecebimentos_s_par_emp_visua_receber.setAction(() -> Formata.formataCampoNumericoIn(tf_vendaRecebimentos_s_par_emp_visua_receber));

        tf_vendaResult_i_par_cta_dest_fpgto.setValor(0);
        tf_vendaResult_f_avi_din.setValor(0);
        tf_vendaResult_i_par_favorecido_troco.setValor(0);
        tf_vendaResult_f_rec_din.setValor(0);
        tf_vendaResult_i_par_codigo_favo_cred_auto.setValor(0);
        tf_vendaResult_i_par_favo_vale_compra.setValor(0);
    }
}
