package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_NF;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_Transportadora;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Emissor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Operacao;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Pagamentos;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Totais_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Vendedor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Volume;
import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalCpfCnpjConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.classes.MetodosSql;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTeste;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.TextInputLayout;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

public class NotaConsumidorController extends Controller {

    /**
     * Holds one entry per product that takes part in the wholesale promotion, with its sold
     * quantity, the promotion quantity and the discount value; starts empty for each instance.
     */
    private final List<Produto> promocaoProdutoAtacado = new ArrayList<>();

    /**
     * Plain holder for a product code and its quantities; its fields are public and have no
     * validation.
     */
    private class Produto {

        public int codigo;
        public double qtdVenda;
        public double qtdPromocao;
        public double valorDesconto;
    }

    boolean imprimirRelatorioCompraParaPresente = false;

    @FXML
    private MaterialButton btn_dinheiro;

    @FXML
    private MaterialButton btn_opcoes;

    @FXML
    private MaterialButton btn_cheque;

    @FXML
    private MaterialButton btn_cancItem;

    @FXML
    private MaterialButton btn_pagamento;

    @FXML
    private MaterialButton btn_cartao;

    @FXML
    private MaterialButton btn_avista;

    @FXML
    private MaterialButton btn_aprazo;

    @FXML
    private TextFieldValor<String> tf_buscaProduto;

    @FXML
    private TextFieldValor<Double> tf_qtde;

    @FXML
    private AnchorPane anchorPane;

    @FXML
    private TableView<ObjetoTabela> tv_produtos;

    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna1;

    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna2;

    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna3;

    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna4;

    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna5;

    @FXML
    private TableColumn<ObjetoTabela, Boolean> tc_cancelado;

    @FXML
    private GridPane gridPane;

    @FXML
    private Label lb_cliente;

    @FXML
    private Label lb_vendedor;

    @FXML
    private Label lb_tab_preco;

    @FXML
    private Label lb_usuario;

    @FXML
    private Label lb_empresa;

    @FXML
    private Label lb_servidor;

    @FXML
    private Label lb_base;

    @FXML
    private LabelValor<String> lb_contingencia;

    @FXML
    private TextInputLayout inputBuscaProduto;

    @FXML
    private AnchorPane panel;

    @FXML
    private MaterialButton btn_aux1;

    @FXML
    private MaterialButton btn_aux2;

    @FXML
    private MaterialButton btn_aux3;

    @FXML
    private MaterialButton btn_aux4;

    @FXML
    private MaterialButton btn_aux5;

    @FXML
    private MaterialButton btn_aux6;

    @FXML
    private MaterialButton btn_aux7;

    @FXML
    private MaterialButton btn_aux8;

    @FXML
    private MaterialButton btn_aux9;

    @FXML
    private MaterialButton btn_aux10;

    @FXML
    private MaterialButton btn_aux11;

    @FXML
    private MaterialButton btn_aux12;

    @FXML
    private ImageView imagemLogoCliente;

    @FXML
    private Label lb_caixaLivre;

    @FXML
    private TextInputLayout input_desconto;

    @FXML
    private TextFieldValor<Double> tf_desconto;

    @FXML
    private TextInputLayout input_despesas;

    @FXML
    private TextFieldValor<Double> tf_despesas;

    @FXML
    private TextInputLayout input_percDesconto;

    @FXML
    private TextFieldValor<Double> tf_percDesconto;

    @FXML
    private TextInputLayout input_percDespesas;

    @FXML
    private TextFieldValor<Double> tf_percDespesas;

    @FXML
    private MaterialButton btn_atalhos;

    @FXML
    private Label lb_subTotal;

    @FXML
    private ContextMenu contextMenuTabPreco;

    @FXML
    private MaterialButton btn_sair;

    private ArrayList<String> listaBuffer = null;
    private ArrayList<Model> listaTabelaPrecosPermitidas = null;

    private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;

    private ObjetoTabela objetoTabelaSelecionado = null;

    private int contItem = 0;

    private double descontoCliente = 0.00;

    private String ufClienteClasse = "";

    private int codigoClienteClasse = 0;

    private boolean descontoAplicadoCliente = false;

    private int codigoTabelaPreco = 0;

    private int tipoPrecoOperacao = 0;

    private boolean calculaImpAproxOperacao = true;

    private boolean transacaoValidaFaturamento = true;

    private int codigoParceiroCliente = 0;
    private String descricaoParceiro = "";
    private boolean permiteCancelarItemVenda = false;

    private double percMaxDescontoTransacao = 0.00;
    private double valorMaxDescontoTransacao = 0.00;
    private double descontoUsuarioAutenticou = 0.00;
    private int mensagemPadraoNota = 0;
    private int mensagemPadraoBoleto = 0;
    private boolean validaDados = true;

    /**
     * carregandoKit, recalcularDesconto and descontoKit keep the kit-loading state apart from the
     * ordinary discount state.
     */
    private boolean carregandoKit = false;
    private boolean recalcularDesconto = true;
    private double descontoKit = 0.00;

    private String tipoMovimentoOperacao;
    private int baixaEstoqueOperacao;
    private int baixaEstoqueSerie;

    private Model licenca;

    private boolean cargaTotalPedido;
    private boolean cargaPedido;
    private boolean cargaAlterada;
    private double percentualJurosPedido;
    private int codPedido;
    private int numeroPedido;
    private int naoCarregaObsPedidoNota;

    /**
     * Null until a multiple-order load fills it; code reading it must handle null.
     */
    private HashMap<Integer, String> pedidosCargaMultipla = null;

    private boolean cargaTotalDav;
    private double percentualJurosDav;
    private int codDav;
    private int numeroDav;
    private HashMap<Integer, String> situacaoItens;
    private boolean davCarregada;

    private boolean cargaTotalPreVenda;
    private double percentualJurosPreVenda;
    private int codPreVenda;
    private int numeroPreVenda;
    private boolean preVendaCarregada;

    private boolean cargaTotalOS;
    private double percentualJurosOS;
    private int codOS;
    private int numeroOS;
    /**
     * Null until a multiple service-order load fills it; code reading it must handle null.
     */
    private HashMap<Integer, String> osCargaMultipla = null;
    private boolean osCarregada;

    /**
     * The previous text of the discount and expense fields is kept as String, as typed, not as
     * parsed numbers.
     */
    private String percDescontoAnterior;
    private String descontoAnterior;
    private String percDespesasAnterior;
    private String despesasAnterior;

    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Vendedor Grupo_Vendedor;
    private Grupo_Volume Grupo_Volume;
    private Grupo_Dados_Transportadora Grupo_Dados_Transportadora;
    private Grupo_Empresa Grupo_Empresa;
    private Grupo_Emissor Grupo_Emissor;
    private Grupo_Operacao Grupo_Operacao;
    private Grupo_Item Grupo_Item;
    private Grupo_Dados_NF Grupo_Dados_NF;
    private Grupo_Totais_Venda Grupo_Totais_Venda;

    private double custoNota = 0.00;
    private double totalNacional = 0.00;
    private double totalImportadoDireto = 0.00;
    private double totalImportado = 0.00;
    private double baseIsenta = 0.00;
    private double baseIcmsDestaque = 0.00;
    private double icmsDestaque = 0.00;
    private double baseStDestaque = 0.00;
    private double stDestaque = 0.00;
    private double valorFrete = 0.00;
    private int tipoFrete = 0;
    private double percDespesas = 0.00;

    private Classe_Venda Nota = new Classe_Venda();
    private Classe_Auditoria Auditor = new Classe_Auditoria();

    private NotaFiscalInformacoesController notaFiscalInformacoes;
    private NotaFiscalCpfCnpjConsumidorController notaFiscalCpfCnpj;

    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0.0);

    private Timeline caixaLivreAnimacao;

    private BooleanProperty executaAnimacaoCaixaLivre = new SimpleBooleanProperty(true);

    private double tamanhoAumentarCupom;

    private GerenciadorTEF gerenciador = null;

    private ValidacaoVendaTeste validacaoVendaTeste;

    /**
     * Maps each payment group to a voucher number.
     */
    private Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<>();

    private String csc;
    private int cscId;

    /**
     * Stays false unless a product is chosen through the screen.
     */
    private boolean produtoEscolhidoPelaTela = false;

    @Override
    public void init() {

        // Maximizing is enabled just long enough to set the bar to maximized, then disabled again,
        // so the window starts maximized and the user cannot toggle it.
        barra.setPermiteMaximizar(true);
        barra.setMax(true);
        barra.setPermiteMaximizar(false);

        setTitulo("Nota Consumidor");
        // Both auxiliary screens are created up front with the same stage as owner; the false
        // argument is passed to setTela unchanged.
        notaFiscalInformacoes = setTela(NotaFiscalInformacoesController.class, getStage(), false);
        notaFiscalCpfCnpj = setTela(NotaFiscalCpfCnpjConsumidorController.class, getStage(), false);

        // Events and shortcuts are wired before the status bar and stock fields are loaded.
        iniciarEventos();
        iniciarAtalhos();

        setaInformacoesBarraStatus();

        carregaCamposEstoque();

        panel.setStyle("-fx-background-color: -cor-dashboard-vendas-background;");

    }

    /**
     * Gate run before the screen opens: returns true only when no other screen holds TELA_ABERTA,
     * limpaNota succeeds and, under DEVOK_MEI, the emitter check passes. Synchronized so two
     * callers cannot both see TELA_ABERTA as null and both claim it.
     */
    public synchronized boolean verificacao() {

        if (TELA_ABERTA != null) {
            // Reopening the same screen and opening it while a different screen holds TELA_ABERTA
            // get different messages, but both refuse with false and leave TELA_ABERTA unchanged.
            if (Objects.equals(TELA_ABERTA, getTituloSimples())) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("A tela " + getTituloSimples() + " já está aberta.");
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível abrir a tela " + getTituloSimples() + " pois a " + TELA_ABERTA + " está aberta.");
            }

            return false;
        }

        // If limpaNota returns false the opening is refused before any lock is taken.
        if (!limpaNota()) {
            return false;
        }

        // The emitter check applies only when the running application is DEVOK_MEI; other
        // applications skip it.
        if (Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_MEI)) {

            try {

                // A false result from verificarEmissoresFiscais refuses the opening with a message
                // pointing to a fiscal module.
                if (!MetodosSql.verificarEmissoresFiscais()) {

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível emitir venda por este módulo pois existem emissores fiscais cadastrados nesta empresa.\n"
                            + "Utilize um módulo fiscal.");

                    return false;
                }

            } catch (SQLException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return false;
            }

        }

        // TELA_ABERTA is claimed only after every check has passed, so a failed check never blocks
        // later openings. Moving this line above the checks would leave the screen marked as open
        // after a refusal, with nothing to clear it.
        TELA_ABERTA = getTituloSimples();

        return true;
    }

    @Override
    public void close() {

        // Closing asks for confirmation because leaving discards all sale data and cancels the
        // note; any answer other than SIM leaves the screen open.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente sair?\n"
                + "Todas as informações serão descartadas e a nota cancelada.",
                TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
            // Cleared only when the user answers SIM. Answering NAO keeps both the window and the
            // TELA_ABERTA lock, so the screen stays the one holding it.
            TELA_ABERTA = null;
            super.close();
        }
    }

}
