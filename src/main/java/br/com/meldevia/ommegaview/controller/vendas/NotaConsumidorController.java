package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.exception.TrollException;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Notas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Condicao_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_Liberacao;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_NF;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_Transportadora;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Emissor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Entidades;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Formas_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Operacao;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Pagamentos;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Totais_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Vendedor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Volume;
import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.devoktef.transacao.StatusTransacao;
import br.com.meldevia.devoktef.transacao.ViaImpressao;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_ahisordem;
import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aliquotasestado;
import br.com.meldevia.mkcode.models.Mdl_Col_aordens;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_davs;
import br.com.meldevia.mkcode.models.Mdl_Col_duplicata_pedido;
import br.com.meldevia.mkcode.models.Mdl_Col_iss;
import br.com.meldevia.mkcode.models.Mdl_Col_item_dav;
import br.com.meldevia.mkcode.models.Mdl_Col_item_pv;
import br.com.meldevia.mkcode.models.Mdl_Col_itens_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_pre_vendas;
import br.com.meldevia.mkcode.models.Mdl_Col_preco_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Col_prestacao_dav;
import br.com.meldevia.mkcode.models.Mdl_Col_prestacao_pv;
import br.com.meldevia.mkcode.models.Mdl_Col_produtos_kit;
import br.com.meldevia.mkcode.models.Mdl_Col_registro_a2_notas;
import br.com.meldevia.mkcode.models.Mdl_Col_registrorj1;
import br.com.meldevia.mkcode.models.Mdl_Col_registrorj2;
import br.com.meldevia.mkcode.models.Mdl_Col_seq_transacao_fin;
import br.com.meldevia.mkcode.models.Mdl_Col_tabempfavorecido;
import br.com.meldevia.mkcode.models.Mdl_Col_tbanco;
import br.com.meldevia.mkcode.models.Mdl_Col_tcep;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo;
import br.com.meldevia.mkcode.models.Mdl_Col_tlicenca;
import br.com.meldevia.mkcode.models.Mdl_Col_tnaturezaoperacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tnota_pedido;
import br.com.meldevia.mkcode.models.Mdl_Col_toperacaousuario;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_tserieusuarios;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Col_usuario_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Funcao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.comunicacao.Value;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.funcao.Funcao;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.OmmegaString;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.controller.AplicacaoController;
import br.com.meldevia.ommegaview.controller.clientes.ListaClientesController;
import br.com.meldevia.ommegaview.controller.consultas.ConsultaDavController;
import br.com.meldevia.ommegaview.controller.consultas.ConsultaOSController;
import br.com.meldevia.ommegaview.controller.consultas.ConsultaPreVendaController;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.pedidos.ListaPedidosController;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosSimplificadaController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.CadastroEmpresaController;
import br.com.meldevia.ommegaview.controller.tabelas.vendedores.TabelaVendedoresController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.AtalhoSelecionaPedidoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.AtalhosNotaConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CadastroClienteSimplificadoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CancelaItemNotaConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CondicaoPagamentoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.ConsultaPrecoNotaConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.DetalheItemController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaRapidaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalCpfCnpjConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.PrestacoesVendaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.SetaValorPermissaoNotaConsumidorController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.ommegaview.util.classes.MetodosBoleto;
import br.com.meldevia.ommegaview.util.classes.MetodosSql;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.ommegaview.util.estorno.EstornoCancelarItemNotaFiscal;
import br.com.meldevia.ommegaview.util.estorno.EstornoCancelarNotaFiscal;
import br.com.meldevia.ommegaview.util.estorno.EstornoDescontoNotaFiscal;
import br.com.meldevia.ommegaview.util.estorno.EstornoVendaComAtraso;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.ommegaview.util.venda.MetodosUteisVenda;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.TipoValidacaoVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTeste;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.models.TipoResposta;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.TextInputLayout;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import br.com.meldevia.utilformatavalida.Validacao;
import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.google.gson.Gson;
import io.sentry.Sentry;
import java.awt.MouseInfo;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.Pair;
import org.apache.commons.lang3.StringUtils;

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

    /**
     * When false, an a vista sale is saved without opening the payment form.
     */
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
    /**
     * The load flags below record where the sale came from. They steer both the choice of payment
     * condition and the reuse of installments.
     */
    private boolean cargaPedido;
    private boolean cargaAlterada;
    private double percentualJurosPedido;
    private int codPedido;
    private int numeroPedido;
    private int naoCarregaObsPedidoNota;

    /**
     * Null means a single pedido. Otherwise the keys are the pedido codes of a combined load.
     * osCargaMultipla follows the same convention for OS codes.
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
    /**
     * Set when a pre-sale has been loaded; selecionaPreVenda refuses a second load while this is
     * true.
     */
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

    private DoubleProperty percDescontoVenda = new SimpleDoubleProperty(0.0);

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


    public boolean setDadosEmpresa() {
        ControleValor cv = new ControleValor();
        cv.addValue(Mdl_Tables.tempresa, Mdl_Col_tempresa.ccidempresa, Mdl_Col_tempresa.s_tem_tipo_empresa,
                Mdl_Col_tempresa.n_tem_aliquota_simples, Mdl_Col_tempresa.i_tem_tipo_empresa, Mdl_Col_tempresa.s_tem_uf,
                Mdl_Col_tempresa.ccepempresa, Mdl_Col_tempresa.i_tem_insc_municipal, Mdl_Col_tempresa.ccnpjempresa,
                Mdl_Col_tempresa.crazempresa, Mdl_Col_tempresa.cinsempresa, Mdl_Col_tempresa.i_tem_tipo_quebra,
                Mdl_Col_tempresa.i_tem_utiliza_ipi, Mdl_Col_tempresa.i_tem_imposto_emp_pro,
                Mdl_Col_tempresa.n_tem_perc_aprox_impos, Mdl_Col_tempresa.cbaiempresa, 
                Mdl_Col_tempresa.cendempresa, Mdl_Col_tempresa.s_tem_numero_endereco, 
                Mdl_Col_tempresa.s_tem_mensagem_emp_spn,
                Mdl_Col_tempresa.i_tem_configura1, Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cfonempresa,
                Mdl_Col_tempresa.s_tem_certificado, Mdl_Col_tempresa.s_tem_numero_certificado);
        cv.addValue(Mdl_Tables.tcep, Mdl_Col_tcep.ccodcep, Mdl_Col_tcep.i_tce_codigo_cidade);

        Dao_Select selectEmpresa = new Dao_Select(cv.get(0).getNome());
        // The filter and join use positional column indexes from the addValue lists above:
        // cv.get(0, 19) is ccodempresa and cv.get(0, 5) is ccepempresa, while cv.get(1, 0) is
        // ccodcep. Reordering either column list silently changes which columns are compared.
        selectEmpresa.addWhere(null, cv.get(0, 19), Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        selectEmpresa.addJoin(Tipo_Join.INNER, cv.get(1).getNome(), new Tipo_Condicao[]{null},
                new Object[]{cv.get(0, 5)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{cv.get(1, 0)});
        try {
            // Each row holds one Model per table in the order of this Value array: get(0) is
            // tempresa and get(1) is tcep. The reads below depend on that order.
            List<List<Model>> lista = selectEmpresa.select(new Value[]{cv.get(0), cv.get(1)});
            // Only the first row is read. The INNER join means a company whose CEP has no tcep row
            // returns nothing and takes the "no data" branch.
            if (lista.size() > 0) {
                Grupo_Empresa.Codigo = Globais.getInteger(Glo.COD_EMPR);
                csc = lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_certificado);
                cscId = lista.get(0).get(0).getInteger(Mdl_Col_tempresa.s_tem_numero_certificado);
                // Necessário verificar os tipos certo de nossas categorias de ramos
                switch (lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_tipo_empresa)) {
                    case "C":
                        Grupo_Empresa.Ramo = 2;
                        break;
                    case "AD":
                        Grupo_Empresa.Ramo = 2;
                        break;
                    case "I":
                        Grupo_Empresa.Ramo = 1;
                        break;
                    case "IC":
                        Grupo_Empresa.Ramo = 1;
                        break;
                    case "P":
                        Grupo_Empresa.Ramo = 2;
                        break;
                    case "CP":
                        Grupo_Empresa.Ramo = 2;
                        break;
                }
                // Dados Gerais
                Grupo_Empresa.Aliquota_Simples = lista.get(0).get(0).getDouble(Mdl_Col_tempresa.n_tem_aliquota_simples);
                // Codes 0 and 1 both map to Tipo 2, and code 2 maps to Tipo 1. Any other value
                // leaves Tipo unchanged.
                switch (lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_tipo_empresa)) {
                    case 0:
                        Grupo_Empresa.Tipo = 2;
                        break;
                    case 1:
                        Grupo_Empresa.Tipo = 2;
                        break;
                    case 2:
                        Grupo_Empresa.Tipo = 1;
                        break;
                }
                Grupo_Empresa.Razao_Social = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.crazempresa));
                Grupo_Empresa.Endereco = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.cendempresa));
                Grupo_Empresa.Numero = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_numero_endereco));
                Grupo_Empresa.Telefone = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.cfonempresa));
                Grupo_Empresa.Nome_Municipio = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.ccidempresa));
                Grupo_Empresa.Bairro = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.cbaiempresa));
                Grupo_Empresa.UF = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_uf));
                Grupo_Empresa.CEP = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.ccepempresa));
                Grupo_Empresa.Municipio = lista.get(0).get(1).getInteger(Mdl_Col_tcep.i_tce_codigo_cidade);
                Grupo_Empresa.IM = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.i_tem_insc_municipal));
                // IE keeps only its digits, while every other text field only has null replaced by
                // empty.
                Grupo_Empresa.IE = Utilitarios.somenteDigitos(lista.get(0).get(0).get(Mdl_Col_tempresa.cinsempresa));
                Grupo_Empresa.CNPJ = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.ccnpjempresa));
                Grupo_Empresa.Utiliza_Ipi = lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_utiliza_ipi) == 1 ? true : false;
                Grupo_Empresa.Usa_imposto_produto = lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_imposto_emp_pro) == 1 ? true : false;
                Grupo_Empresa.Perc_aprox_impostos = lista.get(0).get(0).getDouble(Mdl_Col_tempresa.n_tem_perc_aprox_impos);
                Grupo_Empresa.Mensagem_Impressao_Venda = lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_mensagem_emp_spn);
                Grupo_Empresa.Valida_NT_2015 = lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_configura1);

                // After the company form closes, the method calls itself to reload and re-audit.
                // Answering SIM every time keeps looping until the audit passes or the user
                // answers NAO.
                if (!Auditor.Audita_Empresa(Grupo_Empresa)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Erro ao auditar dados da empresa." + "\nRetorno: " + Auditor.Get_Error_Code()
                            + "\nErro: " + Auditor.Get_Error() + "\nFunçao: " + Auditor.Get_Error_Function());
                    TipoBotao resp = MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja alterar os dados da empresa?", TipoBotao.SIM, TipoBotao.NAO);
                    if (resp == TipoBotao.SIM) {
                        setTela(CadastroEmpresaController.class, getStage(), true).showAndWaitRetorno(Globais.getInteger(Glo.COD_EMPR));
                        return setDadosEmpresa();
                    } else {
                        return false;
                    }
                }
                // Nota only receives the company data after the audit passes. The tipo de quebra
                // is set last, and only if that step succeeds.
                if (!Nota.Set_Dados_Empresa(Grupo_Empresa)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Erro ao setar dados da empresa." + "\nRetorno: " + Nota.Get_Error_Code()
                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                    return false;
                }
                if (Nota.Set_Quebra(lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_tipo_quebra))) {
                    return true;
                }
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao setar tipo de quebra." + "\nRetorno: " + Nota.Get_Error_Code()
                        + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                return false;
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar empresa."
                        + "\nNenhum dado retornou da busca na tabela tempresa.");
                return false;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 22,", ex);
            return false;
        }
    }

    @Override
    protected void iniciarTabelas() {
        tc_coluna1.setCellValueFactory(cellData -> valorColuna1(cellData));
        tc_coluna2.setCellValueFactory(cellData -> valorColuna2(cellData));
        tc_coluna3.setCellValueFactory(cellData -> valorColuna3(cellData));
        tc_coluna4.setCellValueFactory(cellData -> valorColuna4(cellData));
        tc_coluna5.setCellValueFactory(cellData -> valorColuna5(cellData));
        tc_cancelado.setCellValueFactory(cellData -> valorColunaCancelado(cellData));
        tc_cancelado.setCellFactory(param -> celulaColunaCancelado(param));
        // Nomeia títulos
        tc_coluna1.setText("Item\nQtd.");
        tc_coluna2.setText("Un\n");
        tc_coluna3.setText("Código\nUnitário");
        tc_coluna4.setText("Descrição");
        tc_coluna5.setText("Total\n");
        // Remove classificação na tabela
        tc_coluna1.setSortable(false);
        tc_coluna2.setSortable(false);
        tc_coluna3.setSortable(false);
        tc_coluna4.setSortable(false);
        tc_coluna5.setSortable(false);

        // Seta Css diferenciado na tabela
        tv_produtos.getStylesheets().clear();
        tv_produtos.getStylesheets().add(new File(DirPath.TB_NOTA_CONSUMIDOR.getCaminhoAbsoluto()).toURI().toString());

        // The raw ChangeListener cast lets the old and new values be cast to ObjetoTabela by hand.
        tv_produtos.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue)
                -> ouvinteProdutoSelecionado(observable, (ObjetoTabela) oldValue, (ObjetoTabela) newValue));

    }

    @Override
    protected void iniciarComponentes() {
        // The parameter decides which of the two buttons gets plain F5 and which gets Alt+F5. Any
        // value other than 0 or 1 keeps the FXML captions.
        if (Globais.getInteger(Glo.TECLA_ATALHO_FECHAMENTO_RAPIDO) == 0) {
            btn_dinheiro.setText("Dinheiro (Alt+F5)");
            btn_pagamento.setText("Pagamento (F5)");
        } else if (Globais.getInteger(Glo.TECLA_ATALHO_FECHAMENTO_RAPIDO) == 1) {
            btn_dinheiro.setText("Dinheiro (F5)");
            btn_pagamento.setText("Pagto. (Alt+F5)");
        }
        lb_cliente.setOnMouseClicked((MouseEvent event) -> cliqueCliente(event));
        lb_vendedor.setOnMouseClicked((MouseEvent event) -> cliqueVendedor(event));
        lb_tab_preco.setOnMouseClicked((MouseEvent event) -> cliqueTabPreco(event));

        lb_caixaLivre.setStyle("-fx-font-size: 64pt; -fx-text-fill: -cor-normal;");
        lb_caixaLivre.opacityProperty().addListener((ov, oldValue, newValue) -> ouvinteOpacidadeCaixaLivre(ov, oldValue, newValue));
        // This runs after the opacity listener is registered, so the initial contingency state is
        // seen by that listener.
        atualizarLabelContingencia();

        contextMenuTabPreco.setOnAction((ActionEvent event) -> acaoMenuTabPreco(event));
    }

    @Override
    protected void iniciarTextFields() {
        // Edições
        if (Globais.getInteger(Glo.i_par_qtd_casas_qtd_venda) == 0) {
            tf_qtde.setFormatacao(Formatacao.VALOR, 3);
        } else if (Globais.getInteger(Glo.i_par_qtd_casas_qtd_venda) == 1) {
            tf_qtde.setFormatacao(Formatacao.VALOR, 4);
        }
        tf_buscaProduto.setValor("");
        // This value of 1.0 is later replaced by 0.0 near the end of the method.
        tf_qtde.setValor(1.0);

        // Ações
        tf_buscaProduto.setAction(() -> {
            // With an empty search field, Enter moves focus to quantity. Text made only of
            // apostrophes is cleared instead of searched. Otherwise the raw text, apostrophes
            // included, goes to passaProduto.
            if (tf_buscaProduto.getText().isEmpty()) {
                tf_qtde.requestFocus();
            } else if (!tf_buscaProduto.getText().replace("'", "").isEmpty()) {
                passaProduto(tf_buscaProduto.getText(), tf_qtde.getText());
            } else {
                tf_buscaProduto.setValor("");
            }
        }
        );
        tf_qtde.setAction(() -> {
            // A zero or negative quantity is reset to 1 before focus returns to the product
            // search.
            if (getValor(tf_qtde) <= 0.00) {
                tf_qtde.setValor(1.0);
            }
            tf_buscaProduto.requestFocus();
        }
        );
        // TextFields
        tf_desconto.focusedProperty()
                .addListener((observable, oldValue, newValue) -> ouvinteFocoDesconto(observable, oldValue, newValue));
        percDescontoVenda.addListener((obs, oldValue, newValue) -> ouvintePercDesconto(obs, oldValue, newValue));
        tf_percDesconto.focusedProperty()
                .addListener((observable, oldValue, newValue) -> ouvinteFocoPercDesconto(observable, oldValue, newValue));
        tf_despesas.focusedProperty()
                .addListener((observable, oldValue, newValue) -> ouvinteFocoDespesas(observable, oldValue, newValue));
        tf_percDespesas.focusedProperty()
                .addListener((observable, oldValue, newValue) -> ouvinteFocoPercDespesas(observable, oldValue, newValue));

        // These snapshots are taken before the fields are set to 0.0 below, so they hold whatever
        // text the fields had at this point, not the zeroed values.
        percDescontoAnterior = tf_percDesconto.getText();
        descontoAnterior = tf_desconto.getText();
        percDespesasAnterior = tf_percDespesas.getText();
        despesasAnterior = tf_despesas.getText();

        // Parâmetros
        // Bloqueia acesso ao tf_qtde caso a opção i_par_mostra_conclusao esteja marcada
        if (Globais.getInteger(Glo.i_par_mostra_conclusao) == 1) {
            tf_qtde.setDisable(true);
        } else {
            tf_qtde.setDisable(false);
        }
        tf_qtde.setFormatacao(Formatacao.VALOR, 3);
        tf_desconto.setFormatacao(Formatacao.VALOR);
        tf_percDesconto.setFormatacao(Formatacao.VALOR);
        tf_despesas.setFormatacao(Formatacao.VALOR);
        tf_percDespesas.setFormatacao(Formatacao.VALOR);

        tf_qtde.setValor(0.0);
        tf_desconto.setValor(0.0);
        tf_percDesconto.setValor(0.0);
        tf_despesas.setValor(0.0);
        tf_percDespesas.setValor(0.0);

    }

    private enum TipoSelecaoPagamento {
        RAPIDO_A_VISTA,
        RAPIDO_A_PRAZO,
        NORMAL
    }

    /**
     * Rebuilds the label's back-and-forth sweep for the given panel size; called again on every
     * panel height change, so each call replaces both the Timeline and the flag property.
     */
    private void iniciarAnimacao(double height, double width) {
        // A fresh property starting at false replaces the old one, so listeners attached to the
        // previous instance no longer fire; the caller sets it to true right after to trigger the
        // new listener.
        executaAnimacaoCaixaLivre = new SimpleBooleanProperty(false);
        executaAnimacaoCaixaLivre.addListener((ov, oldValue, newValue) -> ouvinteAnimacaoCaixaLivre(ov, oldValue, newValue));

        // Places the label vertically centred by the label's own height; at a panel height of 600
        // and a label height of 40 it sits at y = 260.
        lb_caixaLivre.setLayoutY((height / 2) - lb_caixaLivre.getHeight());
        // Both key frames are at 7 seconds, so the second one (x = 0) shares the first one's time;
        // with auto-reverse and an indefinite cycle count the label keeps moving between the two
        // end positions.
        caixaLivreAnimacao = new Timeline(new KeyFrame(Duration.seconds(7), new KeyValue[]{new KeyValue(lb_caixaLivre.layoutXProperty(), width - lb_caixaLivre.getWidth())}),
                new KeyFrame(Duration.seconds(7), new KeyValue[]{new KeyValue(lb_caixaLivre.layoutXProperty(), 0)}));
        caixaLivreAnimacao.setCycleCount(Animation.INDEFINITE);
        caixaLivreAnimacao.setAutoReverse(true);
    }

    private void iniciarEventos() {

        // The license row is only read when per-item discount is enabled; otherwise licenca stays
        // null.
        if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1) {
            Dao_Select selectLicenca = new Dao_Select(Mdl_Tables.tlicenca);
            selectLicenca.setLimit(1);
            // Default values kept if the select fails, so later reads of these two columns still
            // find zeros.
            licenca = new Model();
            licenca.put(Mdl_Col_tlicenca.ctipempresa, 0);
            licenca.put(Mdl_Col_tlicenca.i_tli_libera_alteracao_venda, 0);
            try {
                // get(0) on an empty result throws, which the catch below shows as an error while
                // the zero defaults remain in place.
                licenca = selectLicenca.select(Mdl_Col_tlicenca.ctipempresa, Mdl_Col_tlicenca.i_tli_libera_alteracao_venda).get(0);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 11,", ex);
            }
        }

        // Listens to height only; a width-only resize does not resize the grid or restart the
        // animation.
        panel.heightProperty().addListener(observable -> {
            gridPane.setPrefHeight(panel.heightProperty().getValue());
            gridPane.setPrefWidth(panel.widthProperty().getValue());
            iniciarAnimacao(panel.heightProperty().getValue(), panel.widthProperty().getValue());
            executaAnimacaoCaixaLivre.setValue(true);
            focusCodigoQuantidade();
        });

        gridPane.heightProperty().addListener(observable -> {
            // Keeps the anchor pane exactly 150 px shorter than the grid, e.g. a 700 px grid gives
            // a 550 px pane.
            anchorPane.setMinHeight(gridPane.getHeight() - 150);
            anchorPane.setMaxHeight(gridPane.getHeight() - 150);
        });
    }

    /**
     * Registers keyboard shortcuts and button bindings; F2 alone opens the product list while
     * Ctrl+F2 runs discount release, so both combinations must stay distinct.
     */
    private void iniciarAtalhos() {

        addFunction(() -> {
            handleNotaFiscalInformacoes();
        }, new KeyCodeCombination(KeyCode.I, KeyCodeCombination.CONTROL_DOWN));

        addFunction(this::liberacaoDesconto, new KeyCodeCombination(KeyCode.F2, KeyCombination.CONTROL_DOWN));
        addFunction(() -> {
            handleConsultaPreco();
        }, new KeyCodeCombination(KeyCode.P, KeyCodeCombination.CONTROL_DOWN));
        addFunction(() -> {
            handleCarregaPedidoAtalho();
        }, new KeyCodeCombination(KeyCode.P, KeyCodeCombination.ALT_DOWN));
        addFunction(() -> {
            handleInclusaoCpfCnpj();
        }, new KeyCodeCombination(KeyCode.N, KeyCodeCombination.ALT_DOWN));
        addFunction(() -> {
            handleInclusaoClienteSimplificado();
        }, new KeyCodeCombination(KeyCode.C, KeyCodeCombination.ALT_DOWN));
        // Uses the scale-reading registration instead of addFunction, keeping Alt+X separate from
        // the other shortcuts.
        addFunctionParaLerBalanca(this::lerPesoBalanca, new KeyCodeCombination(KeyCode.X, KeyCodeCombination.ALT_DOWN));

        addFunction(() -> {
            handleFuncaoF2();
        }, KeyCode.F2);

        addFunction(() -> {
            tf_qtde.requestFocus();
        }, KeyCode.F3);

        addFunction(() -> {
            selecionaTabelaPreco();
        }, KeyCode.F6);

        addFunction(() -> {
            handleFuncaoF7();
        }, KeyCode.F7);

        addFunction(() -> {
            selecionaCliente();
        }, KeyCode.F8);

        addFunction(() -> {
            handleFuncaoTAB();
        }, KeyCode.TAB);

        addButton(btn_atalhos, () -> {
            setTela(AtalhosNotaConsumidorController.class, getStage(), false).showAndWait();
        }, KeyCode.F1);

        addButton(btn_opcoes, this::handleOpcoesNotaFiscal, KeyCode.F4);

        addButton(btn_avista, () -> {
            handleCondicoesPagto(TipoSelecaoPagamento.RAPIDO_A_VISTA);
        }, KeyCode.F9);

        addButton(btn_aprazo, () -> {
            handleCondicoesPagto(TipoSelecaoPagamento.RAPIDO_A_PRAZO);
        }, KeyCode.F10);

        addButton(btn_cancItem, this::handleCancelarItem, KeyCode.F11);

        addButton(btn_sair, () -> {
            close();
        }, KeyCode.F12, KeyCode.ESCAPE);

        // The setting decides which key, F5 or Alt+F5, does the quick cash close and which one
        // opens the normal payment screen; for any value other than 0 or 1 neither button gets a
        // key binding here.
        if (Globais.getInteger(Glo.TECLA_ATALHO_FECHAMENTO_RAPIDO) == 0) {
            addButton(btn_dinheiro, () -> {
                fechamentoRapidoDinheiro();
            }, new KeyCodeCombination(KeyCode.F5, KeyCodeCombination.ALT_DOWN));
            addButton(btn_pagamento, () -> {
                handleCondicoesPagto(TipoSelecaoPagamento.NORMAL);
            }, KeyCode.F5);

        } else if (Globais.getInteger(Glo.TECLA_ATALHO_FECHAMENTO_RAPIDO) == 1) {
            addButton(btn_dinheiro, () -> {
                fechamentoRapidoDinheiro();
            }, KeyCode.F5);
            addButton(btn_pagamento, () -> {
                handleCondicoesPagto(TipoSelecaoPagamento.NORMAL);
            }, new KeyCodeCombination(KeyCode.F5, KeyCodeCombination.ALT_DOWN));
        }

        stage.setOnCloseRequest((WindowEvent event) -> pedidoFechamentoJanela(event));
    }

    /**
     * Reads the weight from the scale into the quantity field; any failure is shown to the
     * operator and the field is left unchanged.
     */
    private void lerPesoBalanca() {
        try {
            double peso = new AplicacaoController().lerPesoBalanca();
            tf_qtde.setValor(peso);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * The flag is true only while passaProduto runs for a product picked from the list, so that
     * code can tell a list pick from a typed code.
     */
    private void handleFuncaoF2() {
        int cod_produto = setTela(ListaProdutosSimplificadaController.class, getStage(), true).showAndWaitRetorno();
        // A return of zero or less means nothing was picked; focus still goes back to the code and
        // quantity fields.
        if (cod_produto > 0) {
            produtoEscolhidoPelaTela = true;
            passaProduto(String.valueOf(cod_produto), tf_qtde.getText());
            produtoEscolhidoPelaTela = false;
        }
        focusCodigoQuantidade();
    }

    private void handleFuncaoF7() {
        // A value of 1 blocks changing the salesperson; any other value allows it.
        if (Globais.getInteger(Glo.per_alt_vendedor) == 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário sem permissão para alterar o vendedor.", new TipoBotao[0]);
        } else {
            selecionaVendedor();
        }
    }

    /**
     * Single quotes are stripped only to test whether anything else is left; the value passed on
     * is the one with its quotes still in place.
     */
    private void handleFuncaoTAB() {
        if (tf_buscaProduto.getText().isEmpty() == false) {
            String codProduto = tf_buscaProduto.getValor().replace("'", "");
            if (codProduto.isEmpty() == false) {
                passaProduto(tf_buscaProduto.getValor(), tf_qtde.getText());
            } else {
                // Input made only of quotes is cleared instead of being searched.
                tf_buscaProduto.setValor("");
            }
        }
    }

    /**
     * Only the first three buttons, at most, get a group name, even though twelve are collected;
     * the rest keep their FXML visibility and text.
     */
    private void iniciarBotoesAcessoRapido() {
        ArrayList<MaterialButton> botoes = new ArrayList<>();
        botoes.add(btn_aux1);
        botoes.add(btn_aux2);
        botoes.add(btn_aux3);
        botoes.add(btn_aux4);
        botoes.add(btn_aux5);
        botoes.add(btn_aux6);
        botoes.add(btn_aux7);
        botoes.add(btn_aux8);
        botoes.add(btn_aux9);
        botoes.add(btn_aux10);
        botoes.add(btn_aux11);
        botoes.add(btn_aux12);

        Dao_Select selectBotoes = new Dao_Select(Mdl_Tables.tgrupo);
        // Skips groups with an empty description so no button gets a blank label.
        selectBotoes.addWhere(null, Mdl_Col_tgrupo.cdesgrupo, Tipo_Operacao.DIFERENTE, "");
        // Ordering by group code fixes which groups take the first button positions.
        selectBotoes.addOrderBy(Mdl_Col_tgrupo.ccodgrupo, Tipo_Ordem.ORDEM_ASC);
        try {
            List<Model> listaSelect = selectBotoes.select(Mdl_Col_tgrupo.cdesgrupo);
            if (listaSelect.size() > 0) {
                for (int i = 0; i < Math.min(3, listaSelect.size()); i++) {
                    botoes.get(i).setVisible(true);
                    botoes.get(i).setText(listaSelect.get(i).get(Mdl_Col_tgrupo.cdesgrupo));
                }
            }

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 12,", ex);
        }
    }

    private void carregaCamposEstoque() {
        // The list of stock columns is only built when negative-stock blocking is on and neither
        // stock decrease by operation nor by series is set; otherwise it stays null.
        if (Globais.getInteger(Glo.BLQ_ESTNEG) != 0 && baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0) {
            camposEstoque = new ArrayList<>();
            // Fifty stock quantity columns in order: the first thirty use the cqtdeNproduto names
            // and 31 to 50 use the n_apr_qtde_N_estoque names.
            camposEstoque.add(Mdl_Col_aprodutos.cqtde1produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde2produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde3produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde4produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde5produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde6produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde7produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde8produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde9produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde10produto);

            camposEstoque.add(Mdl_Col_aprodutos.cqtde11produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde12produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde13produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde14produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde15produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde16produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde17produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde18produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde19produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde20produto);

            camposEstoque.add(Mdl_Col_aprodutos.cqtde21produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde22produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde23produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde24produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde25produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde26produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde27produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde28produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde29produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde30produto);

            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_31_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_32_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_33_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_34_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_35_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_36_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_37_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_38_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_39_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_40_estoque);

            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_41_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_42_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_43_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_44_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_45_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_46_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_47_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_48_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_49_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_50_estoque);
        }
    }

    private void setaInformacoesBarraStatus() {
        lb_usuario.setText(Globais.getInteger(Glo.OPERADOR) + " - " + Globais.getString(Glo.USUARIO));
        lb_servidor.setText(Globais.getString(Glo.SERVIDOR));
        lb_base.setText(Globais.getString(Glo.BANCO));
        lb_empresa.setText(Globais.getInteger(Glo.COD_EMPR) + " - " + Globais.getString(Glo.EMPRESA));
    }

    private void setaTamanhoTableView() {
        tv_produtos.setVisible(false);
        tv_produtos.setLayoutX(0);
        // Panels at least 685 px tall place the table at y 640, smaller ones at y 620.
        if (panel.getHeight() >= 685) {
            tv_produtos.setLayoutY(640);
        } else {
            tv_produtos.setLayoutY(620);
        }
        // The table starts hidden and 50 px tall; tamanhoAumentarCupom holds the 65 px step used
        // to grow it.
        tv_produtos.setPrefHeight(50);
        tamanhoAumentarCupom = +65;
    }
    //</editor-fold>
    
    private void redimensionaTableView() {
        // The table only grows while its new height still fits inside the pane.
        if (tv_produtos.getPrefHeight() + tamanhoAumentarCupom < anchorPane.getHeight()) {
            tv_produtos.setPrefHeight(tv_produtos.getPrefHeight() + tamanhoAumentarCupom);
            tv_produtos.setLayoutY(anchorPane.getHeight());
            TranslateTransition tt = new TranslateTransition(Duration.millis(1), tv_produtos);

            // A one-millisecond transition starts the table shifted up by the added height times
            // the item count plus one. With a single item it uses twice the height.
            if (tv_produtos.getItems().size() == 1) {
                tt.setFromY(-(tamanhoAumentarCupom * 2.0));
            }
            else {
                tt.setFromY(-(tamanhoAumentarCupom * (tv_produtos.getItems().size() + 1)));
            }
            tt.play();
        }
    }

    private void selecionaCliente() {
        boolean clienteValido = false;
        
        // Loops until setDadosCliente accepts a client. Cancelling the list retries with the class
        // default client, so the loop only ends once a valid client is chosen.
        while (!clienteValido) {
            int cod = setTela(ListaClientesController.class, getStage(), false).showAndWaitRetorno();
            
            if (cod > 0) {
                clienteValido = setDadosCliente(cod);
            } else {
                clienteValido = setDadosCliente(codigoClienteClasse);
            }
        }
    }

    private boolean dataPedidoIgualHoje(Model pedido) {
        return dataModelIgualHoje(pedido, Mdl_Col_pedidos.d_pdi_data_emissao);
    }

    private boolean dataDavIgualHoje(Model dav) {
        return dataModelIgualHoje(dav, Mdl_Col_davs.d_dve_data);
    }

    private boolean dataPreVendaIgualHoje(Model pre_venda) {
        return dataModelIgualHoje(pre_venda, Mdl_Col_pre_vendas.d_pvd_data);
    }

    /**
     * Compares only the date column with the application's current date. A null date in the model
     * would fail here.
     */
    private boolean dataModelIgualHoje(Model model, Mdl_Col campo_data) {
        return model.getLocalDate(campo_data).equals(DataWrapper.get().dataAtual);
    }
    
    private void selecionaPedido() {
        List<Integer> idPedidos = setTela(ListaPedidosController.class, getStage(), false).showAndWaitRetorno(true);

        // An empty selection leaves the note untouched. A failed load clears the note.
        if (idPedidos.size() > 0) {
            if (!carregarPedido(idPedidos)) {
                limpaNota();
            }
        }
    }

    private boolean carregarPedido(int id_pedido) {
        List<Integer> id_pedidos = new ArrayList<>();
        id_pedidos.add(id_pedido);

        return carregarPedido(id_pedidos);
    }

    /**
     * Loads one or more orders into the note. Returns false on a null or empty list, a query
     * error, an empty result, or any rejected value. The caller is then responsible for clearing
     * the note.
     */
    private boolean carregarPedido(List<Integer> id_pedidos) {
        if (id_pedidos != null && !id_pedidos.isEmpty()) {
            boolean cargaMultipla = false;
            double valorFreteMultiplos = 0.0;
            double descontoMultiplos = 0.0;
            double despesasMultiplos = 0.0;
            String numeroPedidosCarregados = "";

            // With a single order, codPedido is kept as the current order. With several, a fresh
            // map from code to order number replaces any previous one.
            if (id_pedidos.size() == 1) {
                cargaMultipla = false;
                
                codPedido = id_pedidos.get(0);
            }
            else if (id_pedidos.size() > 1) {
                cargaMultipla = true;
                
                pedidosCargaMultipla = new HashMap<>();
            }
            
            Dao_Select selectPedido = new Dao_Select(Mdl_Tables.pedidos);
            
            if (cargaMultipla) {
                selectPedido.addWhere(null, Mdl_Col_pedidos.i_pdi_codigo, Tipo_Operacao.IN, id_pedidos);
            }
            else {
                selectPedido.addWhere(null, Mdl_Col_pedidos.i_pdi_codigo, Tipo_Operacao.IGUAL, codPedido);
            }
            
            selectPedido.addOrderBy(Mdl_Col_pedidos.i_pdi_codigo, Tipo_Ordem.ORDEM_ASC);
            
            try {
                List<Model> listaSelect = selectPedido.select(new Mdl_Col[] {Mdl_Col_pedidos.i_pdi_codigo, Mdl_Col_pedidos.i_pdi_numero_pedido,
                        Mdl_Col_pedidos.i_pdi_status, Mdl_Col_pedidos.n_pdi_perc_juro, Mdl_Col_pedidos.i_pdi_codigo_cli, Mdl_Col_pedidos.i_pdi_codigo_atr1,
                        Mdl_Col_pedidos.n_pdi_peso_liquido, Mdl_Col_pedidos.n_pdi_peso_bruto, Mdl_Col_pedidos.s_pdi_qtde_volumes, Mdl_Col_pedidos.s_pdi_especie,
                        Mdl_Col_pedidos.s_pdi_marca, Mdl_Col_pedidos.s_pdi_numero_volumes, Mdl_Col_pedidos.s_pdi_observacao,
                        Mdl_Col_pedidos.i_pdi_nao_envia_obs_nf, Mdl_Col_pedidos.i_pdi_codigo_ved, Mdl_Col_pedidos.s_pdi_tipo_frete, Mdl_Col_pedidos.n_pdi_valor_frete,
                        Mdl_Col_pedidos.n_pdi_valor_desconto, Mdl_Col_pedidos.n_pdi_valor_subtotal, Mdl_Col_pedidos.n_pdi_valor_despesas,
                        Mdl_Col_pedidos.n_pdi_valor_acrescimo, Mdl_Col_pedidos.i_pdi_codigo_tabela_preco, Mdl_Col_pedidos.i_pdi_codigo_tfo});
                
                if (listaSelect.size() > 0) {
                    Model primeiroPedido = null;

                    for (int x = 0; x < listaSelect.size(); x++) {
                        // Client, carrier and seller come from the first order only, which is the
                        // lowest code because of the ascending sort.
                        if (x == 0) {
                            primeiroPedido = listaSelect.get(x);
                            
                            if (!setDadosCliente(primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_cli))) {
                                selecionaCliente();
                            }
                            
                            // When several orders are merged, carrier and seller come from the
                            // global defaults. The seller is only overridden if none is set yet.
                            if (cargaMultipla) {
                                setDadosTransportadora(Globais.getInteger(Glo.TRANSP));
                                
                                if (Nota.Get_Dados_Vendedor().Codigo == 0) {
                                    setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));
                                }
                            }
                            else {
                                setDadosTransportadora(primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_atr1));
                                setDadosVendedor(primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_ved));
                            }
                        }

                        // Failure on any order's items aborts the load. Items of earlier orders
                        // already added stay in the note until the caller clears it.
                        if (!carregaItensPedido(listaSelect.get(x).getInteger(Mdl_Col_pedidos.i_pdi_codigo), listaSelect.get(x).getInteger(Mdl_Col_pedidos.i_pdi_status), cargaMultipla)) {
                            return false;
                        }

                        if (cargaMultipla) {
                            pedidosCargaMultipla.put(listaSelect.get(x).getInteger(Mdl_Col_pedidos.i_pdi_codigo), listaSelect.get(x).get(Mdl_Col_pedidos.i_pdi_numero_pedido));

                            numeroPedidosCarregados = numeroPedidosCarregados.concat(listaSelect.get(x).get(Mdl_Col_pedidos.i_pdi_numero_pedido) + ", ");
                            descontoMultiplos += listaSelect.get(x).getDouble(Mdl_Col_pedidos.n_pdi_valor_desconto);
                            despesasMultiplos += listaSelect.get(x).getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas);
                            valorFreteMultiplos += listaSelect.get(x).getDouble(Mdl_Col_pedidos.n_pdi_valor_frete);

                            // Observations are appended across orders, each followed by " - ".
                            // Only orders that allow sending the observation to the note are
                            // included.
                            if (!listaSelect.get(x).get(Mdl_Col_pedidos.s_pdi_observacao).isEmpty() && listaSelect.get(x).getInteger(Mdl_Col_pedidos.i_pdi_nao_envia_obs_nf) == 0) {
                                notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                                notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                                notaFiscalInformacoes.getTa_obsPedido().setText(notaFiscalInformacoes.getTa_obsPedido().getText() + listaSelect.get(x).get(Mdl_Col_pedidos.s_pdi_observacao) + " - ");
                            }
                        }
                    }

                    // Totals of all loaded orders are applied once, after every order's items are in the note
                    if (cargaMultipla) {
                        if (cargaTotalPedido) {
                            // If the freight fails the consumer check, the user must pick another
                            // client. Leaving the client as CONSUMIDOR aborts the whole load.
                            if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, valorFreteMultiplos)) {
                                selecionaCliente();

                                if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                                    MensagemConfirmacaoController.criar(getStage())
                                            .showAndWait("Cliente CONSUMIDOR não alterado.");
                                    return false;
                                }
                            }

                            if (!verificaValorMaxNfce(valorFreteMultiplos)) {
                                return false;
                            }

                            // Combined freight above zero forces freight type 1. Otherwise the
                            // configured default type is used with no value.
                            if (valorFreteMultiplos > 0.0) {
                                setTipoFrete(1, valorFreteMultiplos);
                            }
                            else {
                                setTipoFrete(Globais.getInteger(Glo.i_par_tipo_frete_padrao), 0.0);
                            }
                        }

                        // A combined discount above the items actually loaded is rejected. Items
                        // left out by carregaItensPedido can make this total smaller than the
                        // orders' sum.
                        if (Nota.Get_Total_Liquido_Itens() < descontoMultiplos) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("O valor do desconto não pode ser superior a soma total dos itens.");
                            tf_desconto.setText("0.00");
                            percDescontoVenda.setValue(0);
                            descontoMultiplos = 0.0;
                        }

                        // Multiple orders: the percentage is taken over the note's loaded item
                        // total, not any stored subtotal. A discount larger than that total was
                        // already reset to zero above. For example, 10.00 off 200.00 of items
                        // gives 5%.
                        double percDescontoPedido = descontoMultiplos * 100 / Nota.Get_Total_Liquido_Itens();

                        // The transaction's maximum discount only ever grows here, so a loaded
                        // order can raise the limit to its own discount but never lower it.
                        if (percDescontoPedido > percMaxDescontoTransacao) {
                            percMaxDescontoTransacao = percDescontoPedido;
                        }

                        tf_desconto.setText(Formatacao.VALOR.formata(2, descontoMultiplos));
                        valorDesconto();

                        if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, despesasMultiplos)) {
                            selecionaCliente();

                            if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                                MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Cliente CONSUMIDOR não alterado.");
                                return false;
                            }
                        }

                        if (!verificaValorMaxNfce(despesasMultiplos)) {
                            return false;
                        }

                        tf_despesas.setText(Formatacao.VALOR.formata(2, despesasMultiplos));
                        valorDespesas();
                    } else {
                        // Single order: the observation replaces the field text and ignores the
                        // do-not-send flag. That flag is only stored, further below.
                        if (!primeiroPedido.get(Mdl_Col_pedidos.s_pdi_observacao).isEmpty()) {
                            notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                            notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                            notaFiscalInformacoes.getTa_obsPedido().setText(primeiroPedido.get(Mdl_Col_pedidos.s_pdi_observacao));
                        }

                        setDadosVolume(primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_peso_liquido), primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_peso_bruto),
                                primeiroPedido.getInteger(Mdl_Col_pedidos.s_pdi_qtde_volumes), primeiroPedido.get(Mdl_Col_pedidos.s_pdi_especie),
                                primeiroPedido.get(Mdl_Col_pedidos.s_pdi_marca), primeiroPedido.get(Mdl_Col_pedidos.s_pdi_numero_volumes));

                        if (cargaTotalPedido) {
                            double valorFrete = primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_frete);
                            if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, valorFrete)) {
                                selecionaCliente();
                                
                                if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                                    MensagemConfirmacaoController.criar(getStage())
                                            .showAndWait("Cliente CONSUMIDOR não alterado.");
                                    return false;
                                }
                            }

                            if (!verificaValorMaxNfce(valorFrete)) {
                                return false;
                            }

                            setTipoFrete(primeiroPedido.getInteger(Mdl_Col_pedidos.s_pdi_tipo_frete), valorFrete);
                        }

                        // Single order: the percentage is taken over the order's own stored
                        // subtotal. For example, 15.00 off 300.00 gives 5%. A zero subtotal makes
                        // the division yield infinity or NaN rather than throw.
                        double percDescontoPedido = primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_desconto) * 100 / primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_subtotal);

                        if (percDescontoPedido > percMaxDescontoTransacao) {
                            percMaxDescontoTransacao = percDescontoPedido;
                        }

                        // The discount is applied as a percentage, so it rescales to the items
                        // actually loaded. The multiple-order path applies a fixed value instead.
                        percDescontoVenda.setValue(percDescontoPedido);
                        percDesconto();

                        double valorDespesas = primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas);
                        if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, valorDespesas)) {
                            selecionaCliente();
                            
                            if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                                MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Cliente CONSUMIDOR não alterado.");
                                return false;
                            }
                        }

                        if (!verificaValorMaxNfce(valorDespesas)) {
                            return false;
                        }

                        tf_despesas.setText(Formatacao.VALOR.formata(2, primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas)));
                        valorDespesas();

                        codigoTabelaPreco = primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_tabela_preco);
                        carregaTabelaPrecoPadrao(codigoTabelaPreco);
                        carregaTabelaCondicaoPagamento();
                        
                        if (!carregaCondicaoPedido(primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_tfo))) {
                            return false;
                        }

                        percentualJurosPedido = primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_perc_juro);
                        numeroPedido = primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_numero_pedido);
                        naoCarregaObsPedidoNota = primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_nao_envia_obs_nf);
                    }

                    // Loading counts as failed when no quantity ended up on the note, for example
                    // when stock blocked every item.
                    if (Nota.Calcula_Qtde_Itens_Vendidos() <= 0) {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Nenhum item do pedido foi carregado, verifique o estoque dos produtos.");
                        return false;
                    }
                } else {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao buscar pedido.\nNenhum dado retornou da busca na tabela pedidos.");

                    return false;
                }
            }
            catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return false;
            }
        } else {
            return false;
        }

        // cargaPedido is only set after every check has passed. Any earlier return leaves it
        // unchanged.
        cargaPedido = true;
        return true;
    }


    /**
     * Loads the items of order codPedido into the sale, one by one, and returns true only if the
     * whole loop finishes. status 2 loads the pending quantity, status 3 the quantity to invoice,
     * and any other value the full ordered quantity. Returning false partway leaves the items
     * already sold in Nota and in the table. cargaMultipla skips the final check against the
     * order's total item count.
     */
    private boolean carregaItensPedido(int codPedido, int status, boolean cargaMultipla) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.itens_pedidos,
                new Mdl_Col[]{Mdl_Col_itens_pedidos.i_ipe_codigo_pdi,
                        Mdl_Col_itens_pedidos.i_ipe_codigo_apr,
                        Mdl_Col_itens_pedidos.i_ipe_codigo_tve,
                        Mdl_Col_itens_pedidos.n_ipe_quantidade,
                        Mdl_Col_itens_pedidos.n_ipe_valor_unitario,
                        Mdl_Col_itens_pedidos.n_ipe_valor_desconto,
                        Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo,
                        Mdl_Col_itens_pedidos.s_ipe_desc_produto,
                        Mdl_Col_itens_pedidos.n_ipe_qtd_afaturar,
                        Mdl_Col_itens_pedidos.n_ipe_qtd_pendente,
                        Mdl_Col_itens_pedidos.i_ipe_codigo,
                        Mdl_Col_itens_pedidos.n_ipe_qtd_entregue});
        controleValor.addValue(Mdl_Tables.aprodutos,
                new Mdl_Col[] {
                        Mdl_Col_aprodutos.cuniproduto,
                        Mdl_Col_aprodutos.ctipproduto,
                        Mdl_Col_aprodutos.s_apr_iat,
                        Mdl_Col_aprodutos.s_apr_ippt,
                        Mdl_Col_aprodutos.cbarproduto,
                        Mdl_Col_aprodutos.cfotproduto,
                        Mdl_Col_aprodutos.ctriproduto,
                        Mdl_Col_aprodutos.i_apr_codigo_cnm,
                        Mdl_Col_aprodutos.ccodproduto});
        controleValor.addValue(Mdl_Tables.pedidos, new Mdl_Col[] {Mdl_Col_pedidos.i_pdi_codigo, Mdl_Col_pedidos.n_pdi_valor_subtotal});
        controleValor.addValue(Mdl_Tables.ttributacao,
                new Mdl_Col[] {
                        Mdl_Col_ttributacao.csittributacao,
                        Mdl_Col_ttributacao.cicmtributacao,
                        Mdl_Col_ttributacao.crictributacao,
                        Mdl_Col_ttributacao.n_atr_red_base_icms_fora,
                        Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
                        Mdl_Col_ttributacao.s_atr_cst_consumo,
                        Mdl_Col_ttributacao.i_atr_csosn,
                        Mdl_Col_ttributacao.i_atr_csosn_consumo,
                        Mdl_Col_ttributacao.i_atr_cst_pis,
                        Mdl_Col_ttributacao.n_atr_perc_pis,
                        Mdl_Col_ttributacao.i_atr_cst_cofins,
                        Mdl_Col_ttributacao.n_atr_perc_cofins,
                        Mdl_Col_ttributacao.i_atr_cst_ipi,
                        Mdl_Col_ttributacao.cipitributacao,
                        Mdl_Col_ttributacao.n_atr_perc_diferimento,
                		Mdl_Col_ttributacao.ccodtributacao
                });
        controleValor.addValue(Mdl_Tables.cstestado,
                new Mdl_Col[] {
                        Mdl_Col_cstestado.s_cst_cst_consumo,
                        Mdl_Col_cstestado.s_cst_cst,
                        Mdl_Col_cstestado.i_cst_csosn_revenda,
                        Mdl_Col_cstestado.i_cst_csosn_consumo,
                        Mdl_Col_cstestado.s_cst_uf
                });
        controleValor.addValue(Mdl_Tables.aliquotasestado,
                new Mdl_Col[] {
                        Mdl_Col_aliquotasestado.n_ale_percentual_icms,
                        Mdl_Col_aliquotasestado.n_ale_percentual_st,
                        Mdl_Col_aliquotasestado.i_ale_calculo_st
                });

        // The select reads the six tables in the order they were added to controleValor: 0
        // itens_pedidos, 1 aprodutos, 2 pedidos, 3 ttributacao, 4 cstestado, 5 aliquotasestado.
        // registro.get(0..5) in the loop depends on this same order, so reordering the addValue
        // calls breaks every read below.
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(1).getNome(),
                new Tipo_Condicao[] {null},
                new Object[] {Mdl_Col_itens_pedidos.i_ipe_codigo_apr},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[] {Mdl_Col_aprodutos.ccodproduto}
        );
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(2).getNome(),
                new Tipo_Condicao[] {null},
                new Object[] {Mdl_Col_itens_pedidos.i_ipe_codigo_pdi},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[] {Mdl_Col_pedidos.i_pdi_codigo}
        );
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(3).getNome(),
                new Tipo_Condicao[] {null},
                new Object[] {Mdl_Col_ttributacao.ccodtributacao},
                new Tipo_Operacao[] {Tipo_Operacao.IGUAL},
                new Object[] {Mdl_Col_aprodutos.ctriproduto}
        );
        // cstestado is matched on both product and client UF, so the row only carries values when
        // a state-specific entry exists for the client's UF. Being a LEFT join, the item still
        // comes back without one.
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(4).getNome(),
                new Tipo_Condicao[] {null, Tipo_Condicao.AND},
                new Object[] {Mdl_Col_cstestado.i_cst_codigo_apr, Mdl_Col_cstestado.s_cst_uf},
                new Tipo_Operacao[] {Tipo_Operacao.IGUAL, Tipo_Operacao.IGUAL},
                new Object[] {Mdl_Col_aprodutos.ccodproduto, Grupo_Cliente.UF}
        );
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(5).getNome(),
                new Tipo_Condicao[] {null},
                new Object[] {Mdl_Col_aliquotasestado.s_ale_uf_destino},
                new Tipo_Operacao[] {Tipo_Operacao.IGUAL},
                new Object[] {Grupo_Cliente.UF}
        );
        // Every join is LEFT, so each order item yields exactly one row even when the product, tax
        // or state data is absent.
        dao_Select.addWhere(null, Mdl_Col_itens_pedidos.i_ipe_codigo_pdi, Tipo_Operacao.IGUAL, codPedido);
        // Status 2 keeps only items with pending quantity above zero and status 3 only items with
        // quantity to invoice above zero. Nulls count as zero, so items with null quantities are
        // excluded. Other statuses return all items.
        if(status == 2) {
            dao_Select.addWhere(Tipo_Condicao.AND, Coalesce.get(Mdl_Col_itens_pedidos.n_ipe_qtd_pendente, 0), Tipo_Operacao.MAIOR, 0);
        }else if(status == 3) {
            dao_Select.addWhere(Tipo_Condicao.AND, Coalesce.get(Mdl_Col_itens_pedidos.n_ipe_qtd_afaturar, 0), Tipo_Operacao.MAIOR, 0);
        }
        // Ordering by item code keeps the load order, and the item table order, stable across
        // runs.
        dao_Select.addOrderBy(Mdl_Col_itens_pedidos.i_ipe_codigo, Tipo_Ordem.ORDEM_ASC);
        try {
            List<List<Model>> itensPedido = dao_Select.select(new Value[] {
            		controleValor.get(0),
            		controleValor.get(1),
            		controleValor.get(2),
            		controleValor.get(3),
            		controleValor.get(4),
            		controleValor.get(5)
            });
            if (itensPedido.size() > 0) {
                int cont = 0;
                // This count covers all items of the order, ignoring the status filter above. The
                // check after the loop compares it with the rows actually loaded.
                Dao_Select selectCount = new Dao_Select(Mdl_Tables.itens_pedidos, Tipo_Funcao.COUNT);
                selectCount.addWhere(null, Mdl_Col_itens_pedidos.i_ipe_codigo_pdi, Tipo_Operacao.IGUAL, codPedido);
                int qtdeItensPedidoBd = Integer.parseInt(String.valueOf(selectCount.selectFuncao(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi)));
                for (List<Model> registro : itensPedido) {
                    cont++;
                    Model itens_pedidos = registro.get(0);
                    Model aprodutos = registro.get(1);
                    Model pedidos = registro.get(2);
                    Model ttributacao = registro.get(3);
                    Model cstestado = registro.get(4);
                    Model aliquotasestado = registro.get(5);
                    String codProdutoPedido = itens_pedidos.get(Mdl_Col_itens_pedidos.i_ipe_codigo_apr);
                    boolean erroItem = false;

                    /* VERIFICAÇÃO DE PREVISÃO DE ESTOQUE NEGATIVO*/
                    if (Globais.getInteger(Glo.BLQ_ESTNEG) != 0) {
                        if (!tipoMovimentoOperacao.equals("E")){
                            if (baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0) {
                                Dao_Select selectProduto = new Dao_Select(Mdl_Tables.aprodutos);
                                selectProduto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProdutoPedido);
                                Model produtoPedido = selectProduto.select(new Mdl_Col[]{
                                        Mdl_Col_aprodutos.cbarproduto,
                                        Mdl_Col_aprodutos.cqtde1produto,
                                        Mdl_Col_aprodutos.cqtde2produto,
                                        Mdl_Col_aprodutos.cqtde3produto,
                                        Mdl_Col_aprodutos.cqtde4produto,
                                        Mdl_Col_aprodutos.cqtde5produto,
                                        Mdl_Col_aprodutos.cqtde6produto,
                                        Mdl_Col_aprodutos.cqtde7produto,
                                        Mdl_Col_aprodutos.cqtde8produto,
                                        Mdl_Col_aprodutos.cqtde9produto,
                                        Mdl_Col_aprodutos.cqtde10produto,
                                        Mdl_Col_aprodutos.cqtde11produto,
                                        Mdl_Col_aprodutos.cqtde12produto,
                                        Mdl_Col_aprodutos.cqtde13produto,
                                        Mdl_Col_aprodutos.cqtde14produto,
                                        Mdl_Col_aprodutos.cqtde15produto,
                                        Mdl_Col_aprodutos.cqtde16produto,
                                        Mdl_Col_aprodutos.cqtde17produto,
                                        Mdl_Col_aprodutos.cqtde18produto,
                                        Mdl_Col_aprodutos.cqtde19produto,
                                        Mdl_Col_aprodutos.cqtde20produto,
                                        Mdl_Col_aprodutos.cqtde21produto,
                                        Mdl_Col_aprodutos.cqtde22produto,
                                        Mdl_Col_aprodutos.cqtde23produto,
                                        Mdl_Col_aprodutos.cqtde24produto,
                                        Mdl_Col_aprodutos.cqtde25produto,
                                        Mdl_Col_aprodutos.cqtde26produto,
                                        Mdl_Col_aprodutos.cqtde27produto,
                                        Mdl_Col_aprodutos.cqtde28produto,
                                        Mdl_Col_aprodutos.cqtde29produto,
                                        Mdl_Col_aprodutos.cqtde30produto,
                                        Mdl_Col_aprodutos.n_apr_qtde_31_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_32_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_33_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_34_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_35_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_36_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_37_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_38_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_39_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_40_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_41_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_42_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_43_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_44_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_45_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_46_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_47_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_48_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_49_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_50_estoque
                                }).get(0);
                                double somaItem = 0.0;
                                // Sums the quantity of this product already in the item table,
                                // matched by either its code or its barcode, because either may be
                                // shown as the item code. Cancelled lines are left out.
                                for (int i = 0; i < tv_produtos.getItems().size(); i++) {

                                    if (tv_produtos.getItems().get(i).getProduto().isCancelado()) {
                                        continue;
                                    }

                                    if ((tv_produtos.getItems().get(i).getProduto().getCodigo().equals(codProdutoPedido)) ||
                                            (tv_produtos.getItems().get(i).getProduto().getCodigo().equals(produtoPedido.get(Mdl_Col_aprodutos.cbarproduto)))) {
                                        somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
                                    }
                                }
                                // The quantity already delivered is taken off, since that part has
                                // already left stock.
                                somaItem -= itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_qtd_entregue);
                                // COD_EMPR is 1-based while the list is 0-based, so company 1
                                // reads the first stock column. A code larger than the list size
                                // throws.
                                Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1);
                                // Example: stock 10, 3 already in the table, 1 delivered and 5
                                // ordered gives somaItem 2 and a forecast of 10 - (2 + 5) = 3.
                                // Anything below zero triggers the warnings below.
                                double previsaoEstoque = produtoPedido.getDouble(campoEstoque) - (somaItem + itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade));
                                if (previsaoEstoque < 0) {
                                    // Parameter 1, or the release flag set, only warns, and the
                                    // item is still loaded.
                                    if (Globais.getInteger(Glo.BLQ_ESTNEG) == 1 || Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 1) {
                                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\n" +
                                                "Produto: " + codProdutoPedido + " - " + itens_pedidos.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto),
                                                new TipoBotao[0]);
                                    }
                                    // Parameter 2 without release marks the item so it is not
                                    // sold. The loop still runs the remaining checks for it and
                                    // moves on, leaving its quantity pending in the order.
                                    if (Globais.getInteger(Glo.BLQ_ESTNEG) == 2 && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0) {
                                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\n" +
                                                "Produto: " + codProdutoPedido + " - " + itens_pedidos.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto) +
                                                "\n\nO item não será carregado e ficará com quantidade pendente no pedido.",
                                                new TipoBotao[0]);
                                        erroItem = true;
                                    }
                                }
                            }
                        }
                    }

                    // A fresh Grupo_Item for each row keeps values from the previous item from
                    // leaking into this one.
                    Grupo_Item = new Grupo_Item();

                    /*/-- ICMS (DADOS TRIBUTOS) --*/
                    if (Grupo_Empresa.Tipo == 1) {
                        // Percentual da Margem de Valor Adicionado do ICMS ST
                        Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0;
                        // Origem da mercadoria
                        Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                        // Código de Situação da Operação - Simples Nacional
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
                        // Código de Situação da Operação - Simples Nacional
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
                        // Aliquota do ICMS
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                        // Percentual de Redução da base de cálculo do ICMS
                        Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
                        // Aliquota do ICMS substituição tributária
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                        // Percentual de Redução da base de cálculo do ICMS substituição tributária
                        Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                        // Aliquota de crédito do SIMPLES Nacional
                        Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));
                        // CSOSN para movimentos fora da UF
                        if (cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0)
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
                        else
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
                        // Dados para ICMS entre estados
                        // Aliquota de ICMS
                        if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF)) {
                            // Interstate rates are copied only when the operation purpose is 1.
                            // Otherwise the Fora fields keep their defaults.
                            if (Nota.Get_Finalidade_Operacao() == 1) {
                                Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
                                // Aliquota de ICMS ST
                                Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
                                // CSOSN de Consumo para movimentos fora da UF
                                Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;
                            }
                        }
                    } else {
                        // Percentual da Margem de Valor Adicionado do ICMS ST
                        Grupo_Item.ICMS.Percentual_MVA = 0;
                        // Origem da mercadoria
                        Grupo_Item.ICMS.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                        // Código de Situação Tributária do ICMS
                        Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                        // Código de Situação Tributária do ICMS
                        Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                        // Código de Situação Tributária do ICMS
                        Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1, 3)));
                        // Aliquota do ICMS
                        Grupo_Item.ICMS.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                        // Percentual de Redução da base de cálculo do ICMS
                        Grupo_Item.ICMS.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
                        // Aliquota do ICMS substituição tributária
                        Grupo_Item.ICMS.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                        // Percentual de Redução da base de cálculo do ICMS substituição tributária
                        Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                        // Percentual de Diferimento do ICMS
                        Grupo_Item.ICMS.Percentual_ICMS_deferimento = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento);
                        // Código de Situação Tributária do ICMS
                        if (cstestado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0) {
                            // The state CST is read as an integer for the zero test but sliced as
                            // a string here, so it must be at least three characters long.
                            Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstestado.get(Mdl_Col_cstestado.s_cst_cst).substring(1, 3)));
                        } else {
                            // Without a state-specific CST, the resale CST is used outside the UF.
                            Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
                        }
                        // Dados para ICMS entre estados
                        if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF)) {
                            if (Nota.Get_Finalidade_Operacao() == 1) {
                                // Aliquota de ICMS
                                Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
                                // Aliquota de ICMS ST
                                Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
                                // Código de Situação Tributária do ICMS de Consumo
                                Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
                            }
                        }
                    }

                    /*/-- DADOS DO ITEM DA NOTA --*/
                    Grupo_Item.ID_Produto = aprodutos.getInteger(Mdl_Col_aprodutos.ccodproduto);
                    // The order item code is kept as ID_Historico so the sold item can be traced
                    // back to its order line.
                    Grupo_Item.ID_Historico = itens_pedidos.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo);
                    switch (status) {
                        case 0:
                            Grupo_Item.Quantidade = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade); // Quantidade do item
                            break;
                        case 2:
                            Grupo_Item.Quantidade = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_qtd_pendente); // Quantidade do item
                            break;
                        case 3:
                            Grupo_Item.Quantidade = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_qtd_afaturar); // Quantidade do item
                            break;
                        default:
                            Grupo_Item.Quantidade = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade); // Quantidade do item
                            break;
                    }
                    // This flag is overwritten for every item, so after the loop it reflects only
                    // the last item loaded, unless it is cleared after the loop.
                    cargaTotalPedido = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade) == Grupo_Item.Quantidade;
                    Grupo_Item.Unidade = aprodutos.get(Mdl_Col_aprodutos.cuniproduto); // Unidade do item
                    Grupo_Item.Unitario = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_unitario); // Unitario do item
                    // Discount and surcharge are scaled by the loaded share of the ordered
                    // quantity. For example, a discount of 10 on 5 units with 2 loaded gives 10 /
                    // 5 * 2 = 4. An ordered quantity of zero makes this a double division by zero.
                    Grupo_Item.Desconto = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_desconto) / itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade) * Grupo_Item.Quantidade; // Desconto do item
                    Grupo_Item.Acrescimo = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo) / itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade) * Grupo_Item.Quantidade; // Acrescimo do item
                    Grupo_Item.Descricao = itens_pedidos.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto); // Descrição do ITEM
                    Grupo_Item.IAT = aprodutos.get(Mdl_Col_aprodutos.s_apr_iat); // IAT
                    Grupo_Item.IPPT = aprodutos.get(Mdl_Col_aprodutos.s_apr_ippt); // IPPT
                    Grupo_Item.ID_Vendedor = itens_pedidos.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo_tve); // ID Vendedor
                    Grupo_Item.NCM = aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm); // Código da classificação fiscal da mercadoria
                    // Dados PIS
                    // Código de Situação Tributária do PIS
                    Grupo_Item.PIS.CST_PIS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_pis));
                    // Aliquota do PIS
                    Grupo_Item.PIS.Aliquota_PIS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);
                    // Dados COFINS
                    // Código de Situação Tributária do COFINS
                    Grupo_Item.COFINS.CST_COFINS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_cofins));
                    // Aliquota do COFINS
                    Grupo_Item.COFINS.Aliquota_COFINS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);
                    // Dados IPI
                    // Código de Situação Tributária do IPI
                    Grupo_Item.IPI.CST_IPI = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_ipi));
                    // Aliquota do IPI
                    Grupo_Item.IPI.Aliquota_IPI = ttributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);

                    // Verifica se utiliza ou não código de barras
                    if (aprodutos.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()) {
                        Grupo_Item.Codigo = codProdutoPedido;
                    } else {
                        Grupo_Item.Codigo = aprodutos.get(Mdl_Col_aprodutos.cbarproduto);
                    }

                    /* MVA */
                    Conexao.conectar();
                    // Reductions are stored as percentages to subtract, so they are turned into
                    // the remaining share: 30 becomes 70, and zero stays 0 rather than becoming
                    // 100. The state row joins on the client UF, so missing state data yields
                    // zeros.
                    PreparedStatement statement = Conexao.getConnection().prepareStatement(
                            "SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, " +
                                    "coalesce(n_mva_valor,0) AS n_mva_valor, " +
                                    "CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END n_ncm_reducao_mva," +
                                    "CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - coalesce(n_mva_reducao_mva,0) ELSE 0 END n_mva_reducao_mva_estado " +
                                    "FROM ncm " +
                                    "LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo " +
                                    "AND s_mva_uf_destino = ? " +
                                    "WHERE i_ncm_codigo = ?"
                    );
                    statement.setString(1, Grupo_Cliente.UF.trim());
                    statement.setString(2, aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
                    // Logs the statement with its bound parameters before running it.
                    OmmegaLog.sql(statement);
                    ResultSet resultSet = statement.executeQuery();
                    // If several rows come back, the last one wins. No row at all, meaning the
                    // product's NCM code is not in ncm, aborts the whole load.
                    if (resultSet.next()) {
                        do {
                            Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
                            Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
                            Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
                            Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
                        } while (resultSet.next());
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de NCM.\nBusca: ",
                                new TipoBotao[0]);
                        return false;
                    }

                    // Tipo de produto
                    switch (aprodutos.getInteger(Mdl_Col_aprodutos.ctipproduto)) {
                        case 0: //Mercadoria P Revenda
                            Grupo_Item.Tipo_Produto = 1;
                            break;
                        case 1://Mercadoria P Consumo
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        case 2://Serviço
                            Grupo_Item.Tipo_Produto = 3;
                            break;
                        case 3://Despesas
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        case 4://Retorno para Conserto
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                    }

                    // The ISS rate is looked up by tax code and company, and only the first
                    // matching row is used. No match aborts the load.
                    if (Grupo_Item.Tipo_Produto == 2) {
                        Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
                        selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, ttributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
                        selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
                        List<Model> listaSelectselectIss = selectIss.select(new Mdl_Col[]{
                                Mdl_Col_iss.n_iss_percentual
                        });
                        Model iss = null;
                        if (listaSelectselectIss.size() > 0){
                            iss = listaSelectselectIss.get(0);
                        }
                        if (iss != null) {
                            /*/-- DADOS PARA ISSQN --*/
                            // Aliquota do ISSQN
                            Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
                            // CST para ISSQN
                            Grupo_Item.ISSQN.CST_ISSQN = "N";
                        } else {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de iss.\nBusca: " + tf_buscaProduto.getText(),
                                    new TipoBotao[0]);
                            return false;
                        }

                        /***** SERVIÇO NOS PARAMETROS ******/
                        if(!verificaServicoNfce(aprodutos)){
                            return false;
                        }
                    } // FINAL VERIFICAÇÃO ISS

                    // Auditoria dos dados
                    if (validaDados) {
                        if (!Auditor.Audita_Item(Grupo_Item)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do Item.\n" +
                                    "Retorno: " + Auditor.Get_Error_Code() + "\n" +
                                    "Erro: " + Auditor.Get_Error() + "\n" +
                                    "Funçao: " + Auditor.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                    }
                    // The item total is unit price times quantity, minus discount, plus surcharge.
                    // For example, 10 * 2 - 4 + 1 = 17. If the value check fails, the user is
                    // asked to choose a client, and keeping the name CONSUMIDOR aborts the load.
                    if(!verificaValorConsumidorNfce(Grupo_Cliente.Nome,
                            ((Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto) + Grupo_Item.Acrescimo)){

                        selecionaCliente();
                        if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente CONSUMIDOR não alterado.",
                                    new TipoBotao[0]);
                            return false;
                        }
                    }
                    // An item total over the allowed maximum aborts the load.
                    if(!verificaValorMaxNfce(
                            ((Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto) + Grupo_Item.Acrescimo)){
                        return false;
                    }
                    // Venda do item
                    if (!erroItem) {
                        // Items flagged by the stock forecast pass through every check above but
                        // are not sold, and they do not update the subtotal or the table.
                        if (!Nota.Vende_Item(Grupo_Item)) {
                            OmmegaLog.debug();
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao vender item.\n" +
                                    "Retorno: " + Nota.Get_Error_Code() + "\n" +
                                    "Erro: " + Nota.Get_Error() + "\n" +
                                    "Função: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // The subtotal is recalculated before the item is added to the table,
                        // after each successful sale.
                        calcularSubTotal();
                        addItemTableView();
                    }
                } // FINAL LOOP
                // For a single-order load, fewer rows loaded than items in the order means a
                // partial load. This covers items excluded by the status filter. Items skipped for
                // stock are still counted in cont.
                if (!cargaMultipla) {
                    if (cont < qtdeItensPedidoBd) {
                        cargaTotalPedido = false;
                    }
                }
                // Carga realizada com sucesso
                return true;
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar pedido.\n" +
                        "Nenhum dado retornou da busca na tabela itens_pedidos.",
                        new TipoBotao[0]);
                return false;
            }
        } catch (NoQueryException | SQLException ex) {
            // Query and SQL errors are shown to the user and end the load with false. Items sold
            // before the error stay in the sale.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
    }

    /**
     * This applies a payment condition to the sale. It returns false after showing a message if
     * the condition is not found, if a setter fails, or if the query fails.
     */
    private boolean carregaCondicaoPedido(int codCondPagto) {
        Dao_Select selectPedido = new Dao_Select(Mdl_Tables.tformapagto);
        selectPedido.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, codCondPagto);

        try {

            List<Model> listaSelect = selectPedido.select(new Mdl_Col[]{
                Mdl_Col_tformapagto.ctipformapagto
            });

            // The condition code must exist in tformapagto; only the first row is read.
            if (listaSelect.size() > 0) {

                if (!Nota.Set_Condicao_Pagamento(codCondPagto)) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao setar condição de pagamento na venda."
                                    + "\nRetorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                    return false;
                }

                // Type 1 forces zero interest and recomputes the installments right away. Other
                // types keep the current interest and installments.
                if (listaSelect.get(0).getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1) {

                    if (!Nota.Set_Juro(0)) {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar juros."
                                        + "\nRetorno: " + Nota.Get_Error_Code()
                                        + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        return false;
                    }
                    if (!Nota.Calcula_Parcelas()) {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao calcular parcelas."
                                        + "\nRetorno: " + Nota.Get_Error_Code()
                                        + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        return false;
                    }
                }

            } else {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao carregar pedido."
                                + "\nNenhum dado retornou da busca na tabela tformapagto.");
                return false;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
            return false;
        }

        return true;
    }

    /**
     * This rebuilds the sale's installments from the stored duplicates of an order, joined to the
     * order header. It returns true when there are no duplicates at all, which leaves the sale
     * untouched, and false after a message on any error.
     */
    private boolean carregaPrestacoesPedido(int codPedido) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.duplicata_pedido, new Mdl_Col[]{
            Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata,
            Mdl_Col_duplicata_pedido.d_dpe_data_vencimento,
            Mdl_Col_duplicata_pedido.n_dpe_valor,
            Mdl_Col_duplicata_pedido.i_dpe_codigo_pdi
        });

        controleValor.addValue(Mdl_Tables.pedidos, new Mdl_Col[]{
            Mdl_Col_pedidos.n_pdi_valor_entrada,
            Mdl_Col_pedidos.i_pdi_dias_prestacao,
            Mdl_Col_pedidos.i_pdi_venc_mesmo_dia,
            Mdl_Col_pedidos.d_pdi_data_primeira_prest,
            Mdl_Col_pedidos.n_pdi_perc_juro,
            Mdl_Col_pedidos.i_pdi_tipo_juro,
            Mdl_Col_pedidos.i_pdi_tipo_quebra,
            Mdl_Col_pedidos.n_pdi_valor_subtotal,
            Mdl_Col_pedidos.n_pdi_valor_acrescimo,
            Mdl_Col_pedidos.n_pdi_valor_desconto,
            Mdl_Col_pedidos.n_pdi_valor_despesas,
            Mdl_Col_pedidos.n_pdi_valor_frete,
            Mdl_Col_pedidos.n_pdi_juros,
            Mdl_Col_pedidos.d_pdi_data_emissao
        });

        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(1).getNome(),
                new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_pedidos.i_pdi_codigo},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_duplicata_pedido.i_dpe_codigo_pdi});
        // The filter is on the duplicate side, so only that order's duplicates are loaded. With
        // the LEFT join, pedidos values can be missing if the header row does not exist.
        dao_Select.addWhere(null, Mdl_Col_duplicata_pedido.i_dpe_codigo_pdi, Tipo_Operacao.IGUAL, codPedido);
        dao_Select.addOrderBy(Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata, Tipo_Ordem.ORDEM_ASC);

        try {
            List<List<Model>> duplicatasPedido = dao_Select.select(new Value[]{
                controleValor.get(0),
                controleValor.get(1)
            });

            if (duplicatasPedido.size() > 0) {
                // diferenca is set only in the setup for row 1 and is then kept for every row
                // after it.
                double somaParcelas = 0, diferenca = 0;

                // The whole sum is computed before the loop below, because row 1's comparison
                // needs all installments.
                for (List<Model> registro : duplicatasPedido) {
                    somaParcelas += registro.get(0).getDouble(Mdl_Col_duplicata_pedido.n_dpe_valor);
                }

                for (List<Model> registro : duplicatasPedido) {
                    // Index 0 of each record is duplicata_pedido and index 1 is pedidos, following
                    // the order of the Value array in the select.
                    Model duplicata_pedido = registro.get(0);
                    Model pedidos = registro.get(1);

                    // All parameters of the sale are set up once, on installment number 1. The
                    // ascending order on the duplicate number makes it the first row. If no row
                    // has number 1, diferenca stays 0 and the rows are copied without this setup.
                    if (duplicata_pedido.getInteger(Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata) == 1) {
                        // This is read before the setters below change the total, so it holds the
                        // sale's own total to parcel, not the one rebuilt from the order.
                        double totalParcelar = Nota.Get_Total_Parcelar();
                        // The stored order interest is taken off the installment sum so it can be
                        // compared with a total that has no interest in it.
                        somaParcelas -= pedidos.getDouble(Mdl_Col_pedidos.n_pdi_juros);
                        if (!Nota.Zera_Prestacoes()) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao zerar as prestações."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // The entry is set both before and after the total to parcel. Each later
                        // setter may recompute the entry, so the second call puts the stored value
                        // back after the total changes it.
                        if (!Nota.Set_Valor_Entrada(pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_entrada))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar valor da entrada."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                        // For example, a subtotal of 100 with 10 added, 5 off, 2 expenses and 3
                        // freight gives 110 to parcel.
                        double totalParcelarBd = pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_subtotal)
                                + pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_acrescimo)
                                - pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_desconto)
                                + pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas)
                                + pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_frete);

                        if (!Nota.Set_Total_Parcelar(totalParcelarBd)) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar valor total a parcelar."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        if (!Nota.Set_Valor_Entrada(pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_entrada))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar valor da entrada."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // The number of installments equals the number of duplicate rows returned.
                        if (!Nota.Set_Numero_Parcelas(duplicatasPedido.size())) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar o número de parcelas."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // Unlike the other setters, a failure here only shows the message and the
                        // load goes on.
                        if (!Nota.Set_Dias(pedidos.getInteger(Mdl_Col_pedidos.i_pdi_dias_prestacao))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar o número de dia entre as prestações."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        }

                        // This is the day count from the order emission to the first due date. For
                        // example, emission 1 March and due 31 March give 30. It is negative if
                        // the due date comes first.
                        int diasPrimeira = (int) ChronoUnit.DAYS.between(
                                pedidos.getLocalDate(Mdl_Col_pedidos.d_pdi_data_emissao),
                                LocalDate.parse(duplicata_pedido.get(Mdl_Col_duplicata_pedido.d_dpe_data_vencimento))
                        );
                        if (!Nota.Set_Primeira(diasPrimeira)) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar dias da primeira."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        if (!Nota.Set_Juro(pedidos.getDouble(Mdl_Col_pedidos.n_pdi_perc_juro))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar o juro."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        if (!Nota.Set_Tipo_Juro(pedidos.getInteger(Mdl_Col_pedidos.i_pdi_tipo_juro))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar o tipo de juro."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // A stored 1 means the installments fall on the same day of the month; any
                        // other value means they do not.
                        if (!Nota.Set_Dia_Mes(pedidos.getInteger(Mdl_Col_pedidos.i_pdi_venc_mesmo_dia) == 1)) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar se as prestações serão para o mesmo dia do mês."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // An empty first-installment date leaves the sale's own rule for the first
                        // due date in force.
                        if (!pedidos.get(Mdl_Col_pedidos.d_pdi_data_primeira_prest).isEmpty()) {
                            if (!Nota.Set_Data_Primeira(LocalDate.parse(pedidos.get(Mdl_Col_pedidos.d_pdi_data_primeira_prest)))) {
                                MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Erro ao setar se as prestações serão para o mesmo dia dia do mês."
                                                + "\nRetorno: " + Nota.Get_Error_Code()
                                                + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                                return false;
                            }
                        }

                        // The sale's emission date is applied again, so its installment dates
                        // follow the note date rather than the order date.
                        if (!Nota.Set_Data_Emissao(Nota.Get_Data_Emissao())) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar data de emissão."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        if (!Nota.Set_Quebra(pedidos.getInteger(Mdl_Col_pedidos.i_pdi_tipo_quebra))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar data de emissão."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // The entry is set again to its current value after break type and
                        // emission date are applied, so the sale recomputes with all parameters in
                        // place.
                        if (!Nota.Set_Valor_Entrada(Nota.Get_Valor_Entrada())) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar data de emissão."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // Clears the installments before recalculating them from the parameters
                        // just set.
                        if (!Nota.Limpa_Prestacoes()) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao limpar as prestações."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                        if (!Nota.Calcula_Parcelas()) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao calcular as parcelas."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                        totalParcelar -= Nota.Get_Valor_Entrada();

                        // The gap is taken against the total to parcel captured before this block
                        // reset the sale, minus the entry value, and compared with the sum of the
                        // stored installments minus the stored interest. Both branches give a
                        // negative or zero value, so only equality matters below. The test is
                        // exact double equality; for example, 100.00 against 99.999999 is treated
                        // as a difference.
                        if (somaParcelas != totalParcelar) {
                            if (somaParcelas > totalParcelar) {
                                diferenca = totalParcelar - somaParcelas;
                            } else {
                                diferenca = somaParcelas - totalParcelar;
                            }
                        }
                        // When the stored installments will be copied, the installments calculated
                        // a few lines above are cleared first. Without this, each copied row would
                        // be added on top of the calculated ones.
                        if (diferenca == 0 && dataPedidoIgualHoje(pedidos)) {
                            if (!Nota.Limpa_Prestacoes()) {
                                MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Erro ao limpar as prestações."
                                                + "\nRetorno: " + Nota.Get_Error_Code()
                                                + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                                return false;
                            }
                        }
                    }
                    // The stored installments are copied only when the totals match and the order
                    // date is today. Otherwise each row only shows a warning, and the installments
                    // that Calcula_Parcelas produced for the first row are kept.
                    if (diferenca == 0 && dataPedidoIgualHoje(pedidos)) {
                        Grupo_Parcelas grupo_Parcelas = new Grupo_Parcelas();
                        grupo_Parcelas.Numero = duplicata_pedido.getInteger(Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata);
                        grupo_Parcelas.Vencimento = LocalDate.parse(duplicata_pedido.get(Mdl_Col_duplicata_pedido.d_dpe_data_vencimento));
                        grupo_Parcelas.Valor = duplicata_pedido.getDouble(Mdl_Col_duplicata_pedido.n_dpe_valor);

                        if (!Nota.Adiciona_Prestacao(grupo_Parcelas)) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao adicionar prestação da Nota."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                    } else {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("A data de emissão da nota é diferente da data de emissão do pedido."
                                        + "\nVerifique os valores e datas predefinidas, elas podem sofrer alterações.");
                    }
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
            return false;
        }

        return true;
    }

    /**
     * Only one DAV can be loaded per note. If loading fails, the note is cleared so nothing is
     * left half applied.
     */
    private void selecionaDav() {
        if (davCarregada) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Já existe um DAV carregado.");
            return;
        }

        int idDav = setTela(ConsultaDavController.class, getStage(), false).showAndWaitRetorno();
        // A nonpositive id is taken to mean that nothing was chosen in the lookup.
        if (idDav > 0) {
            if (!carregarDav(idDav)) {
                limpaNota();
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////
///////////////////////////////// IMPORT DAV /////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

    // Loads the DAV header (client, seller, carrier, price table, payment terms, discount) and its items
    private boolean carregarDav(int id_dav){

        // Non-positive ids are rejected without touching any state.
        if (id_dav <= 0) {
            return false;
        }
                
        // codDav is stored before the query, so it keeps this id even if loading later fails.
        codDav = id_dav;

        Dao_Select selectDav = new Dao_Select(Mdl_Tables.davs);
        selectDav.addWhere(null, Mdl_Col_davs.i_dve_codigo, Tipo_Operacao.IGUAL, id_dav);
        selectDav.addOrderBy(Mdl_Col_davs.i_dve_codigo, Tipo_Ordem.ORDEM_ASC);

        try {

            List<Model> listaSelect = selectDav.select(new Mdl_Col[]{
                    Mdl_Col_davs.i_dve_codigo,
                    Mdl_Col_davs.s_dve_numero,
                    Mdl_Col_davs.n_dve_perc_juros,
                    Mdl_Col_davs.i_dve_codigo_acl,
                    Mdl_Col_davs.s_dve_obs,
                    Mdl_Col_davs.i_dve_codigo_tve,
                    Mdl_Col_davs.n_dve_desconto,
                    Mdl_Col_davs.n_dve_sub_total,
                    Mdl_Col_davs.n_dve_acrescimo,
                    Mdl_Col_davs.i_dve_tabela_preco,
                    Mdl_Col_davs.i_dve_codigo_tfo});

            if (listaSelect.size() <= 0) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao buscar DAV.\n" + "Nenhum dado retornou da busca na tabela davs.", new TipoBotao[0]);
                return false;
            }

            Model primeiroDav = null;

            for (int i = 0; i < listaSelect.size(); i++) {

                // Header data (client, carrier, seller) comes from the first row only; later rows
                // with the same code contribute only their items.
                if (i == 0) {

                    primeiroDav = listaSelect.get(0);

                    // CARREGA DADOS DO CLIENTE
                    if (!setDadosCliente(primeiroDav.getInteger(Mdl_Col_davs.i_dve_codigo_acl))) {
                        // When the DAV's client cannot be loaded, the user is asked to pick one
                        // instead of aborting the import.
                        selecionaCliente();
                    }

                    setDadosTransportadora(0);

                    // CARREGA O VALOR DO VENDEDOR ASSOCIADO AO DAV
                    int codVendedorDAV = primeiroDav.getInteger(Mdl_Col_davs.i_dve_codigo_tve);

                    if (codVendedorDAV == 0) {
                        // A seller code of 0 on the DAV falls back to the default seller from the
                        // global settings.
                        setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));
                    } else {
                        setDadosVendedor(codVendedorDAV);
                    }

                }

                // CARREGA TODAS AS LINHAS DO DAV
                if (!carregaItensDav(listaSelect.get(i).getInteger(Mdl_Col_davs.i_dve_codigo))) {
                    // Any item row failing aborts the whole import; davCarregada stays unset,
                    // though fields set so far are not rolled back.
                    return false;
                }
            }           

            // Observation text is taken from the first row only; the field and label stay hidden
            // when it is empty.
            if (!primeiroDav.get(Mdl_Col_davs.s_dve_obs).isEmpty()) {
                notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                notaFiscalInformacoes.getTa_obsPedido().setText(primeiroDav.get(Mdl_Col_davs.s_dve_obs));
            }

            // Discount percent is taken from the stored amounts: desconto 15 on sub_total 150
            // gives 10.0. A zero sub_total yields NaN or infinity, not an exception.
            double percDescontoDav = (primeiroDav.getDouble(Mdl_Col_davs.n_dve_desconto) * 100)
                    / primeiroDav.getDouble(Mdl_Col_davs.n_dve_sub_total);

            // The transaction's maximum discount is only raised, never lowered, so a DAV with a
            // larger discount than the current limit is still accepted as imported.
            if (percDescontoDav > percMaxDescontoTransacao) {
                percMaxDescontoTransacao = percDescontoDav;
            }

            // The computed percentage must be set before percDesconto() runs, since that call
            // reads it through this property.
            percDescontoVenda.setValue(percDescontoDav);
            percDesconto();

            codigoTabelaPreco = primeiroDav.getInteger(Mdl_Col_davs.i_dve_tabela_preco);

            // The DAV's price table is applied before payment terms are loaded, so condition
            // tables are built against it.
            carregaTabelaPrecoPadrao(codigoTabelaPreco);

            carregaTabelaCondicaoPagamento();

            //******* CARREGA A CONDICAO DE PAGAMENTO DO DAV
            if (!carregaCondicaoDav(primeiroDav.getInteger(Mdl_Col_davs.i_dve_codigo_tfo))) {
                return false;
            }

            percentualJurosDav = primeiroDav.getDouble(Mdl_Col_davs.n_dve_perc_juros);

            numeroDav = primeiroDav.getInteger(Mdl_Col_davs.s_dve_numero);

            // Verificar se itens do DAV foram carregados em Nota
            if (Nota.Calcula_Qtde_Itens_Vendidos() <= 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Nenhum item do DAV foi carregado, verifique o estoque dos produtos.", new TipoBotao[0]);
                return false;
            }

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        // Only reached when every step succeeded; marks this controller as holding an imported
        // DAV.
        davCarregada = true;
        return true;
    }

////////////////////////////////////////////////////////////////////////////////
///////////////////////////////// FIM IMPORT DAV /////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
    
    /**
     * Loads the items of the given DAV into the invoice, checking stock, tax data,
     * NCM/MVA data and the item audit. Returns false when loading must stop.
     */
    private boolean carregaItensDav(int cod_dav) {
        ControleValor controleValor = new ControleValor();

        controleValor.addValue(Mdl_Tables.item_dav, new Mdl_Col[]{
            Mdl_Col_item_dav.i_itd_codigo_dve,
            Mdl_Col_item_dav.i_itd_codigo_apr,
            Mdl_Col_item_dav.i_itd_codigo_tve,
            Mdl_Col_item_dav.n_itd_quantidade,
            Mdl_Col_item_dav.n_itd_valor_unitario,
            Mdl_Col_item_dav.n_itd_desconto,
            Mdl_Col_item_dav.n_itd_acrescimo,
            Mdl_Col_item_dav.s_itd_descricao,
            Mdl_Col_item_dav.i_itd_codigo,
            Mdl_Col_item_dav.s_itd_indicador_cancelamento,
            Mdl_Col_item_dav.i_itd_numero_item
        });
        controleValor.addValue(Mdl_Tables.aprodutos, new Mdl_Col[]{
            Mdl_Col_aprodutos.cuniproduto,
            Mdl_Col_aprodutos.ctipproduto,
            Mdl_Col_aprodutos.s_apr_iat,
            Mdl_Col_aprodutos.s_apr_ippt,
            Mdl_Col_aprodutos.cbarproduto,
            Mdl_Col_aprodutos.cfotproduto,
            Mdl_Col_aprodutos.ctriproduto,
            Mdl_Col_aprodutos.i_apr_codigo_cnm,
            Mdl_Col_aprodutos.ccodproduto
        });
        controleValor.addValue(Mdl_Tables.davs, new Mdl_Col[]{
            Mdl_Col_davs.i_dve_codigo,
            Mdl_Col_davs.n_dve_sub_total
        });
        controleValor.addValue(Mdl_Tables.ttributacao, new Mdl_Col[]{
            Mdl_Col_ttributacao.csittributacao,
            Mdl_Col_ttributacao.cicmtributacao,
            Mdl_Col_ttributacao.crictributacao,
            Mdl_Col_ttributacao.n_atr_red_base_icms_fora,
            Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
            Mdl_Col_ttributacao.s_atr_cst_consumo,
            Mdl_Col_ttributacao.i_atr_csosn,
            Mdl_Col_ttributacao.i_atr_csosn_consumo,
            Mdl_Col_ttributacao.i_atr_cst_pis,
            Mdl_Col_ttributacao.n_atr_perc_pis,
            Mdl_Col_ttributacao.i_atr_cst_cofins,
            Mdl_Col_ttributacao.n_atr_perc_cofins,
            Mdl_Col_ttributacao.i_atr_cst_ipi,
            Mdl_Col_ttributacao.cipitributacao,
            Mdl_Col_ttributacao.n_atr_perc_diferimento,
            Mdl_Col_ttributacao.ccodtributacao
        });
        controleValor.addValue(Mdl_Tables.cstestado, new Mdl_Col[]{
            Mdl_Col_cstestado.s_cst_cst_consumo,
            Mdl_Col_cstestado.s_cst_cst,
            Mdl_Col_cstestado.i_cst_csosn_revenda,
            Mdl_Col_cstestado.i_cst_csosn_consumo,
            Mdl_Col_cstestado.s_cst_uf
        });

        // The tables are added in a fixed order (item_dav, aprodutos, davs, ttributacao,
        // cstestado). Each result row is read by that same position, registro.get(0..4).
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());

        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(), new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_item_dav.i_itd_codigo_apr},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_aprodutos.ccodproduto});
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_item_dav.i_itd_codigo_dve},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_davs.i_dve_codigo});
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(3).getNome(), new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_ttributacao.ccodtributacao},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_aprodutos.ctriproduto});
        // cstestado is joined on both the product and the client's UF, so Grupo_Cliente must
        // already be filled in before this method is called.
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(4).getNome(), new Tipo_Condicao[]{null, Tipo_Condicao.AND},
                new Object[]{Mdl_Col_cstestado.i_cst_codigo_apr, Mdl_Col_cstestado.s_cst_uf},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL, Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_aprodutos.ccodproduto, Grupo_Cliente.UF});

        dao_Select.addWhere(null, Mdl_Col_item_dav.i_itd_codigo_dve, Tipo_Operacao.IGUAL, cod_dav);
        // Items are processed in ascending item code order.
        dao_Select.addOrderBy(Mdl_Col_item_dav.i_itd_codigo, Tipo_Ordem.ORDEM_ASC);

        try {
            List<List<Model>> itensDav = dao_Select.select(new Value[]{
                controleValor.get(0), controleValor.get(1),
                controleValor.get(2), controleValor.get(3),
                controleValor.get(4)});

            // An empty result means the DAV has no items, or the code does not exist, and the load
            // stops.
            if (itensDav.size() <= 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar DAV.\n"
                        + "Nenhum dado retornou da busca na tabela item_dav.", new TipoBotao[0]);
                return false;
            }

            // The item count is read separately so that a partial load, where fewer rows are
            // processed than the table holds, can clear cargaTotalDav at the end.
            Dao_Select selectCount = new Dao_Select(Mdl_Tables.item_dav, Tipo_Funcao.COUNT);
            selectCount.addWhere(null, Mdl_Col_item_dav.i_itd_codigo_dve, Tipo_Operacao.IGUAL, cod_dav);
            int qtdeItensDavBd = Integer.parseInt(String.valueOf(
                    selectCount.selectFuncao(Mdl_Col_item_dav.i_itd_codigo_dve)));
            
            int cont = 0;
            situacaoItens = new HashMap<>();
            for (List<Model> registro : itensDav) {
                cont++;
                Model item_dav = registro.get(0);
                Model aprodutos = registro.get(1);
                Model davs = registro.get(2);
                Model ttributacao = registro.get(3);
                Model cstestado = registro.get(4);
                
                String codProdutoDav = item_dav.get(Mdl_Col_item_dav.i_itd_codigo_apr);
                boolean erroItem = false;
                
                // The stock check runs only when negative stock blocking is on, the movement is
                // not "E", and neither the series nor the operation writes off stock by itself.
                if (Globais.getInteger(Glo.BLQ_ESTNEG) != 0 && !tipoMovimentoOperacao.equals("E")
                        && baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0) {
                    Dao_Select selectProduto = new Dao_Select(Mdl_Tables.aprodutos);
                    selectProduto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProdutoDav);
                    
                    Model produtoDav = selectProduto.select(new Mdl_Col[]{
                        Mdl_Col_aprodutos.cbarproduto,       Mdl_Col_aprodutos.cqtde1produto, Mdl_Col_aprodutos.cqtde2produto,
                        Mdl_Col_aprodutos.cqtde3produto,     Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto,
                        Mdl_Col_aprodutos.cqtde6produto,     Mdl_Col_aprodutos.cqtde7produto, Mdl_Col_aprodutos.cqtde8produto,
                        Mdl_Col_aprodutos.cqtde9produto,     Mdl_Col_aprodutos.cqtde10produto, Mdl_Col_aprodutos.cqtde11produto,
                        Mdl_Col_aprodutos.cqtde12produto,    Mdl_Col_aprodutos.cqtde13produto, Mdl_Col_aprodutos.cqtde14produto,
                        Mdl_Col_aprodutos.cqtde15produto,    Mdl_Col_aprodutos.cqtde16produto, Mdl_Col_aprodutos.cqtde17produto,
                        Mdl_Col_aprodutos.cqtde18produto,    Mdl_Col_aprodutos.cqtde19produto, Mdl_Col_aprodutos.cqtde20produto,
                        Mdl_Col_aprodutos.cqtde21produto,    Mdl_Col_aprodutos.cqtde22produto, Mdl_Col_aprodutos.cqtde23produto,
                        Mdl_Col_aprodutos.cqtde24produto,    Mdl_Col_aprodutos.cqtde25produto, Mdl_Col_aprodutos.cqtde26produto,
                        Mdl_Col_aprodutos.cqtde27produto,    Mdl_Col_aprodutos.cqtde28produto, Mdl_Col_aprodutos.cqtde29produto,
                        Mdl_Col_aprodutos.cqtde30produto,    Mdl_Col_aprodutos.n_apr_qtde_31_estoque, Mdl_Col_aprodutos.n_apr_qtde_32_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_33_estoque, Mdl_Col_aprodutos.n_apr_qtde_34_estoque, Mdl_Col_aprodutos.n_apr_qtde_35_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_36_estoque, Mdl_Col_aprodutos.n_apr_qtde_37_estoque, Mdl_Col_aprodutos.n_apr_qtde_38_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_39_estoque, Mdl_Col_aprodutos.n_apr_qtde_40_estoque, Mdl_Col_aprodutos.n_apr_qtde_41_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_42_estoque, Mdl_Col_aprodutos.n_apr_qtde_43_estoque, Mdl_Col_aprodutos.n_apr_qtde_44_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_45_estoque, Mdl_Col_aprodutos.n_apr_qtde_46_estoque, Mdl_Col_aprodutos.n_apr_qtde_47_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_48_estoque, Mdl_Col_aprodutos.n_apr_qtde_49_estoque, Mdl_Col_aprodutos.n_apr_qtde_50_estoque
                    }).get(0);
                    
                    double somaItem = 0;
                    // Quantities already in the table for the same product are added to the new
                    // quantity before the stock is projected. A match is by product code or by
                    // barcode, and cancelled rows are skipped. Example: stock 5, 3 already on the
                    // invoice, DAV asks 4, giving 5 - (3 + 4) = -2.
                    for (int i = 0; i < tv_produtos.getItems().size(); i++) {
                        if (!tv_produtos.getItems().get(i).getProduto().isCancelado()
                                && (tv_produtos.getItems().get(i).getProduto().getCodigo().equals(codProdutoDav)
                                || tv_produtos.getItems().get(i).getProduto().getCodigo().equals(produtoDav.get(Mdl_Col_aprodutos.cbarproduto)))) {
                            somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
                        }
                    }
                    
                    // The stock column is picked by company code: company 1 uses the first entry
                    // of camposEstoque. COD_EMPR must be between 1 and the list size, or get
                    // throws.
                    Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1);
                    
                    double previsaoEstoque = produtoDav.getDouble(campoEstoque)
                            - (somaItem + item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade));
                    
                    // With BLQ_ESTNEG 1, or with the release parameter set, the item gets a
                    // warning and still loads. With BLQ_ESTNEG 2 and no release, the item is
                    // skipped and stays pending in the DAV. When both blocks apply, both messages
                    // are shown.
                    if (previsaoEstoque < 0) {
                        if (Globais.getInteger(Glo.BLQ_ESTNEG) == 1
                                || Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 1) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar "
                                    + "negativo.\nProduto: " + codProdutoDav + " - "
                                    + item_dav.get(Mdl_Col_item_dav.s_itd_descricao), new TipoBotao[0]);
                        }
                        if (Globais.getInteger(Glo.BLQ_ESTNEG) == 2
                                && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar "
                                    + "negativo.\nProduto: " + codProdutoDav + " - "
                                    + item_dav.get(Mdl_Col_item_dav.s_itd_descricao)
                                    + "\n\nO item não será carregado e ficará com quantidade pendente no DAV.",
                                    new TipoBotao[0]);
                            erroItem = true;
                        }
                    }
                }
                
                Grupo_Item = new Grupo_Item();
                if (Grupo_Empresa.Tipo == 1) { // Simples Nacional
                    Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0;
                    // The first character of csittributacao is the origin digit. A value shorter
                    // than one character throws here.
                    Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                    Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d",
                            ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
                    Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d",
                            ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
                    Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = ttributacao.getDouble(
                            Mdl_Col_ttributacao.cicmtributacao);
                    Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = ttributacao.getDouble(
                            Mdl_Col_ttributacao.crictributacao);
                    Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                    Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                    Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));
                    
                    // A zero per-state CSOSN means none is set for the client's UF, so the resale
                    // CSOSN is used instead.
                    if (cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0) {
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", 
                                cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
                    } else {
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
                    }
                    
                    // Out-of-state rates and the consumption CSOSN are copied only for a client in
                    // another UF with operation purpose 1.
                    if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;
                    }
                } else {
                    Grupo_Item.ICMS.Percentual_MVA = 0;
                    Grupo_Item.ICMS.Origem = Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                    // Characters 2 and 3 of csittributacao form the CST, padded back to two
                    // digits. For example "060" gives origin 0 and CST "60". The string must be at
                    // least three characters long.
                    Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                    Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                    Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1, 3)));
                    Grupo_Item.ICMS.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                    Grupo_Item.ICMS.Percentual_red_BC_ICMS = ttributacao.getDouble(
                            Mdl_Col_ttributacao.crictributacao);
                    Grupo_Item.ICMS.Aliquota_ICMS_ST = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                    Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                    Grupo_Item.ICMS.Percentual_ICMS_deferimento = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_perc_diferimento);

                    // cstestado comes from a LEFT JOIN filtered on the client's UF. When no row
                    // matches, the code falls back to the resale CST.
                    if (cstestado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0) {
                        Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstestado.get(
                                Mdl_Col_cstestado.s_cst_cst).substring(1, 3)));
                    } else {
                        Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
                    }
                    
                    if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
                        Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
                        Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
                        Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
                    }
                }

                Grupo_Item.ID_Produto = aprodutos.getInteger(Mdl_Col_aprodutos.ccodproduto);
                Grupo_Item.ID_Historico = item_dav.getInteger(Mdl_Col_item_dav.i_itd_codigo);
                Grupo_Item.Quantidade = item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade);
                // Grupo_Item.Quantidade was just set from n_itd_quantidade, so this comparison is
                // true unless the value is NaN; the flag only turns false at the end, when fewer
                // rows were processed than the COUNT returned.
                cargaTotalDav = item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade) == Grupo_Item.Quantidade;
                Grupo_Item.Unidade = aprodutos.get(Mdl_Col_aprodutos.cuniproduto);
                Grupo_Item.Unitario = item_dav.getDouble(Mdl_Col_item_dav.n_itd_valor_unitario);
                // The discount is turned into a per-unit value and scaled back by the loaded
                // quantity. With the quantity unchanged it stays the stored total: 10.00 / 4 * 4 =
                // 10.00. A zero n_itd_quantidade gives 0/0 = NaN here, not an exception.
                Grupo_Item.Desconto = (item_dav.getDouble(Mdl_Col_item_dav.n_itd_desconto)
                        / item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade))
                        * Grupo_Item.Quantidade;
                // The surcharge is scaled the same way as the discount, and a zero quantity
                // likewise gives NaN.
                Grupo_Item.Acrescimo = (item_dav.getDouble(Mdl_Col_item_dav.n_itd_acrescimo)
                        / item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade))
                        * Grupo_Item.Quantidade;
                Grupo_Item.Descricao = item_dav.get(Mdl_Col_item_dav.s_itd_descricao);

                Grupo_Item.IAT = aprodutos.get(Mdl_Col_aprodutos.s_apr_iat);
                Grupo_Item.IPPT = aprodutos.get(Mdl_Col_aprodutos.s_apr_ippt);
                Grupo_Item.ID_Vendedor = item_dav.getInteger(Mdl_Col_item_dav.i_itd_codigo_tve);
                Grupo_Item.NCM = aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm);

                Grupo_Item.PIS.CST_PIS = String.format("%02d", ttributacao.getInteger(
                        Mdl_Col_ttributacao.i_atr_cst_pis));
                Grupo_Item.PIS.Aliquota_PIS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);

                Grupo_Item.COFINS.CST_COFINS = String.format("%02d", ttributacao.getInteger(
                        Mdl_Col_ttributacao.i_atr_cst_cofins));
                Grupo_Item.COFINS.Aliquota_COFINS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);

                Grupo_Item.IPI.CST_IPI = String.format("%02d", ttributacao.getInteger(
                        Mdl_Col_ttributacao.i_atr_cst_ipi));
                Grupo_Item.IPI.Aliquota_IPI = ttributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);

                // The item code is the barcode when there is one, and otherwise the DAV product
                // code.
                if (aprodutos.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()) {
                    Grupo_Item.Codigo = codProdutoDav;
                } else {
                    Grupo_Item.Codigo = aprodutos.get(Mdl_Col_aprodutos.cbarproduto);
                }

                // A new statement and result set are opened for every item and are never closed
                // within this method.
                Conexao.conectar();
                PreparedStatement statement = Conexao.getConnection()
                        .prepareStatement("SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, coalesce(n_mva_valor,0) AS n_mva_valor,"
                                + " CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END n_ncm_reducao_mva,"
                                + "CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - coalesce(n_mva_reducao_mva,0) ELSE 0 END n_mva_reducao_mva_estado "
                                + "FROM ncm LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo "
                                + "AND s_mva_uf_destino = ? "
                                + "WHERE i_ncm_codigo = ?");
                statement.setString(1, Grupo_Cliente.UF.trim());
                statement.setString(2, aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
                OmmegaLog.sql(statement);
                ResultSet resultSet = statement.executeQuery();
                
                // A missing NCM row aborts the whole load. With more than one joined mvaestado
                // row, the last row wins.
                if (!resultSet.next()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da "
                            + "busca na tabela de NCM.\nBusca: ", new TipoBotao[0]);
                    return false;
                } else {
                    do {
                        Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
                        Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
                        Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
                        Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
                    } while (resultSet.next());
                }

                // ctipproduto is mapped to Tipo_Produto: 0→1, 2→3, and 1, 3 and 4→2. Any other
                // value keeps the default of the new Grupo_Item.
                switch (aprodutos.getInteger(Mdl_Col_aprodutos.ctipproduto)) {
                    case 0:
                        Grupo_Item.Tipo_Produto = 1;
                        break;
                    case 1:
                        Grupo_Item.Tipo_Produto = 2;
                        break;
                    case 2:
                        Grupo_Item.Tipo_Produto = 3;
                        break;
                    case 3:
                        Grupo_Item.Tipo_Produto = 2;
                        break;
                    case 4:
                        Grupo_Item.Tipo_Produto = 2;
                        break;
                }
                
                // Service items (Tipo_Produto 2) need an ISS rate for this tax rule and company.
                // Without one, the whole load stops.
                if (Grupo_Item.Tipo_Produto == 2) {
                    Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
                    selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL,
                            ttributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
                    selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem,
                            Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
                    
                    List<Model> listaSelectselectIss = selectIss.select(
                            new Mdl_Col[]{Mdl_Col_iss.n_iss_percentual});
                    Model iss = null;
                    if (listaSelectselectIss.size() > 0) {
                        iss = listaSelectselectIss.get(0);
                    }
                    
                    if (iss == null) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou "
                                + "da busca na tabela de iss.\nBusca: " + tf_buscaProduto.getText(), new TipoBotao[0]);
                        return false;
                    }
                    
                    Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
                    Grupo_Item.ISSQN.CST_ISSQN = "N";
                    if (!verificaServicoNfce(aprodutos)) {
                        return false;
                    }
                }
                
                // The audit runs only when validaDados is set. A failure stops the load before the
                // item is sold.
                if (validaDados && !Auditor.Audita_Item(Grupo_Item)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do Item.\n"
                            + "Retorno: " + Auditor.Get_Error_Code() + "\n"
                            + "Erro: " + Auditor.Get_Error() + "\n"
                            + "Funçao: " + Auditor.Get_Error_Function(), new TipoBotao[0]);
                    return false;
                }

                // When the client name does not pass the consumer value check, the user is asked
                // to choose a client. Loading stops if the chosen client is still CONSUMIDOR.
                if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome,
                        (Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) {
                    selecionaCliente();
                    if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente CONSUMIDOR não alterado.",
                                new TipoBotao[0]);
                        return false;
                    }
                }

                // Any item over the maximum value check aborts the load. Items already sold in
                // this loop stay on the invoice.
                if (!verificaValorMaxNfce(
                        (Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) {
                    return false;
                }

                // Items flagged for negative stock still pass through all of the checks above but
                // are neither sold nor shown.
                if (!erroItem) {
                    if (!Nota.Vende_Item(Grupo_Item)) {
                        OmmegaLog.debug();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao vender item.\n"
                                + "Retorno: " + Nota.Get_Error_Code() + "\n"
                                + "Erro: " + Nota.Get_Error() + "\n"
                                + "Função: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                        return false;
                    }
                    
                    calcularSubTotal();
                    
                    addItemTableView();
                }
                
                // The DAV cancellation flag is recorded for every item, including items not loaded
                // because of negative stock, so situacaoItens keeps one entry per item number.
                situacaoItens.put(item_dav.getInteger(Mdl_Col_item_dav.i_itd_numero_item),
                        item_dav.get(Mdl_Col_item_dav.s_itd_indicador_cancelamento));
                
                // A cancelled DAV item is first sold like any other item and then cancelled on the
                // invoice by its item number. The sale has to come first, or Cancela_Item has
                // nothing to cancel.
                if (item_dav.get(Mdl_Col_item_dav.s_itd_indicador_cancelamento).equals("S")) {
                    int numeroItem = item_dav.getInteger(Mdl_Col_item_dav.i_itd_numero_item);
                    OmmegaLog.debug("numeroItem", numeroItem);
                    if (!Nota.Cancela_Item(numeroItem)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao carregar o item "
                                + "cancelado nº " + numeroItem, new TipoBotao[0]);
                    } else {
                        // numeroItem is used as a 1-based position in tv_produtos. This only
                        // matches when every earlier item was added to the table. An item skipped
                        // through erroItem shifts the positions of later rows, and a number above
                        // the row count throws IndexOutOfBoundsException.
                        tv_produtos.getItems().get(numeroItem - 1).getProduto().setCancelado(true);
                        tv_produtos.refresh();
                        calcularSubTotal();
                    }
                }
            }
            
            // cargaTotalDav ends up holding the flag from the last item, unless fewer items were
            // processed than the counted total.
            if (cont < qtdeItensDavBd) {
                cargaTotalDav = false;
            }
            
            return true;
        } catch (NoQueryException | SQLException ex) {
            // A database error at any point aborts the load. Items sold before the error are kept
            // on the invoice.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
    }
    
    /**
     * Looks up the payment form by code and applies it to Nota. Returns false, after showing a
     * message, when the code matches no row or any Nota setter fails; callers must stop on false.
     */
    private boolean carregaCondicaoDav(int cod_cond_pagto) {
        Dao_Select selectDav = new Dao_Select(Mdl_Tables.tformapagto);
        selectDav.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, cod_cond_pagto);
        try {
            List<Model> listaSelect = selectDav.select(Mdl_Col_tformapagto.ctipformapagto);
            if (listaSelect.size() > 0) {
                if(Nota.Set_Condicao_Pagamento(cod_cond_pagto) == false){
                    MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao setar condição de pagamento na venda.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                    return false;
                }
                
                // Only forms with type 1 get zero interest and an immediate instalment calculation
                // here; other types keep whatever Nota already holds.
                if(listaSelect.get(0).getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1){
                    if(Nota.Set_Juro(0.0) == false){
                        MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao setar juros.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                        return false;
                    }

                    if(Nota.Calcula_Parcelas() == false){
                        MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao calcular parcelas.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                        return false;
                    }
                }
                
            } else {
                MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao carregar DAV.\nNenhum dado retornou da busca na tabela tformapagto.", new TipoBotao[0]);
                return false;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        return true;
    }
    
    /**
     * Rebuilds Nota's instalments from the prestacao_dav rows of one DAV, joined to the DAV
     * header. Returns false on a query error or a failed setter; an empty result leaves Nota
     * untouched and returns true.
     */
    private boolean carregaPrestacoesDav(int cod_dav) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.prestacao_dav, Mdl_Col_prestacao_dav.i_prv_numero, Mdl_Col_prestacao_dav.d_prv_vencimento, Mdl_Col_prestacao_dav.n_prv_valor, Mdl_Col_prestacao_dav.i_prv_codigo_dve);
        controleValor.addValue(Mdl_Tables.davs, Mdl_Col_davs.n_dve_valor_entrada, Mdl_Col_davs.i_dve_dias_entre_prestacoes, Mdl_Col_davs.i_dve_mesmo_dia_prestacoes, Mdl_Col_davs.d_dve_data_primeira_prestacao,
                Mdl_Col_davs.n_dve_perc_juros, Mdl_Col_davs.i_dve_tipo_juro, Mdl_Col_davs.i_dve_tipo_quebra, Mdl_Col_davs.n_dve_sub_total, Mdl_Col_davs.n_dve_acrescimo, Mdl_Col_davs.n_dve_desconto, Mdl_Col_davs.n_dve_juros, Mdl_Col_davs.d_dve_data);
        
        // Index 0 is prestacao_dav and index 1 is davs, matching the order of the addValue calls;
        // each result row is read with the same indexes.
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_davs.i_dve_codigo}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_prestacao_dav.i_prv_codigo_dve});
        dao_Select.addWhere(null, Mdl_Col_prestacao_dav.i_prv_codigo_dve, Tipo_Operacao.IGUAL, cod_dav);
        // Ascending by instalment number so the row numbered 1 is handled first and configures
        // Nota before any row is added.
        dao_Select.addOrderBy(Mdl_Col_prestacao_dav.i_prv_numero, Tipo_Ordem.ORDEM_ASC);

        // Declared outside the loop so the value computed on the first instalment still applies to
        // every later row.
        double diferenca = 0.0;
        
        try {
            List<List<Model>> duplicatasDav = dao_Select.select(controleValor.get(0), controleValor.get(1));
            if(duplicatasDav.size() > 0){
                double somaParcelas = 0.0;
                // Total of all stored instalment values, computed before the loop so it can be
                // compared with Nota's own total once the first row is reached.
                for(List<Model> registro : duplicatasDav){
                    somaParcelas += registro.get(0).getDouble(Mdl_Col_prestacao_dav.n_prv_valor);
                }
                
                for(List<Model> registro : duplicatasDav){
                    Model duplicataDav = registro.get(0);
                    Model davs = registro.get(1);

                    // All terms are configured once, from the header columns carried on the first
                    // instalment row.
                    if(duplicataDav.getInteger(Mdl_Col_prestacao_dav.i_prv_numero) == 1){
                        // Captured before Set_Total_Parcelar replaces it, so the comparison below
                        // uses the total Nota had before the DAV was applied.
                        double totalParcelar = Nota.Get_Total_Parcelar();
                        // Interest is taken out so the sum can be compared with a total that
                        // excludes it. Example: rows summing 110.00 with 10.00 interest give
                        // 100.00.
                        somaParcelas -= davs.getDouble(Mdl_Col_davs.n_dve_juros);
                        
                        if(Nota.Zera_Prestacoes() == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao zerar as prestações.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Set_Valor_Entrada(davs.getDouble(Mdl_Col_davs.n_dve_valor_entrada)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar valor da entrada.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        // Total to split rebuilt from the stored header: subtotal plus surcharge
                        // minus discount, e.g. 200 + 5 - 15 = 190.
                        double totalParcelarBd = davs.getDouble(Mdl_Col_davs.n_dve_sub_total) + davs.getDouble(Mdl_Col_davs.n_dve_acrescimo) - davs.getDouble(Mdl_Col_davs.n_dve_desconto);
                        if(Nota.Set_Total_Parcelar(totalParcelarBd) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar valor total a parcelar.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        if(Nota.Set_Numero_Parcelas(duplicatasDav.size()) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar o número de parcelas.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        // A failure here shows a message but does not return, so loading
                        // continues.
                        if(Nota.Set_Dias(davs.getInteger(Mdl_Col_davs.i_dve_dias_entre_prestacoes)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar o número de dia entre as prestações.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                        }

                        // Days from the DAV date to the first due date, e.g. DAV on the 1st and
                        // first due date on the 31st of the same month gives 30.
                        int diasPrimeira = (int) ChronoUnit.DAYS.between(davs.getLocalDate(Mdl_Col_davs.d_dve_data), LocalDate.parse(duplicataDav.get(Mdl_Col_prestacao_dav.d_prv_vencimento)));

                        if(Nota.Set_Primeira(diasPrimeira) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar dias da primeira.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Set_Juro(davs.getDouble(Mdl_Col_davs.n_dve_perc_juros)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar o juro.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        if(Nota.Set_Tipo_Juro(davs.getInteger(Mdl_Col_davs.i_dve_tipo_juro)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar o tipo de juro.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        if(Nota.Set_Dia_Mes(davs.getInteger(Mdl_Col_davs.i_dve_mesmo_dia_prestacoes) == 1) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar se as prestações serão para o mesmo dia do mês.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        // An empty first-instalment date is skipped rather than parsed, since
                        // LocalDate.parse rejects an empty string.
                        if(davs.get(Mdl_Col_davs.d_dve_data_primeira_prestacao).isEmpty() == false && Nota.Set_Data_Primeira(LocalDate.parse(davs.get(Mdl_Col_davs.d_dve_data_primeira_prestacao))) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar se as prestações serão para o mesmo dia dia do mês.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Set_Data_Emissao(Nota.Get_Data_Emissao()) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar data de emissão.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        if(Nota.Set_Quebra(davs.getInteger(Mdl_Col_davs.i_dve_tipo_quebra)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar data de emissão.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Set_Valor_Entrada(Nota.Get_Valor_Entrada()) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar data de emissão.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        // Clears any instalments produced by earlier steps before recalculating.
                        if(Nota.Limpa_Prestacoes() == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao limpar as prestações.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Calcula_Parcelas() == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao calcular as parcelas.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        // Down payment removed so both sides of the comparison cover only the
                        // financed amount.
                        totalParcelar -= Nota.Get_Valor_Entrada();
                        
                        // diferenca ends up as minus the absolute gap, e.g. sum 100 and total 98
                        // gives -2. The comparison is exact on doubles, so any rounding gap counts
                        // as a difference.
                        if(somaParcelas != totalParcelar){
                            if(somaParcelas > totalParcelar){
                                diferenca = totalParcelar - somaParcelas;
                            } else {
                                diferenca = somaParcelas - totalParcelar;
                            }
                        }
                        
                        // When the DAV totals match and it was issued today, the calculated
                        // instalments are dropped so the stored ones can be added unchanged in the
                        // loop below.
                        if(diferenca == 0.0 && dataDavIgualHoje(davs) == true){
                            if(Nota.Limpa_Prestacoes() == false){
                                MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao limpar as prestações.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                                return false;
                            }
                        }
                    }
                    
                    // Checked for every row, including the first. When it fails, the warning is
                    // shown once per instalment and the instalments calculated by Nota are kept.
                    if(diferenca == 0.0 && dataDavIgualHoje(davs) == true){
                        Grupo_Parcelas grupo_Parcelas = new Grupo_Parcelas();
                        grupo_Parcelas.Numero = duplicataDav.getInteger(Mdl_Col_prestacao_dav.i_prv_numero);
                        grupo_Parcelas.Vencimento = LocalDate.parse(duplicataDav.get(Mdl_Col_prestacao_dav.d_prv_vencimento));
                        grupo_Parcelas.Valor = duplicataDav.getDouble(Mdl_Col_prestacao_dav.n_prv_valor);

                        if(Nota.Adiciona_Prestacao(grupo_Parcelas) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao adicionar prestação da Nota.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                    } else {
                        MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("A data de emissão da nota é diferente da data de emissão do DAV.\nVerifique os valores e datas predefinidas, elas podem sofrer alterações.", new TipoBotao[0]);
                    }
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        
        return true;
    }
    
    /**
     * Asks the user to pick a pre-sale and loads it, unless one is already loaded. A returned id
     * of zero or less is treated as no selection.
     */
    private void selecionaPreVenda(){
        if(preVendaCarregada == true){
            MensagemConfirmacaoController.criar(getStage())
                .showAndWait("Já existe uma Pré-Venda carregada.", new TipoBotao[0]);
            return;
        }
        int id_pre_venda = setTela(ConsultaPreVendaController.class, getStage(), false)
                .showAndWaitRetorno();
        if(id_pre_venda > 0){
            // If the load fails, the note is cleared so no partly applied pre-sale stays in it.
            if(carregarPreVenda(id_pre_venda) == false) {
                limpaNota();
            }
        }
    }

    /**
     * Loads a pre-sale by its code into this note and returns true only when every step succeeded;
     * on any failure it returns false and preVendaCarregada keeps its earlier value.
     */
    private boolean carregarPreVenda(int id_pre_venda) {

        if (id_pre_venda <= 0) {

            return false;
        }

        // The code is stored before the query runs, so it stays set even when loading fails later.
        codPreVenda = id_pre_venda;

        Dao_Select selectPreVenda = new Dao_Select(Mdl_Tables.pre_vendas);
        selectPreVenda.addWhere(null, Mdl_Col_pre_vendas.i_pvd_codigo, Tipo_Operacao.IGUAL, id_pre_venda);
        selectPreVenda.addOrderBy(Mdl_Col_pre_vendas.i_pvd_codigo, Tipo_Ordem.ORDEM_ASC);

        try {
            List<Model> listaSelect = selectPreVenda.select(new Mdl_Col[]{
                    Mdl_Col_pre_vendas.i_pvd_codigo,
                    Mdl_Col_pre_vendas.s_pvd_numero,
                    Mdl_Col_pre_vendas.n_pvd_perc_juros,
                    Mdl_Col_pre_vendas.i_pvd_codigo_acl,
                    Mdl_Col_pre_vendas.s_pvd_obs,
                    Mdl_Col_pre_vendas.i_pvd_codigo_tve,
                    Mdl_Col_pre_vendas.n_pvd_desconto,
                    Mdl_Col_pre_vendas.n_pvd_sub_total,
                    Mdl_Col_pre_vendas.n_pvd_acrescimo,
                    Mdl_Col_pre_vendas.i_pvd_tabela_preco,
                    Mdl_Col_pre_vendas.i_pvd_codigo_tfo});

            // An empty result ends the load here, which keeps primeiraPreVenda non-null for the
            // steps after the loop.
            if (listaSelect.size() <= 0) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar Pré-Venda.\nNenhum dado retornou da busca na tabela pre_vendas.");

                return false;
            }

            Model primeiraPreVenda = null;

            for (int i = 0; i < listaSelect.size(); i++) {

                // customer, carrier and seller come from the first pre-sale only
                if (i == 0) {

                    primeiraPreVenda = listaSelect.get(0);

                    if (!setDadosCliente(primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.i_pvd_codigo_acl))) {

                        selecionaCliente();
                    }

                    // The carrier is always reset to 0 here; the pre-sale row carries no carrier
                    // column in this select.
                    setDadosTransportadora(0);
                    int codVendedorPreVenda = primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.i_pvd_codigo_tve);

                    // A seller code of 0 falls back to the default seller from the globals.
                    if (codVendedorPreVenda == 0) {

                        setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));

                    } else {

                        setDadosVendedor(codVendedorPreVenda);
                    }
                }

                // Items are loaded for every returned row, and the first row whose items fail to
                // load stops the whole load.
                if (!carregaItensPreVenda(listaSelect.get(i).getInteger(Mdl_Col_pre_vendas.i_pvd_codigo))) {

                    return false;
                }
            }

            if (!primeiraPreVenda.get(Mdl_Col_pre_vendas.s_pvd_obs).isEmpty()) {

                notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                notaFiscalInformacoes.getTa_obsPedido().setText(primeiraPreVenda.get(Mdl_Col_pre_vendas.s_pvd_obs));
            }

            // Discount as a percent of the subtotal, e.g. 15 off a subtotal of 300 gives 5.0; a
            // zero subtotal gives a non-finite value in double arithmetic.
            double percDescontoPreVenda = primeiraPreVenda.getDouble(Mdl_Col_pre_vendas.n_pvd_desconto) * 100 / primeiraPreVenda.getDouble(Mdl_Col_pre_vendas.n_pvd_sub_total);

            // The allowed maximum only grows, so a discount already granted on the pre-sale is
            // never rejected against a lower limit.
            if (percDescontoPreVenda > percMaxDescontoTransacao) {

                percMaxDescontoTransacao = percDescontoPreVenda;
            }

            percDescontoVenda.setValue(percDescontoPreVenda);
            percDesconto();

            // The price table must be set before the payment condition table and the pre-sale
            // condition are loaded, which follow it.
            codigoTabelaPreco = primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.i_pvd_tabela_preco);

            carregaTabelaPrecoPadrao(codigoTabelaPreco);
            carregaTabelaCondicaoPagamento();

            if (!carregaCondicaoPreVenda(primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.i_pvd_codigo_tfo))) {

                return false;
            }

            percentualJurosPreVenda = primeiraPreVenda.getDouble(Mdl_Col_pre_vendas.n_pvd_perc_juros);
            numeroPreVenda = primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.s_pvd_numero);

            // Items can be skipped while loading, so a pre-sale whose items all failed to load is
            // rejected here.
            if (Nota.Calcula_Qtde_Itens_Vendidos() <= 0) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item da Pré-Venda foi carregado, verifique o estoque dos produtos.");

                return false;
            }
        } catch (NoQueryException ex) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);

            return false;
        }

        // Set only after every check has passed.
        preVendaCarregada = true;

        return true;
    }

	/**
	 * Loads every item_pv row of pre-sale cod_pre_venda, builds a Grupo_Item per row and sells it
	 * into Nota. Returns false on the first failure of any kind, with a message already shown;
	 * rows sold before that failure stay in Nota and the table. Needs Grupo_Cliente and
	 * Grupo_Empresa set before the call.
	 */
	private boolean carregaItensPreVenda(int cod_pre_venda) {
		ControleValor controleValor = new ControleValor();
		controleValor.addValue(Mdl_Tables.item_pv, new Mdl_Col[]{
				Mdl_Col_item_pv.i_itv_codigo_pvd, Mdl_Col_item_pv.i_itv_codigo_apr, Mdl_Col_item_pv.i_itv_codigo_tve,
				Mdl_Col_item_pv.n_itv_quantidade, Mdl_Col_item_pv.n_itv_valor_unitario, Mdl_Col_item_pv.n_itv_desconto,
				Mdl_Col_item_pv.n_itv_acrescimo, Mdl_Col_item_pv.i_itv_codigo
		});
		controleValor.addValue(Mdl_Tables.aprodutos, new Mdl_Col[]{
				Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.ctipproduto, Mdl_Col_aprodutos.s_apr_iat,
				Mdl_Col_aprodutos.s_apr_ippt, Mdl_Col_aprodutos.cbarproduto, Mdl_Col_aprodutos.cfotproduto,
				Mdl_Col_aprodutos.ctriproduto, Mdl_Col_aprodutos.i_apr_codigo_cnm, Mdl_Col_aprodutos.ccodproduto,
				Mdl_Col_aprodutos.cdesproduto
		});
		controleValor.addValue(Mdl_Tables.pre_vendas, new Mdl_Col[]{
				Mdl_Col_pre_vendas.i_pvd_codigo, Mdl_Col_pre_vendas.n_pvd_sub_total
		});
		controleValor.addValue(Mdl_Tables.ttributacao, new Mdl_Col[]{
				Mdl_Col_ttributacao.csittributacao, Mdl_Col_ttributacao.cicmtributacao, Mdl_Col_ttributacao.crictributacao,
				Mdl_Col_ttributacao.n_atr_red_base_icms_fora , Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
				Mdl_Col_ttributacao.s_atr_cst_consumo, Mdl_Col_ttributacao.i_atr_csosn, Mdl_Col_ttributacao.i_atr_csosn_consumo,
				Mdl_Col_ttributacao.i_atr_cst_pis, Mdl_Col_ttributacao.n_atr_perc_pis, Mdl_Col_ttributacao.i_atr_cst_cofins,
				Mdl_Col_ttributacao.n_atr_perc_cofins, Mdl_Col_ttributacao.i_atr_cst_ipi, Mdl_Col_ttributacao.cipitributacao,
				Mdl_Col_ttributacao.n_atr_perc_diferimento, Mdl_Col_ttributacao.ccodtributacao
		});
		controleValor.addValue(Mdl_Tables.cstestado, new Mdl_Col[]{
				Mdl_Col_cstestado.s_cst_cst_consumo, Mdl_Col_cstestado.s_cst_cst, Mdl_Col_cstestado.i_cst_csosn_revenda ,
				Mdl_Col_cstestado.i_cst_csosn_consumo, Mdl_Col_cstestado.s_cst_uf
		});
		controleValor.addValue(Mdl_Tables.aliquotasestado, new Mdl_Col[]{
				Mdl_Col_aliquotasestado.n_ale_percentual_icms, Mdl_Col_aliquotasestado.n_ale_percentual_st, Mdl_Col_aliquotasestado.i_ale_calculo_st
		});

		// The Value order in controleValor fixes both the join order and the Model positions read
		// inside the loop. Item 0, product 1, pre-sale 2, tributação 3, cstestado 4 and
		// aliquotasestado 5 must stay in step with registro.get(n).
		Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(), new Tipo_Condicao[]{null},
				new Object[]{Mdl_Col_item_pv.i_itv_codigo_apr}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{ Mdl_Col_aprodutos.ccodproduto });
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null},
				new Object[]{Mdl_Col_item_pv.i_itv_codigo_pvd}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{ Mdl_Col_pre_vendas.i_pvd_codigo });
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(3).getNome(), new Tipo_Condicao[]{null},
				new Object[]{Mdl_Col_ttributacao.ccodtributacao}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{ Mdl_Col_aprodutos.ctriproduto });
		// The cstestado join matches on both the product and the customer UF. That way the
		// out-of-state CST or CSOSN is the one for the destination state.
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(4).getNome(), new Tipo_Condicao[]{null, Tipo_Condicao.AND},
				new Object[]{Mdl_Col_cstestado.i_cst_codigo_apr, Mdl_Col_cstestado.s_cst_uf},
					new Tipo_Operacao[]{Tipo_Operacao.IGUAL, Tipo_Operacao.IGUAL}, new Object[]{ Mdl_Col_aprodutos.ccodproduto, Grupo_Cliente.UF });
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(5).getNome(), new Tipo_Condicao[]{null},
				new Object[]{Mdl_Col_aliquotasestado.s_ale_uf_destino}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{ Grupo_Cliente.UF });
		dao_Select.addWhere(null, Mdl_Col_item_pv.i_itv_codigo_pvd, Tipo_Operacao.IGUAL, cod_pre_venda);
		dao_Select.addOrderBy(Mdl_Col_item_pv.i_itv_codigo, Tipo_Ordem.ORDEM_ASC);

		try {
			List<List<Model>> itensPreVenda = dao_Select.select(new Value[]{
					controleValor.get(0), controleValor.get(1), controleValor.get(2), controleValor.get(3),
					controleValor.get(4), controleValor.get(5)});
			// An empty result means the pre-sale has no items, so nothing is loaded.
			if(itensPreVenda.size() <= 0) {
				MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao buscar Pré-Venda.\nNenhum dado retornou da busca na tabela item_pv.");
				return false;
			}
			Dao_Select selectCount = new Dao_Select(Mdl_Tables.item_pv, Tipo_Funcao.COUNT);
			selectCount.addWhere(null, Mdl_Col_item_pv.i_itv_codigo_pvd, Tipo_Operacao.IGUAL, cod_pre_venda);
			// The COUNT comes back as an Object and is converted through its string form. A
			// non-numeric value would throw NumberFormatException, which is not caught here.
			int qtdeItensPreVendaBd = Integer.parseInt(String.valueOf(selectCount.selectFuncao(Mdl_Col_item_pv.i_itv_codigo_pvd)));
			int cont = 0;
			for (List<Model> registro : itensPreVenda) {
				cont++;
				Model itemPreVenda = registro.get(0), aprodutos = registro.get(1), preVendas = registro.get(2),
						ttributacao = registro.get(3), cstestado = registro.get(4), aliquotasestado = registro.get(5);
				
				String codProdutoPreVenda = itemPreVenda.get(Mdl_Col_item_pv.i_itv_codigo_apr);
				boolean erroItem = false;

				//Verifica se o estoque do item ficará negativo
				if(Globais.getInteger(Glo.BLQ_ESTNEG) != 0 && !tipoMovimentoOperacao.equals("E")) {
					if(baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0) {
						Dao_Select selectProduto = new Dao_Select(Mdl_Tables.aprodutos);
						selectProduto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProdutoPreVenda);
						Model produtoPreVenda = selectProduto.select(new Mdl_Col[]{Mdl_Col_aprodutos.cbarproduto, Mdl_Col_aprodutos.cqtde1produto, Mdl_Col_aprodutos.cqtde2produto,
								Mdl_Col_aprodutos.cqtde3produto, Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto, Mdl_Col_aprodutos.cqtde6produto,
								Mdl_Col_aprodutos.cqtde7produto, Mdl_Col_aprodutos.cqtde8produto, Mdl_Col_aprodutos.cqtde9produto, Mdl_Col_aprodutos.cqtde10produto,
								Mdl_Col_aprodutos.cqtde11produto, Mdl_Col_aprodutos.cqtde12produto, Mdl_Col_aprodutos.cqtde13produto, Mdl_Col_aprodutos.cqtde14produto,
								Mdl_Col_aprodutos.cqtde15produto, Mdl_Col_aprodutos.cqtde16produto, Mdl_Col_aprodutos.cqtde17produto, Mdl_Col_aprodutos.cqtde18produto,
								Mdl_Col_aprodutos.cqtde19produto, Mdl_Col_aprodutos.cqtde20produto, Mdl_Col_aprodutos.cqtde21produto, Mdl_Col_aprodutos.cqtde22produto,
								Mdl_Col_aprodutos.cqtde23produto, Mdl_Col_aprodutos.cqtde24produto, Mdl_Col_aprodutos.cqtde25produto, Mdl_Col_aprodutos.cqtde26produto,
								Mdl_Col_aprodutos.cqtde27produto, Mdl_Col_aprodutos.cqtde28produto, Mdl_Col_aprodutos.cqtde29produto, Mdl_Col_aprodutos.cqtde30produto,
								Mdl_Col_aprodutos.n_apr_qtde_31_estoque, Mdl_Col_aprodutos.n_apr_qtde_32_estoque, Mdl_Col_aprodutos.n_apr_qtde_33_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_34_estoque, Mdl_Col_aprodutos.n_apr_qtde_35_estoque, Mdl_Col_aprodutos.n_apr_qtde_36_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_37_estoque, Mdl_Col_aprodutos.n_apr_qtde_38_estoque, Mdl_Col_aprodutos.n_apr_qtde_39_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_40_estoque, Mdl_Col_aprodutos.n_apr_qtde_41_estoque, Mdl_Col_aprodutos.n_apr_qtde_42_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_43_estoque, Mdl_Col_aprodutos.n_apr_qtde_44_estoque, Mdl_Col_aprodutos.n_apr_qtde_45_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_46_estoque, Mdl_Col_aprodutos.n_apr_qtde_47_estoque, Mdl_Col_aprodutos.n_apr_qtde_48_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_49_estoque, Mdl_Col_aprodutos.n_apr_qtde_50_estoque
						}).get(0);
	
						double somaItem = 0.0;
						// Sums the quantities of uncancelled grid lines for the same product. A
						// line can carry either the internal code or the barcode, so both are
						// matched.
						for(int i = 0; i < tv_produtos.getItems().size(); i++) {
							if( !tv_produtos.getItems().get(i).getProduto().isCancelado() &&
									(tv_produtos.getItems().get(i).getProduto().getCodigo().equals(codProdutoPreVenda) ||
									tv_produtos.getItems().get(i).getProduto().getCodigo().equals(produtoPreVenda.get(Mdl_Col_aprodutos.cbarproduto))) ) {
								somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
							}
						}
						
						// camposEstoque is indexed by company code minus one: company 1 reads
						// index 0, company 3 reads index 2. This requires camposEstoque to be
						// filled first and to hold an entry for every company code.
						Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1);
						// The forecast subtracts what is already in the grid plus this row. For
						// example, stock 10, 4 units already listed and 7 on this row gives 10 -
						// (4 + 7) = -1, which triggers the messages below.
						double previsaoEstoque = produtoPreVenda.getDouble(campoEstoque) - (somaItem + itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade));
						if(previsaoEstoque < 0) {
							// Mode 1, or the release parameter set to 1, only warns; the item is
							// still sold.
							if(Globais.getInteger(Glo.BLQ_ESTNEG) == 1 || Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 1) {
								MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Estoque do item vai ficar negativo.\nProduto: "+codProdutoPreVenda);
							}
							// Mode 2 without the release parameter skips selling the item. The row
							// stays pending in the pre-sale, and the tax and limit checks below
							// still run for it.
							if(Globais.getInteger(Glo.BLQ_ESTNEG) == 2 && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0) {
								MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Estoque do item vai ficar negativo.\nProduto: "+codProdutoPreVenda+"\n\n"
										+ "O item não será carregado e ficará com quantidade pendente na Pré-Venda.");
								erroItem = true;
							}
						}
					}
				}

				//Configurando os atributos do item
				Grupo_Item = new Grupo_Item();
				// Tipo 1 selects the Simples Nacional group, where the tax class is a CSOSN. Any
				// other value uses the normal ICMS group with a CST.
				if(Grupo_Empresa.Tipo == 1) {
					//Simples Nacional
					Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0.0;
					// The first character of csittributacao is the origin digit. In the
					// normal-regime branch, characters 1 to 2 are the CST, so the string needs at
					// least three characters.
					Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0,1));
					// CSOSN codes are zero-padded to three digits, so 102 stays "102" and 5
					// becomes "005".
					Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
					Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
					Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
					Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
					Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
					Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
					Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));
					// A zero out-of-state CSOSN in cstestado means there is no state-specific
					// value, so the in-state resale CSOSN is used.
					if(cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0) {
						Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
					} else {
						Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
					}
					// Out-of-state operations with finalidade 1 copy the in-state rates and the
					// consumption code into the "Fora" fields.
					if(!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
						Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
						Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
						Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;
					}
				} else {
					//Regime Normal
					Grupo_Item.ICMS.Percentual_MVA = 0.0;
					Grupo_Item.ICMS.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0,1));
					Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1,3)));
					Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1,3)));
					Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1,3)));
					Grupo_Item.ICMS.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
					Grupo_Item.ICMS.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
					Grupo_Item.ICMS.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
					Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
					Grupo_Item.ICMS.Percentual_ICMS_deferimento = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento);
					// s_cst_cst is first read as an integer to test for zero, then its characters
					// 1 to 2 are parsed. The same three-character layout as csittributacao is
					// assumed.
					if(cstestado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0) {
						Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstestado.get(Mdl_Col_cstestado.s_cst_cst).substring(1,3)));
					} else {
						Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
					}
					if(!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
						Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
						Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
						Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
					}
				}
				Grupo_Item.ID_Produto = aprodutos.getInteger(Mdl_Col_aprodutos.ccodproduto);
				Grupo_Item.ID_Historico = itemPreVenda.getInteger(Mdl_Col_item_pv.i_itv_codigo);
				Grupo_Item.Quantidade = itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade);
				// Quantidade was assigned from this same column just above, so this comparison is
				// always true for every row sold.
				this.cargaTotalPreVenda = itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade) == Grupo_Item.Quantidade;
				Grupo_Item.Unidade = aprodutos.get(Mdl_Col_aprodutos.cuniproduto);
				Grupo_Item.Unitario = itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_valor_unitario);
				// Discount and surcharge are stored per row total. They are converted to per unit
				// and rescaled to the loaded quantity: a discount of 6 on 3 units loaded as 3
				// gives (6 / 3) * 3 = 6. A zero quantity divides by zero and yields NaN or
				// infinity.
				Grupo_Item.Desconto = ((itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_desconto) / itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade)) * Grupo_Item.Quantidade);
				Grupo_Item.Acrescimo = ((itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_acrescimo) / itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade)) * Grupo_Item.Quantidade);
				Grupo_Item.Descricao = aprodutos.get(Mdl_Col_aprodutos.cdesproduto);
				Grupo_Item.IAT = aprodutos.get(Mdl_Col_aprodutos.s_apr_iat);
				Grupo_Item.IPPT = aprodutos.get(Mdl_Col_aprodutos.s_apr_ippt);
				Grupo_Item.ID_Vendedor = itemPreVenda.getInteger(Mdl_Col_item_pv.i_itv_codigo_tve);
				Grupo_Item.NCM = aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm);
				Grupo_Item.PIS.CST_PIS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_pis));
				Grupo_Item.PIS.Aliquota_PIS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);
				Grupo_Item.COFINS.CST_COFINS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_cofins));
				Grupo_Item.COFINS.Aliquota_COFINS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);
				Grupo_Item.IPI.CST_IPI = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_ipi));
				Grupo_Item.IPI.Aliquota_IPI = ttributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);
				// Items without a barcode are identified by the pre-sale product code.
				if(aprodutos.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()) {
					Grupo_Item.Codigo = codProdutoPreVenda;
				} else {
					Grupo_Item.Codigo = aprodutos.get(Mdl_Col_aprodutos.cbarproduto);
				}
				//busca NCM e MVA
				Conexao.conectar();
				// The reduction columns hold 100 minus the stored reduction, but only when that
				// reduction is non-zero. A 30 reduction becomes 70, while 0 stays 0.
				PreparedStatement statement = Conexao.getConnection().prepareStatement(
						"SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, coalesce(n_mva_valor,0) AS n_mva_valor, CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 "
						+ "THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END n_ncm_reducao_mva,CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - "
						+ "coalesce(n_mva_reducao_mva,0) ELSE 0 END n_mva_reducao_mva_estado FROM ncm LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo AND "
						+ "s_mva_uf_destino = ? WHERE i_ncm_codigo = ?");
				statement.setString(1, Grupo_Cliente.UF.trim());
				statement.setString(2, aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
				OmmegaLog.sql(statement);
				ResultSet resultSet = statement.executeQuery();
				// Every product must have an NCM row, or the whole load stops. A missing mvaestado
				// row only turns the state MVA fields into 0 through coalesce.
				if(!resultSet.next()) {
					MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Nenhum registro retornou da busca na tabela de NCM.\nBusca: ");
					return false;
				}
				// If several rows match, the values from the last row are the ones kept.
				do {
					Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
					Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
					Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
					Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
				} while (resultSet.next());
				//fim busca NCM e MVA
				//"Selecionar" tipo de produto
				switch(aprodutos.getInteger(Mdl_Col_aprodutos.ctipproduto)) {
					case 4 : 
					case 3 :
					case 1 :	Grupo_Item.Tipo_Produto = 2;// Nota de Serviço
					break;
					case 2 :	Grupo_Item.Tipo_Produto = 3;
					break;
					case 0 :	Grupo_Item.Tipo_Produto = 1;
					break;
				}
				// Services need an ISS rate for the current company and this tax class. The first
				// matching row is used, and having none aborts the load.
				if(Grupo_Item.Tipo_Produto == 2) {
					Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
					selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, ttributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
					selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
					List<Model> listaSelectselectIss = selectIss.select(new Mdl_Col[]{Mdl_Col_iss.n_iss_percentual});
					Model iss = null;
					if(listaSelectselectIss.size() > 0) {
						iss = listaSelectselectIss.get(0);
					}
					if(iss == null) {
						MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Nenhum registro retornou da busca na tabela de iss.\nBusca: "+tf_buscaProduto.getText());
						return false;
					}
					Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
					Grupo_Item.ISSQN.CST_ISSQN = "N";
					if(!verificaServicoNfce(aprodutos)) {
						return false;
					}
				}
				// Auditing is skipped when validaDados is false.
				if(validaDados) {
					if(!Auditor.Audita_Item(Grupo_Item)) {
						MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
								"Erro ao auditar dados do Item.\n"+
								"Retorno: "+Auditor.Get_Error_Code()+"\n"+
								"Erro: "+Auditor.Get_Error()+"\n"+
								"Funçao: "+Auditor.Get_Error_Function());
						return false;
					}
				}
				// Checks the net line value, unit price times quantity minus discount plus
				// surcharge, against the limit for the customer. If it fails, the user must choose
				// a customer other than "CONSUMIDOR", otherwise the load stops.
				if(!verificaValorConsumidorNfce(Grupo_Cliente.Nome, (Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) {
					selecionaCliente();
					if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
						MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Cliente CONSUMIDOR não alterado.");
						return false;
					}
				}
				// The same net line value must also pass the overall NFC-e maximum.
				if(!verificaValorMaxNfce( (Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) return false;

				// The subtotal and grid are updated only after Nota has accepted the item, so they
				// match what Nota sold.
				if(!erroItem) {
					if(!Nota.Vende_Item(Grupo_Item) ) {
						OmmegaLog.debug();
						MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
								"Erro ao vender item.\n"+
								"Retorno: "+Nota.Get_Error_Code()+"\n"+
								"Erro: "+Nota.Get_Error()+"\n"+
								"Função: "+Nota.Get_Error_Function());
						return false;
					}
	
					calcularSubTotal();
					addItemTableView();
				}
			}
			// Only lowers cargaTotalPreVenda when the join returned fewer rows than the COUNT.
			// Rows skipped because of negative stock still raise cont, so they do not count as a
			// partial load here.
			if(cont < qtdeItensPreVendaBd) {
				this.cargaTotalPreVenda = false;
			}
			return true;
		} catch (NoQueryException | SQLException ex) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
			return false;
		}
	}

    /**
     * Applies the payment condition cod_cond_pagto to the Nota after checking that it exists in
     * tformapagto. Returns true on success. On any failure it shows a message and returns false.
     */
    private boolean carregaCondicaoPreVenda(int cod_cond_pagto) {
        Dao_Select selectPreVenda = new Dao_Select(Mdl_Tables.tformapagto);
        selectPreVenda.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, cod_cond_pagto);
        try {
            List<Model> listaSelect = selectPreVenda.select(Mdl_Col_tformapagto.ctipformapagto);
            // No tformapagto row for the code is treated as an error, before anything is set on
            // the Nota.
            if (listaSelect.size() > 0) {
                if (!Nota.Set_Condicao_Pagamento(cod_cond_pagto)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar condição de pagamento na venda.\n"
                            + "Retorno: " + Nota.Get_Error_Code()
                            + "\nErro: " + Nota.Get_Error()
                            + "\nFunção: " + Nota.Get_Error_Function(),
                            new TipoBotao[0]);
                    return false;
                }
                // Type 1 forces zero interest and recalculates installments right away. Any other
                // type returns true with the condition set but nothing calculated.
                if (listaSelect.get(0).getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1) {
                    if (!Nota.Set_Juro(0)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar juros.\n"
                                + "Retorno: " + Nota.Get_Error_Code()
                                + "\nErro: " + Nota.Get_Error()
                                + "\nFunção: " + Nota.Get_Error_Function(),
                                new TipoBotao[0]);
                        return false;
                    }
                    // The result of Calcula_Parcelas is the method result for type 1.
                    if (Nota.Calcula_Parcelas()) {
                        return true;
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular parcelas.\n"
                                + "Retorno: " + Nota.Get_Error_Code()
                                + "\nErro: " + Nota.Get_Error()
                                + "\nFunção: " + Nota.Get_Error_Function(),
                                new TipoBotao[0]);
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao carregar Pré-Venda.\n"
                        + "Nenhum dado retornou da busca na tabela tformapagto.",
                        new TipoBotao[0]);
                return false;
            }
        } catch (NoQueryException ex) {
            // After the exception message, execution falls through to return false.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        return false;
    }

    /**
     * Loads the stored installments of a pre-sale into the Nota. It rebuilds the payment settings
     * from the pre_vendas row and, when the amounts match and the pre-sale is from today, replaces
     * the calculated installments with the stored ones. Returns false when a Nota setter fails or
     * the query throws.
     */
    private boolean carregaPrestacoesPreVenda(int cod_pre_venda) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.prestacao_pv, Mdl_Col_prestacao_pv.i_pgp_numero, Mdl_Col_prestacao_pv.d_pgp_vencimento,
                Mdl_Col_prestacao_pv.n_pgp_valor, Mdl_Col_prestacao_pv.i_pgp_codigo_pvd);
        controleValor.addValue(Mdl_Tables.pre_vendas, Mdl_Col_pre_vendas.n_pvd_valor_entrada, Mdl_Col_pre_vendas.i_pvd_dias_entre_prestacoes,
                Mdl_Col_pre_vendas.i_pvd_mesmo_dia_prestacoes, Mdl_Col_pre_vendas.d_pvd_data_primeira_prestacao, Mdl_Col_pre_vendas.n_pvd_perc_juros,
                Mdl_Col_pre_vendas.i_pvd_tipo_juro, Mdl_Col_pre_vendas.i_pvd_tipo_quebra,
                Mdl_Col_pre_vendas.n_pvd_sub_total, Mdl_Col_pre_vendas.n_pvd_acrescimo, Mdl_Col_pre_vendas.n_pvd_desconto,
                Mdl_Col_pre_vendas.n_pvd_juros, Mdl_Col_pre_vendas.d_pvd_data);

        // Index 0 is prestacao_pv and index 1 is pre_vendas. registro.get(0) and registro.get(1)
        // below rely on this order.
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        // Left join, so each installment row carries its pre-sale row with the header values.
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(),
                new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_pre_vendas.i_pvd_codigo},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_prestacao_pv.i_pgp_codigo_pvd});
        dao_Select.addWhere(null, Mdl_Col_prestacao_pv.i_pgp_codigo_pvd, Tipo_Operacao.IGUAL, cod_pre_venda);
        dao_Select.addOrderBy(Mdl_Col_prestacao_pv.i_pgp_numero, Tipo_Ordem.ORDEM_ASC);
        try {
            List<List<Model>> duplicatasPreVenda = dao_Select.select(new Value[]{controleValor.get(0),
                    controleValor.get(1)});
            // With no installment rows, nothing is changed and the method still returns true.
            if (duplicatasPreVenda.size() > 0) {
                double somaParcelas = 0;
                double diferenca = 0;
                // First pass sums all installment values before any Nota setup, because the number
                // 1 row needs the full sum.
                for (List<Model> registro : duplicatasPreVenda) {
                    somaParcelas += registro.get(0).getDouble(Mdl_Col_prestacao_pv.n_pgp_valor);
                }
                for (List<Model> registro : duplicatasPreVenda) {
                    Model duplicataPreVenda = registro.get(0);
                    Model preVendas = registro.get(1);
                    // Setup of the Nota runs once, on the row whose installment number is 1; rows
                    // are sorted by number ascending, so with numbering from 1 this is the first
                    // row. If no row has number 1, the Nota is never configured and diferenca
                    // stays 0.
                    if (duplicataPreVenda.getInteger(Mdl_Col_prestacao_pv.i_pgp_numero) == 1) {
                        // Read before Set_Total_Parcelar below replaces it, so the comparison at
                        // the end uses the total the Nota held before loading the pre-sale.
                        double totalParcelar = Nota.Get_Total_Parcelar();
                        // Stored interest is taken out of the installment sum so that it compares
                        // with a total without interest. For example, installments of 3 x 105 with
                        // interest 15 give 300.
                        somaParcelas -= preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_juros);
                        if (!Nota.Zera_Prestacoes()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao zerar as prestações.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Valor_Entrada(preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_valor_entrada))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar valor da entrada.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // The total to split is rebuilt from the stored subtotal plus surcharge
                        // minus discount, not from the Nota's current total.
                        double totalParcelarBd = preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_sub_total) + preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_acrescimo) - preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_desconto);
                        if (!Nota.Set_Total_Parcelar(totalParcelarBd)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar valor total a parcelar.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // The installment count is the number of rows returned, so every
                        // prestacao_pv row of the pre-sale counts.
                        if (!Nota.Set_Numero_Parcelas(duplicatasPreVenda.size())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar o número de parcelas.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // A falha ao setar os dias só é informada; o carregamento continua
                        if (!Nota.Set_Dias(preVendas.getInteger(Mdl_Col_pre_vendas.i_pvd_dias_entre_prestacoes))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar o número de dia entre as prestações.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                        }
                        // Days from the pre-sale date to the first stored due date. For example,
                        // 10 March to 9 April gives 30. A due date before the pre-sale date gives
                        // a negative value.
                        int diasPrimeira = (int) ChronoUnit.DAYS.between(preVendas.getLocalDate(Mdl_Col_pre_vendas.d_pvd_data), LocalDate.parse(duplicataPreVenda.get(Mdl_Col_prestacao_pv.d_pgp_vencimento)));
                        if (!Nota.Set_Primeira(diasPrimeira)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dias da primeira.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Juro(preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_perc_juros))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar o juro.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Tipo_Juro(preVendas.getInteger(Mdl_Col_pre_vendas.i_pvd_tipo_juro))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar o tipo de juro.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Dia_Mes(preVendas.getInteger(Mdl_Col_pre_vendas.i_pvd_mesmo_dia_prestacoes) == 1)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar se as prestações serão para o mesmo dia do mês.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // An empty first-installment date is skipped, and the Nota keeps whatever
                        // it had. A non-empty value must parse as an ISO date or LocalDate.parse
                        // throws.
                        if (!preVendas.get(Mdl_Col_pre_vendas.d_pvd_data_primeira_prestacao).isEmpty()) {
                            if (!Nota.Set_Data_Primeira(LocalDate.parse(preVendas.get(Mdl_Col_pre_vendas.d_pvd_data_primeira_prestacao)))) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar se as prestações serão para o mesmo dia dia do mês.\n"
                                        + "Retorno: " + Nota.Get_Error_Code()
                                        + "\nErro: " + Nota.Get_Error()
                                        + "\nFunção: " + Nota.Get_Error_Function(),
                                        new TipoBotao[0]);
                                return false;
                            }
                        }
                        if (!Nota.Set_Data_Emissao(Nota.Get_Data_Emissao())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar data de emissão.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Quebra(preVendas.getInteger(Mdl_Col_pre_vendas.i_pvd_tipo_quebra))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar data de emissão.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Valor_Entrada(Nota.Get_Valor_Entrada())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar data de emissão.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Limpa_Prestacoes()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao limpar as prestações.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Calcula_Parcelas()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular as parcelas.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // The down payment is subtracted only after Calcula_Parcelas, so this is
                        // the entry value the Nota kept after recalculation.
                        totalParcelar -= Nota.Get_Valor_Entrada();
                        // diferenca stays 0 only when the sums match exactly. Any mismatch makes
                        // it non-zero. For example, a sum of 300 against a total of 310 gives -10.
                        // Only the zero case is tested later.
                        if (somaParcelas != totalParcelar) {
                            if (somaParcelas > totalParcelar) {
                                diferenca = totalParcelar - somaParcelas;
                            } else {
                                diferenca = somaParcelas - totalParcelar;
                            }
                        }
                        // On an exact match with a pre-sale dated today, the installments just
                        // calculated are cleared so the stored ones added below replace them.
                        if (diferenca == 0 && dataPreVendaIgualHoje(preVendas)) {
                            if (!Nota.Limpa_Prestacoes()) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao limpar as prestações.\n"
                                        + "Retorno: " + Nota.Get_Error_Code()
                                        + "\nErro: " + Nota.Get_Error()
                                        + "\nFunção: " + Nota.Get_Error_Function(),
                                        new TipoBotao[0]);
                                return false;
                            }
                        }
                    }
                    // Checked for every row, with diferenca fixed by the number 1 row. When it
                    // fails, the warning appears once per installment row, and the calculated
                    // installments stay in place.
                    if (diferenca == 0 && dataPreVendaIgualHoje(preVendas)) {
                        Grupo_Parcelas grupo_Parcelas = new Grupo_Parcelas();
                        grupo_Parcelas.Numero = duplicataPreVenda.getInteger(Mdl_Col_prestacao_pv.i_pgp_numero);
                        grupo_Parcelas.Vencimento = LocalDate.parse(duplicataPreVenda.get(Mdl_Col_prestacao_pv.d_pgp_vencimento));
                        grupo_Parcelas.Valor = duplicataPreVenda.getDouble(Mdl_Col_prestacao_pv.n_pgp_valor);
                        if (!Nota.Adiciona_Prestacao(grupo_Parcelas)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao adicionar prestação da Nota.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("A data de emissão da nota é diferente da data de emissão da pré-venda.\n"
                                + "Verifique os valores e datas predefinidas, elas podem sofrer alterações.",
                                new TipoBotao[0]);
                    }
                }
            }
        } catch (NoQueryException ex) {
            // Query failure shows the exception and reports failure. Other failures return false
            // right after their message.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        // Reached when every row was handled, including rows where only the date warning was
        // shown.
        return true;
    }

    /**
     * Opens the OS search and loads the chosen OS into the Nota. Only one OS may be loaded; a
     * second attempt is refused with a message.
     */
    private void selecionaOS() {
        if (osCarregada) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Já existe uma OS carregada.",
                    new TipoBotao[0]);
            return;
        }
        // A null or empty selection counts as cancel and leaves the Nota as it was.
        ArrayList<Integer> idsOS = setTela(ConsultaOSController.class,
                getStage(), false).showAndWaitRetorno(true);
        // The Nota is cleared only when loading the selected OS fails, so a partial load is not
        // kept.
        if ((idsOS != null && !idsOS.isEmpty()
                && !carregarOS(idsOS))) {
            limpaNota();
        }
    }

    /*
     * Loads one or more service orders (OS) into the invoice. Customer, carrier and
     * seller are taken from the first order; returns false if nothing could be loaded.
     */
    private boolean carregarOS(ArrayList<Integer> ids_os) {
        boolean cargaMultipla = false;
        String numeroOSCarregadas = "";
        double descontoMultiplos = 0.0;

        // Only a single order sets codOS; multiple orders use a fresh osCargaMultipla map keyed by
        // cideord, and an empty list loads nothing.
        if (ids_os.size() == 1) {
            cargaMultipla = false;
            codOS = ids_os.get(0);
        } else if (ids_os.size() > 1) {
            cargaMultipla = true;
            osCargaMultipla = new HashMap<>();
        } else {
            return false;
        }

        Dao_Select selectOS = new Dao_Select(Mdl_Tables.aordens);
        selectOS.addWhere(null, Mdl_Col_aordens.cideord, Tipo_Operacao.IN, ids_os);
        selectOS.addOrderBy(Mdl_Col_aordens.cideord, Tipo_Ordem.ORDEM_ASC);
        try {
            List<Model> listaSelect = selectOS.select(new Mdl_Col[]{
                Mdl_Col_aordens.cideord, Mdl_Col_aordens.cnumord,
                Mdl_Col_aordens.cclienord, Mdl_Col_aordens.cobs1ord,
                Mdl_Col_aordens.ven_ordem, Mdl_Col_aordens.n_aor_desconto,
                Mdl_Col_aordens.cvalorord});

            if (listaSelect.size() > 0) {
                Model primeiraOS = null;
                for (int i = 0; i < listaSelect.size(); i++) {
                    // Customer, carrier and seller are set once from the lowest cideord, because
                    // the query is sorted ascending.
                    if (i == 0) {
                        primeiraOS = listaSelect.get(0);
                        // When the order's customer cannot be set, the user is asked to pick one
                        // instead of aborting.
                        if (!setDadosCliente(primeiraOS.getInteger(Mdl_Col_aordens.cclienord))) {
                            selecionaCliente();
                        }
                        setDadosTransportadora(0);
                        int codVendedorOS = primeiraOS.getInteger(Mdl_Col_aordens.ven_ordem);
                        // A seller code of zero on the order means none was given, so the global
                        // default seller is used.
                        if (codVendedorOS == 0) {
                            setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));
                        } else {
                            setDadosVendedor(codVendedorOS);
                        }
                    }
                    // A failure on any order aborts the whole load, leaving customer, seller and
                    // items from earlier orders already applied and osCarregada unchanged.
                    if (!carregaItensOS(listaSelect.get(i).getInteger(Mdl_Col_aordens.cideord), cargaMultipla)) {
                        return false;
                    }
                    if (cargaMultipla) {
                        osCargaMultipla.put(listaSelect.get(i).getInteger(Mdl_Col_aordens.cideord), listaSelect.get(i).get(Mdl_Col_aordens.cnumord));
                        // Collects order numbers as "12, 15, " with a trailing separator after the
                        // last one; the string and descontoMultiplos are only filled for
                        // multi-order loads.
                        numeroOSCarregadas = numeroOSCarregadas.concat(listaSelect.get(i).get(Mdl_Col_aordens.cnumord) + ", ");
                        descontoMultiplos += listaSelect.get(i).getDouble(Mdl_Col_aordens.n_aor_desconto);
                    }
                }
                // Only the first order's observation is shown, and the fields are made visible
                // only when it is non-empty.
                if (!primeiraOS.get(Mdl_Col_aordens.cobs1ord).isEmpty()) {
                    notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                    notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                    notaFiscalInformacoes.getTa_obsPedido().setText(primeiraOS.get(Mdl_Col_aordens.cobs1ord));
                }

                // The discount percentage comes only from the first order, even on a multi-order
                // load; e.g. discount 15 on value 300 gives 5.0. A zero order value makes the
                // division yield infinity or NaN.
                double percDescontoOS = (primeiraOS.getDouble(Mdl_Col_aordens.n_aor_desconto) * 100) / primeiraOS.getDouble(Mdl_Col_aordens.cvalorord);
                // The transaction's maximum discount only ever rises here, so a previously higher
                // limit is kept.
                if (percDescontoOS > percMaxDescontoTransacao) {
                    percMaxDescontoTransacao = percDescontoOS;
                }

                percDescontoVenda.setValue(percDescontoOS);
                percDesconto();
                carregaTabelaCondicaoPagamento();
                numeroOS = primeiraOS.getInteger(Mdl_Col_aordens.cnumord);
                // Items may be skipped during loading, so an invoice with no sold quantity is
                // rejected even though the orders were found.
                if (Nota.Calcula_Qtde_Itens_Vendidos() <= 0) {
                    MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Nenhum item da Ordem de Serviço foi carregado, verifique o estoque dos produtos.");
                    return false;
                }

            } else {
                MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao buscar Ordem de Serviço.\nNenhum dado retornou da busca na tabela aordens.");
                return false;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        // Set only after every step succeeded.
        osCarregada = true;
        return true;
    }

    /**
     * Loads the items of service order cod_os into the note and the product table, and returns
     * false at the first item that fails. Items sold before that failure stay in Nota and in the
     * table. Only a single load (cargaMultipla false) can mark the order as partly loaded when
     * fewer rows come back than the order holds.
     */
    private boolean carregaItensOS(int cod_os, boolean cargaMultipla) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.ahisordem, Mdl_Col_ahisordem.ide_aordem,
                Mdl_Col_ahisordem.cod_pro_histordem,
                Mdl_Col_ahisordem.i_ahi2_codigo_tve,
                Mdl_Col_ahisordem.qtd_pro_hisordem,
                Mdl_Col_ahisordem.val_uni_hisordem,
                Mdl_Col_ahisordem.n_ahi2_desc_item,
                Mdl_Col_ahisordem.desc_hisordem,
                Mdl_Col_ahisordem.ide_hisordem);
        controleValor.addValue(Mdl_Tables.aprodutos, Mdl_Col_aprodutos.cuniproduto,
                Mdl_Col_aprodutos.ctipproduto, Mdl_Col_aprodutos.s_apr_iat,
                Mdl_Col_aprodutos.s_apr_ippt, Mdl_Col_aprodutos.cbarproduto,
                Mdl_Col_aprodutos.cfotproduto, Mdl_Col_aprodutos.ctriproduto,
                Mdl_Col_aprodutos.i_apr_codigo_cnm, Mdl_Col_aprodutos.ccodproduto,
                Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.s_apr_codigo_lei116);
        controleValor.addValue(Mdl_Tables.aordens, Mdl_Col_aordens.cideord,
                Mdl_Col_aordens.cvalorord);
        controleValor.addValue(Mdl_Tables.ttributacao, Mdl_Col_ttributacao.csittributacao,
                Mdl_Col_ttributacao.cicmtributacao, Mdl_Col_ttributacao.crictributacao,
                Mdl_Col_ttributacao.n_atr_red_base_icms_fora, Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
                Mdl_Col_ttributacao.s_atr_cst_consumo, Mdl_Col_ttributacao.i_atr_csosn,
                Mdl_Col_ttributacao.i_atr_csosn_consumo, Mdl_Col_ttributacao.i_atr_cst_pis,
                Mdl_Col_ttributacao.n_atr_perc_pis, Mdl_Col_ttributacao.i_atr_cst_cofins,
                Mdl_Col_ttributacao.n_atr_perc_cofins, Mdl_Col_ttributacao.i_atr_cst_ipi,
                Mdl_Col_ttributacao.cipitributacao, Mdl_Col_ttributacao.n_atr_perc_diferimento,
                Mdl_Col_ttributacao.ccodtributacao);
        controleValor.addValue(Mdl_Tables.cstestado, Mdl_Col_cstestado.s_cst_cst_consumo,
                Mdl_Col_cstestado.s_cst_cst, Mdl_Col_cstestado.i_cst_csosn_revenda,
                Mdl_Col_cstestado.i_cst_csosn_consumo, Mdl_Col_cstestado.s_cst_uf);
        controleValor.addValue(Mdl_Tables.aliquotasestado, Mdl_Col_aliquotasestado.n_ale_percentual_icms,
                Mdl_Col_aliquotasestado.n_ale_percentual_st, Mdl_Col_aliquotasestado.i_ale_calculo_st);

        // The order of these addValue calls fixes the indices 0 to 5 that the joins, the select
        // array and registro.get(n) below all rely on, so a table must be moved in all of these
        // places at once.
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_ahisordem.cod_pro_histordem}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_aprodutos.ccodproduto});
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_ahisordem.ide_aordem}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_aordens.cideord});
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(3).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_ttributacao.ccodtributacao}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_aprodutos.ctriproduto});
        // The state CST row is matched by product and client UF. When its CSOSN or CST reads as 0,
        // the code below falls back to the resale code.
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(4).getNome(), new Tipo_Condicao[]{null, Tipo_Condicao.AND}, new Object[]{Mdl_Col_cstestado.i_cst_codigo_apr, Mdl_Col_cstestado.s_cst_uf},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL, Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_aprodutos.ccodproduto, Grupo_Cliente.UF});
        // This join matches on destination UF alone, not on the product. Each item keeps one row
        // only while aliquotasestado has at most one row for that UF.
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(5).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_aliquotasestado.s_ale_uf_destino}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Grupo_Cliente.UF});
        dao_Select.addWhere(null, Mdl_Col_ahisordem.ide_aordem, Tipo_Operacao.IGUAL, cod_os);
        dao_Select.addOrderBy(Mdl_Col_ahisordem.ide_hisordem, Tipo_Ordem.ORDEM_ASC);
        try {
            List<List<Model>> itensOS = dao_Select.select(new Value[]{controleValor.get(0), controleValor.get(1), controleValor.get(2), controleValor.get(3), controleValor.get(4), controleValor.get(5)});
            if (itensOS.size() > 0) {
                Dao_Select selectCount = new Dao_Select(Mdl_Tables.ahisordem, Tipo_Funcao.COUNT);
                selectCount.addWhere(null, Mdl_Col_ahisordem.ide_aordem, Tipo_Operacao.IGUAL, cod_os);
                // The count comes back as an Object and is converted through its text form.
                int qtdeItensOSBd = Integer.parseInt(String.valueOf(selectCount.selectFuncao(Mdl_Col_ahisordem.ide_aordem)));
                int cont = 0;
                for (List<Model> registro : itensOS) {
                    cont++;
                    Model itemOS = registro.get(0);
                    Model aprodutos = registro.get(1);
                    Model ordensDeServico = registro.get(2);
                    Model ttributacao = registro.get(3);
                    Model cstestado = registro.get(4);
                    Model aliquotasestado = registro.get(5);
                    String codProdutoOS = itemOS.get(Mdl_Col_ahisordem.cod_pro_histordem);
                    boolean erroItem = false;
                    // BLQ_ESTNEG -> 0- Não Controla / 1- Alerta / 2- Bloqueia
                    if (Globais.getInteger(Glo.BLQ_ESTNEG) != 0
                            && !this.tipoMovimentoOperacao.equals("E")
                            && this.baixaEstoqueSerie == 0
                            && this.baixaEstoqueOperacao == 0) {
                        Dao_Select selectProduto = new Dao_Select(Mdl_Tables.aprodutos);
                        selectProduto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProdutoOS);
                        Model produtoOS = selectProduto.select(Mdl_Col_aprodutos.cbarproduto,
                                Mdl_Col_aprodutos.cqtde1produto,
                                Mdl_Col_aprodutos.cqtde2produto,
                                Mdl_Col_aprodutos.cqtde3produto,
                                Mdl_Col_aprodutos.cqtde4produto,
                                Mdl_Col_aprodutos.cqtde5produto,
                                Mdl_Col_aprodutos.cqtde6produto,
                                Mdl_Col_aprodutos.cqtde7produto,
                                Mdl_Col_aprodutos.cqtde8produto,
                                Mdl_Col_aprodutos.cqtde9produto,
                                Mdl_Col_aprodutos.cqtde10produto,
                                Mdl_Col_aprodutos.cqtde11produto,
                                Mdl_Col_aprodutos.cqtde12produto,
                                Mdl_Col_aprodutos.cqtde13produto,
                                Mdl_Col_aprodutos.cqtde14produto,
                                Mdl_Col_aprodutos.cqtde15produto,
                                Mdl_Col_aprodutos.cqtde16produto,
                                Mdl_Col_aprodutos.cqtde17produto,
                                Mdl_Col_aprodutos.cqtde18produto,
                                Mdl_Col_aprodutos.cqtde19produto,
                                Mdl_Col_aprodutos.cqtde20produto,
                                Mdl_Col_aprodutos.cqtde21produto,
                                Mdl_Col_aprodutos.cqtde22produto,
                                Mdl_Col_aprodutos.cqtde23produto,
                                Mdl_Col_aprodutos.cqtde24produto,
                                Mdl_Col_aprodutos.cqtde25produto,
                                Mdl_Col_aprodutos.cqtde26produto,
                                Mdl_Col_aprodutos.cqtde27produto,
                                Mdl_Col_aprodutos.cqtde28produto,
                                Mdl_Col_aprodutos.cqtde29produto,
                                Mdl_Col_aprodutos.cqtde30produto,
                                Mdl_Col_aprodutos.n_apr_qtde_31_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_32_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_33_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_34_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_35_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_36_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_37_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_38_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_39_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_40_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_41_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_42_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_43_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_44_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_45_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_46_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_47_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_48_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_49_estoque,
                                Mdl_Col_aprodutos.n_apr_qtde_50_estoque).get(0);

                        double somaItem = 0;
                        // Adds up the quantity of rows already in the table that are not cancelled
                        // and match the item by internal code or by barcode. This way the forecast
                        // covers what this note has already taken.
                        for (int i = 0; i < tv_produtos.getItems().size(); i++) {
                            if (!tv_produtos.getItems().get(i).getProduto().isCancelado()) {
                                if (tv_produtos.getItems().get(i).getProduto().getCodigo()
                                        .equals(codProdutoOS) || tv_produtos.getItems().get(i)
                                        .getProduto().getCodigo().equals(produtoOS.get(Mdl_Col_aprodutos.cbarproduto))) {
                                    somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
                                }
                            }
                        }
                        // The stock column is chosen by company code, so company 1 reads the first
                        // column. COD_EMPR must lie between 1 and the size of camposEstoque.
                        Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1);
                        // Example: stock 10, 4 already in the table and 7 on this item gives 10 -
                        // (4 + 7) = -1, which counts as negative.
                        double previsaoEstoque = produtoOS.getDouble(campoEstoque)
                                - (somaItem + itemOS.getDouble(Mdl_Col_ahisordem.qtd_pro_hisordem));

                        if (previsaoEstoque < 0) {
                            // Warn-only mode, or the release parameter set: the message is shown
                            // and the item is still loaded.
                            if (Globais.getInteger(Glo.BLQ_ESTNEG) == 1 || Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 1) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\nProduto: " + codProdutoOS + " - " + itemOS.get(Mdl_Col_ahisordem.desc_hisordem));

                            }
                            // Block mode without release: only the sale of this item is skipped,
                            // and its quantity stays pending. The tax, audit and value checks
                            // below still run for it and can still abort the load.
                            if (Globais.getInteger(Glo.BLQ_ESTNEG) == 2 && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\nProduto: " + codProdutoOS + " - " + itemOS.get(Mdl_Col_ahisordem.desc_hisordem) + "\n\nO item não será carregado e ficará com quantidade pendente na Pré-Venda.");
                                erroItem = true;
                            }
                        }
                    }
                    Grupo_Item = new Grupo_Item();
                    // Tipo 1 fills the CSOSN group (ICMS_SIMPLES); any other value fills the CST
                    // group (ICMS).
                    if (Grupo_Empresa.Tipo == 1) {
                        Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0.00;
                        // The first character of csittributacao is the origin, so the value needs
                        // at least one character.
                        Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                        // Pads to three digits, for example 5 becomes "005".
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                        Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                        Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                        Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));
                        // A non-zero state CSOSN overrides the resale CSOSN for out-of-state
                        // sales.
                        if (cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0) {
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
                        } else {
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
                        }
                        // When the client is in another UF and the finality is 1, the in-state
                        // rates and the consumption CSOSN are copied into the out-of-state fields.
                        if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
                            Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
                            Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;
                        }
                    } else {
                        Grupo_Item.ICMS.Percentual_MVA = 0.00;
                        // Character 0 is the origin and characters 1 and 2 are the CST, so "060"
                        // gives origin 0 and CST "60". The string needs at least three characters
                        // or substring throws.
                        Grupo_Item.ICMS.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                        Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                        Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                        // The consumption CST is cut from positions 1 and 2 of its own code in the
                        // same way.
                        Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1, 3)));
                        Grupo_Item.ICMS.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                        Grupo_Item.ICMS.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
                        Grupo_Item.ICMS.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                        Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                        Grupo_Item.ICMS.Percentual_ICMS_deferimento = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento);
                        // The state CST is tested as a number, but its digits are taken from
                        // positions 1 and 2 of the text.
                        if (cstestado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0) {
                            Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstestado.get(Mdl_Col_cstestado.s_cst_cst).substring(1, 3)));
                        } else {
                            Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
                        }
                        // Same out-of-state copy as in the CSOSN branch, using the consumption
                        // CST.
                        if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
                            Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
                            Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
                            Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
                        }
                    }

                    Grupo_Item.ID_Produto = aprodutos.getInteger(Mdl_Col_aprodutos.ccodproduto);
                    Grupo_Item.ID_Historico = itemOS.getInteger(Mdl_Col_ahisordem.ide_hisordem);
                    Grupo_Item.Quantidade = itemOS.getDouble(Mdl_Col_ahisordem.qtd_pro_hisordem);
                    this.cargaTotalOS = (itemOS.getDouble(Mdl_Col_ahisordem.qtd_pro_hisordem) == Grupo_Item.Quantidade);
                    Grupo_Item.Unidade = aprodutos.get(Mdl_Col_aprodutos.cuniproduto);
                    Grupo_Item.Unitario = itemOS.getDouble(Mdl_Col_ahisordem.val_uni_hisordem);
                    Grupo_Item.Desconto = (itemOS.getDouble(Mdl_Col_ahisordem.n_ahi2_desc_item) / itemOS.getDouble(Mdl_Col_ahisordem.qtd_pro_hisordem)) * Grupo_Item.Quantidade;
                    Grupo_Item.Descricao = itemOS.get(Mdl_Col_ahisordem.desc_hisordem);
                    Grupo_Item.Descricao = aprodutos.get(Mdl_Col_aprodutos.cdesproduto);
                    Grupo_Item.IAT = aprodutos.get(Mdl_Col_aprodutos.s_apr_iat);
                    Grupo_Item.IPPT = aprodutos.get(Mdl_Col_aprodutos.s_apr_ippt);
                    Grupo_Item.ID_Vendedor = itemOS.getInteger(Mdl_Col_ahisordem.i_ahi2_codigo_tve);
                    Grupo_Item.NCM = aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm);
                    // PIS, COFINS and IPI CSTs are padded to two digits, for example 1 becomes
                    // "01".
                    Grupo_Item.PIS.CST_PIS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_pis));
                    Grupo_Item.PIS.Aliquota_PIS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);
                    Grupo_Item.COFINS.CST_COFINS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_cofins));
                    Grupo_Item.COFINS.Aliquota_COFINS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);
                    Grupo_Item.IPI.CST_IPI = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_ipi));
                    Grupo_Item.IPI.Aliquota_IPI = ttributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);
                    // A blank barcode falls back to the service order product code.
                    if (aprodutos.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()) {
                        Grupo_Item.Codigo = codProdutoOS;
                    } else {
                        Grupo_Item.Codigo = aprodutos.get(Mdl_Col_aprodutos.cbarproduto);
                    }

                    Conexao.conectar();
                    // MVA values are coalesced to 0, so a missing mvaestado row for the client UF
                    // yields 0. A stored reduction r becomes 100 - r, for example 30 becomes 70,
                    // while 0 stays 0.
                    PreparedStatement statement = Conexao.getConnection().prepareStatement("SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, coalesce(n_mva_valor,0) AS n_mva_valor, "
                            + "CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END n_ncm_reducao_mva,"
                            + "CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - coalesce(n_mva_reducao_mva,0) ELSE 0 END n_mva_reducao_mva_estado "
                            + "FROM ncm LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo AND s_mva_uf_destino = ? "
                            + "WHERE i_ncm_codigo = ?");
                    // The UF and the NCM are trimmed before binding, so padded values still match.
                    statement.setString(1, Grupo_Cliente.UF.trim());
                    statement.setString(2, aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
                    OmmegaLog.sql(statement);
                    ResultSet resultSet = statement.executeQuery();
                    if (resultSet.next()) {
                        // When more than one row comes back, the last row's values are the ones
                        // kept.
                        do {
                            Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
                            Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
                            Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
                            Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
                        } while (resultSet.next());
                    } else {
                        // Without an NCM row the whole load stops.
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de NCM.\nBusca: ");
                        return false;
                    }
                    // Product type mapping: 0 becomes 1, 1, 3 and 4 become 2, 2 becomes 3. Any
                    // other value leaves the default that Grupo_Item holds.
                    switch (aprodutos.getInteger(Mdl_Col_aprodutos.ctipproduto)) {
                        case 0: {
                            Grupo_Item.Tipo_Produto = 1;
                            break;
                        }
                        case 1: {
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        }
                        case 2: {
                            Grupo_Item.Tipo_Produto = 3;
                            break;
                        }
                        case 3: {
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        }
                        case 4: {
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        }
                    }

                    // Type 2 items need an ISS rate for their tax code and the current company. If
                    // none is found, the load stops.
                    if (Grupo_Item.Tipo_Produto == 2) {
                        Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
                        selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, ttributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
                        selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));

                        List<Model> listaSelectselectIss = selectIss.select(Mdl_Col_iss.n_iss_percentual);
                        Model iss = null;
                        if (listaSelectselectIss.size() > 0) {
                            iss = listaSelectselectIss.get(0);
                        }

                        if (iss == null) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de iss.\nBusca: " + tf_buscaProduto.getText());
                            return false;
                        } else {
                            Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
                            // ISSQN CST is fixed as "N" for every service item loaded here.
                            Grupo_Item.ISSQN.CST_ISSQN = "N";
                            if (!verificaServicoNfce(aprodutos)) {
                                return false;
                            }
                        }
                    }
                    // The audit runs only while validaDados is true.
                    if (validaDados && !Auditor.Audita_Item(Grupo_Item)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do Item.\nRetorno: " + Auditor.Get_Error_Code() + "\nErro: " + Auditor.Get_Error() + "\nFunçao: " + Auditor.Get_Error_Function());
                        return false;
                    }

                    // The item total is unit price times quantity, minus discount, plus surcharge.
                    // When it fails the consumer limit, a client must be chosen, and keeping
                    // CONSUMIDOR stops the load.
                    if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, Grupo_Item.Unitario * Grupo_Item.Quantidade - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) {
                        selecionaCliente();
                        if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente CONSUMIDOR não alterado.");
                            return false;
                        }
                    }

                    // The item total is checked against the maximum note value; on failure the
                    // load stops without a message here.
                    if (!verificaValorMaxNfce(
                            (Grupo_Item.Unitario * Grupo_Item.Quantidade - Grupo_Item.Desconto + Grupo_Item.Acrescimo))) {
                        return false;
                    }

                    // Only items not blocked by stock are sold. The subtotal is recalculated
                    // before the row is added to the table.
                    if (!erroItem) {
                        if (!Nota.Vende_Item(Grupo_Item)) {
                            OmmegaLog.debug();
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao vender item.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                        calcularSubTotal();
                        addItemTableView();
                    }
                }
                // A single load that processed fewer rows than the order's count in ahisordem is
                // marked as not fully loaded.
                if (!cargaMultipla && cont < qtdeItensOSBd) {
                    this.cargaTotalOS = false;
                }
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar Ordem de Serviço.\nNenhum dado retornou da busca na tabela ahisordem.");
                return false;
            }
        } catch (NoQueryException | SQLException ex) {
            // Any query or SQL failure shows the exception and stops the load. Items already sold
            // stay in the note.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        return true;
    }
    
    /**
     * Any loaded pedido, DAV, pre-venda or OS is marked as changed. The a prazo flow then stops
     * reusing the installments stored with the loaded document.
     */
    private void verificaAlteracaoCarga() {

        if (cargaPedido || davCarregada || preVendaCarregada || osCarregada) {

            cargaAlterada = true;
        }
    }
    
    /**
     * Codes of 0 or less from the vendor table mean nothing was chosen, and the current vendor is
     * kept.
     */
    private void selecionaVendedor() {

        int cod_vendedor = setTela(TabelaVendedoresController.class, getStage(), false)
                .showAndWaitRetorno();

        if (cod_vendedor > 0) {

            setDadosVendedor(cod_vendedor);
        }
    }

    /**
     * Toggles the price-table menu, opening it at the current mouse position.
     */
    private void selecionaTabelaPreco() {

        Point ponteiroMouse = MouseInfo.getPointerInfo().getLocation();

        if (!contextMenuTabPreco.isShowing()) {

            contextMenuTabPreco.show(panel, ponteiroMouse.getX(), ponteiroMouse.getY());
        } else {

            contextMenuTabPreco.hide();
        }
    }

    /**
     * Cancels one item by its 1-based number. The number is used both with Nota and as the table
     * row index (numero - 1), so the table order must match item numbering in Nota.
     */
    private void handleCancelarItem() {

        if (tv_produtos.getItems().size() > 0) {

            if (validacaoVendaTeste.validar(TipoValidacaoVenda.CANCELAR_ITEM)) {
                CancelaItemNotaConsumidorController cc =
                        setTela(CancelaItemNotaConsumidorController.class, getStage(),
                        false);
                // The dialog is placed at the left edge, level with btn_aux4.
                cc.getStage().setX(0);
                cc.getStage().setY(btn_aux4.getLayoutY());
                int numeroItem = cc.showAndWaitRetorno();

                if (numeroItem > 0) {
                    if (!Nota.Cancela_Item(numeroItem)) {
                        // A "não encontrado" error gets a short message. Every other failure shows
                        // the code, error and function reported by Nota.
                        if (Nota.Get_Error().contains("não encontrado")) {

                            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO)
                                    .showAndWait("Erro ao cancelar item na nota fiscal.\n"
                                            + "Item nº " + numeroItem + " não encontrado.");
                        } else {
                            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO)
                                    .showAndWait("Erro ao cancelar item na nota fiscal.\n"
                                            + "Retorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error()
                                            + "\nFunção: " + Nota.Get_Error_Function());
                        }
                    } else {
                        // The row stays in the table, only marked as cancelled. This keeps later
                        // item numbers aligned with the row indexes.
                        Item item = tv_produtos.getItems().get(numeroItem - 1).getProduto();
                        item.setCancelado(true);

                        verificaAlteracaoCarga();

                        calcularSubTotal();

                        // The reversal motive is asked only after Nota has accepted the
                        // cancellation, and it receives the cancelled item.
                        setTela(TelaMotivoEstorno2Controller.class, getStage(), true)
                                .showAndWaitRetorno(new EstornoCancelarItemNotaFiscal(
                                                validacaoVendaTeste.getUsuario(), Nota, item)
                                );

                        tv_produtos.refresh();
                    }
                }
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Caixa Livre. Nenhum item disponível para cancelar.");
        }

        // Focus returns to code and quantity entry in all cases, including refusals and errors.
        focusCodigoQuantidade();
    }

    /**
     * Applies the OS down payments (sinais) to Nota as payments. It does nothing unless an OS was
     * loaded, and it runs just before the payment form opens so that form sees them.
     */
    private void carregarSinalOS() {
        if (!osCarregada) {
            return;
        }

        // Sinal entries are the ahcontas rows with i_ahc_tip_lancto = 2 tied to the loaded OS,
        // either the single codOS or every key of osCargaMultipla. Both queries must use the same
        // filter so that the count matches the number of rows walked below.
        StringBuilder queryCount = new StringBuilder();
        queryCount.append("SELECT Count(*) FROM ahcontas ");
        queryCount.append("WHERE i_ahc_tip_lancto = 2 ");
        queryCount.append("AND i_ahc_ide_oservico ");
        if (osCargaMultipla != null) {
            // The OS codes are written into the SQL text by turning the key set's toString into a
            // list, e.g. keys {12, 40} give "[12, 40]" and then "IN (12, 40)". An empty map would
            // produce "IN ()".
            queryCount.append("IN ").append(osCargaMultipla.keySet().toString().replace("[", "(").replace("]", ")"));
        } else {
            queryCount.append("=").append(codOS);
        }
        queryCount.append(";");

        int qtdSinal = 0;

        StringBuilder queryValores = new StringBuilder();
        queryValores.append("SELECT ccodigofavorecidohistorico, ");
        queryValores.append("cvalorcreditohistorico ");
        queryValores.append("FROM ahcontas ");
        queryValores.append("WHERE i_ahc_tip_lancto = 2 ");
        queryValores.append("AND i_ahc_ide_oservico ");
        if (osCargaMultipla != null) {
            queryValores.append("IN ").append(osCargaMultipla.keySet().toString().replace("[", "(").replace("]", ")"));
        } else {
            queryValores.append("=").append(codOS);
        }
        queryValores.append(" ORDER BY idhistorico;");

        List<Model> listaSinal = new ArrayList<>();

        try {
            Conexao.conectar();
            PreparedStatement statement = Conexao.getConnection().prepareStatement(queryCount.toString());
            OmmegaLog.sql(statement);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                qtdSinal = resultSet.getInt(1);
            }

            statement = Conexao.getConnection().prepareStatement(queryValores.toString());
            OmmegaLog.sql(statement);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Model model = new Model(Mdl_Tables.ahcontas);
                model.put(resultSet, Mdl_Col_ahcontas.ccodigofavorecidohistorico,
                        Mdl_Col_ahcontas.cvalorcreditohistorico);
                listaSinal.add(model);
            }

        } catch (NoQueryException | SQLException ex) {
            // On a query error the message is shown and execution falls through to the loop. Any
            // rows read before the failure are still applied.
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // o último sinal da lista recebe 1 no último argumento
        int i = 0;
        // Each sinal row is passed to Nota.Paga in idhistorico order, and only the row whose
        // position equals the separate COUNT gets 1 as its last argument. If the count query fails
        // or returns 0, qtdSinal stays 0 and no row is flagged; with three rows and qtdSinal 3,
        // the calls pass 0, 0, 1.
        for (Model model : listaSinal) {
            i++;
            Nota.Paga(model.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico),
                    model.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico),
                    1, i == qtdSinal ? 1 : 0);
        }
    }
    
    /**
     * Finishes the sale. It first requires a positive net total and a loaded payment-condition
     * table. It then picks a condition, either from the dialog (NORMAL) or as the first queue
     * entry of Tipo 1 (RAPIDO_A_VISTA) or Tipo 2 (RAPIDO_A_PRAZO), collects payment and saves. Any
     * failed step returns and leaves Nota as it is.
     */
    private void handleCondicoesPagto(TipoSelecaoPagamento tipo_condicao_pagamento) {

        if (Nota.Get_Total_Liquido() <= 0) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há itens vendidos. "
                    + "Não é possível finalizar a venda.");

            return;
        }

        // The condition table is loaded only for a sale typed from scratch. Loaded pedido, DAV,
        // pre-venda or OS sales reuse the conditions already on Nota.
        if (!cargaPedido && !davCarregada && !preVendaCarregada && !osCarregada
                && !carregaTabelaCondicaoPagamento()) {

            return;
        }

        if (Nota.Calcula_Total_Venda()) {

            Grupo_Totais_Venda = Nota.Get_Totais_Venda();
            Grupo_Condicao_Pagamento grupo_condicao_pagamento = null;

            if (tipo_condicao_pagamento == TipoSelecaoPagamento.NORMAL) {

                int codigo_condicao_selecionada = setTela(CondicaoPagamentoController.class, getStage(), false)
                        .showAndWaitRetorno(
                                Nota.Get_Condicao_Pagamento_Queue(),
                                Formatacao.VALOR.formata(2, Grupo_Totais_Venda.Total_Liquido),
                                Nota.Get_Condicao_Pagamento(),
                                transacaoValidaFaturamento
                        );
                for (int i = 0; i < Nota.Get_Condicao_Pagamento_Queue().size(); i++) {

                    if (Nota.Get_Condicao_Pagamento_Queue().get(i).Codigo == codigo_condicao_selecionada) {

                        grupo_condicao_pagamento = Nota.Get_Condicao_Pagamento_Queue().get(i);
                        break;
                    }
                }
            } else {

                for (Grupo_Condicao_Pagamento condicao_pagamento : Nota.Get_Condicao_Pagamento_Queue()) {

                    if (tipo_condicao_pagamento == TipoSelecaoPagamento.RAPIDO_A_VISTA && condicao_pagamento.Tipo == 1) {

                        grupo_condicao_pagamento = condicao_pagamento;
                        break;
                    }

                    if (tipo_condicao_pagamento == TipoSelecaoPagamento.RAPIDO_A_PRAZO && condicao_pagamento.Tipo == 2) {

                        grupo_condicao_pagamento = condicao_pagamento;
                        break;
                    }
                }
            }

            // This covers a dialog closed without a matching code, and a quick selection when no
            // condition of that Tipo exists. Both end the flow silently.
            if (grupo_condicao_pagamento == null) {
                return;
            }

            // The entry permission is set before the condition code, so it is in place when
            // Set_Condicao_Pagamento is applied.
            if (!Nota.Set_Permite_Entrada(grupo_condicao_pagamento.Com_Entrada)) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar parâmetro de permissão de entrada na condição de pagamento.\n"
                        + "Retorno: " + Nota.Get_Error_Code()
                        + "\nErro: " + Nota.Get_Error()
                        + "\nFunção: " + Nota.Get_Error_Function());

                return;
            }

            if (!Nota.Set_Condicao_Pagamento(grupo_condicao_pagamento.Codigo)) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar condição de pagamento na venda.\n"
                        + "Retorno: " + Nota.Get_Error_Code()
                        + "\nErro: " + Nota.Get_Error()
                        + "\nFunção: " + Nota.Get_Error_Function());

                return;
            }

            boolean valido = false;
            // Tipos not listed here leave valido false and stop the sale.
            switch (Nota.getTipoCondicao()) {
                case A_VISTA:
                    valido = validacaoVendaTeste.validar(TipoValidacaoVenda.A_VISTA);
                    break;
                case A_PRAZO:
                    valido = validacaoVendaTeste.validar(TipoValidacaoVenda.A_PRAZO);
                    break;
            }
            if (!valido) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Validação Inválida");
                return;
            }

            // The motive screen always opens before payment, whatever it returns.
            setTela(TelaMotivoEstorno2Controller.class, getStage())
                    .showAndWaitRetorno(new EstornoVendaComAtraso(
                                    validacaoVendaTeste.getUsuario(),
                                    Nota)
                    );

            if (Globais.getInteger(Glo.i_par_rg_presente) == 1) {
                imprimirRelatorioCompraParaPresente
                        = MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("A compra é para presente?",
                                TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM;
            }

            switch (Nota.Get_Tipo_Condicao()) {

                case 1:

                    if (!transacaoValidaFaturamento) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Transação isenta de pagamento.");

                    } else {

                        FormaPagamentoVendaController formaPagamento = setTela(FormaPagamentoVendaController.class, getStage(), false);
                        // carregarSinalOS is called only on this a vista path with faturamento
                        // required. An a prazo sale never gets OS sinais applied here.
                        carregarSinalOS();
                        // The vale compra numbers chosen in the form are kept in
                        // numerosValeCompra. This happens before setarValores is checked, so they
                        // are replaced even when the form is abandoned.
                        numerosValeCompra = formaPagamento.showAndWaitRetorno(
                                Nota, gerenciador, TipoTelaVenda.NOTA_CONSUMIDOR);
                        if (!formaPagamento.setarValores()) {
                            return;
                        }
                        // The form hands back its own Nota, which replaces the field. Later steps
                        // such as gravaNota must use this returned instance.
                        Nota = formaPagamento.getNota();

                    }

                    try {

                        if (gravaNota()) {
                            OmmegaLog.debug("grava nota OK");

                            // Nota is cleared only after a successful save. On failure the sale is
                            // kept so it can be retried.
                            limpaNota();

                        } else {
                            OmmegaLog.debug("grava nota ERRO");
                        }
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    }

                    break;

                case 2:

                    if (Grupo_Cliente.Bloqueia_Vendas_APrazo) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("O cliente " + Grupo_Cliente.Codigo
                                + " - " + Grupo_Cliente.Nome
                                + " não possui permissão para efetuar compras a prazo.");

                        return;
                    }

                    // A fresh sale lets Nota split the installments with the configured quebra
                    // type. A loaded document keeps its own interest rate and installment plan.
                    if (!cargaPedido && !davCarregada && !preVendaCarregada && !osCarregada) {

                        if (!Nota.Set_Quebra(Globais.getInteger(Glo.i_tem_tipo_quebra))) {
                            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO)
                                    .showAndWait("Erro ao setar condição de pagamento na venda.\n"
                                            + "Retorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error()
                                            + "\nFunção: " + Nota.Get_Error_Function());

                            return;
                        }
                    } else {

                        if (!Nota.Set_Juro(percentualJurosPedido)) {
                            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO)
                                    .showAndWait("Erro ao setar juros.\n"
                                            + "Retorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error()
                                            + "\nFunção: " + Nota.Get_Error_Function());

                            return;
                        }

                        if (!Nota.Calcula_Parcelas()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular parcelas.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function());

                            return;
                        }

                        // The original installments of the pedido are reused only while the load
                        // is unchanged and came from a single pedido. Otherwise cargaPedido is
                        // cleared, so a later pass treats the sale as no longer a pedido load.
                        if (!cargaAlterada && pedidosCargaMultipla == null) {

                            if (!carregaPrestacoesPedido(codPedido)) {
                                return;
                            }

                        } else {

                            cargaPedido = false;
                        }

                        // DAV and pre-venda installments are reloaded only when no item has
                        // changed since the load. Once cargaAlterada is set, the recalculated
                        // parcelas are used instead.
                        if (!cargaAlterada) {

                            if (davCarregada && !carregaPrestacoesDav(codDav)) {
                                return;
                            }

                            if (preVendaCarregada && !carregaPrestacoesPreVenda(codPreVenda)) {
                                return;
                            }
                        }
                    }

                    PrestacoesVendaController prestacoesVenda = setTela(PrestacoesVendaController.class, getStage(), false);
                    // The second argument tells the installments screen whether the loaded
                    // installments are still untouched.
                    prestacoesVenda.setClasse(Nota, !cargaAlterada);
                    prestacoesVenda.showAndWait();

                    if (prestacoesVenda.setarValores()) {

                        Nota = prestacoesVenda.getNota();

                        // A down payment collects its value through the same payment form as an a
                        // vista sale.
                        if (Nota.Get_Valor_Entrada() > 0) {

                            FormaPagamentoVendaController formaPagamento = setTela(FormaPagamentoVendaController.class,
                                    getStage(), false);
                            numerosValeCompra = formaPagamento.showAndWaitRetorno(
                                    Nota, gerenciador, TipoTelaVenda.NOTA_CONSUMIDOR);
                            if (!formaPagamento.setarValores()) {
                                return;
                            }
                            Nota = formaPagamento.getNota();

                        }

                        try {

                            if (gravaNota()) {
                                OmmegaLog.debug("grava nota OK");
                                limpaNota();

                            } else {
                                OmmegaLog.debug("grava nota ERRO");
                            }
                        } catch (Exception ex) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        }
                    }

                    break;

                default:

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Tipo da condição de pagamento inválido.");

                    break;
            }

        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular totais venda.\n"
                    + "Retorno: " + Nota.Get_Error_Code()
                    + "\nErro: " + Nota.Get_Error()
                    + "\nFunção: " + Nota.Get_Error_Function());
        }
    }

    private void handleOpcoesNotaFiscal() {
        // Result codes come from OpcoesVendaController; only 2, 5, 7, 8, 9 and 10 are acted on
        // here, and any other value closes the options screen with no action. The first argument
        // tells that screen whether the sale already has items.
        switch (setTela(OpcoesVendaController.class, stage, false)
                .showAndWaitRetorno(Nota.Get_Quantidade_Itens() > 0, TipoTelaVenda.NOTA_CONSUMIDOR)) {
            case 2:
                handleNotaFiscalInformacoes();
                break;
            case 5:
                selecionaDav();
                break;
            case 7:
                selecionaPreVenda();
                break;
            case 8:
                cancelarNota();
                break;
            case 9:
                selecionaOS();
                break;
            case 10:
                selecionaPedido();
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling needs both a SIM answer and a passing CANCELAR_VENDA validation; because of
     * short-circuit evaluation the validation runs only after the user confirms. The sale is
     * cleared after the reversal screen returns, whatever that screen reports.
     */
    private void cancelarNota() {
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente cancelar a nota fiscal?",
                TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM
                && validacaoVendaTeste.validar(TipoValidacaoVenda.CANCELAR_VENDA)) {
            setTela(TelaMotivoEstorno2Controller.class, getStage(), true).showAndWaitRetorno(new EstornoCancelarNotaFiscal(validacaoVendaTeste.getUsuario(), Nota));
            limpaNota();
        }
    }

    /**
     * Fields are pushed into the information dialog before it opens and read back after it closes,
     * so volume, freight, carrier and insurance are re-applied even when the user changes nothing.
     */
    private void handleNotaFiscalInformacoes() {

        notaFiscalInformacoes.setaGrupos(Nota.Get_Dados_Volume(), Nota.Get_Dados_Cliente(), tipoFrete,
                valorFrete, Nota.Get_Dados_Transportadora());
        notaFiscalInformacoes.showAndWait();

        setDadosVolume(notaFiscalInformacoes.getPesoLiquido(), notaFiscalInformacoes.getPesoBruto(),
                notaFiscalInformacoes.getQtdeTransportada(), notaFiscalInformacoes.getEspecie(),
                notaFiscalInformacoes.getMarca(), notaFiscalInformacoes.getNumeracao());

        setTipoFrete(notaFiscalInformacoes.getTipoFrete(), notaFiscalInformacoes.getValorFrete());

        setDadosTransportadora(notaFiscalInformacoes.getCodTransportadora());

        // When the insurance value is rejected, the load-change check runs before the error
        // message, and the subtotal is still recalculated below.
        if (!Nota.Set_Seguro_Venda(notaFiscalInformacoes.getValorSeguro())) {
            verificaAlteracaoCarga();
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar seguro.\n" + Nota.Get_Error()
                    + "\n" + Nota.Get_Error_Function());
        }
        calcularSubTotal();
    }

    /**
     * CPF/CNPJ entry is allowed only when the current client's name equals CONSUMIDOR, ignoring
     * case. If the values are accepted but no name was typed, the label keeps its previous text;
     * if they are rejected, the label returns to the client's own code and name and the dialog
     * values are cleared.
     */
    private void handleInclusaoCpfCnpj() {
        if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
            notaFiscalCpfCnpj.showAndWait();
            if (notaFiscalCpfCnpj.setarValores()) {
                
                if (!notaFiscalCpfCnpj.getNome().isEmpty()) {
                    lb_cliente.setText(Grupo_Cliente.Codigo + "-" + notaFiscalCpfCnpj.getNome());
                }
            } else {
                lb_cliente.setText(Grupo_Cliente.Codigo + "-" + Grupo_Cliente.Nome);
                notaFiscalCpfCnpj.limpaValores();
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Inclusão de CPF/CNPJ só poderá ser realizada para clientes com nome CONSUMIDOR.");
        }
    }

    private void handleConsultaPreco() {
        setTela(ConsultaPrecoNotaConsumidorController.class, getStage(), false)
                .showAndWait(codigoTabelaPreco);
    }

    /**
     * A pedido can only be loaded into an empty sale. A returned code of 0 or less means nothing
     * was chosen; a failed load clears the whole sale so no partial data remains.
     */
    private void handleCarregaPedidoAtalho() {
        if (Nota.Get_Quantidade_Itens() > 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível carregar um pedido após o início da venda de itens.");
        } else {
            int cod_pedido = setTela(AtalhoSelecionaPedidoController.class, getStage(), false).showAndWaitRetorno();
            if (cod_pedido > 0 && !carregarPedido(cod_pedido)) {
                limpaNota();
            }
        }
    }

    /**
     * Quick cash close-out. Each check below stops the flow with a message: no positive net total,
     * an unreadable payment-condition table, no favorecido configured for the quick key
     * (GF_AVI_DIN equal to 0), or a failure while computing totals.
     */
    private void fechamentoRapidoDinheiro() {
        if (Nota.Get_Total_Liquido() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há itens vendidos. Não é possível finalizar a venda.");
        } else if (carregaTabelaCondicaoPagamento()) {
            if (Globais.getInteger(Glo.GF_AVI_DIN) == 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Favorecido não definido para tecla de pagamento rápido.");
            } else {
                // Totals must be recalculated before any payment, because the amount offered to
                // the payment dialog comes from Get_Total_Liquido.
                if (!Nota.Calcula_Total_Venda()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular totais venda.\nRetorno: "
                            + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                } else {
                    Grupo_Totais_Venda = Nota.Get_Totais_Venda();

                    // Limpa lista de parcelas caso não esteja vazia
                    Nota.Get_Pagamento_Queue().clear();

                    // Payment condition 1 is set only after the dialog is confirmed, and it must
                    // be of tipo 1 (a vista). A transaction that is not valid for billing is
                    // refused at this point, even after that condition has been accepted.
                    final FormaPagamentoVendaRapidaController pagamentoRapido = setTela(FormaPagamentoVendaRapidaController.class, getStage(), false);
                    if (pagamentoRapido.showAndWaitRetorno(Nota.Get_Total_Liquido())) {
                        if (!Nota.Set_Condicao_Pagamento(1)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar condição de pagamento na venda.\nRetorno: "
                                    + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        } else if (Nota.Get_Tipo_Condicao() != 1) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Condição de pagamento código 1 deve ser a vista para tecla de pagamento rápido.");
                        } else if (!transacaoValidaFaturamento) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Transação isenta de pagamento.");
                        } else if (!Nota.Paga(Globais.getInteger(Glo.GF_AVI_DIN), pagamentoRapido.getValorPago().doubleValue())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao efetuar pagamento.\nRetorno: "
                                    + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        } else {
                            try {
                                // The sale is cleared only after a successful write; on a false
                                // result or an exception the sale stays loaded so it can be tried
                                // again.
                                if (gravaNota()) {
                                    OmmegaLog.debug("grava nota OK");
                                    limpaNota();
                                } else {
                                    OmmegaLog.debug("grava nota ERRO");
                                }

                            } catch (Exception ex) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the sale and every per-sale field to the starting state, then sets the defaults
     * again. Returns false at the first default that cannot be applied, and the remaining steps
     * are then skipped. Fields already reset stay reset, so a false return can leave the screen
     * half initialised.
     */
    private boolean limpaNota() {
        if (Nota.Limpa_Venda()) {
            setaTamanhoTableView();
            contItem = 0;
            listaBuffer = new ArrayList<>();
            tv_produtos.getItems().clear();
            Grupo_Cliente = new Grupo_Cliente();
            ufClienteClasse = "";
            codigoClienteClasse = 0;
            Grupo_Vendedor = new Grupo_Vendedor();
            Grupo_Volume = new Grupo_Volume();
            Grupo_Dados_Transportadora = new Grupo_Dados_Transportadora();
            Grupo_Empresa = new Grupo_Empresa();
            Grupo_Emissor = new Grupo_Emissor();
            Grupo_Operacao = new Grupo_Operacao();
            Grupo_Item = new Grupo_Item();
            Grupo_Totais_Venda = new Grupo_Totais_Venda();
            codPedido = 0;
            numeroPedido = 0;
            cargaTotalPedido = false;
            cargaPedido = false;
            cargaAlterada = false;
            percentualJurosPedido = 0;
            pedidosCargaMultipla = null;
            percDespesas = 0;
            cargaTotalDav = false;
            percentualJurosDav = 0;
            numeroDav = 0;
            davCarregada = false;
            cargaTotalPreVenda = false;
            percentualJurosPreVenda = 0;
            numeroPreVenda = 0;
            preVendaCarregada = false;
            cargaTotalOS = false;
            percentualJurosOS = 0;
            numeroOS = 0;
            osCarregada = false;
            osCargaMultipla = null;
            lb_subTotal.setText("0.00");
            tf_buscaProduto.setValor("");
            tf_qtde.setValor(1.00);
            tf_desconto.setText("0.00");
            tf_despesas.setText("0.00");
            percDescontoVenda.setValue(0);
            tf_percDespesas.setText("0.00");
            notaFiscalInformacoes.limpaValores();
            notaFiscalCpfCnpj.limpaValores();

            // Volume, freight (tipo 9, value 0) and carrier 0 are written into the sale object so
            // it begins with explicit defaults.
            if (!setDadosVolume(0.0, 0.0, 0, "", "", "")) {
                return false;
            }
            // MAX_DESC is read as a string and parsed, so a non-numeric or missing setting throws
            // NumberFormatException out of this method.
            percMaxDescontoTransacao = Double.parseDouble(Globais.getString(Glo.MAX_DESC));
            mensagemPadraoNota = Globais.getInteger(Glo.MSG_PADRAO);
            mensagemPadraoBoleto = Globais.getInteger(Glo.MSG_BOLETO);
            if (!setTipoFrete(9, 0)) {
                return false;
            }
            if (!setDadosTransportadora(0)) {
                return false;
            }
            // Date, company, purpose of operation (1), issuer, entity and nature of operation run
            // in this order, and each must succeed before the next runs; the default client is set
            // only after all of them.
            if (!setDataEmissao()) {
                return false;
            }
            if (!setDadosEmpresa()) {
                return false;
            }
            if (!setFinalidadeOperacao(1)) {
                return false;
            }
            if (!setDadosEmissor()) {
                return false;
            }
            if (!setEntidade()) {
                return false;
            }
            if (!setDadosOperacao(Globais.getInteger(Glo.Nat_Padrao))) {
                return false;
            }

            notaFiscalInformacoes.getTa_obsPedido().setText("");
            notaFiscalInformacoes.getLb_obsPedido().setVisible(false);
            notaFiscalInformacoes.getTa_obsPedido().setVisible(false);

            // If the default client from CLI_PADRA cannot be set, the user is asked to pick one
            // instead of aborting the reset.
            if (!setDadosCliente(Globais.getInteger(Glo.CLI_PADRA))) {
                selecionaCliente();
            }
            
            parametrosSelecaoInicial();
            focusCodigoQuantidade();
            executaAnimacaoCaixaLivre.setValue(true);
            promocaoProdutoAtacado.clear();
            
            // The validator is built on the freshly cleared sale. It is created last so that it
            // sees the defaults set above; if creating it fails, the reset reports failure.
            try {
                validacaoVendaTeste = new ValidacaoVendaTeste(Nota);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return false;
            }
            
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao limpar venda.\nErro: " + Nota.Get_Error());
            return false;
        }
        return true;
    }

    /**
     * The three parameters hold the order, 1 to 3, in which the opening selection screens appear.
     * A parameter outside 1..3 never matches, so its screen is skipped. Two parameters with the
     * same value run in the fixed order of client first, then vendedor.
     */
    private void parametrosSelecaoInicial() {
        for (int i = 1; i <= 3; i++) {
            if (i == Globais.getInteger(Glo.i_par_seleciona_cliente_inicio_venda)) {
                selecionaCliente();
            }
            if (i == Globais.getInteger(Glo.i_par_seleciona_tela_padroes_inicio_venda)) {
                // TODO: FALTA INFORMAÇÕES
            }
            if (i == Globais.getInteger(Glo.i_par_seleciona_vendedor_inicio_venda)) {
                selecionaVendedor();
            }
        }
    }
	
	/**
	 * Loads client codigoCliente into the sale. Every failure shows a message and returns false,
	 * and any exception raised inside the try, such as the missing-CEP error, ends up in the catch
	 * below. On success it updates the client label and the stored UF and code.
	 */
	private boolean setDadosCliente(int codigoCliente) {
		if (codigoCliente <= 0) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Campo código do cliente inválido.\n"
					+ "Informe um código válido.");
			return false;
		}
		
		Dao_Select selectCliente = new Dao_Select(Mdl_Tables.aclientes);
		selectCliente.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.IGUAL, codigoCliente);
        try {
            List<Model> clienteSelect = selectCliente.select(Mdl_Col_aclientes.ccodigo, Mdl_Col_aclientes.cnomecliente,
                    Mdl_Col_aclientes.s_acl_denominacao_social, Mdl_Col_aclientes.cpessoa, Mdl_Col_aclientes.i_acl_situacao_cliente,
                    Mdl_Col_aclientes.ccpf, Mdl_Col_aclientes.ccnpj, Mdl_Col_aclientes.cinsest, Mdl_Col_aclientes.cdocumento,
                    Mdl_Col_aclientes.s_acl_insc_municipal, Mdl_Col_aclientes.cendereco, Mdl_Col_aclientes.i_acl_endereco_numero,
                    Mdl_Col_aclientes.ccidade, Mdl_Col_aclientes.cuf, Mdl_Col_aclientes.cbairro, Mdl_Col_aclientes.cproximidade,
                    Mdl_Col_aclientes.cfoneresidencial, Mdl_Col_aclientes.cfonecomercial, Mdl_Col_aclientes.cfonecelular,
                    Mdl_Col_aclientes.fax_cliente, Mdl_Col_aclientes.s_acl_outro_fone, Mdl_Col_aclientes.s_acl_outro_fone2,
                    Mdl_Col_aclientes.cblovencliente, Mdl_Col_aclientes.cvencadcliente, Mdl_Col_aclientes.cceptabcliente,
                    Mdl_Col_aclientes.desconto_cliente, Mdl_Col_aclientes.i_acl_tab_preco, Mdl_Col_aclientes.i_acl_codigo_parceiro_prc,
                    Mdl_Col_aclientes.i_acl_tipo_cliente_juridico, Mdl_Col_aclientes.bloq_vendas_aprazo,
                    Mdl_Col_aclientes.i_acl_icms_diferido);
			if (clienteSelect.isEmpty()) {
				MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Cliente não encontrado. Código: %d".formatted(codigoCliente));
				return false;
			}
			
			Model cliente = clienteSelect.get(0);
			
			if (!verificaCliente(cliente)) {
				return false;
			}
			
			// Clears the group before filling it. Otherwise fields that only one person type sets,
			// such as CPF/RG or CNPJ/IM, would carry over from the previous client.
			Grupo_Cliente.clean();
			
            Dao_Select selectCep = new Dao_Select(Mdl_Tables.tcep);
            selectCep.addWhere(null, Mdl_Col_tcep.ccodcep, Tipo_Operacao.IGUAL, cliente.get(Mdl_Col_aclientes.cceptabcliente));
            List<Model> listaCep = selectCep.select(Mdl_Col_tcep.i_tce_codigo_cidade);
            // The city code comes from the client's CEP row. A CEP with no row aborts the load
            // with the group already cleared.
            if (listaCep.size() > 0) {
                Grupo_Cliente.Municipio = listaCep.get(0).getInteger(Mdl_Col_tcep.i_tce_codigo_cidade);
            } else {
                throw new TrollException(
                        "Erro ao buscar dados na tabela tcep.\n" 
                        + "Nenhum registro encontrado para o valor " + cliente.get(Mdl_Col_aclientes.cceptabcliente));
            }
			
			//Passa o nome do cliente para o EDIT e para a CLASSE.
			String nome = "";
			descontoCliente = cliente.getDouble(Mdl_Col_aclientes.desconto_cliente);
			Grupo_Cliente.Codigo = codigoCliente;
			
			
			// The type is 1 for "F". For "J" it is 2 when the legal-entity kind is 0 and 3 when it
			// is 1. Any other value leaves the type as it was after clean().
			if (cliente.get(Mdl_Col_aclientes.cpessoa).equals("F")) {
				nome = cliente.get(Mdl_Col_aclientes.cnomecliente);
				Grupo_Cliente.Tipo = 1;
				Grupo_Cliente.Nome = cliente.get(Mdl_Col_aclientes.cnomecliente);
				Grupo_Cliente.CPF = cliente.get(Mdl_Col_aclientes.ccpf);
				Grupo_Cliente.Tipo_Pessoa = cliente.get(Mdl_Col_aclientes.cpessoa);
				Grupo_Cliente.RG = cliente.get(Mdl_Col_aclientes.cdocumento);
			} else if (cliente.get(Mdl_Col_aclientes.cpessoa).equals("J")) {
				// Legal entities show the corporate name and fall back to the client name when it
				// is empty.
				if (!cliente.get(Mdl_Col_aclientes.s_acl_denominacao_social).isEmpty()) {
					nome = cliente.get(Mdl_Col_aclientes.s_acl_denominacao_social);
				} else {
					nome = cliente.get(Mdl_Col_aclientes.cnomecliente);
				}
				
				Grupo_Cliente.CNPJ = cliente.get(Mdl_Col_aclientes.ccnpj);
				Grupo_Cliente.IM = cliente.get(Mdl_Col_aclientes.s_acl_insc_municipal);
				Grupo_Cliente.Tipo_Pessoa = cliente.get(Mdl_Col_aclientes.cpessoa);
				if (cliente.getInteger(Mdl_Col_aclientes.i_acl_tipo_cliente_juridico) == 0) {
					Grupo_Cliente.Tipo = 2;
				} else if (cliente.getInteger(Mdl_Col_aclientes.i_acl_tipo_cliente_juridico) == 1) {
					Grupo_Cliente.Tipo = 3;
				}
			}
			
			// An exempt state registration ("isento"/"isenta", in any case) is kept as trimmed
			// text. Any other value keeps only its digits, so "12.345-6" becomes "123456".
			String ie = cliente.get(Mdl_Col_aclientes.cinsest).toLowerCase().trim(); 
			Grupo_Cliente.IE = ((ie.equals("isento") || ie.equals("isenta")) 
								? cliente.get(Mdl_Col_aclientes.cinsest).trim() 
								: Utilitarios.somenteDigitos(cliente.get(Mdl_Col_aclientes.cinsest)));
			Grupo_Cliente.Nome = nome;

			Grupo_Cliente.Endereco = cliente.get(Mdl_Col_aclientes.cendereco);
			Grupo_Cliente.Cidade = cliente.get(Mdl_Col_aclientes.ccidade);
			Grupo_Cliente.CEP = cliente.get(Mdl_Col_aclientes.cceptabcliente);
			Grupo_Cliente.Proximidade = cliente.get(Mdl_Col_aclientes.cproximidade);
			Grupo_Cliente.UF = cliente.get(Mdl_Col_aclientes.cuf);
			Grupo_Cliente.Bairro = cliente.get(Mdl_Col_aclientes.cbairro);
			Grupo_Cliente.Numero = cliente.getInteger(Mdl_Col_aclientes.i_acl_endereco_numero);
			Grupo_Cliente.Icms_diferido = cliente.getInteger(Mdl_Col_aclientes.i_acl_icms_diferido);
			
			//altera o frete para 9 quando o cliente for consumidor
			if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")){
				setTipoFrete(9, 0);
			}
			
			//usa o primeiro telefone preenchido do cadastro
			if (!cliente.get(Mdl_Col_aclientes.cfoneresidencial).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.cfoneresidencial);
			} else if (!cliente.get(Mdl_Col_aclientes.cfonecomercial).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.cfonecomercial);
			} else if (!cliente.get(Mdl_Col_aclientes.cfonecelular).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.cfonecelular);
			} else if (!cliente.get(Mdl_Col_aclientes.fax_cliente).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.fax_cliente);
			} else if (!cliente.get(Mdl_Col_aclientes.s_acl_outro_fone).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.s_acl_outro_fone);
			} else if (!cliente.get(Mdl_Col_aclientes.s_acl_outro_fone2).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.s_acl_outro_fone2);
			}
			
			Grupo_Cliente.Bloqueia_Vendas_APrazo = cliente.getInteger(Mdl_Col_aclientes.bloq_vendas_aprazo) == 1;
			
			//TABELA DE PREÇO
			codigoTabelaPreco = cliente.getInteger(Mdl_Col_aclientes.i_acl_tab_preco);
			
			carregaTabelaPrecoPadrao(codigoTabelaPreco);
			
			// The client's own seller always wins. The default seller is used only when no seller
			// has been set yet, so a seller chosen earlier is kept.
			if (cliente.getInteger(Mdl_Col_aclientes.cvencadcliente) > 0) {
				//procura o vendedor
				setDadosVendedor(cliente.getInteger(Mdl_Col_aclientes.cvencadcliente));
			} else if (Grupo_Vendedor.Codigo == 0) {
				setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));
			}
			
			// The generic consumer client is not audited. Every other client must pass the audit
			// before its data reaches the sale.
			if (!Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
				if (!Auditor.Audita_Cliente(Grupo_Cliente)) {
					MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao auditar dados do cliente.\n"
							+ "Retorno: " + Auditor.Get_Error_Code() + "\n"
							+ "Erro: " + Auditor.Get_Error() + "\n"
							+ "Funçao: " + Auditor.Get_Error_Function());
					return false;
				}
			}
			if (!Nota.Set_Dados_Cliente(Grupo_Cliente)) {
				MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao setar dados do cliente.\n"
						+ "Retorno: " + Nota.Get_Error_Code() + "\n"
						+ "Erro: " + Nota.Get_Error() + "\n"
						+ "Função: " + Nota.Get_Error_Function());
				return false;
			}
            
			// The client discount is only touched when no order, DAV, pre-sale or service order
			// has been loaded, so a loaded document keeps its own discount.
			if (cargaPedido == false && davCarregada == false && preVendaCarregada == false && osCarregada == false) {
				if (descontoCliente > 0) {
					
					//desconto do cadastro do cliente
					boolean aplicaDesconto = false;
					// Parameter 0 asks the user, 1 applies the discount without asking, and any
					// other value never applies it.
					switch (Globais.getInteger(Glo.i_par_aplica_desconto_cliente)) {
					case 0:
						TipoBotao tipo = MensagemConfirmacaoController.criar(this.getStage())
													.showAndWait("O cliente selecionado possui desconto de " + Formatacao.VALOR.formata(descontoCliente) + "% configurado em seu cadastro.\n"
														+ "Deseja aplicar este desconto?", TipoBotao.SIM, TipoBotao.NAO);
						if (tipo == TipoBotao.SIM) {
							aplicaDesconto = true;
						}
						break;
					case 1: 
						aplicaDesconto = true;
						break;
					}
					
					if (aplicaDesconto) {
						// The limit is raised so that the client discount passes validation, for
						// example a client at 15% with a limit of 10% gives a limit of 15%. If the
						// previous client's discount was applied, the limit is replaced even when
						// the new discount is lower, so the earlier client's higher limit does not
						// carry over.
						if (descontoCliente > percMaxDescontoTransacao) {
							percMaxDescontoTransacao = descontoCliente;	
						} else if (descontoAplicadoCliente) {
							percMaxDescontoTransacao = descontoCliente;
						}
						// The percentage must be set before percDesconto() runs, because that
						// method applies it.
						percDescontoVenda.setValue(descontoCliente);
						percDesconto();
						// This flag marks that the current limit and discount came from a client,
						// so the next client can undo them.
						descontoAplicadoCliente = true;
					} else {
						// When the discount is refused, the limit goes back to the logged-in
						// user's limit if there is one, and otherwise to the global maximum.
						if (descontoUsuarioAutenticou > 0) {
							//devolve o desconto do usuário que acabou de logar.
							percMaxDescontoTransacao = descontoUsuarioAutenticou;
						} else {
							//devolve o valor máximo padrão
							percMaxDescontoTransacao = Globais.getDouble(Glo.MAX_DESC);
						}
						
						// A discount left from the previous client is replaced by the sale's
						// current discount value and recalculated through valorDesconto().
						if (percDescontoVenda.getValue() > 0) { //retira o desconto do cliente anterior
							tf_desconto.setText(Formatacao.VALOR.formata(2, Nota.Get_Desconto_Venda()));
							valorDesconto();
						}
					}
				} else if (descontoAplicadoCliente) {
					if (descontoUsuarioAutenticou > 0) {
						percMaxDescontoTransacao = descontoUsuarioAutenticou;
					} else {
						percMaxDescontoTransacao = Double.parseDouble(Globais.getString(Glo.MAX_DESC));
					}
					
					//se tiver desconto então remove para o próximo cliente
					if (percDescontoVenda.getValue() > 0) {
						tf_desconto.setText(Formatacao.VALOR.formata(2, Nota.Get_Desconto_Venda()));
						valorDesconto();
					}
					descontoAplicadoCliente = false;
				}
			}
			// These are stored only after every check has passed, so a failed load leaves the
			// previous values in place.
			ufClienteClasse = Grupo_Cliente.UF;
			codigoClienteClasse = Grupo_Cliente.Codigo;
			
			//informa o nome para o usuario.
			lb_cliente.setText(codigoCliente + "-" + cliente.get(Mdl_Col_aclientes.cnomecliente));
			
			return true;
			
		} catch (Exception ex) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao carregar dados do cliente", ex);
			return false;
		}
		
	}
	
	/**
	 * Loads seller codVendedor into the sale. An invalid code, a failed check or a refusal from
	 * the sale opens seller selection. A query error only shows a message, and the label and group
	 * stay unchanged.
	 */
	private void setDadosVendedor(int codVendedor) {
		//verifica se o código está preenchido
		if (codVendedor <= 0) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Campo código do vendedor inválido.\n"
					+ "Informe um código válido.");
			selecionaVendedor();
			return;
		} else {
			//busca o vendedor
			Dao_Select select = new Dao_Select(Mdl_Tables.tvendedores);
			select.addWhere(null, Mdl_Col_tvendedores.ccodvendedor, Tipo_Operacao.IGUAL, codVendedor);
			
			try {
				List<Model> vendedor = select.select(Mdl_Col_tvendedores.ccodvendedor, Mdl_Col_tvendedores.cnomvendedor,
						Mdl_Col_tvendedores.i_tve_situacao_vendedor, Mdl_Col_tvendedores.cempvendedor);
				
				if (!MetodosUteisVenda.verificaVendedor(vendedor.get(0))) {
					selecionaVendedor();
					return;
				}
			
				// The group is filled before Set_Dados_Vendedor, which reads it.
				Grupo_Vendedor.Codigo = codVendedor;
				Grupo_Vendedor.Nome = vendedor.get(0).get(Mdl_Col_tvendedores.cnomvendedor);

				if (!Nota.Set_Dados_Vendedor(Grupo_Vendedor)) {
					MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao setar dados do vendedor.\n"
							+ "Retorno: " + Nota.Get_Error_Code() + "\n"
							+ "Erro: " + Nota.Get_Error() + "\n"
							+ "Função: " + Nota.Get_Error_Function());
					selecionaVendedor();
					return;
				}
				
				//informa o nome para o usuario
				lb_vendedor.setText(codVendedor + "-" + vendedor.get(0).get(Mdl_Col_tvendedores.cnomvendedor));
				return;
			
			} catch (NoQueryException ex) {
				MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
			}
			
		}
	}
	
	/**
	 * The checks run in this order: inactive, then blocked for sales ("1"), then the NFC-e
	 * consumer value check with value 0. The first one that fails shows its own message and stops
	 * the load.
	 */
	private boolean verificaCliente(Model cliente) {
		if (cliente.getInteger(Mdl_Col_aclientes.i_acl_situacao_cliente) == 0) {
            MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait("Cliente " + cliente.get(Mdl_Col_aclientes.ccodigo) + " - " + cliente.get(Mdl_Col_aclientes.cnomecliente)
                    + " está inativo e não pode ser utilizado na emissão da Nota.");
            return false;
        } else if (cliente.get(Mdl_Col_aclientes.cblovencliente).equals("1")) {
            MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait("Cliente " + cliente.get(Mdl_Col_aclientes.ccodigo) + " - " + cliente.get(Mdl_Col_aclientes.cnomecliente)
                    + " está bloqueado para as vendas. ");
            return false;
        }
		
		if (!verificaValorConsumidorNfce(cliente.get(Mdl_Col_aclientes.cnomecliente), 0)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Carrega a tabela de preço padrão conforme o tipo de venda
	 * @param codigoTabela
	 *            Código da tabela de preço, ou -1 para usar a tabela do tipo de venda
	 */
	private void carregaTabelaPrecoPadrao(int codigoTabela) {
		// -1 means derive the table from tipoPrecoOperacao. Values 1 and 5 both map to table 11.
		// Any tipoPrecoOperacao outside 0..5 leaves codigoTabela at -1, and -1 is then shown and
		// stored as the current table.
		if (codigoTabela == -1) {
			switch (tipoPrecoOperacao) {
				case 0: 
					codigoTabela = Globais.getInteger(Glo.TAB_PRE_PADRAO); 
					break;
				case 1: 
					codigoTabela = 11; 
					break;
				case 2: 
					codigoTabela = 12; 
					break;
				case 3: 
					codigoTabela = 14; 
					break;
				case 4: 
					codigoTabela = 13; 
					break;
				case 5: 
					codigoTabela = 11; 
					break;
			}
		}
		
		lb_tab_preco.setText(Metodos.getNomeTabelaPreco(codigoTabela));
		// This is set before the permitted-table query, so the chosen table stays current even
		// when that query fails or returns nothing.
		codigoTabelaPreco = codigoTabela;
		
		Dao_Select selectTabPrecoUsuario = new Dao_Select(Mdl_Tables.usuario_forma_pagto);
		selectTabPrecoUsuario.addWhere(null , Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));
		selectTabPrecoUsuario.addOrderBy(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, Tipo_Ordem.ORDEM_ASC);
		
		try {
			List<Model> listaSelect = selectTabPrecoUsuario.select(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr);
			
			// When the operator has no permitted tables, the menu and list keep whatever they held
			// before; they are cleared only when new rows arrive.
			if (listaSelect.size() <= 0) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao consultar tabelas de pre\u00e7o por usu\u00e1rio.\n" + "Nenhum dado retornou da busca na tabela usuario_forma_pagto.");
			} else {
				contextMenuTabPreco.getItems().clear();
				// The list is created on first use and reused afterwards, so it and the menu
				// always hold the same entries in the same order, sorted by table code.
				if (listaTabelaPrecosPermitidas == null)  
					listaTabelaPrecosPermitidas = new ArrayList<Model>();
				else
					listaTabelaPrecosPermitidas.clear();

				for (Model tabelaPreco : listaSelect) {
					String nomeMenu = Metodos.getNomeTabelaPreco(tabelaPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));

					Model registroTabela = new Model(Mdl_Tables.usuario_forma_pagto);
					registroTabela.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr,tabelaPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
					// The display name is stored under the Mdl_Col_Alteracao.alterado key so that
					// a list entry can be matched to its menu item by name.
					registroTabela.put(Mdl_Col_Alteracao.alterado, nomeMenu);
					listaTabelaPrecosPermitidas.add(registroTabela);

					contextMenuTabPreco.getItems().add(new MenuItem(nomeMenu));
				}
			}
		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}
	}
	
	/**
	 * Carrega a tabela de condição de pagamento
	 * @return true ou false para validar se a tabela foi carregada
	 */
	private boolean carregaTabelaCondicaoPagamento() {		
		// The previous conditions are cleared first so that reloading after a price table change
		// does not stack the old table's conditions on top of the new ones.
		if (!Nota.Limpa_Condicoes()) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao limpar condi\u00e7\u00f5es de pagamento.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + Nota.Get_Error_Function());
			return false;
		}

		ControleValor controleValor = new ControleValor();
		
		controleValor.addValue(Mdl_Tables.tformapagto, new Mdl_Col[] { 
				Mdl_Col_tformapagto.ccodformapgto, 
				Mdl_Col_tformapagto.cdesformapgto,
				Mdl_Col_tformapagto.ctipformapagto, 
				Mdl_Col_tformapagto.i_com_entrada,
				Mdl_Col_tformapagto.i_tfor_num_prestacoes, 
				Mdl_Col_tformapagto.i_tfor_dias_entre_prestacoes,
				Mdl_Col_tformapagto.i_tfor_ndias_primeiro_vencto, 
				Mdl_Col_tformapagto.n_perc_juros_mes
		});
		
		controleValor.addValue(Mdl_Tables.preco_forma_pagto, new Mdl_Col[] {
				Mdl_Col_preco_forma_pagto.i_pfp_codigo_tfo,
				Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr
		});
		
		Dao_Select selectCondPagto = new Dao_Select(controleValor.get(0).getNome());
		List<List<Model>> listaSelect;
		
		try {
			selectCondPagto.addJoin(Tipo_Join.INNER, controleValor.get(1).getNome(), 
					new Tipo_Condicao[] {null}, new Object[] {controleValor.get(0, 0)}, 
					new Tipo_Operacao[] {Tipo_Operacao.IGUAL}, new Object[] {controleValor.get(1, 0)});
			// The conditions are filtered by codigoTabelaPreco, so carregaTabelaPrecoPadrao must
			// run before this method or the filter uses the initial 0.
			selectCondPagto.addWhere(null, controleValor.get(1, 1), Tipo_Operacao.IGUAL , codigoTabelaPreco);
			selectCondPagto.addOrderBy(Mdl_Col_tformapagto.ccodformapgto, Tipo_Ordem.ORDEM_ASC);
			listaSelect = selectCondPagto.select(controleValor.get(0), controleValor.get(1));
		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			return false;
		}
		
		// Each element of the result is one joined row, holding the tformapagto model first and
		// the preco_forma_pagto model second; no row means no condition for the price table.
		if (listaSelect.isEmpty()) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao carregar condicoes de pagamento.\nNenhuma condi\u00e7\u00e3o encontrada na tabela tformapagto.");
			return false;
		}
		
		// Each element is one joined row. Only its tformapagto model (index 0) is read; the
		// preco_forma_pagto part only served as the filter on the current price table.
		for (List<Model> modelFormaPagto : listaSelect) {
			Model formaPagto = modelFormaPagto.get(0);

			Grupo_Condicao_Pagamento Grupo_Condicao_Pagamento1 = new Grupo_Condicao_Pagamento();
			Grupo_Condicao_Pagamento1.Codigo = formaPagto.getInteger(Mdl_Col_tformapagto.ccodformapgto);
			Grupo_Condicao_Pagamento1.Descricao = formaPagto.get(Mdl_Col_tformapagto.cdesformapgto);
			// The stored payment type is shifted by one before it is passed to Classe_Venda. For
			// example, a stored 0 becomes 1.
			Grupo_Condicao_Pagamento1.Tipo = formaPagto.getInteger(Mdl_Col_tformapagto.ctipformapagto) + 1;
			// Entry payment is true only when the column reads exactly "1"; any other text,
			// including "0" or empty, means no entry payment.
			Grupo_Condicao_Pagamento1.Com_Entrada = formaPagto.get(Mdl_Col_tformapagto.i_com_entrada).equals("1");
			Grupo_Condicao_Pagamento1.Prestacoes = formaPagto.getInteger(Mdl_Col_tformapagto.i_tfor_num_prestacoes);
			Grupo_Condicao_Pagamento1.Dias_Entre_Prestacoes = formaPagto.getInteger(Mdl_Col_tformapagto.i_tfor_dias_entre_prestacoes);
			Grupo_Condicao_Pagamento1.Dias_Primeiro_Vencimento = formaPagto.getInteger(Mdl_Col_tformapagto.i_tfor_ndias_primeiro_vencto);
			Grupo_Condicao_Pagamento1.Juro = formaPagto.getDouble(Mdl_Col_tformapagto.n_perc_juros_mes);
			Grupo_Condicao_Pagamento1.Tipo_Juro = Globais.getInteger(Glo.i_tem_tipo_juros);
			Grupo_Condicao_Pagamento1.Dia_Mes = false;
			Grupo_Condicao_Pagamento1.Quebra = Globais.getInteger(Glo.i_tem_tipo_quebra);
			Grupo_Condicao_Pagamento1.Data_Primeira = null;
			Grupo_Condicao_Pagamento1.Emite_Boleto = false;

			if (!Nota.Adiciona_Condicao(Grupo_Condicao_Pagamento1)) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao adicionar condi\u00e7\u00e3o de pagamento: " + Grupo_Condicao_Pagamento1.Descricao + ".\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + Nota.Get_Error_Function());
				return false;
			}
		}

		return true;
	}
	/**
	 * Seta os dados do volume.
	 * 
	 * @param pesoLiquido
	 *            Peso líquido do volume
	 * @param pesoBruto
	 *            Peso bruto do volume
	 * @param qtdeTransportada
	 *            Quantidade de itens transportados no volume
	 * @param especie
	 *            Espécie do volume
	 * @param marca
	 *            Marca do volume
	 * @param numeracao
	 *            Numeração do volume
	 * @return true ou false para validar se o volume foi setado corretamente
	 */
	private boolean setDadosVolume(Double pesoLiquido, Double pesoBruto,int qtdeTransportada, String especie, String marca, String numeracao) {		
		this.Grupo_Volume.Peso_liquido_Volume = pesoLiquido;
		this.Grupo_Volume.Peso_bruto_Volume = pesoBruto;
		this.Grupo_Volume.Qtde_Volume = qtdeTransportada;
		this.Grupo_Volume.Especie_Volume = especie;
		this.Grupo_Volume.Marca_Volume = marca;
		this.Grupo_Volume.Numero_Volume = numeracao;
		
		// On failure the local volume group is cleaned so it does not keep values the sale
		// rejected.
		if (!this.Nota.Set_Dados_Volume(this.Grupo_Volume)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dados do volume.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());
			this.Grupo_Volume.clean();
			return false;
		}
		
		return true;
	}
	/**
	 * Seta o tipo do frete.
	 * 
	 * @param tipoFrete
	 *            Tipo do frete
	 * @param valorFrete
	 *            Valor do frete
	 * @return true ou false para ver se o tipo do frete foi setado
	 *         corretamente
	 */
	private boolean setTipoFrete(int tipoFrete, double valorFrete) {
		// The frete type is applied before the value. If either step fails, only the matching
		// field is reset to 0; the field for the step that succeeded keeps its old value.
		if (!this.Nota.Set_Tipo_Frete(tipoFrete)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar tipo do frete.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());		
			this.tipoFrete = 0;
			return false;
		}
		
		if (!this.Nota.Set_Frete_Venda(valorFrete)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar frete.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());	
			this.valorFrete = 0D;
			return false;
		}
		
		// The fields are updated only after both sale calls succeed. The recalculation below runs
		// only on success.
		this.tipoFrete = tipoFrete;
		this.valorFrete = valorFrete;		
			
		verificaAlteracaoCarga();
		calcularSubTotal();
			
		return true;
	}
	/**
	 * Seta os dados da transportadora.
	 * 
	 * @param codTransportadora
	 *            Código da transportadora, ou 0 para limpar os dados
	 * @return true ou false para validar se os dados da transportadora foram
	 *         setados corretamente
	 */
	private boolean setDadosTransportadora(int codTransportadora) {
		// Nothing happens when the code matches the one already loaded, so asking for the same
		// carrier twice neither queries again nor audits again.
		if (this.Grupo_Dados_Transportadora.Codigo_Transportadora != codTransportadora) {
			// A code of 0 clears both the local group and the sale's carrier data.
			if (codTransportadora == 0) {
				OmmegaLog.debug("if true");
				
				this.Grupo_Dados_Transportadora.clean();
				this.Nota.Limpa_Dados_Transportadora();
			} else {
				OmmegaLog.debug("else");
				
				Model transportadora;
				
				try {
					transportadora = SelectFactory.createSelect(Mdl_Col_atransportadora.ccodtransportadora, codTransportadora, 
							new Mdl_Col[] {
									Mdl_Col_atransportadora.cnomtransportadora,
									Mdl_Col_atransportadora.ccnpjtransportadora,
									Mdl_Col_atransportadora.ctiptransportadora,
									Mdl_Col_atransportadora.ccpftransportadora,
									Mdl_Col_atransportadora.cendtransportadora,
									Mdl_Col_atransportadora.ccidtransportadora,
									Mdl_Col_atransportadora.cuftransportadora,
									Mdl_Col_atransportadora.cinstransportadora,
									Mdl_Col_atransportadora.s_atr1_codigo_antt,
									Mdl_Col_atransportadora.cplatransportadora,
									Mdl_Col_atransportadora.s_atr1_uf_veiculo,
							});
					OmmegaLog.debug(transportadora);
				} catch (IndexOutOfBoundsException ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar transportadora.\n" + "Nenhum dado retornou da busca na tabela atransportadora.");
					return false;
				} catch (Exception ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 21,", ex);
					return false;
				}
				
				this.Grupo_Dados_Transportadora.Codigo_Transportadora = codTransportadora;
				this.Grupo_Dados_Transportadora.Razao_Social = transportadora.get(Mdl_Col_atransportadora.cnomtransportadora);
				this.Grupo_Dados_Transportadora.CNPJ = transportadora.get(Mdl_Col_atransportadora.ccnpjtransportadora);
				this.Grupo_Dados_Transportadora.Tipo_Pessoa = transportadora.get(Mdl_Col_atransportadora.ctiptransportadora);
				this.Grupo_Dados_Transportadora.CPF = transportadora.get(Mdl_Col_atransportadora.ccpftransportadora);
				this.Grupo_Dados_Transportadora.Endereco = transportadora.get(Mdl_Col_atransportadora.cendtransportadora);
				this.Grupo_Dados_Transportadora.Municipio = transportadora.get(Mdl_Col_atransportadora.ccidtransportadora);
				this.Grupo_Dados_Transportadora.UF = transportadora.get(Mdl_Col_atransportadora.cuftransportadora);
				// Only the digits of the state registration are kept, before the audit sees it.
				this.Grupo_Dados_Transportadora.IE = Utilitarios.somenteDigitos(transportadora.get(Mdl_Col_atransportadora.cinstransportadora));
				this.Grupo_Dados_Transportadora.ANTT = transportadora.get(Mdl_Col_atransportadora.s_atr1_codigo_antt);
				this.Grupo_Dados_Transportadora.Placa = transportadora.get(Mdl_Col_atransportadora.cplatransportadora);
				this.Grupo_Dados_Transportadora.UF_Veiculo =  transportadora.get(Mdl_Col_atransportadora.s_atr1_uf_veiculo);
				
				OmmegaLog.debug("validaDados", validaDados);
				// When validaDados is false, the audit is skipped and the data goes straight to
				// the sale.
				if (validaDados) {
					OmmegaLog.debug(this.Grupo_Dados_Transportadora.CNPJ);
					if (!this.Auditor.Audita_Transportadora(this.Grupo_Dados_Transportadora)) {
						MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados da transportadora.\n"+ "Retorno: " + this.Auditor.Get_Error_Code() + "\nErro: " + this.Auditor.Get_Error() + "\nFun\u00e7ao: " + this.Auditor.Get_Error_Function());						
						// On audit failure the carrier is reset through the 0 branch, so the group
						// and the sale do not keep the rejected carrier. The recursion stops
						// because a code of 0 never reaches the audit.
						setDadosTransportadora(0);
						return false;
					}
				}
				OmmegaLog.debug();

				// On this failure the group keeps the new carrier while the sale does not, so a
				// later call with the same code returns true without setting it again.
				if (!this.Nota.Set_Dados_Transportadora(this.Grupo_Dados_Transportadora)) {
					OmmegaLog.debug();
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dados da transportadora.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Seta a data de emissão da nota.
	 * 
	 * @return true ou false para ver se a data de emissão foi setada
	 *         corretamente
	 */
	private boolean setDataEmissao() {
		// The same current date is used both for the sale and for the date shown in the
		// information panel.
		if (!this.Nota.Set_Data_Emissao(DataWrapper.get().dataAtual)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao Setar data de Emiss\u00e3o.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());	
			return false;
		}
		
		notaFiscalInformacoes.setDataEmissao(DataWrapper.getDataAtualToString());
		
		return true;
	}
	/**
	 * Seta a finalidade da operação.
	 * 
	 * @param finalidade
	 *            Finalidade da operação
	 * @return true ou false para validar se a finalidade da operação foi setada
	 *         corretamente
	 */
	private boolean setFinalidadeOperacao(int finalidade) {
		if (!this.Nota.Set_Finalidade_Operacao(finalidade)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar finalidade da opera\u00e7\u00e3o.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());
			return false;
		}
		
		return true;
	}
    
    /**
     * Returns true only when the series is non-zero and linked to the current operator in
     * tserieusuarios; every false return has already shown the user a message.
     */
    private boolean verificaEmissor(int codSerie) {
        
        // Zero means no series was configured, so the database lookup is skipped.
        if (codSerie == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Série não cadastrada.\nConfigure nos parâmetros do usuário para efetuar esse processo.", new TipoBotao[0]);

            return false;
        }

        Dao_Select selectEmissor = new Dao_Select(Mdl_Tables.tserieusuarios);
        selectEmissor.addWhere(null, Mdl_Col_tserieusuarios.cod_ser_usu, Tipo_Operacao.IGUAL, codSerie);
        selectEmissor.addWhere(Tipo_Condicao.AND, Mdl_Col_tserieusuarios.cod_usu_usu, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));

        try {
            List<Model> listaSelect = selectEmissor.select(new Mdl_Col[]{Mdl_Col_tserieusuarios.ide_ser_usu});

            if (listaSelect.size() > 0) {
                return true;
            }

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Série não permitida para o usuário.\nConfigure nos parâmetros do usuário para efetuar esse processo.", new TipoBotao[0]);

            return false;
            
        } catch (NoQueryException ex) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            
        }
        
        // Reached only after a query failure has been shown to the user.
        return false;

    }
    
    /**
     * Loads the operator's default NFCe series into Grupo_Emissor and passes it to Nota; returns
     * true only if the permission check, company match, audit and Nota all succeed.
     */
    private boolean setDadosEmissor() {

        int codEmissor;
        
        codEmissor = Globais.getInteger(Glo.i_par_emissor_padrao_nfce);

        if (verificaEmissor(codEmissor)) {

            Dao_Select selectEmissor = new Dao_Select(Mdl_Tables.tseriesnf);
            selectEmissor.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, codEmissor);

            try {
                List<Model> listaSelect = selectEmissor.select(new Mdl_Col[]{Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.i_tse_nf_eletronica,
                    Mdl_Col_tseriesnf.cbaiserie, Mdl_Col_tseriesnf.cempserie, Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional,
                    Mdl_Col_tseriesnf.i_tse_cond_impressao, Mdl_Col_tseriesnf.cforserie, Mdl_Col_tseriesnf.s_tse_1report_manager,
                    Mdl_Col_tseriesnf.s_tse_imp_padrao_report1, Mdl_Col_tseriesnf.i_tse_cond_impressao_2, Mdl_Col_tseriesnf.cfor2serie,
                    Mdl_Col_tseriesnf.s_tse_2report_manager, Mdl_Col_tseriesnf.s_tse_imp_padrao_report2, Mdl_Col_tseriesnf.i_tse_cond_impressao_3,
                    Mdl_Col_tseriesnf.cfor3serie, Mdl_Col_tseriesnf.s_tse_3report_manager, Mdl_Col_tseriesnf.s_tse_imp_padrao_report3});

                // Only the first row is used, since the series code is the filter.
                if (listaSelect.size() > 0) {

                    Model model_tseriesnf = listaSelect.get(0);

                    // The series must belong to the company currently in use; otherwise the
                    // emission group is left unconfigured and the caller gets false.
                    if (model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cempserie) != Globais.getInteger(Glo.COD_EMPR)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do emissor.\n"
                                + "Emissor padrão de NFCe do usuário não pertence a empresa utilizada.", new TipoBotao[0]);
                        return false;
                    }

                    // Grupo_Emissor is never assigned in this class, so these field writes rely on
                    // it having been set before this method runs.
                    Grupo_Emissor.Codigo = codEmissor;
                    // Kept in the controller rather than in Grupo_Emissor.
                    baixaEstoqueSerie = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cbaiserie);

                    // Type 11 is set when the series is flagged electronic with value 2, or
                    // unconditionally when running as the DEVOK_MEI application; in every other
                    // case Tipo keeps whatever value it already held.
                    if (model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_nf_eletronica) == 2
                            || Aplicacao.getAplicacao() == Aplicacao.DEVOK_MEI) {
                        Grupo_Emissor.Tipo = 11;
                    }

                    // Only the value 1 enables the additional printed coupon; any other value
                    // disables it.
                    Grupo_Emissor.Com_Preview = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional) == 1;

                    Grupo_Emissor.Tipo_Formulario_Impressao = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cforserie);
                    Grupo_Emissor.Tipo_Formulario_Impressao_2 = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cfor2serie);
                    Grupo_Emissor.Tipo_Formulario_Impressao_3 = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cfor3serie);

                    Grupo_Emissor.Condicao_Impressao = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao);
                    Grupo_Emissor.Condicao_Impressao_2 = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao_2);
                    Grupo_Emissor.Condicao_Impressao_3 = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao_3);

                    // The report names and printer names are trimmed because they are stored
                    // padded; a null column value here would throw rather than be reported in a
                    // dialog.
                    Grupo_Emissor.Formulario_Impressao = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_1report_manager).trim();
                    Grupo_Emissor.Formulario_Impressao_2 = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_2report_manager).trim();
                    Grupo_Emissor.Formulario_Impressao_3 = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_3report_manager).trim();

                    Grupo_Emissor.Impressora_Padrao = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report1).trim();
                    Grupo_Emissor.Impressora_Padrao_2 = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report2).trim();
                    Grupo_Emissor.Impressora_Padrao_3 = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report3).trim();

                    // The emitter group is audited before it is handed to Nota, so
                    // Set_Dados_Emissor only ever receives a group that passed Audita_Emissor.
                    if (!Auditor.Audita_Emissor(Grupo_Emissor)) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do emissor.\n"
                                + "Retorno: " + Auditor.Get_Error_Code()
                                + "\nErro: " + Auditor.Get_Error()
                                + "\nFunçao: " + Auditor.Get_Error_Function(), new TipoBotao[0]);

                        return false;

                    }

                    if (Nota.Set_Dados_Emissor(Grupo_Emissor) == false) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dados do emissor.\n"
                                + "Retorno: " + Nota.Get_Error_Code()
                                + "\nErro: " + Nota.Get_Error()
                                + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);

                        return false;

                    }

                    return true;

                } else {

                    // This path falls through to the final return false after showing the message.
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar emissor.\n"
                            + "Nenhum emissor encontrado na tabela tseriesnf.", new TipoBotao[0]);

                }
                
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return false;
            }
            
        }

        return false;

    }
    
    /**
     * Registers every row of tbanco as an entity on Nota; an empty table is treated as an error,
     * and the first entity Nota rejects stops the loop, so earlier entities stay added.
     */
    private boolean setEntidade() {
        
        Dao_Select selectEntidade = new Dao_Select(Mdl_Tables.tbanco);
        
        // Stays null only when the query throws, and that path returns before the size check.
        List<Model> listaSelect = null;
        try {
            listaSelect = selectEntidade.select(new Mdl_Col[]{
                Mdl_Col_tbanco.ccodbanco,
                Mdl_Col_tbanco.cnombanco,
                Mdl_Col_tbanco.ctipentidade
            });
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        if (listaSelect.size() > 0) {
            
            Grupo_Entidades Grupo_Entidades;

            for (Model banco : listaSelect) {

                // A fresh group per row, so each call to Adiciona_Entidade gets its own object.
                Grupo_Entidades = new Grupo_Entidades();

                Grupo_Entidades.Codigo = banco.getInteger(Mdl_Col_tbanco.ccodbanco);
                Grupo_Entidades.Nome = banco.get(Mdl_Col_tbanco.cnombanco);
                // The entity type stored in tbanco is shifted up by one before being passed on, so
                // a stored 0 becomes type 1.
                Grupo_Entidades.Tipo = banco.getInteger(Mdl_Col_tbanco.ctipentidade) + 1;

                if (!Nota.Adiciona_Entidade(Grupo_Entidades)) {

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao adicionar entidade.\n"
                            + "Retorno: " + Nota.Get_Error_Code()
                            + "\nErro: " + Nota.Get_Error()
                            + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);

                    return false;

                }
                
            }

        } else {

            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar entidades.\n"
                    + "Nenhuma entidade encontrada na "
                    + "tabela tbanco.", new TipoBotao[0]);

            return false;

        }

        return true;

    }
    
    /**
     * Same pattern as verificaEmissor, applied to the operator's default operation: zero is
     * rejected without querying, and the operation must be linked to the current operator in
     * toperacaousuario.
     */
    private boolean verificaOperacao(int codOperacao) {

        if (codOperacao == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Operação padrão não cadastrada.\nConfigure nos parâmetros do usuário para efetuar esse processo.", new TipoBotao[0]);
            return false;
        }

        Dao_Select selectOperacaoUsuario = new Dao_Select(Mdl_Tables.toperacaousuario);
        // The operator is matched on i_top_codigo_par, the column this table uses for the user.
        selectOperacaoUsuario.addWhere(null, Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, Tipo_Operacao.IGUAL, codOperacao);
        selectOperacaoUsuario.addWhere(Tipo_Condicao.AND, Mdl_Col_toperacaousuario.i_top_codigo_par, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));

        try {
            List<Model> listaSelect = selectOperacaoUsuario.select(new Mdl_Col[]{Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna});

            if (listaSelect.size() > 0) {
                return true;
            }

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Operação não permitida para o usuário.\nConfigure nos parâmetros do usuário para efetuar esse processo.", new TipoBotao[0]);

            return false;
            
        } catch (NoQueryException ex) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);

            return false;
            
        }

    }
    
    
    /**
     * Loads the sale operation codOperacao from tnaturezaoperacao into Grupo_Operacao, audits it,
     * hands it to Nota and then loads the payment methods. Returns true only when every step
     * succeeds; each failure shows its own message and returns false, and a false from
     * verificaOperacao returns false without any message.
     */
    private boolean setDadosOperacao(int codOperacao) {
        if(verificaOperacao(codOperacao)) {

            Dao_Select select = new Dao_Select(Mdl_Tables.tnaturezaoperacao);
            select.addWhere(null, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao, Tipo_Operacao.IGUAL, codOperacao);

            List<Model> listaSelect = null;
            try {
                // The trailing index comments give each column's position in the select list. The
                // reads below go by column and not by position, so changing the order does not
                // change which value lands in which field.
                listaSelect = select.select(
                    Mdl_Col_tnaturezaoperacao.i_tna_adiciona_ipi_icms,          //0
                    Mdl_Col_tnaturezaoperacao.cdesnatureza,                     //1
                    Mdl_Col_tnaturezaoperacao.ctpvnatureza,                     //2
                    Mdl_Col_tnaturezaoperacao.cexsnatureza,                     //3
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_dento_estado_cfop,   //4
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_fora_estado_cfop,    //5
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_dento_estado_cfop,   //6
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_fora_estado_cfop,    //7
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_dento_estado_cfop,    //8
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_fora_estado_cfop,     //9
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_dentro_estado_cfop,   //10
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_fora_estado_cfop,     //11
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_dentro_estado_cfop,  //12
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_fora_estado_cfop,    //13
                    Mdl_Col_tnaturezaoperacao.i_tna_contra_nota,                //14
                    Mdl_Col_tnaturezaoperacao.cprenatureza,                     //15
                    Mdl_Col_tnaturezaoperacao.i_tna_imposto_aprox,              //16
                    Mdl_Col_tnaturezaoperacao.ctranatureza,                     //17
                    Mdl_Col_tnaturezaoperacao.i_tna_imposto_tranferencia,       //18
                    Mdl_Col_tnaturezaoperacao.i_tna_ope_exportacao,             //19
                    Mdl_Col_tnaturezaoperacao.i_tna_troca_cst_icms_transferencia,   //20
                    Mdl_Col_tnaturezaoperacao.baixa_estoque_natureza         //21
                );

                // An unknown code yields an empty list rather than an exception, so this check is
                // what prevents get(0) from failing below.
                if(listaSelect.size() <= 0) {
                    MensagemConfirmacaoController.criar(this.getStage())
                        .showAndWait("Erro ao setar dados da operação." +
                                "\nNenhuma operação encontrada na tabela tnaturezaoperacao.");
                    return false;
                }

                // Only operations typed "S" are accepted here. The comparison is exact, with no
                // trim, unlike the "SIM" check further down.
                if(!listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.ctpvnatureza).equals("S")) {
                    MensagemConfirmacaoController.criar(this.getStage())
                        .showAndWait("Erro ao setar dados da operação.\n" +
                                "Tipo da operação diferente de VENDA." +
                                "\nVerifique a operação selecionada nos parâmetros do usuário.");
                    return false;
                }

                Grupo_Operacao.Codigo = codOperacao;
                Grupo_Operacao.Descricao = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.cdesnatureza);
                tipoPrecoOperacao = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.cprenatureza);
                Grupo_Operacao.Calcula_imposto_tranferencia = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_imposto_tranferencia);
                // The flag is inverted: a stored 1 turns the approximate tax calculation off, and
                // any other value, including 0, leaves it on.
                calculaImpAproxOperacao = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_imposto_aprox) != 1;
                Grupo_Operacao.troca_cst_icms_transferencia = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_troca_cst_icms_transferencia);
                // Trimmed before comparing, so "SIM " still counts as valid for billing. Any other
                // value turns it off.
                transacaoValidaFaturamento = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.ctranatureza).trim().equals("SIM");
                // Tipo and Tipo_Movimento are fixed for this screen and not read from the row.
                Grupo_Operacao.Tipo = 1;
                Grupo_Operacao.Tipo_Movimento = 2;
                Grupo_Operacao.CFOP_Ind_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_dento_estado_cfop);
                Grupo_Operacao.CFOP_Ind_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_fora_estado_cfop);
                Grupo_Operacao.CFOP_Adquirido_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_dento_estado_cfop);
                Grupo_Operacao.CFOP_Adquirido_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_fora_estado_cfop);
                Grupo_Operacao.CFOP_Ind_ST_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_dento_estado_cfop);
                Grupo_Operacao.CFOP_Ind_ST_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_fora_estado_cfop);
                Grupo_Operacao.CFOP_Adquirido_ST_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_dentro_estado_cfop);
                Grupo_Operacao.CFOP_Adquirido_ST_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_fora_estado_cfop);
                Grupo_Operacao.CFOP_servico_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_dentro_estado_cfop);
                Grupo_Operacao.CFOP_servico_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_fora_estado_cfop);
                // Inverted mapping: a stored 0 sets Adiciona_ipi_base_icms to 1, and any other
                // value sets it to 0.
                if(listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_adiciona_ipi_icms) == 0){
                    Grupo_Operacao.Adiciona_ipi_base_icms = 1;
                }else{
                     Grupo_Operacao.Adiciona_ipi_base_icms = 0;
                }
                Grupo_Operacao.Operacao_Exportacao = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_ope_exportacao);
                tipoMovimentoOperacao = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.cexsnatureza);
                baixaEstoqueOperacao = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.baixa_estoque_natureza);

                // The audit runs on the filled group before Nota receives it, so Nota never gets
                // an operation that failed the audit.
                if(!Auditor.Audita_Operacao(Grupo_Operacao)) {
                    MensagemConfirmacaoController.criar(this.getStage())
                            .showAndWait("Erro ao auditar dados da operaçãp." +
                                    "\nRetorno: " + Auditor.Get_Error_Code() +
                                    "\nErro: " + Auditor.Get_Error() +
                                    "\nFunçao: " + Auditor.Get_Error_Function());
                    return false;
                }

                if(!Nota.Set_Dados_Operacao(Grupo_Operacao)) {
                    MensagemConfirmacaoController.criar(this.getStage())
                            .showAndWait("Erro ao setar dados da operação." +
                                    "\nRetorno: " + Nota.Get_Error_Code() +
                                    "\nErro: " + Nota.Get_Error() +
                                    "\nFunção: " + Nota.Get_Error_Function());
                    return false;
                }

                // Payment methods load only after the operation is accepted by Nota. If they fail,
                // the method falls through to return false.
                if(setFormasPagto()) {
                    return true;
                }

            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Loads the payment methods visible to the current company and adds each one to Nota. A method
     * whose card flag is 2 (Tipo 2) is skipped when permiteTEF rejects it. Returns false on a
     * query error, an empty result, an error while checking TEF or a method that Nota refuses.
     */
    private boolean setFormasPagto() {
        Grupo_Formas_Pagamento formaPagamento;

        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.afavorecidos,
            Mdl_Col_afavorecidos.ccodigofavorecido,
            Mdl_Col_afavorecidos.cnomefavorecido,
            Mdl_Col_afavorecidos.ctef_cheque,
            Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto,
            Mdl_Col_afavorecidos.i_afa_modalidade_cartao,
            Mdl_Col_afavorecidos.i_afa_num_vezes,
            Mdl_Col_afavorecidos.i_afa_dia_vencimento,
            Mdl_Col_afavorecidos.n_afa_taxa_manutencao,
            Mdl_Col_afavorecidos.s_afa_codigo_entidade,
            Mdl_Col_afavorecidos.i_afa_valor_tef,
            Mdl_Col_afavorecidos.s_afa_pasta_tef,
            Mdl_Col_afavorecidos.s_afa_pasta_backup_tef,
            Mdl_Col_afavorecidos.cbrovenda,
            Mdl_Col_afavorecidos.ccodcatefavo,
            Mdl_Col_afavorecidos.i_afa_codigo_pix);

        controleValor.addValue(Mdl_Tables.acategoria,
            Mdl_Col_acategoria.ccodigocategoria,
            Mdl_Col_acategoria.ctipocategoria);

        controleValor.addValue(Mdl_Tables.tabempfavorecido,
            Mdl_Col_tabempfavorecido.i_tmf_codigo_favo,
            Mdl_Col_tabempfavorecido.i_tmf_codigo_emp);

        // controleValor.get(t, c) means table t in the order added (0 afavorecidos, 1 acategoria,
        // 2 tabempfavorecido) and column c in the order listed for that table. For example, (0,
        // 12) is cbrovenda and (0, 13) is ccodcatefavo.
        Dao_Select selectFormasPagto = new Dao_Select(controleValor.get(0).getNome());
        // Only rows with cbrovenda = 1 are kept, and only rows whose category has type "C".
        selectFormasPagto.addWhere(null, controleValor.get(0, 12), Tipo_Operacao.IGUAL, 1);
        selectFormasPagto.addWhere(Tipo_Condicao.AND, controleValor.get(1, 1), Tipo_Operacao.IGUAL, "C");  //ctipocategoria C
        // ctef_cheque is coalesced to 0, so a null flag is not excluded. This parenthesised group,
        // closed by addFechaParanteses, repeats the same test twice.
        selectFormasPagto.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(0, 2), 0), Tipo_Operacao.DIFERENTE, 2);
        selectFormasPagto.addWhere(Tipo_Condicao.AND, Coalesce.get(controleValor.get(0, 2), 0), Tipo_Operacao.DIFERENTE, 2);
        selectFormasPagto.addFechaParanteses();
        // The method is kept when it is linked to the logged-in company or when the link code is
        // 0. Coalescing to 0 means that methods with no tabempfavorecido row at all also pass,
        // because of the LEFT join below.
        selectFormasPagto.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(2, 1), 0), Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        selectFormasPagto.addWhere(Tipo_Condicao.OR, Coalesce.get(controleValor.get(2, 1), 0), Tipo_Operacao.IGUAL, 0);
        selectFormasPagto.addFechaParanteses();
        selectFormasPagto.addOrderBy(Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Ordem.ORDEM_ASC);
        // The INNER join on category means that a method whose ccodcatefavo matches no acategoria
        // row is dropped.
        selectFormasPagto.addJoin(Tipo_Join.INNER, controleValor.get(1).getNome(), new Tipo_Condicao[]{null},
            new Object[]{controleValor.get(1, 0)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{controleValor.get(0, 13)});
        selectFormasPagto.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null},
            new Object[]{controleValor.get(2, 0)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{controleValor.get(0, 0)});

        List<List<Model>> listaSelect;
        try {
            // Each result row holds one Model per table, in the same order as this array. Fields
            // are read from get(0), the afavorecidos model.
            listaSelect = selectFormasPagto.select(new Value[]{controleValor.get(0), controleValor.get(1), controleValor.get(2)});
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
            return false;
        }

        if(listaSelect.size() <= 0) {
            MensagemConfirmacaoController.criar(this.getStage())
                .showAndWait("Erro ao carregar formas de pagamento." +
                        "\nNenhum registro retornou da busca na tabela afavorecidos.", new TipoBotao[0]);
            return false;
        }

        for(List<Model> mdl_formaPagamento : listaSelect) {
            formaPagamento = new Grupo_Formas_Pagamento();
            formaPagamento.Codigo = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);
            formaPagamento.Descricao = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.cnomefavorecido);

            // ctef_cheque values "0" and "" both map to Tipo 1, and "1" to "4" map to Tipo 2 to 5.
            // Any other value matches no case and leaves Tipo at whatever default
            // Grupo_Formas_Pagamento has.
            switch (mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.ctef_cheque)) {
                case "0":
                    formaPagamento.Tipo = 1;
                    break;

                case "":
                    formaPagamento.Tipo = 1;
                    break;

                case "1":
                    formaPagamento.Tipo = 2;
                    break;

                case "2":
                    formaPagamento.Tipo = 3;
                    break;

                case "3":
                    formaPagamento.Tipo = 4;
                    break;

                case "4":
                    formaPagamento.Tipo = 5;
                    break;
            }

            formaPagamento.composta = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto) == 1;
            formaPagamento.Descricao_ECF = "";

            // The card mode is remapped: 0 becomes 2, 1 stays 1, 2 becomes 3, and anything else
            // becomes 0.
            if(mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 0){
                formaPagamento.Tipo_Cartao_Manual = 2;
            }else if(mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 1){
                formaPagamento.Tipo_Cartao_Manual = 1;
            }else if(mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 2){
                formaPagamento.Tipo_Cartao_Manual = 3;
            }else{
                formaPagamento.Tipo_Cartao_Manual = 0;
            }

            formaPagamento.Vezes = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_num_vezes);
            formaPagamento.Dias = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_dia_vencimento);
            formaPagamento.Taxa = mdl_formaPagamento.get(0).getDouble(Mdl_Col_afavorecidos.n_afa_taxa_manutencao);
            formaPagamento.Codigo_Entidade = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.s_afa_codigo_entidade);
            // The stored value is shifted up by one; for example, a stored 0 becomes
            // Tipo_acrescimo_tef 1.
            formaPagamento.Tipo_acrescimo_tef = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_valor_tef) + 1;
            formaPagamento.Pasta_TEF = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.s_afa_pasta_tef);
            formaPagamento.Pasta_Backup_TEF = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.s_afa_pasta_backup_tef);
            formaPagamento.codigoPix = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_codigo_pix);

            // Only Tipo 2 methods are checked for TEF. A false result skips the method silently,
            // without adding it to Nota, and the loop moves on.
            if(formaPagamento.Tipo == 2) {
                try {
                    if(!permiteTEF(formaPagamento)) {
                        continue;
                    }
                } catch (Exception e) {
                    // The message comes from gerenciador.getErros() and not from the caught
                    // exception, so it depends on gerenciador having been set by then; the field
                    // starts out null.
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait(gerenciador.getErros(), new TipoBotao[0]);
                    return false;
                }
            }

            // Methods are added in ascending ccodigofavorecido order. The first one Nota refuses
            // stops the whole load, and the methods added before it remain in Nota.
            if(!Nota.Adiciona_Forma_Pagamento(formaPagamento)) {
                MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait("Erro ao adicionar forma de pagamento " + mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.cnomefavorecido) +
                            ".\nRetorno: " + Nota.Get_Error_Code() +
                            "\nErro: " + Nota.Get_Error() +
                            "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                return false;
            }
        }

        return true;
    }
    /**
     * Returns false at once when TEF is turned off in the config. Otherwise it always returns
     * true, or throws if the first TEF check fails.
     */
    private boolean permiteTEF(Grupo_Formas_Pagamento formaPagamento) throws OmmegaViewException {
        if (Config.getInt(TipoConfig.PERMITE_TEF) == 0)
            return false;
        // The manager is created lazily and kept for the controller's life. `iniciando` records
        // that this call created it, so the initial check runs once only.
        boolean iniciando = false;
        if (gerenciador == null) {
            iniciando = true;
            gerenciador = new GerenciadorTEF();
        }
        // The request and response folders are set again on every call, so each payment form can
        // point to its own TEF folder.
        gerenciador.setDirReq(formaPagamento.Pasta_TEF + "\\Req");
        gerenciador.setDirResp(formaPagamento.Pasta_TEF + "\\Resp");

        // Na primeira criação do gerenciador executa a verificação inicial do TEF
        if (iniciando)
            if (!setTela(ExecutaMetodoThreadController.class, stage, true)
                      .showAndWaitRetorno("Processando...", gerenciador::verificacaoInicial))
                throw new OmmegaViewException(gerenciador.getErros());

                return true;
                
    }
    
    private void percDesconto(){
        
        // A percentage of 100 or more would use up the whole item total. The discount is reset and
        // focus goes back to the percentage field.
        if (percDescontoVenda.getValue() >= 100){
            percDescontoVenda.setValue(0);
            tf_desconto.setText("0.00");
            tf_percDesconto.requestFocus();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Percentual de desconto não pode ser igual ou maior que o valor do total dos itens.");
        } else {
            // The maximum value is recomputed from the current item total, so it follows item
            // changes. Example: 8% of 250.00 gives 20.00.
            valorMaxDescontoTransacao = Nota.Get_Total_Liquido_Itens() * percMaxDescontoTransacao / 100;
            if (percDescontoVenda.getValue() > (percMaxDescontoTransacao)) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Percentual de desconto maior que o máximo permitido para esta transação."
                    + "\nPercentual máximo de desconto é " + Formatacao.VALOR.formata(2, percMaxDescontoTransacao) + "%.");
                percDescontoVenda.setValue(0);
                tf_desconto.setText("0.00");
                tf_percDesconto.requestFocus();
            } else {
                verificaAlteracaoCarga();
                
                
                // The discount is cleared before the new one is set. If clearing fails, the
                // message is shown and the new value is still attempted.
                if (!Nota.Set_Desconto_Venda(0.00)){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao zerar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                    }
                // Example: 10% on 250.00 of items gives 25.00, rounded to two decimals.
                Double desconto = Utilitarios.round((percDescontoVenda.getValue() * Nota.Get_Total_Liquido_Itens()) / 100, 2);
                
                
                if (!Nota.Set_Desconto_Venda(desconto)){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao setar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                } else {
                    tf_desconto.setText(desconto.toString());
                }
                
                
                
            }
        }
        
        // The subtotal is recalculated on every path, including after a rejected value.
        calcularSubTotal();
    }
    private void valorDesconto(){
        
        
        // The `> 0` test lets a zero discount through even when the item total is zero.
        if (getValor(tf_desconto) >= Nota.Get_Total_Liquido_Itens() && getValor(tf_desconto) > 0){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "O valor de desconto não pode ser igual ou maior que o valor do total dos itens.");
            percDescontoVenda.setValue(0);
            tf_desconto.setText("0.00");
            tf_desconto.requestFocus();
            calcularSubTotal();
        }else{
            // The value limit comes from the same percentage limit used in percDesconto, applied
            // to the current item total.
            valorMaxDescontoTransacao = Nota.Get_Total_Liquido_Itens() * percMaxDescontoTransacao / 100;
            if (getValor(tf_desconto) > valorMaxDescontoTransacao) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Valor de desconto é maior que o máximo permitido para esta transação."
                    + "\nValor máximo de desconto é R$ " + Formatacao.VALOR.formata(2, valorMaxDescontoTransacao) + ".");
                percDescontoVenda.setValue(0);
                tf_desconto.setText("0.00");
                tf_desconto.requestFocus();
                calcularSubTotal();
            } else {
                
                
                if (!Nota.Set_Desconto_Venda(0.00)){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao zerar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                    }
                
                // The typed value is turned back into a percentage, so a later item change can
                // recompute it. Example: 25.00 on 250.00 is 10%.
                percDescontoVenda.setValue(((getValor(tf_desconto)*100) / Nota.Get_Total_Liquido_Itens() ));
                verificaAlteracaoCarga();
                
                if (!Nota.Set_Desconto_Venda(getValor(tf_desconto))){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao setar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                }
                   calcularSubTotal();
            
            }
        }
    }
    /**
     * A supervisor authenticates to raise this sale's discount limit. The new percentage cannot be
     * above that user's own cperdesvenda limit.
     */
    private void liberacaoDesconto(){
        Model usuarioLiberacao = setTela(AutenticacaoController.class, getStage(), false )
                .showAndWaitRetorno("Liberação para desconto na nota fiscal." );
               
        // A null result means authentication was cancelled, and nothing changes.
        if (usuarioLiberacao == null){
            return;
        }
               
        if (usuarioLiberacao.getDouble(Mdl_Col_parametros.cperdesvenda) <= 0){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Percentual máximo de desconto do usuário é 0.00%.");
            return;
        }
        
        double descontoLiberado = setTela(SetaValorPermissaoNotaConsumidorController.class, getStage(), false)
                .showAndWaitRetorno("Indique o percentual máximo de desconto no subtotal: ", usuarioLiberacao.getDouble(Mdl_Col_parametros.cperdesvenda));
        
        // Zero or less means no release was granted, so nothing is recorded.
        if (descontoLiberado > 0) {
            Grupo_Dados_Liberacao dadosLiberacao = new Grupo_Dados_Liberacao();
            dadosLiberacao.Data = new Date();
            dadosLiberacao.Hora = new Date();
            dadosLiberacao.Operador_Logado  = Globais.getInteger(Glo.OPERADOR);
            dadosLiberacao.Usuario_Logado = Globais.getString(Glo.USUARIO);
            dadosLiberacao.Operador_Liberacao = usuarioLiberacao.getInteger(Mdl_Col_parametros.cusuariocod);
            dadosLiberacao.Usuario_Liberacao = usuarioLiberacao.get(Mdl_Col_parametros.cnomope);
            dadosLiberacao.Codigo_Empresa = Globais.getInteger(Glo.COD_EMPR);
            dadosLiberacao.Tipo_Liberacao = "Desconto Nota Fiscal";
            dadosLiberacao.Motivo_Liberacao = "Percentual de desconto liberado: "
                    + Formatacao.VALOR.formata(2, descontoLiberado);
            
            // The release data is stored on the sale before the limit is raised. If storing fails,
            // the limit stays unchanged.
            if (!Nota.Seta_Dados_Liberacao_Desconto(dadosLiberacao)) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao setar dados da liberação de desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                   return;
            }
            
            // The limit is only raised, never lowered, by a release.
            if (descontoLiberado > percMaxDescontoTransacao) {
                percMaxDescontoTransacao = descontoLiberado;
                descontoUsuarioAutenticou = descontoLiberado;
                valorMaxDescontoTransacao = Nota.Get_Total_Liquido_Itens() * percMaxDescontoTransacao / 100;
            }   
                // The reason dialog opens for every granted release, even one that did not raise
                // the limit.
                setTela(
                    TelaMotivoEstorno2Controller.class, getStage()
                ).showAndWaitRetorno(
                    new EstornoDescontoNotaFiscal(usuarioLiberacao , descontoLiberado)
                );
        }    
    }
    /**
     * Does nothing unless a client discount is active. It reapplies the stored percentage to the
     * current item total, so the value follows item changes.
     */
    private void aplicaDescontoCliente() {
        if (descontoAplicadoCliente) {

            
            if (!Nota.Set_Desconto_Venda(0.00)){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao zerar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                }
            Double desconto = Utilitarios.round((percDescontoVenda.getValue() * Nota.Get_Total_Liquido_Itens()) / 100, 2);
            
                
            if (!Nota.Set_Desconto_Venda(desconto)){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao setar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                } else {
                    tf_desconto.setText(desconto.toString());
                }
                
            
        } 
    }
    /**
     * The amount is computed from the stored percDespesas. The field value is read into
     * percDespesas only after the second computation, so it takes effect on the next call.
     * Example: 5% on 200.00 is 10.00.
     */
    private void percDespesas() {
        Double despesas = Utilitarios.round((
            (percDespesas* Nota.Get_Total_Liquido_Itens()) / 100), 2);
        
        
                // When the consumer-NFC-e check fails, a client must be chosen. If CONSUMIDOR is
                // kept, the fields are zeroed, but the method goes on.
                if(!verificaValorConsumidorNfce(Grupo_Cliente.Nome,despesas)){
            selecionaCliente();
            if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Cliente CONSUMIDOR não alterado.");
                tf_despesas.setText("0.00");
                tf_percDespesas.setText("0.00");
                tf_percDespesas.requestFocus();
        
            }
            }
                // When the value is above the NFC-e maximum, the fields are zeroed. The computed
                // amount is still written back just below.
                if(!verificaValorMaxNfce(despesas)){
                    tf_despesas.setText("0.00");
                    tf_percDespesas.setText("0.00");
                    tf_percDespesas.requestFocus();
                }
            tf_despesas.setText(Formatacao.VALOR.formata(2, despesas));
        verificaAlteracaoCarga();
        
        // Expenses are cleared before the new value is set, the same way as the discount.
        if (!Nota.Set_Desp_Acessorias_Venda(0.00)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Erro ao zerar despesas acessórias.\nErro: " + Nota.Get_Error()
                + "\nFunção: " + Nota.Get_Error_Function());
        }

        despesas = Utilitarios.round((
                (percDespesas * Nota.Get_Total_Liquido_Itens()) / 100), 2);
        percDespesas = getValor(tf_percDespesas);
        
        if (!Nota.Set_Desp_Acessorias_Venda(despesas)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Erro ao setar despesas acessórias.\nErro: " + Nota.Get_Error()
                + "\nFunção: " + Nota.Get_Error_Function());
        } else {
            tf_despesas.setText(despesas.toString());
        }
        
        calcularSubTotal();
    }
    
    
    /**
     * Runs only when the item total is above zero. The percentage below divides by that total.
     */
    private void valorDespesas() {
        if (Nota.Get_Total_Liquido_Itens() > 0) {
            if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, getValor(tf_despesas))) {
                selecionaCliente();
                if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Cliente CONSUMIDOR não alterado.");
                    tf_despesas.setText("0.00");
                    tf_percDespesas.setText("0.00");
                    tf_despesas.requestFocus();
                }
            }
            if (!verificaValorMaxNfce(getValor(tf_despesas))) {
                tf_despesas.setText("0.00");
                tf_percDespesas.setText("0.00");
                tf_despesas.requestFocus();
            }
                // The typed value is captured after the checks may have reset the field. It is
                // written back after the subtotal is recalculated.
                double valorDigitado = getValor(tf_despesas);
            
            if (!Nota.Set_Desp_Acessorias_Venda(0.00)) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao zerar despesas acessórias.\nErro: " + Nota.Get_Error()
                        + "\nFunção: " + Nota.Get_Error_Function());
            }
             
          
        calcularSubTotal();
        tf_despesas.setText(Formatacao.VALOR.formata(2 , valorDigitado));
        // Example: 10.00 of expenses on 200.00 of items is 5%.
        percDespesas = getValor(tf_despesas) * 100  / Nota.Get_Total_Liquido_Itens();
        tf_percDespesas.setText(Formatacao.VALOR.formata(2, percDespesas));
        verificaAlteracaoCarga();

            if (!Nota.Set_Desp_Acessorias_Venda(getValor(tf_despesas))) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao setar despesas acessórias.\nErro: " + Nota.Get_Error()
                        + "\nFunção: " + Nota.Get_Error_Function());
            }
            calcularSubTotal();
        } else {
            tf_despesas.setText("0.00");
        }
    }

    /**
     * COD_QTD 0 focuses the product field. COD_QTD 1 focuses quantity unless
     * i_par_mostra_conclusao is 1. Any other value leaves focus unchanged.
     */
    private void focusCodigoQuantidade() {
        if (Globais.getInteger(Glo.COD_QTD) == 0)
            tf_buscaProduto.requestFocus();
        else if (Globais.getInteger(Glo.COD_QTD) == 1)
            if (Globais.getInteger(Glo.i_par_mostra_conclusao) == 1) {
                tf_buscaProduto.requestFocus();
            } else {
                tf_qtde.requestFocus();
        }
    }

    /**
     * Same as the three-argument form, with null as the third argument.
     */
    private boolean passaProduto(String codProduto, String quantidadeDigitada) {
        return passaProduto(codProduto, quantidadeDigitada, null);
    }

	/*****************************************************************************************************
	* MÉTODOS TELA
	******************************************************************************************************/

	private boolean passaProduto(String Produto, String Quantidade, Grupo_Item itemCopia){
		if(verificaCampos() && !Produto.trim().isEmpty()){

			if(contItem == 0 && itemCopia == null && !carregandoKit){
				if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")){
					if(MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja incluir o CPF/CNPJ ao cliente consumidor?", new TipoBotao[]{TipoBotao.SIM,TipoBotao.NAO}) == TipoBotao.SIM){
						handleInclusaoCpfCnpj();
					}
				} else {
					notaFiscalCpfCnpj.limpaValores();
				}
			}

			Produto = Produto.replace("'", "");
			listaBuffer.add(Produto);

			// The outer loop runs its body exactly once: flag starts false, and the update sets it
			// true after the first pass.
			for(boolean flag = false; !flag; flag = true){
				for(String registro: listaBuffer) {
					try{
						boolean codigoEtiqueta = false;
						// A balance label is taken only when the parameter is on and the code is a
						// valid 13-digit EAN starting with "2", so ordinary barcodes beginning
						// with 2 but failing the check digit fall through as plain codes.
						if(Globais.getInteger(Glo.i_tem_etiqueta_balanca) == 1 && registro.substring(0, 1).equals("2") &&  registro.length() == 13 && Validacao.EAN.valida(registro)){
							// Positions come from the config file; when it yields null or any
							// position is 0, the fixed layout below is used instead.
							int[] posicoes = leituraArquivoConfigIni();
							int codProdIni = 0;
							int codProdFin = 0;
							int valPesIni = 0;
							int valPesFin = 0;

							if(posicoes != null){
								codProdIni = posicoes[0];
								codProdFin = posicoes[1];
								valPesIni = posicoes[2];
								valPesFin = posicoes[3];
							}

							// With this parameter at 0 the label carries a weight in thousandths,
							// e.g. "2123456012345" gives digits 7..12 "01234" = 1.234 and product
							// code "123456".
							if(Globais.getInteger(Glo.i_par_qtd_val_cod_barra) == 0){
								if(codProdIni == 0 || codProdFin == 0 || valPesIni == 0 || valPesFin == 0){
									Double valorEtiqueta = Double.parseDouble(registro.substring(7, 12)) / 1000;
									Quantidade = String.valueOf(valorEtiqueta);
									registro = registro.substring(1, 7);
								} else {
									Double valorEtiqueta = Double.parseDouble(registro.substring(valPesIni,valPesFin)) / 1000;
									Quantidade = String.valueOf(valorEtiqueta);
									registro = registro.substring(codProdIni,codProdFin);
								}
							} else {
								// Otherwise the label carries a price in hundredths, e.g. "01234"
								// = 12.34; codigoEtiqueta makes the quantity be derived later by
								// dividing this value by the unit price.
								if(codProdIni == 0 || codProdFin == 0 || valPesIni == 0 || valPesFin == 0){
									Double valorEtiqueta = Double.parseDouble(registro.substring(7, 12)) / 100;
									Quantidade = String.valueOf(valorEtiqueta);
									registro = registro.substring(1, 7);
									codigoEtiqueta = true;
								} else {
									Double valorEtiqueta = Double.parseDouble(registro.substring(valPesIni,valPesFin)) / 100;
									Quantidade = String.valueOf(valorEtiqueta);
									registro = registro.substring(codProdIni,codProdFin);
									codigoEtiqueta = true;
								}
							}
						}

						//Produto escolhido pela tela do visualizar produto
						if(!this.produtoEscolhidoPelaTela){
							try{
								// A null result from the lookup is reported as product not found
								// or inactive, and the whole call ends.
								registro = new Funcao(Funcao.FuncaoBanco.busca_produto, new Object[]{registro,Globais.getString(Glo.s_tem_sequencia_busca_produto)}).run().get(0).toString();
							} catch(NullPointerException ex){
								MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto não encontrado ou inativo.");
								limpaCamposBuscaProduto();
								return false;
							}
						}


						/*
						 * BUSCA DADOS DO PRODUTO NO BANCO DE DADOS
						 */

						Pair<Model, String> par = MetodosUteisVenda.buscarProdutoMesmo(Integer.parseInt(registro), Quantidade);
						Model produto = par.getKey();
						Quantidade = par.getValue();

						String aux = MetodosUteisVenda.verificarCNPJRelevanteDoProduto(produto);
						// A non-empty message means the product cannot be sold under the relevant
						// CNPJ rule; the kit flag is reset so the next entry starts clean.
						if(!aux.isEmpty()){
							MensagemConfirmacaoController.criar(getStage()).showAndWait(aux);
							limpaCamposBuscaProduto();
							carregandoKit = false;
							return false;
						}

						//Verifica produto é inativo
						if(produto.getInteger(Mdl_Col_aprodutos.csitproduto) == 1){
							MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto Inativo.");
							// An inactive product is skipped and the remaining buffered codes are
							// still processed.
							continue;
						}

						//Verifica produto é um kit
						if(produto.getInteger(Mdl_Col_aprodutos.i_apr_kit) == 1 && !carregandoKit){
							// A kit replaces the buffer with its components through cargaKit, and
							// this call returns false because the kit itself is never sold as an
							// item.
							listaBuffer.clear();
							cargaKit(registro);
							carregandoKit = false;
							return false;
						} else if(produto.getInteger(Mdl_Col_aprodutos.i_apr_kit) == 1 && carregandoKit){

							//Não permite o carregamento de um kit dentro de um kit
							MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto com kit configurado não pode ser carregado em outro kit.\nProduto: %s - %s.", registro, produto.get(Mdl_Col_aprodutos.cdesproduto));
							limpaCamposBuscaProduto();
							carregandoKit = false;
							return false;

						} else {

							//Popula objeto do produto/item
							Grupo_Item = new Grupo_Item();

							Grupo_Item.ID_Produto = produto.getInteger(Mdl_Col_aprodutos.ccodproduto);
							// Without a barcode on file, the code the operator typed or read from
							// the label is kept as the item code.
							if(produto.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()){
								Grupo_Item.Codigo = registro;
							} else {
								Grupo_Item.Codigo = produto.get(Mdl_Col_aprodutos.cbarproduto);
							}
							if(Globais.getInteger(Glo.i_par_descricao_imp_cupom) == 1 && !produto.get(Mdl_Col_aprodutos.s_apr_desc_reduzida).isEmpty()){
								Grupo_Item.Descricao = produto.get(Mdl_Col_aprodutos.s_apr_desc_reduzida);
							} else {
								Grupo_Item.Descricao = produto.get(Mdl_Col_aprodutos.cdesproduto);
							}
							Grupo_Item.ID_Vendedor = Nota.Get_Dados_Vendedor().Codigo;
							// Any value other than "P" is stored as "T", so these fields only ever
							// hold "P" or "T".
							Grupo_Item.IAT = produto.get(Mdl_Col_aprodutos.s_apr_iat).equals("P") ? produto.get(Mdl_Col_aprodutos.s_apr_iat) : "T";
							Grupo_Item.IPPT = produto.get(Mdl_Col_aprodutos.s_apr_ippt).equals("P") ? produto.get(Mdl_Col_aprodutos.s_apr_ippt) : "T";
							Grupo_Item.NCM = produto.get(Mdl_Col_aprodutos.i_apr_codigo_cnm);
							// Product types 3 and 4 are mapped to 2, the same as service, so they
							// also go through the ISSQN lookup below; other types leave
							// Tipo_Produto unchanged.
							switch(produto.getInteger(Mdl_Col_aprodutos.ctipproduto)){
							case 0:      
								Grupo_Item.Tipo_Produto = 1; //produto
								break;

							case 1:      
								Grupo_Item.Tipo_Produto = 2; //servico
								break;

							case 2:      
								Grupo_Item.Tipo_Produto = 3; //taxa
								break;

							case 3:
								Grupo_Item.Tipo_Produto = 2;
								break;

							case 4:
								Grupo_Item.Tipo_Produto = 2;
								break;
							}

							Grupo_Item.Unidade = produto.get(Mdl_Col_aprodutos.cuniproduto);

							Dao_Select selectTributacao = new Dao_Select(Mdl_Tables.ttributacao);
							selectTributacao.addWhere(null, Mdl_Col_ttributacao.ccodtributacao, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.ctriproduto));
							List<Model> listaSelectTributacao = selectTributacao.select(Mdl_Col_ttributacao.ccodtributacao, Mdl_Col_ttributacao.i_atr_cst_pis,Mdl_Col_ttributacao.n_atr_perc_pis,					
									Mdl_Col_ttributacao.i_atr_cst_cofins,Mdl_Col_ttributacao.n_atr_perc_cofins,Mdl_Col_ttributacao.i_atr_cst_ipi,Mdl_Col_ttributacao.cipitributacao,Mdl_Col_ttributacao.csittributacao,
									Mdl_Col_ttributacao.i_atr_csosn,Mdl_Col_ttributacao.i_atr_csosn_consumo,Mdl_Col_ttributacao.crictributacao,Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
									Mdl_Col_ttributacao.n_atr_red_base_icms_fora,Mdl_Col_ttributacao.cicmtributacao,Mdl_Col_ttributacao.s_atr_cst_consumo,Mdl_Col_ttributacao.n_atr_perc_diferimento);
							// Only the first tax row is used; with none the item is refused.
							if(listaSelectTributacao.size() > 0){
								Model tributacao = listaSelectTributacao.get(0);

								Dao_Select selectCstEstado = new Dao_Select(Mdl_Tables.cstestado);
								selectCstEstado.addWhere(null, Mdl_Col_cstestado.i_cst_codigo_apr, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.ccodproduto));
								// The per-state CST override is looked up for the client's UF;
								// when absent the item's own revenue CST/CSOSN is reused for
								// out-of-state values.
								selectCstEstado.addWhere(Tipo_Condicao.AND, Mdl_Col_cstestado.s_cst_uf, Tipo_Operacao.IGUAL, Grupo_Cliente.UF);
								List<Model> listaSelectCstEstado = selectCstEstado.select(Mdl_Col_cstestado.i_cst_csosn_revenda,Mdl_Col_cstestado.s_cst_cst);
								Model cstEstado = null;
								if(listaSelectCstEstado.size() > 0){
									cstEstado = listaSelectCstEstado.get(0);
								}

								Grupo_Item.PIS.CST_PIS = String.format("%02d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_pis));
								Grupo_Item.PIS.Aliquota_PIS = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);
								Grupo_Item.COFINS.CST_COFINS = String.format("%02d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_cofins));
								Grupo_Item.COFINS.Aliquota_COFINS = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);
								
								Grupo_Item.IPI.CST_IPI = String.format("%02d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_ipi));
								Grupo_Item.IPI.Aliquota_IPI = tributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);

								if(Grupo_Empresa.Tipo == 1){ //EMPRESA TIPO SIMPLES NACIONAL

									Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0.0;
									// csittributacao is read positionally: the first character is
									// the origin, characters 1..3 the CST, e.g. "060" gives origin
									// 0 and CST "60".
									Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
									Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
									Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
									Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = tributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
									Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
									Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
									Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = tributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
									Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));

									if(cstEstado != null && cstEstado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0){
										Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", cstEstado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
									} else {
										Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
									}

									Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
									Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
									Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;

								} else { //DEMAIS EMPRESAS

									Grupo_Item.ICMS.Percentual_MVA = 0.0;
									Grupo_Item.ICMS.Origem = Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
									Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
									Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
									// The consumption CST is taken from characters 1..3 as well,
									// so s_atr_cst_consumo must hold at least three characters or
									// parsing throws and the item is refused.
									Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1, 3)));
									Grupo_Item.ICMS.Aliquota_ICMS = tributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
									Grupo_Item.ICMS.Percentual_red_BC_ICMS = tributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
									Grupo_Item.ICMS.Aliquota_ICMS_ST = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
									Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
									Grupo_Item.ICMS.Percentual_ICMS_deferimento = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento);

									if(cstEstado != null && cstEstado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0){
										Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstEstado.get(Mdl_Col_cstestado.s_cst_cst).substring(1, 3)));
									} else {
										Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
									}

									// Out-of-state ICMS rates are filled only when the company and
									// client UFs differ and the operation purpose is 1.
									if(!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1){
										Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
										Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
										Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
									}
								}

								/*
								 * BUSCA O PREÇO DO PRODUTO NA TABELA DE PREÇOS
								 */

								Grupo_Item.Unitario = selecionaPrecoTabela(produto);

								/* 
								 * verifica se setou um valor corretamente, caso não
								 * permanece com o preço usado anteriormente
								 */
								if(itemCopia != null && Grupo_Item.Unitario <= 0){
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto com valor unitário igual a zero para a tabela de preço escolhida.\nSerá mantido o preço da tabela selecionada anteriormente.\n" 
											+ "Item: " + (contItem + 1) +"\nProduto: " + Grupo_Item.ID_Produto + " - " + Grupo_Item.Descricao);
									Grupo_Item.Unitario = itemCopia.Unitario;
								}

								/* 
								 * Se a etiqueta da balança traz o valor, calcula a quantidade pelo preço unitário
								 * Caso contrário atribui a quantidade digitada
								 */
								if(codigoEtiqueta){
									// A price label divided by the unit price gives the weight,
									// e.g. 12.34 / 9.87 = 1.250 to three decimals.
									Grupo_Item.Quantidade = Utilitarios.round(Double.parseDouble(Quantidade) / Grupo_Item.Unitario,3);
								} else {
									Grupo_Item.Quantidade = Double.parseDouble(Quantidade);
								}

								/*
								 * Verifica venda fracionada proibida
								 */
								if((Grupo_Item.Quantidade % 1) > 0 && produto.getInteger(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada) == 0){
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Venda de quantidade fracionada proibida para este produto.");
									limpaCamposBuscaProduto();
									return false;
								}

								/*
								 * BUSCA O DESCONTO DE PROMOÇÃO DO PRODUTO
								 */

								double percDescontoPromocaoItem = verificaPromocaoProduto(produto);

								/*
								 * QUERY BANCO DE DADOS
								 * Busca MVA do NCM e do estado de destino
								 */
								Conexao.conectar();
								// Reductions are stored as the remaining percentage: a reduction
								// of 30 yields 70, while 0 stays 0 to mean no reduction.
								PreparedStatement statement = Conexao.getConnection().prepareStatement("select coalesce(n_ncm_mva,0) as n_ncm_mva , coalesce(n_mva_valor,0) as n_mva_valor, case when coalesce(n_ncm_reducao_mva,0) <> 0 then 100 - coalesce(n_ncm_reducao_mva,0) else 0 end n_ncm_reducao_mva ,case when coalesce(n_mva_reducao_mva,0) <> 0 then 100 - coalesce(n_mva_reducao_mva,0) else 0 end n_mva_reducao_mva_estado"
										+" from ncm left join mvaestado on s_mva_ncm = i_ncm_codigo and s_mva_uf_destino = ? where i_ncm_codigo = ?");
								statement.setString(1, Grupo_Cliente.UF.trim());
								statement.setString(2, produto.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
								ResultSet resultSet = statement.executeQuery();
								if(resultSet.next()){
									// If several rows come back, the last one's values are kept.
									do{
										Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
										Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
										Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
										Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
									}while(resultSet.next());
								} else {
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de NCM.\nBusca: ");
									limpaCamposBuscaProduto();
									return false;
								}

								//ISSQN
								if(Grupo_Item.Tipo_Produto == 2){
									Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
									selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, tributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
									selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
									List<Model> listaSelectselectIss = selectIss.select(Mdl_Col_iss.n_iss_percentual);
									Model iss = null;
									if(listaSelectselectIss.size() > 0){
										iss = listaSelectselectIss.get(0);
									}

									if(iss != null){
										Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
										Grupo_Item.ISSQN.CST_ISSQN = "N";

										if(!verificaServicoNfce(produto)){
											limpaCamposBuscaProduto();
											return false;
										}

									} else {
										MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de iss.\nBusca: " + tf_buscaProduto.getText());
										limpaCamposBuscaProduto();
										return false;
									}
								}

								final double percentualPromocaoItem = percDescontoPromocaoItem;

								//Exibe janela de detalhe do item apenas quando o parâmetro de desconto por item estiver habilitado
								if(Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1 && produto.getInteger(Mdl_Col_aprodutos.i_apr_kit) == 0 && !carregandoKit && itemCopia == null){

									DetalheItemController detalheItem = setTela(DetalheItemController.class, getStage(), false);
									detalheItem.setInformacoesProduto(Grupo_Item, produto.getInteger(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada) == 1, 
											produto.getInteger(Mdl_Col_aprodutos.cperaltvenda) == 1, percentualPromocaoItem, 
											produto.getDouble(Mdl_Col_aprodutos.cpcuproduto), produto.getDouble(Mdl_Col_aprodutos.preco_minimo),licenca,Nota.Get_Dados_Vendedor().Codigo);
									detalheItem.showAndWait();

									//Verifica se foi fechado
									if(detalheItem.getGrupo_Item()==null){
										Grupo_Item = new Grupo_Item();
										limpaCamposBuscaProduto();
										return false;
									} else {
										Grupo_Item = detalheItem.getGrupo_Item();
									}

								} else {

									/*
									 * Verifica o parâmetro i_tem_gera_codigos_prod
									 * e se o valor de promoção do item não está zerado
									 */
									if(Globais.getInteger(Glo.i_tem_gera_codigos_prod) == 1 && percentualPromocaoItem != 0){

										//Calcula o desconto pela diferença entre o unitário e o valor da promoção
										Grupo_Item.Desconto = (Grupo_Item.Unitario - percentualPromocaoItem) * Grupo_Item.Quantidade;
									} else {

										//Calcula a porcentagem do desconto sobre o total do item
										Grupo_Item.Desconto = ((Grupo_Item.Unitario * percentualPromocaoItem)/100) * Grupo_Item.Quantidade;
									}
									Grupo_Item.Desconto = Utilitarios.round(2, Grupo_Item.Desconto);
								}

								/*
								 * ATRIBUI O CÓDIGO DE PROMOÇÃO DO ITEM
								 */

								codigoPromocao(produto, Grupo_Item, percentualPromocaoItem);

								//Desconto do kit
								if(carregandoKit && produto.getInteger(Mdl_Col_aprodutos.tot_imp_venda) == 0){
									Grupo_Item.Desconto = ((descontoKit*Grupo_Item.Unitario) / 100) * Grupo_Item.Quantidade;
								}

								//Estoque negativo
								if(Globais.getInteger(Glo.BLQ_ESTNEG) != 0 && !tipoMovimentoOperacao.equals("E") && baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0){

									// Sums the quantity of this same code already on the grid,
									// ignoring cancelled lines, so repeated entries are checked
									// cumulatively against stock.
									double somaItem = 0;
									for(int i = 0; i < tv_produtos.getItems().size(); i++){
										if(!tv_produtos.getItems().get(i).getProduto().isCancelado()){
											if(tv_produtos.getItems().get(i).getProduto().getCodigo().equals(String.valueOf(Grupo_Item.Codigo))){
												somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
											}
										}
									}

									// The stock field list is indexed by company code minus one,
									// so company 1 maps to index 0.
									Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1); //retorna o campo de estoque da empresa atual
									double previsaoEstoque = produto.getDouble(campoEstoque) - (somaItem + Grupo_Item.Quantidade);
									if(previsaoEstoque < 0){
										// Mode 2 blocks the sale unless negative-stock release is
										// enabled; any other non-zero mode only warns.
										if(Globais.getInteger(Glo.BLQ_ESTNEG) == 2 && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0){
											limpaCamposBuscaProduto();
											MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\nA venda de itens com estoque negativo está bloqueada.");
											return false;
										} else {
											MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.");
										}
									}
								}

								if(validaDados && !Auditor.Audita_Item(Grupo_Item)){
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do Item.\nRetorno: " + Auditor.Get_Error_Code() + "\n" + "Erro: " + Auditor.Get_Error() + "\n" + "Funçao: " + Auditor.Get_Error_Function());
									limpaCamposBuscaProduto();
									return false;
								}

								//Verifica finalidade venda e se usa cliente consumidor
								if(!verificaValorConsumidorNfce(Grupo_Cliente.Nome,((Grupo_Item.Unitario*Grupo_Item.Quantidade)-Grupo_Item.Desconto)+Grupo_Item.Acrescimo)){
									selecionaCliente();
									if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")){
										MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente CONSUMIDOR não alterado.");
										limpaCamposBuscaProduto();
										return false;
									}
								}

								if(!verificaValorMaxNfce(((Grupo_Item.Unitario*Grupo_Item.Quantidade)-Grupo_Item.Desconto)+Grupo_Item.Acrescimo)){
									limpaCamposBuscaProduto();
									return false;
								}

								//Grava descrição e percentual desconto em novos itens
								if(itemCopia != null){

									Grupo_Item.Descricao = itemCopia.Descricao;

									// Only when no discount is set, the copied item's discount is
									// carried over as a percentage of its gross total, e.g. 5.00
									// on 50.00 is 10%, applied to the new quantity times unit
									// price.
									if(Grupo_Item.Desconto == 0){
										double desconto = Double.parseDouble(Formatacao.VALOR.formata(3, Double.valueOf(((itemCopia.Desconto * 100) / itemCopia.Total_Bruto))));
										Grupo_Item.Desconto = Utilitarios.round(Double.valueOf((desconto * (Grupo_Item.Quantidade * Grupo_Item.Unitario)) / 100),2);
									}

									if(Grupo_Item.Acrescimo == 0){
										double acrescimo = Double.parseDouble(Formatacao.VALOR.formata(3, Double.valueOf(((itemCopia.Acrescimo * 100) / itemCopia.Total_Bruto))));
										Grupo_Item.Acrescimo = Utilitarios.round(Double.valueOf((acrescimo * (Grupo_Item.Quantidade * Grupo_Item.Unitario)) / 100),2);
									}
								}

								// Only after the item is accepted by the note are cargo, subtotal
								// and grid updated, keeping the grid in step with the note.
								if(Nota.Vende_Item(Grupo_Item)){

									//Verifica alteração da carga
									verificaAlteracaoCarga();

									//Soma sub-total dos itens na nota e exibe no totalizador
									calcularSubTotal();

									//Adiciona item na table view
									addItemTableView();
								} else {
									OmmegaLog.debug();
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao vender item.\nRetorno: " + Nota.Get_Error_Code() + "\n" + "Erro: " + Nota.Get_Error() + "\n" + "Função: " + Nota.Get_Error_Function());
									limpaCamposBuscaProduto();
									return false;
								}
							} else {
								MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar tributação do produto na tabela ttributacao.\nNenhuma tributação encontrada.");
								limpaCamposBuscaProduto();
								return false;
							}
						}
					} catch(Exception ex){
						// Any exception while processing a code aborts the whole entry after
						// showing the error.
						MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
						limpaCamposBuscaProduto();
						return false;
					}
				}
				// The buffer is emptied only after every buffered code was processed without an
				// early return.
				if(listaBuffer.size()>0){
					limpaCamposBuscaProduto();
					listaBuffer.clear();
				}
			}
		}
		return true;

	}

    /**
     * Reads the four cut positions from the NFE ini file. Index 0 is the product code start, 1 is
     * its end, 2 is the weight/value start and 3 is its end. A key missing from the file leaves 0
     * in its slot, and when a key appears more than once the last line wins. Returns null, after
     * warning the user, when the file does not exist, so callers must check for null.
     */
    private int[] leituraArquivoConfigIni() throws IOException {
        File arquivo = DirPath.NFE_INI.getArquivo();
        int[] posicoes = new int[4];

        if (!arquivo.exists()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Arquivo Config ini não encontrado.");
            return null;
        }

        try (BufferedReader br1 = new BufferedReader(new FileReader(arquivo))) {
            while (br1.ready()) {
                String linha = br1.readLine();

                // A line matching a key but having no "=" throws ArrayIndexOutOfBoundsException,
                // and a non-numeric value throws NumberFormatException. Both propagate to the
                // caller.
                if (linha.startsWith("posIniCodProd")) {
                    posicoes[0] = Integer.parseInt(linha.split("=")[1]);
                }
                if (linha.startsWith("posFinCodProd")) {
                    posicoes[1] = Integer.parseInt(linha.split("=")[1]);
                }
                if (linha.startsWith("posIniValPes")) {
                    posicoes[2] = Integer.parseInt(linha.split("=")[1]);
                }
                if (linha.startsWith("posFinValPes")) {
                    posicoes[3] = Integer.parseInt(linha.split("=")[1]);
                }
            }
        }

        return posicoes;
    }

    // Wholesale promotion: the discount accumulates per product and is applied
    // once the sold quantity reaches the promotion quantity.
    private void codigoPromocao(Model produto, Grupo_Item itemVenda, double percDescontoPromocaoItem) {
        // Runs only when the product has a promotion quantity (tot_imp_venda) and no percentage
        // promotion discount already applies to the item.
        if (produto.getDouble(Mdl_Col_aprodutos.tot_imp_venda) != 0 && percDescontoPromocaoItem == 0) {
            boolean encontrou = false;

            for (Produto prod : promocaoProdutoAtacado) {
                if (prod.codigo != produto.getInteger(Mdl_Col_aprodutos.ccodproduto)) {
                    continue;
                }

                encontrou = true;

                // A positive accumulator means the threshold has not been reached yet, so quantity
                // and discount keep adding up. The else branch handles products that have already
                // reached the threshold.
                if (prod.valorDesconto > 0) {
                    prod.qtdVenda += itemVenda.Quantidade;
                    prod.valorDesconto += produto.getDouble(Mdl_Col_aprodutos.n_apr_valor_despesa_produto)
                            * itemVenda.Quantidade;
                    // The promotion quantity is refreshed from the product on every sale, so a
                    // changed register value applies to the running count.
                    prod.qtdPromocao = produto.getDouble(Mdl_Col_aprodutos.tot_imp_venda);

                    if (prod.qtdVenda >= prod.qtdPromocao) {
                        itemVenda.Desconto = prod.valorDesconto;
                        prod.valorDesconto = 0;
                    }
                } else {
                    itemVenda.Desconto = produto.getDouble(Mdl_Col_aprodutos.n_apr_valor_despesa_produto)
                            * itemVenda.Quantidade;
                }
                break;
            }

            // When the product was found it has already been handled above. Falling through would
            // add a duplicate entry for the same code.
            if (encontrou && !promocaoProdutoAtacado.isEmpty()) {
                return;
            }

            Produto novoProduto = new Produto();
            novoProduto.codigo = produto.getInteger(Mdl_Col_aprodutos.ccodproduto);
            novoProduto.qtdVenda = itemVenda.Quantidade;
            novoProduto.qtdPromocao = produto.getDouble(Mdl_Col_aprodutos.tot_imp_venda);
            novoProduto.valorDesconto = produto.getDouble(Mdl_Col_aprodutos.n_apr_valor_despesa_produto)
                    * itemVenda.Quantidade;

            // If a single sale already meets the promotion quantity, the whole discount goes to
            // this item and the new entry starts with a zero accumulator.
            if (novoProduto.qtdVenda >= novoProduto.qtdPromocao) {
                itemVenda.Desconto = novoProduto.valorDesconto;
                novoProduto.valorDesconto = 0;
            }

            promocaoProdutoAtacado.add(novoProduto);
        }
    }

    /**
     * The row number comes from the size of the note's item queue, so the table must be filled in
     * the same order items are added to the note. trocaTabelaPreco relies on row i matching item i
     * + 1.
     */
    private void addItemTableView() {
        contItem = Nota.Get_Itens_Queue().size();

        Grupo_Item item = Nota.Get_Dados_Item(contItem);

        Item p = new Item(contItem, String.valueOf(item.Codigo), item.Descricao, item.Quantidade,
                item.Unidade, item.Unitario, item.Descricao_Tributacao, item.Total_Liquido_venda);

        // The leading "\n" in some cells lines them up with the two-line cells that show
        // number/quantity and code/unit price. Quantity is shown with 3 decimals and money values
        // with 2.
        ObjetoTabela objetoTabela = new ObjetoTabela(contItem + "\n" + Formatacao.VALOR.formata(3, p.getQuantidade()),
                "\n" + p.getUnidade(),
                p.getCodigo() + "\n" + Formatacao.VALOR.formata(2, p.getUnitario()),
                p.getDescricao(),
                "\n" + Formatacao.VALOR.formata(2, p.getValorTotal()),
                p);

        if (!tv_produtos.isVisible()) {
            tv_produtos.setVisible(true);
        }

        if (executaAnimacaoCaixaLivre.getValue()) {
            executaAnimacaoCaixaLivre.setValue(false);
        }

        tv_produtos.getItems().add(objetoTabela);
        redimensionaTableView();
        // Scrolls to the last row so the item just added is always visible.
        tv_produtos.scrollTo(tv_produtos.getItems().size() - 1);
    }

    private void limpaCamposBuscaProduto() {
        tf_buscaProduto.setValor("");
        tf_qtde.setValor(1D);
        // listaBuffer starts as null and is only created in trocaTabelaPreco, so it must exist
        // before this is called.
        listaBuffer.clear();
        focusCodigoQuantidade();
    }

    /**
     * Adds every component of the kit through passaProduto, using each component's quantity to
     * deduct.
     */
    private void cargaKit(String codProduto) {
        Dao_Select ds = new Dao_Select(Mdl_Tables.produtos_kit);
        ds.addWhere(null, Mdl_Col_produtos_kit.i_prk_codigo_apr, Tipo_Operacao.IGUAL, codProduto);

        try {
            List<Model> listaBusca = ds.select(Mdl_Col_produtos_kit.i_prk_codigo_apr_kit,
                    Mdl_Col_produtos_kit.n_prk_qtde_baixar,
                    Mdl_Col_produtos_kit.n_prk_perc_desc_item);

            for (Model produtoKit : listaBusca) {
                // Set before passaProduto so that the item being added is treated as part of a kit
                // and can use descontoKit.
                carregandoKit = true;

                // The per-item discount of the kit applies only when the system parameter enables
                // per-item discounts. When it is disabled and the component has a discount, the
                // discount is dropped and the user is told.
                if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1) {
                    descontoKit = produtoKit.getDouble(Mdl_Col_produtos_kit.n_prk_perc_desc_item);
                } else if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 0
                        && produtoKit.getDouble(Mdl_Col_produtos_kit.n_prk_perc_desc_item) != 0) {
                    descontoKit = 0;
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto do KIT com desconto por item.\n"
                            + "Não será efetuado o desconto pois o usuário não utiliza desconto por item.");
                }

                passaProduto(produtoKit.get(Mdl_Col_produtos_kit.i_prk_codigo_apr_kit),
                        produtoKit.get(Mdl_Col_produtos_kit.n_prk_qtde_baixar));
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Checks customer, seller, operation and issuer in that order and reports only the first zero
     * code found.
     */
    private boolean verificaCampos() {
        if (Grupo_Cliente.Codigo == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do cliente não pode ser zero.");
            return false;
        } else if (Grupo_Vendedor.Codigo == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do vendedor não pode ser zero.");
            return false;
        } else if (Grupo_Operacao.Codigo == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código da operação não pode ser zero.");
            return false;
        } else if (Grupo_Emissor.Codigo == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do emissor não pode ser zero.");
            return false;
        }

        return true;
    }

    /**
     * Operation type 0 takes the price from the selected price table (0 to 14). Types 1 to 5
     * ignore the table and use a fixed price column. Any other value gives a price of 0.
     */
    private double selecionaPrecoTabela(Model produto) {
        switch (tipoPrecoOperacao) {
            case 0:
                switch (codigoTabelaPreco) {
                    case 0:
                        return produto.getDouble(Mdl_Col_aprodutos.cpveproduto);
                    case 1:
                        return produto.getDouble(Mdl_Col_aprodutos.ctab1produto);
                    case 2:
                        return produto.getDouble(Mdl_Col_aprodutos.ctab2produto);
                    case 3:
                        return produto.getDouble(Mdl_Col_aprodutos.ctab3produto);
                    case 4:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela4);
                    case 5:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela5);
                    case 6:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela6);
                    case 7:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela7);
                    case 8:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela8);
                    case 9:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela9);
                    case 10:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela10);
                    case 11:
                        return produto.getDouble(Mdl_Col_aprodutos.cpcuproduto);
                    case 12:
                        return produto.getDouble(Mdl_Col_aprodutos.cpcoproduto);
                    case 13:
                        return produto.getDouble(Mdl_Col_aprodutos.preco_minimo);
                    case 14:
                        return produto.getDouble(Mdl_Col_aprodutos.preco_padrao);
                    default:
                        return 0;
                }
            case 1:
                return produto.getDouble(Mdl_Col_aprodutos.cpcuproduto);
            case 2:
                return produto.getDouble(Mdl_Col_aprodutos.cpcoproduto);
            case 3:
                return produto.getDouble(Mdl_Col_aprodutos.preco_padrao);
            case 4:
                return produto.getDouble(Mdl_Col_aprodutos.preco_minimo);
            case 5:
                return produto.getDouble(Mdl_Col_aprodutos.n_apr_valor_lucro_zero);
            default:
                return 0;
        }
    }

    /**
     * Rebuilds the sale under the newly selected price table. It clears the note and the grid,
     * then replays every previously sold item, so prices and discounts are recalculated.
     */
    private void trocaTabelaPreco(List<Grupo_Item> itensVendidos, int codTabelaAnterior) {
        if (Nota.Limpa_Itens_Venda()) {
            setaTamanhoTableView();
            contItem = 0;
            listaBuffer = new ArrayList<>();
            tv_produtos.getItems().clear();
            boolean erro = false;
            String produtoErro = "";

            for (int i = 0; i < itensVendidos.size(); i++) {
                Grupo_Item grupo_Item = itensVendidos.get(i);

                // Stops at the first item that cannot be added again. That product is reported and
                // the previous table is restored below.
                if (!passaProduto(grupo_Item.Codigo,
                        String.valueOf(grupo_Item.Quantidade),
                        grupo_Item
                )) {
                    produtoErro = grupo_Item.ID_Produto + " - " + grupo_Item.Descricao;
                    erro = true;
                    break;
                }

                if (grupo_Item.Cancelado) {
                    // Note items are numbered from 1, so list index i maps to item i + 1. The grid
                    // row i is the same item because rows were added in the same order.
                    if (!Nota.Cancela_Item(i + 1)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao cancelar item na nota fiscal.\n"
                                + "Retorno: " + Nota.Get_Error_Code() + "\n"
                                + "Erro: " + Nota.Get_Error() + "\n"
                                + "Função: " + Nota.Get_Error_Function());
                    } else {
                        tv_produtos.getItems().get(i).getProduto().setCancelado(true);
                        tv_produtos.refresh();
                        calcularSubTotal();
                    }
                }
            }

            if (erro) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro encontrado durante a troca de tabela de preço.\n"
                        + "Produto: " + produtoErro + "\n"
                        + "Será selecionada a tabela de preço escolhida anteriormente.");

                codigoTabelaPreco = codTabelaAnterior;
                carregaTabelaPrecoPadrao(codigoTabelaPreco);
                // Replays the items again under the previous table. The totals below are then
                // recomputed once more in this call.
                trocaTabelaPreco(itensVendidos, codigoTabelaPreco);
            }

            // Discount, expenses, freight, carrier and insurance are applied again only after all
            // items exist, because clearing the note dropped them and they depend on the item
            // totals.
            valorDesconto();
            valorDespesas();
            setTipoFrete(notaFiscalInformacoes.getTipoFrete(), notaFiscalInformacoes.getValorFrete());
            setDadosTransportadora(notaFiscalInformacoes.getCodTransportadora());

            if (!Nota.Set_Seguro_Venda(notaFiscalInformacoes.getValorSeguro())) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar seguro.\n"
                        + Nota.Get_Error() + "\n"
                        + Nota.Get_Error_Function());
            }

            calcularSubTotal();
            verificaAlteracaoCarga();
        }
    }

    /**
     * Returns the promotional discount for the current price table. It applies only when both
     * dates are filled and today falls within the range, with both ends inclusive. The dates must
     * be in ISO yyyy-MM-dd form or LocalDate.parse throws.
     */
    private double verificaPromocaoProduto(Model produto) {
        if (produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao).isEmpty()
                || produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao).isEmpty()) {
            return 0;
        }

        LocalDate dataInicioPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao));
        LocalDate dataFimPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao));

        if (dataInicioPromocao.compareTo(DataWrapper.get().dataAtual) <= 0
                && dataFimPromocao.compareTo(DataWrapper.get().dataAtual) >= 0) {
            switch (codigoTabelaPreco) {
                case 0:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_normal);
                case 1:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela1);
                case 2:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela2);
                case 3:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela3);
                case 4:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela4);
                case 5:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela5);
                case 6:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela6);
                case 7:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela7);
                case 8:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela8);
                case 9:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela9);
                case 10:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela10);
                case 11:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_custo);
                case 12:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_compra);
                case 13:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_minimo);
                case 14:
                    return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_padrao);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * A service item needs the company CNAE, the company municipal registration and the product's
     * Law 116 code. The first missing one is reported and the check fails.
     */
    private boolean verificaServicoNfce(Model produto) {
        if (Globais.getString(Glo.i_tem_cnae).isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Para a venda de produtos do tipo serviço, o CNAE "
                    + "da empresa deve estar preenchido.\n"
                    + "Por favor, verifique o cadastro da empresa.");
            return false;
        } else if (Globais.getString(Glo.i_tem_insc_municipal).isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Para a venda de produtos do tipo serviço, a "
                    + "Inscrição Municipal da empresa deve estar preenchida.\n"
                    + "Por favor, verifique o cadastro da empresa.");
            return false;
        } else if (produto.get(Mdl_Col_aprodutos.s_apr_codigo_lei116).isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto do tipo serviço não possui o código"
                    + " da lei 116 em seu cadastro.\n"
                    + "Por favor, verifique cadastro do produto");
            return false;
        }

        return true;
    }

    /**
     * Checks the projected total, the current net total plus the value about to be added, before
     * accepting the item. For a customer named "CONSUMIDOR" in any letter case, a total strictly
     * above 10000 is refused. Exactly 10000 passes.
     */
    private boolean verificaValorConsumidorNfce(String nome, double valorFuturo) {
        double valorTotalPrevisto = Nota.Get_Total_Liquido() + valorFuturo;

        if (nome.equalsIgnoreCase("CONSUMIDOR") && valorTotalPrevisto > 10000) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Para nota fiscal ao consumidor com valor acima de R$ 10.000,00"
                    + " o cadastro do cliente deve estar completo.\n"
                    + "Por favor, escolha um cliente que não seja consumidor.");
            return false;
        }

        return true;
    }
	
	
	/**
	 * Returns false and warns when the current net total plus the value about to be added exceeds
	 * 200,000.00. Equal to the limit is accepted.
	 */
	private boolean verificaValorMaxNfce(double valorFuturo){
		
		double valorTotalPrevisto = Nota.Get_Total_Liquido() + valorFuturo;
		
        if(valorTotalPrevisto > 200000) {
            MensagemConfirmacaoController.criar(getStage())
            .showAndWait("Nota fiscal ao consumidor não deve possuir valor superior a R$ 200.000,00.", new TipoBotao[0]);
            return false;
        }
        
        return true;
	}
	
	/**
	 * Null or empty text counts as zero. Any other non-numeric text throws NumberFormatException.
	 */
	private double getValor(TextField textField){
		
		if(textField.getText() != null && !textField.getText().isEmpty()){
			return Double.parseDouble(textField.getText());
		}
		return 0;
	}
	
	private void calcularSubTotal()
	{
		
		// Aplica primeiro o desconto do cliente, depois recalcula despesas e desconto da venda
		aplicaDescontoCliente();
		
		// Zeroing sale-level expenses first means the item net total read next carries no old
		// expenses, so each recalculation starts from the same base.
		if(Nota.Set_Desp_Acessorias_Venda(0) == false){			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao zerar despesas acessórias.\nErro: "+ Nota.Get_Error()+"\nFunção: "+Nota.Get_Error_Function(), new TipoBotao[0]);		}
		
		// The percentage applies to the items' net total, rounded to two places. Example: items
		// 1000.00 at 2.5% give 25.00.
		Double despesas = Utilitarios.round(Nota.Get_Total_Liquido_Itens() * percDespesas / 100, 2);
		
		if(Nota.Set_Desp_Acessorias_Venda(despesas) == false){			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar despesas acessórias.\nErro: "+ Nota.Get_Error()+"\nFunção: "+Nota.Get_Error_Function(), new TipoBotao[0]);		}
		else{			tf_despesas.setText(Formatacao.VALOR.formata(2, despesas.toString()));		}
		
		// Zeroing the discount before reading the base keeps a discount from an earlier pass out
		// of the new one.
		if(Nota.Set_Desconto_Venda(0) == false){			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao zerar desconto."+"\n"+ Nota.Get_Error()+"\n"+Nota.Get_Error_Function(), new TipoBotao[0]);		}
		
		// The discount percentage also applies to the items' net total. Example: 5% of 1000.00
		// gives 50.00.
		Double desconto = (Utilitarios.round(percDescontoVenda.getValue() * Nota.Get_Total_Liquido_Itens()/100, 2));
		if(Nota.Set_Desconto_Venda(desconto) == false){			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar desconto."+"\n"+ Nota.Get_Error()+"\n"+Nota.Get_Error_Function(), new TipoBotao[0]);		}
		else{			tf_desconto.setText(Formatacao.VALOR.formata(2, desconto.toString()));		}
		
		lb_subTotal.setText(Formatacao.REAIS.formata(2, Nota.Get_Total_Liquido()));
		
		// Pushes the totals to the additional-information window, so it must already exist before
		// the subtotal is first calculated.
		notaFiscalInformacoes.setValorProds( Nota.Get_Total_Bruto() );
		notaFiscalInformacoes.setSubtotal( Nota.Get_Total_Liquido_Itens() );
		
		notaFiscalInformacoes.setBaseIcms( Nota.Get_Total_Base_ICMS() );
		notaFiscalInformacoes.setValorIcms( Nota.Get_Total_Valor_ICMS() );
		
		notaFiscalInformacoes.setBaseIcmsST( Nota.Get_Total_Base_ICMS_ST() );
		notaFiscalInformacoes.setValorIcmsST( Nota.Get_Total_Valor_ICMS_ST() );
		
		notaFiscalInformacoes.setValorPis( Nota.Get_Total_Valor_PIS() );
		
		notaFiscalInformacoes.setValorCofins( Nota.Get_Total_Valor_COFINS() );
		
		// Table row i maps to sale item i+1, so the table order must match the order the items
		// were added to the sale.
		for(int i=0; i<tv_produtos.getItems().size(); i++)
		{
			tv_produtos.getItems().get(i).setColuna5(Formatacao.VALOR.formata(2, Nota.Get_Dados_Item(i+1).Total_Liquido_venda));
		}
		
		tv_produtos.refresh();
		
	}
    
    /**
     * Saves the note, its items and its financial records in one transaction, then prints and
     * settles TEF; returns true only when the note was saved and printed.
     */
    private boolean gravaNota() throws Exception {
        Model asaidas = new Model(Mdl_Tables.asaidas);
        
        Grupo_Dados_NF = new Classe_Notas().Get_Dados_NF(Nota);
        if (Grupo_Dados_NF == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados da nota fiscal.\nErro: "+Nota.Get_Error()+"\nFunção: "+Nota.Get_Error_Function());
            return false;
        }

        // The accumulators are reset on every call because gravaItens adds into them item by item
        // and the totals are written back after the items; a second attempt would otherwise carry
        // the first attempt's values.
        custoNota = 0;
        totalNacional = 0;
        totalImportadoDireto = 0;
        totalImportado = 0;
        baseIsenta = 0;
        baseIcmsDestaque = 0;
        icmsDestaque = 0;
        baseStDestaque = 0;
        stDestaque = 0;
        
        // These totals start at zero on insert and are overwritten by the update that runs after
        // gravaItens, once the item loop has filled the accumulators.
        asaidas.put(Mdl_Col_asaidas.n_asa_total_nacional, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_total_importado_direto, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_total_importado, 0);
        asaidas.put(Mdl_Col_asaidas.cbissaidas, 0);
        
        asaidas.put(Mdl_Col_asaidas.cemisaidas, Grupo_Dados_NF.Data_Emissao);
        asaidas.put(Mdl_Col_asaidas.cdtsaisaidas, Grupo_Dados_NF.Data_Saida);
        asaidas.put(Mdl_Col_asaidas.cempresasaidas, Grupo_Dados_NF.Codigo_Empresa);
        asaidas.put(Mdl_Col_asaidas.csrisaidas, Grupo_Dados_NF.Codigo_Emissor);
        asaidas.put(Mdl_Col_asaidas.cclisaidas, Grupo_Dados_NF.Codigo_Cliente);

        asaidas.put(Mdl_Col_asaidas.cvalorfrete, Grupo_Dados_NF.Valor_Frete);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_seguro, Grupo_Dados_NF.Valor_Seguro);
        asaidas.put(Mdl_Col_asaidas.cacesosaidas, Grupo_Dados_NF.Valor_Despesas_Acessorias);
        asaidas.put(Mdl_Col_asaidas.s_asa_obs_digitadas, notaFiscalInformacoes.getObsNota());
        
        asaidas.put(Mdl_Col_asaidas.cmsgsaidas, mensagemPadraoNota);

        if (calculaImpAproxOperacao) {
            asaidas.put(Mdl_Col_asaidas.n_asa_tot_impostos, Grupo_Totais_Venda.Valor_Total_Aprox_Impostos);
        } else {
            asaidas.put(Mdl_Col_asaidas.n_asa_tot_impostos, 0);
        }
        asaidas.put(Mdl_Col_asaidas.s_asa_obs_pedido, "");
        
        if (cargaPedido) {
            if (pedidosCargaMultipla == null) {
                // The model is newly created, so this column holds nothing set here yet; the
                // append branch only matters if the model starts with a value.
                if (asaidas.get(Mdl_Col_asaidas.cobssaidas).isEmpty()) {
                    asaidas.put(Mdl_Col_asaidas.cobssaidas, "Pedido N.: " + numeroPedido);
                } else {
                    asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Pedido N.: " + numeroPedido);
                }

                // With flag 1 the order note goes to its own column; otherwise it is appended to
                // the general observation text.
                if (naoCarregaObsPedidoNota == 1) {
                    if (!notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                        asaidas.put(Mdl_Col_asaidas.s_asa_obs_pedido, "Obs. Pedido: " + notaFiscalInformacoes.getObsPedido());
                    }
                } else {
                    if (!notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                        asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Obs. Pedido: " + notaFiscalInformacoes.getObsPedido());
                    }
                }
            } else if (pedidosCargaMultipla.size() > 0) {
                asaidas.put(Mdl_Col_asaidas.cobssaidas, "Pedidos N.: ");

                // Each order number is followed by ", ", so the text ends with a trailing
                // separator; for example numbers 10 and 12 give "Pedidos N.: 10, 12, " in HashMap
                // order.
                pedidosCargaMultipla.forEach((idPedido, numPedido) -> asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + numPedido + ", "));

                if (!notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                    asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Obs. Pedidos: " + notaFiscalInformacoes.getObsPedido());
                }
            }

            if (!notaFiscalInformacoes.getObsNota().trim().isEmpty()) {
                asaidas.put(Mdl_Col_asaidas.cobssaidas, OmmegaString.retiraQuebraLinha(asaidas.get(Mdl_Col_asaidas.cobssaidas) + " - " + notaFiscalInformacoes.getObsNota()));
            }
        } else if (davCarregada) {
            // DAV and pre-sale numbers are zero padded to 13 digits; for example 42 becomes
            // 0000000000042.
            asaidas.put(Mdl_Col_asaidas.cobssaidas, "DAV:" + String.format("%013d", numeroDav) + "\n" + notaFiscalInformacoes.getObsNota());
        } else if (preVendaCarregada) {
            asaidas.put(Mdl_Col_asaidas.cobssaidas, "PV:" + String.format("%013d", numeroPreVenda) + "\n" + notaFiscalInformacoes.getObsNota());
        } else if (osCarregada) {
            if (osCargaMultipla == null) {
                asaidas.put(Mdl_Col_asaidas.cobssaidas, "OS N.:" + numeroOS + "\n" + notaFiscalInformacoes.getObsNota());
            } else {
                asaidas.put(Mdl_Col_asaidas.cobssaidas, "OS N.: ");

                osCargaMultipla.forEach((idOS, numOS) -> asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + numOS + ", "));

                // The test checks the order observation but appends the note observation.
                if (!notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                    asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + "\nObs. OS: " + notaFiscalInformacoes.getObsNota());
                }
            }
        } else {
            asaidas.put(Mdl_Col_asaidas.cobssaidas, notaFiscalInformacoes.getObsNota());
        }
        
        asaidas.put(Mdl_Col_asaidas.ctrasaidas, Nota.Get_Dados_Transportadora().Codigo_Transportadora);
        asaidas.put(Mdl_Col_asaidas.ctfresaidas, Grupo_Dados_NF.Tipo_Frete);

        Grupo_Volume = Nota.Get_Dados_Volume();
        if (Grupo_Volume == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados do volume.\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
            return false;
        }
        asaidas.put(Mdl_Col_asaidas.cpliqvolsaidas, Grupo_Volume.Peso_liquido_Volume);
        asaidas.put(Mdl_Col_asaidas.cpbrusaidas, Grupo_Volume.Peso_bruto_Volume);
        asaidas.put(Mdl_Col_asaidas.cvqtdsaidas, Grupo_Volume.Qtde_Volume);
        asaidas.put(Mdl_Col_asaidas.cvespsaidas, Grupo_Volume.Especie_Volume);
        asaidas.put(Mdl_Col_asaidas.cvmarsaidas, Grupo_Volume.Marca_Volume);
        asaidas.put(Mdl_Col_asaidas.cvnumsaidas, Grupo_Volume.Numero_Volume);

        Grupo_Cliente = Nota.Get_Dados_Cliente();
        if (Grupo_Cliente == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados do cliente.\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
            return false;
        }
        asaidas.put(Mdl_Col_asaidas.nome_saidas, Grupo_Cliente.Nome);
        // Any person type other than F or J leaves the CPF, RG and CNPJ columns unset here.
        if (Grupo_Cliente.Tipo_Pessoa.equals("F")) {
            asaidas.put(Mdl_Col_asaidas.cpf_saidas, Grupo_Cliente.CPF);
            asaidas.put(Mdl_Col_asaidas.rg_saidas, Grupo_Cliente.RG);
            asaidas.put(Mdl_Col_asaidas.cnpj_saidas, "");
        } else if (Grupo_Cliente.Tipo_Pessoa.equals("J")) {
            asaidas.put(Mdl_Col_asaidas.cnpj_saidas, Grupo_Cliente.CNPJ);
            asaidas.put(Mdl_Col_asaidas.cpf_saidas, "");
            asaidas.put(Mdl_Col_asaidas.rg_saidas, "");
        }
        
        // Values typed on the consumer CPF/CNPJ screen take precedence over the registered
        // client's document and name.
        if(notaFiscalCpfCnpj.setarValores()) {
            if(notaFiscalCpfCnpj.getTipoPessoa() == ItemComboboxTipoPessoa.FISICA)
                asaidas.put(Mdl_Col_asaidas.cpf_saidas, notaFiscalCpfCnpj.getCpfCnpj());
            else if(notaFiscalCpfCnpj.getTipoPessoa() == ItemComboboxTipoPessoa.JURIDICA)
                asaidas.put(Mdl_Col_asaidas.cnpj_saidas, notaFiscalCpfCnpj.getCpfCnpj());
            
            asaidas.put(Mdl_Col_asaidas.nome_saidas, notaFiscalCpfCnpj.getNome());
        }
        
        asaidas.put(Mdl_Col_asaidas.inscricao_saidas, Grupo_Cliente.IE);
        asaidas.put(Mdl_Col_asaidas.endereco_saidas, Grupo_Cliente.Endereco);
        asaidas.put(Mdl_Col_asaidas.cidade_saidas, Grupo_Cliente.Cidade);
        asaidas.put(Mdl_Col_asaidas.uf_saidas, Grupo_Cliente.UF);
        asaidas.put(Mdl_Col_asaidas.cep_saidas, Grupo_Cliente.CEP);
        asaidas.put(Mdl_Col_asaidas.bairro_saidas, Grupo_Cliente.Bairro);
        asaidas.put(Mdl_Col_asaidas.proximidade_saidas, Grupo_Cliente.Proximidade);
        asaidas.put(Mdl_Col_asaidas.fone_saidas, Grupo_Cliente.Fone);
        asaidas.put(Mdl_Col_asaidas.i_asa_status_nota_cupom, 0);
        asaidas.put(Mdl_Col_asaidas.cvensaidas, Grupo_Dados_NF.Codigo_Vendedor);
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_tab_preco, codigoTabelaPreco);
        asaidas.put(Mdl_Col_asaidas.cfpgsaidas, Grupo_Dados_NF.Codigo_Condicao);
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_tna, Grupo_Dados_NF.Natureza_Operacao);
        asaidas.put(Mdl_Col_asaidas.cmersaidas, Grupo_Totais_Venda.Total_Mercadorias);
        asaidas.put(Mdl_Col_asaidas.csersaidas, Grupo_Totais_Venda.Total_Servicos);
        asaidas.put(Mdl_Col_asaidas.centsaidas, Grupo_Dados_NF.Valor_Entrada);
        asaidas.put(Mdl_Col_asaidas.cacrsaidas, Grupo_Totais_Venda.Total_Acrescimos);
        asaidas.put(Mdl_Col_asaidas.cdessaidas, Grupo_Totais_Venda.Total_Desconto_Item + Grupo_Totais_Venda.Total_Desconto_Venda);
        asaidas.put(Mdl_Col_asaidas.cemisaidas, Grupo_Dados_NF.Data_Emissao);
        asaidas.put(Mdl_Col_asaidas.cdtsaisaidas, Grupo_Dados_NF.Data_Saida);
        asaidas.put(Mdl_Col_asaidas.cnatsaidas, Grupo_Dados_NF.CFOP);
        asaidas.put(Mdl_Col_asaidas.ctotsaidas, Grupo_Totais_Venda.Total_Liquido);
        asaidas.put(Mdl_Col_asaidas.chocsaidas, Grupo_Dados_NF.Hora_Emissao);
        asaidas.put(Mdl_Col_asaidas.cvbrsaidas, Grupo_Totais_Venda.Total_Bruto);
        asaidas.put(Mdl_Col_asaidas.cbipsaidas, Grupo_Totais_Venda.IPI.Valor_BC_IPI);
        asaidas.put(Mdl_Col_asaidas.cipisaidas, Grupo_Totais_Venda.IPI.Valor_IPI);
        asaidas.put(Mdl_Col_asaidas.cbimsaidas, Grupo_Totais_Venda.ISSQN.Valor_BC_ISSQN);
        asaidas.put(Mdl_Col_asaidas.cimpsaidas, Grupo_Totais_Venda.ISSQN.Valor_ISSQN);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_pis, Grupo_Totais_Venda.PIS.Valor_PIS);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_cofins, Grupo_Totais_Venda.COFINS.Valor_COFINS);
        asaidas.put(Mdl_Col_asaidas.cbtrsaidas, Grupo_Totais_Venda.Valor_BC_ICMS);
        asaidas.put(Mdl_Col_asaidas.cicmsaidas, Grupo_Totais_Venda.Valor_ICMS);
        asaidas.put(Mdl_Col_asaidas.cbstsaidas, Grupo_Totais_Venda.Valor_BC_ICMS_ST);
        asaidas.put(Mdl_Col_asaidas.cvstsaidas, Grupo_Totais_Venda.Valor_ICMS_ST);
        asaidas.put(Mdl_Col_asaidas.ctessaidas, "S");
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_csll, Grupo_Totais_Venda.CSLL.Valor_CSLL);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_csll, Grupo_Totais_Venda.CSLL.Aliquota_CSLL);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss, Grupo_Totais_Venda.INSS.Valor_INSS);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_inss, Grupo_Totais_Venda.INSS.Aliquota_INSS);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_ir, Grupo_Totais_Venda.IR.Aliquota_IR);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_ir, Grupo_Totais_Venda.IR.Valor_IR);
        // Net total ignores retained ISSQN unless the model already holds a value for it, since
        // this method never sets that column; for example 100.00 total and 11.00 retained INSS
        // gives 89.00.
        asaidas.put(Mdl_Col_asaidas.n_asa_total_not_retido, asaidas.getDouble(Mdl_Col_asaidas.ctotsaidas) - asaidas.getDouble(Mdl_Col_asaidas.n_asa_valor_calc_ret_issqn) - asaidas.getDouble(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss));
        asaidas.put(Mdl_Col_asaidas.copcsaidas, Globais.getInteger(Glo.OPERADOR));
        asaidas.put(Mdl_Col_asaidas.cuscsaidas, Globais.getString(Glo.USUARIO));
        // Overwrites the Hora_Emissao value set earlier with the current time, so the recorded
        // hour is the moment of saving.
        asaidas.put(Mdl_Col_asaidas.chocsaidas, Utilitarios.getHoraAtual());
        asaidas.put(Mdl_Col_asaidas.cdtcsaidas, DataWrapper.getDataAtualToString());
        
        if (Nota.Get_Tipo_Condicao() == 1) {// VISTA
            asaidas.put(Mdl_Col_asaidas.caviaprsaidas, "V");
            asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 0);
        } else {
            asaidas.put(Mdl_Col_asaidas.caviaprsaidas, "P");
            asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 1);
        }

        // A zero or negative net total forces payment type 2, overriding the cash or term choice
        // just made.
        if (Nota.Get_Total_Liquido() <= 0) {
            asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 2);
        }
        
        asaidas.put(Mdl_Col_asaidas.s_asa_status_pedido, "P");
        asaidas.put(Mdl_Col_asaidas.s_asa_status_nf,"E");
        
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_nfs, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_finalidade_venda, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_finalidade_nfe, 1);
        
        asaidas.put(Mdl_Col_asaidas.cpedsaidas, 0);
        asaidas.put(Mdl_Col_asaidas.c2notsaidas, 0);
        asaidas.put(Mdl_Col_asaidas.c2srisaidas, 0);
        asaidas.put(Mdl_Col_asaidas.cdepsaidas, 0);
        asaidas.put(Mdl_Col_asaidas.fot_saidas, 0);
        asaidas.put(Mdl_Col_asaidas.dep_saidas, 0);
        asaidas.put(Mdl_Col_asaidas.ser_pedido, 0);
        asaidas.put(Mdl_Col_asaidas.ccupsaidas, 0);
        asaidas.put(Mdl_Col_asaidas.copasaidas, 0);
        asaidas.put(Mdl_Col_asaidas.cusasaidas, "");
        asaidas.put(Mdl_Col_asaidas.log_permissoes, "");
        asaidas.put(Mdl_Col_asaidas.ide_futura, 0);
        asaidas.put(Mdl_Col_asaidas.situ_futura, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_receita_ide, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_ccf, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_coo_dav_emitida, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_coo_cupom, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_serie_ecf, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_transacao_liberada, 0);
        asaidas.put(Mdl_Col_asaidas.s_asa_numero_di, "");
        asaidas.put(Mdl_Col_asaidas.i_asa_ccf_dav, 0);
        asaidas.put(Mdl_Col_asaidas.s_asa_chave_nfe_refer, "");
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_pdi, 0);
        asaidas.put(Mdl_Col_asaidas.s_asa_aos_cuidados, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_departamento, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_validade, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_prazo_entrega, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_chave_devolucao, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_beneficio_fiscal, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_cnpj_adquirente, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_uf_adquirente, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_cfop_secundaria, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_local_desembaraco, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_codigo_exportador, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_ident_sist_legado, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_protocolo_nfse, "");
        asaidas.put(Mdl_Col_asaidas.n_asa_despesas_produtos, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_base_ii, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_ii, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_retencao_iss, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_deducao_iss, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_deducao, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_num_nfse_subst, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_cod_nota_cupom, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_cod_asa_orig, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_cod_aen_orig, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_serie_devolucao, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_num_nota_digitada, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_via_ii, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_forma_ii, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_afrmm, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_benefix_canc, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_contigencia, 0);
                
        Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.asaidas);
        daoInsert.setPrimaryKey(Mdl_Col_asaidas.cidesaidas);
        
        int pk;
        try {
            Conexao.conectar();
            Conexao.begin();
            
            // The note number is drawn inside the same transaction as the insert, so a rollback
            // below also discards this call's effects along with the note.
            PreparedStatement statement = Conexao.getConnection().prepareStatement("select inclui_sequencia( "+Grupo_Dados_NF.Codigo_Emissor+") as sequencia;");
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                asaidas.put(Mdl_Col_asaidas.cnotsaidas, resultSet.getInt("sequencia"));
            }
        
            Dao_Insert insertSeqTransacaoFin = new Dao_Insert(Mdl_Tables.seq_transacao_fin);
            insertSeqTransacaoFin.setPrimaryKey(Mdl_Col_seq_transacao_fin.i_seq_ide_fin);
            // One financial transaction id is shared by the note, every ahcontas entry and every
            // credit or voucher write-off created here, tying all of them to this sale.
            int seqTransacaoFin = insertSeqTransacaoFin.insert(new Model(Mdl_Tables.seq_transacao_fin));
            
            asaidas.put(Mdl_Col_asaidas.i_asa_ide_trans_fin, seqTransacaoFin);
            
            pk = daoInsert.insert(asaidas);
        
            if (cargaPedido) {
                if (pedidosCargaMultipla == null) {
                    Dao_Insert insertTnotaPedido = new Dao_Insert(Mdl_Tables.tnota_pedido);
                    insertTnotaPedido.setPrimaryKey(Mdl_Col_tnota_pedido.i_tnp_codigo);
                    Model tnota_pedido = new Model(Mdl_Tables.tnota_pedido);
                    tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_asaidas, pk);
                    tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_pedido, codPedido);
                    insertTnotaPedido.insert(tnota_pedido);
                } else {
                    if (pedidosCargaMultipla.size() > 0) {
                        for (Integer idPedido : pedidosCargaMultipla.keySet()) {
                            Dao_Insert insertTnotaPedido = new Dao_Insert(Mdl_Tables.tnota_pedido);
                            insertTnotaPedido.setPrimaryKey(Mdl_Col_tnota_pedido.i_tnp_codigo);
                            Model tnota_pedido = new Model(Mdl_Tables.tnota_pedido);
                            tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_asaidas, pk);
                            tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_pedido, idPedido);
                            // Only this insert has its own handler; a failure here rolls back and
                            // returns without passing through the general handler below.
                            try {
                                insertTnotaPedido.insert(tnota_pedido);
                            } catch (NoQueryException ex) {
                                Conexao.rollback();
                                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " (3), ", ex);
                                return false;
                            }
                        }
                    }
                }
            }
            
            if (davCarregada) {
                StringBuilder query = new StringBuilder();
                query.append("UPDATE davs SET i_dve_codigo_asa=").append(pk).append(", i_dve_faturada=1 WHERE i_dve_codigo=").append(codDav).append(";");
                
                PreparedStatement update = Conexao.getConnection().prepareStatement(query.toString());
                OmmegaLog.sql(update);
                update.execute();
            }
            
            if (preVendaCarregada) {
                StringBuilder query = new StringBuilder();
                query.append("UPDATE pre_vendas SET i_pvd_codigo_asa=").append(pk).append(", i_pvd_faturada=1 WHERE i_pvd_codigo=").append(codPreVenda).append(";");
                
                PreparedStatement update = Conexao.getConnection().prepareStatement(query.toString());
                OmmegaLog.sql(update);
                update.execute();
            }
            
            if (osCarregada) {
                StringBuilder query = new StringBuilder();
                query.append("UPDATE aordens SET ");
                query.append("ide_asaidas=").append(pk).append(", ");
                query.append("ven_ordem=").append(Grupo_Dados_NF.Codigo_Vendedor).append(", ");
                query.append("data_fat='").append(Grupo_Dados_NF.Data_Emissao).append("', ");
                query.append("hora_fat='").append(Grupo_Dados_NF.Hora_Emissao.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append("', ");
                query.append("ope_fat=").append(Globais.getInteger(Glo.OPERADOR)).append(" ");
                query.append("WHERE cideord");

                if (osCargaMultipla != null) {
                    // The key set's text form is turned into an SQL list; for example [5, 9]
                    // becomes (5, 9).
                    query.append(" IN ").append(String.valueOf(osCargaMultipla.keySet()).replace("[", "(").replace("]", ")")).append(";");
                } else {
                    query.append("=").append(codOS).append(";");
                }
                
                PreparedStatement update = Conexao.getConnection().prepareStatement(query.toString());
                OmmegaLog.sql(update);
                update.execute();
                
                query = new StringBuilder();
                query.append("UPDATE ahcontas SET cidesaivenhist=").append(pk).append(" WHERE i_ahc_ide_oservico");

                if (osCargaMultipla != null) {
                    query.append(" IN ").append(String.valueOf(osCargaMultipla.keySet()).replace("[", "(").replace("]", ")")).append(";");
                } else {
                    query.append("=").append(codOS).append(";");
                }
                
                update = Conexao.getConnection().prepareStatement(query.toString());
                OmmegaLog.sql(update);
                update.execute();
            }
            
            // Vouchers used as payment are written off here and get no ahcontas payment entry in
            // the loop below.
            if (!numerosValeCompra.isEmpty()) {
                for (int numeroValeCompra : numerosValeCompra.values()) {
                    String query = "UPDATE ahcontas SET cidesaivenhist = ?, cod_cli_his = ?, i_ahc_ide_transacao_fin = ?, i_ahc_contr_vale_compra = 2 WHERE idhistorico = ?;";
                    PreparedStatement update = Conexao.getConnection().prepareStatement(query);
                    int i = 1;
                    update.setInt(i++, pk);
                    update.setInt(i++, Grupo_Cliente.Codigo);
                    update.setInt(i++, seqTransacaoFin);
                    update.setInt(i++, numeroValeCompra);

                    OmmegaLog.sql(update);
                    update.execute();
                }
            }
            
            // Returning here leaves the transaction neither committed nor rolled back by this
            // method.
            if (!gravaItens(pk)) {
                return false;
            }

            Dao_Update updateAsaidas = new Dao_Update(Mdl_Tables.asaidas);        
            updateAsaidas.addWhere(null, Mdl_Col_asaidas.cidesaidas, Tipo_Operacao.IGUAL, pk);

            // Highlighted ICMS is derived from the accumulated base and the Simples rate, rounded
            // to two places; for example a base of 150.00 at 4.5 gives 6.75.
            icmsDestaque = Utilitarios.round(baseIcmsDestaque * Globais.getDouble(Glo.n_tem_aliquota_simples) / 100, 2);

            updateAsaidas.update(new Mdl_Col[]{
                Mdl_Col_asaidas.ccussaidas,
                Mdl_Col_asaidas.n_asa_total_nacional,
                Mdl_Col_asaidas.n_asa_total_importado_direto,
                Mdl_Col_asaidas.n_asa_total_importado,
                Mdl_Col_asaidas.cbissaidas,
                Mdl_Col_asaidas.n_asa_base_icms_destaque,
                Mdl_Col_asaidas.n_asa_icms_destaque,
                Mdl_Col_asaidas.n_asa_base_st_destaque,
                Mdl_Col_asaidas.n_asa_st_destaque
            }, new Object[]{
                custoNota,
                totalNacional,
                totalImportadoDireto,
                totalImportado,
                baseIsenta,
                baseIcmsDestaque,
                icmsDestaque,
                baseStDestaque,
                stDestaque
            });

            // Operation type 5 writes no financial entries, change entry or duplicates.
            if (Grupo_Operacao.Tipo != 5) {
                for (Grupo_Pagamentos grupo_pagamentos : Nota.Get_Pagamento_Queue()) {
                    if (grupo_pagamentos.Parcelas.Get_Parcelas_Queue().size() > 0) {
                        // Payments flagged as an OS down payment create no new ahcontas entries.
                        if (grupo_pagamentos.Sinal_OS != 1) {
                            for (Grupo_Parcelas Grupo_Parcelas1 : (List<Grupo_Parcelas>) (List) grupo_pagamentos.Parcelas.Get_Parcelas_Queue()) {

                                // The category comes from the favoured-party record whose code is
                                // the payment form.
                                int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, grupo_pagamentos.Codigo_Forma).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                                Model ahcontas = setValoresRegistroAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, Grupo_Parcelas1.Valor, grupo_pagamentos.Codigo_Forma);
                                ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, Grupo_Parcelas1.Documento);
                                ahcontas.put(Mdl_Col_ahcontas.cdataprehistorico, Grupo_Parcelas1.Vencimento);

                                if (Grupo_Parcelas1.Entidade <= 0) {
                                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, "");
                                } else {
                                    // Bank codes are padded to three digits; for example 1 becomes
                                    // 001.
                                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, String.format("%03d", Grupo_Parcelas1.Entidade));
                                }
                                ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, Grupo_Parcelas1.Conta);
                                ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia, Grupo_Parcelas1.Agencia);
                                ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, ahcontas.get(Mdl_Col_ahcontas.cobservacaohistorico) + " - " + Grupo_Parcelas1.Observacao);

                                Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                                daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                daoInsertAhcontas.insert(ahcontas);
                            }
                        }
                    } else {
                        // A payment with no installments but a credit id consumes an existing
                        // client credit instead of creating a new entry.
                        if (grupo_pagamentos.ID_Credito > 0) {
                            Dao_Select selectCredito = new Dao_Select(Mdl_Tables.ahcontas);
                            selectCredito.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, grupo_pagamentos.ID_Credito);

                            List<Model> listaSelectCredito = selectCredito.select();

                            if (listaSelectCredito.size() > 0) {
                                Model creditoSelecionado = listaSelectCredito.get(0);

                                Dao_Update updateCredito = new Dao_Update(Mdl_Tables.ahcontas);
                                updateCredito.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, grupo_pagamentos.ID_Credito);
                                // Exact double comparison: full use of the credit marks it as
                                // written off; any difference splits it.
                                if (grupo_pagamentos.Valor == listaSelectCredito.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico)) {
                                    updateCredito.update(new Mdl_Col[]{
                                        Mdl_Col_ahcontas.cidesaivenhist,
                                        Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                                        Mdl_Col_ahcontas.i_ahc_controle_credito
                                    }, new Object[]{
                                        pk,
                                        seqTransacaoFin,
                                        2 // Atualiza baixa de credito do cliente
                                    });
                                } else {
                                    // Partial use: the original row keeps the amount used and is
                                    // written off, and a copy with the remaining balance is
                                    // inserted as an open credit; for example 100.00 credit and
                                    // 30.00 paid leaves 30.00 written off and a new 70.00 credit.
                                    double valorCreditoNovo = listaSelectCredito.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico) - grupo_pagamentos.Valor;

                                    updateCredito.update(new Mdl_Col[]{
                                        Mdl_Col_ahcontas.cidesaivenhist,
                                        Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                                        Mdl_Col_ahcontas.cvalorcreditohistorico,
                                        Mdl_Col_ahcontas.i_ahc_controle_credito
                                    }, new Object[]{
                                        pk,
                                        seqTransacaoFin,
                                        grupo_pagamentos.Valor,
                                        2 // Atualiza baixa de credito do cliente
                                    });
                                    creditoSelecionado.put(Mdl_Col_ahcontas.cvalorcreditohistorico, valorCreditoNovo);
                                    creditoSelecionado.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 1);
                                    // The remaining credit is not tied to any note.
                                    creditoSelecionado.put(Mdl_Col_ahcontas.cidesaivenhist, 0);

                                    Dao_Insert insertCredito = new Dao_Insert(Mdl_Tables.ahcontas);
                                    insertCredito.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                    insertCredito.insert(creditoSelecionado);
                                }
                            } else {
                                // Thrown inside the transaction so the general handler rolls back
                                // the whole note.
                                throw new NoQueryException("Erro ao selecionar credito cliente, nenhum registro encontrado.");
                            }
                        } else {
                            if (grupo_pagamentos.Sinal_OS != 1) {
                                if (!grupo_pagamentos.valeCompra) {
                                    int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, grupo_pagamentos.Codigo_Forma).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                                    Model ahcontas = setValoresRegistroAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, grupo_pagamentos.Valor, grupo_pagamentos.Codigo_Forma);
                                    // An NSU marks a card payment made through TEF; its
                                    // transaction data is added to the entry.
                                    if (!grupo_pagamentos.nsu_tef.isEmpty()) {
                                        setAhcontasTEF(ahcontas, grupo_pagamentos);
                                    }

                                    Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                                    daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                    daoInsertAhcontas.insert(ahcontas);
                                }
                            }
                        }
                    }
                }

                if (Nota.Get_Valor_Troco() > 0) {
                    // Lançar descrição do troco

                    int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, Globais.getInteger(Glo.i_par_favorecido_troco)).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                    // The change entry is created with zero value and then receives the change
                    // amount as a debit.
                    Model ahcontasTroco = setValoresRegistroAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, 0, Globais.getInteger(Glo.i_par_favorecido_troco));
                    ahcontasTroco.put(Mdl_Col_ahcontas.cdescricaohistorico, "Troco N.F: " + asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
                    ahcontasTroco.put(Mdl_Col_ahcontas.cvalordebitohistorico, Nota.Get_Valor_Troco());

                    Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                    daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                    daoInsertAhcontas.insert(ahcontasTroco);
                }

                // One duplicate is created per installment of the note, with the note's number and
                // series.
                for (Grupo_Parcelas Grupo_Parcelas1 : (List<Grupo_Parcelas>) (List) Nota.Get_Parcelas_Queue()) {

                    Model duplicata = new Model(Mdl_Tables.asduplicatas);
                    duplicata.put(Mdl_Col_asduplicatas.cisadupli, pk);
                    duplicata.put(Mdl_Col_asduplicatas.ctipdupli, "S");
                    duplicata.put(Mdl_Col_asduplicatas.cnotdupli, asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
                    duplicata.put(Mdl_Col_asduplicatas.cserdupli, asaidas.getInteger(Mdl_Col_asaidas.csrisaidas));
                    duplicata.put(Mdl_Col_asduplicatas.cvprdupli, Grupo_Parcelas1.Valor);
                    duplicata.put(Mdl_Col_asduplicatas.cvendupli, Grupo_Parcelas1.Vencimento);
                    duplicata.put(Mdl_Col_asduplicatas.cnprdupli, Grupo_Parcelas1.Numero);
                    duplicata.put(Mdl_Col_asduplicatas.cclidupli, asaidas.getInteger(Mdl_Col_asaidas.cclisaidas));
                    duplicata.put(Mdl_Col_asduplicatas.corgdupli, "F");
                    duplicata.put(Mdl_Col_asduplicatas.cempdupli, Globais.getInteger(Glo.COD_EMPR));
                    duplicata.put(Mdl_Col_asduplicatas.copcdupli, Globais.getInteger(Glo.OPERADOR));
                    duplicata.put(Mdl_Col_asduplicatas.cuscdupli, Globais.getString(Glo.USUARIO));
                    duplicata.put(Mdl_Col_asduplicatas.chocdupli, Utilitarios.getHoraAtual());
                    duplicata.put(Mdl_Col_asduplicatas.cdtcdupli, DataWrapper.getDataAtualToString());
                    duplicata.put(Mdl_Col_asduplicatas.cmsgdupli, mensagemPadraoBoleto);
                    duplicata.put(Mdl_Col_asduplicatas.ctpgdupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.cspcdupli, 0);
                    duplicata.put(Mdl_Col_asduplicatas.ctpatldupli, 0);
                    duplicata.put(Mdl_Col_asduplicatas.ctpincdupli, 0);
                    duplicata.put(Mdl_Col_asduplicatas.cfladupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.cboldupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.copadupli, 0);
                    duplicata.put(Mdl_Col_asduplicatas.cusadupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.log_permissoes, "");
                    duplicata.put(Mdl_Col_asduplicatas.obs_dupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_ide_trans_fin, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_rem_env_eletronica, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_rem_rec_eletronica, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_numero_spc, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_tipo_spc, 0);
                    duplicata.put(Mdl_Col_asduplicatas.s_asd_boleto_fatura, "");
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_codigo_emp_baixa, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_seq_recibo, 0);
                    duplicata.put(Mdl_Col_asduplicatas.s_asd_linha_digitavel_boleto, "");
                    duplicata.put(Mdl_Col_asduplicatas.s_asd_codigo_barras_boleto, "");

                    Dao_Insert daoInsertDuplicatas = new Dao_Insert(Mdl_Tables.asduplicatas);
                    daoInsertDuplicatas.setPrimaryKey(Mdl_Col_asduplicatas.cidedupli);
                    daoInsertDuplicatas.insert(duplicata);
                }
            }
            Conexao.commit();
        } catch (Exception ex) {
            // Rollback and the message run in their own try so a rollback failure is still shown.
            try {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            } catch (Exception ex1) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex1);
            }
            
            return false;
        }
        
        boolean temTef = false;
        // Any payment with an NSU means TEF transactions are pending and must be confirmed or
        // cancelled.
        for(Grupo_Pagamentos grupo_Pagamentos : Nota.Get_Pagamento_Queue()) {
            if(!grupo_Pagamentos.nsu_tef.isEmpty()) {
                temTef = true;
            }
        }
        
        //DEVOLVE TEF NA FALHA
        if(pk > 0 && imprime(pk)) {
            // The extra records are written only in this application mode; a failure is shown but
            // does not undo the saved note.
            if(Aplicacao.getAplicacao() == Aplicacao.TROLL_PAF_NFCE) {
                asaidas.put(Mdl_Col_asaidas.cidesaidas, pk);
                
                try {
                    gravar_A2_J1_J2(asaidas);
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }
            }
            
            if(temTef) {
                // The TEF receipt is printed only when the confirmation flow succeeds.
                if(gerenciador.fluxoCNF(StatusTransacao.CONFIRMADO)) {
                    imprimirTEF(StatusTransacao.CONFIRMADO);
                }
                
                if(gerenciador.temCancelamento()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Há transações canceladas.");
                    gerenciador.cancelarCancelados();
                    imprimirTEF(StatusTransacao.CANCELADO);
                }
                
                // Called after confirming or cancelling so the manager starts the next sale clean.
                gerenciador.reiniciarBanco();
                
                if(!gerenciador.getErros().isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
                }
            }
            
            atualizarLabelContingencia();
            
            return true;
        } else {
            OmmegaLog.debug("temTef", temTef);
            if(temTef) {
                // Pending card transactions are cancelled because the note was not saved or not
                // printed.
                boolean retorno = gerenciador.cancelarTransacoes();
                OmmegaLog.debug("cancelarTransacoes", retorno);
                if(retorno) {
                    retorno = gerenciador.reiniciarBanco();
                    OmmegaLog.debug("reiniciarBanco", retorno);
                    if(retorno && !gerenciador.getMensagem().isEmpty()) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
                    }
                }
                
                if(!gerenciador.getErros().isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
                }
            }
        }
        
        atualizarLabelContingencia();
        
        return false;
    }
    
    /**
     * Prints the receipts for transactions in the given status, using the configured customer and
     * merchant vias, with three blank lines between vias.
     */
    private void imprimirTEF(StatusTransacao status) {
        Map<String, Object> parametros = new HashMap<>();
        
        String impressao = "";
        for(String via : gerenciador.imprimir(status, ViaImpressao.get(Config.getInt(TipoConfig.VIA_CLIENTE)), ViaImpressao.get(Config.getInt(TipoConfig.VIA_ESTABELECIMENTO)))) {
            impressao += via + "\n\n\n";
        }
        
        parametros.put("texto", impressao);
        
        try {
            // With preview the receipt is shown as PDF; otherwise it goes straight to the issuer's
            // default printer.
            if (Grupo_Emissor.Com_Preview) {
                FuncaoRelatorio.visualizarPDF(getStage(), "TEF", parametros);
            } else {
                new FuncaoRelatorio("TEF", parametros, getStage()).imprime(Grupo_Emissor.Impressora_Padrao);
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // Printed receipts are cleared even when printing failed, so they are not printed again on
        // a later call.
        gerenciador.limparImpressoes();
    }

    private boolean gravaItens(int pkAsaidas) throws Exception {
        // inclui todos os produtos na nota e atualiza o valor de custo da nota
        for (Grupo_Item Grupo_Item_aux : Nota.Get_Itens_Queue()) {
            if (Grupo_Item_aux.Cancelado == false) {
                Model ahistorico = new Model(Mdl_Tables.ahistorico);
                ahistorico.put(Mdl_Col_ahistorico.cisahistorico, pkAsaidas);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_seq_ordem_item, Grupo_Item_aux.Numero);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_indicacao_movimento, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_apuracao_ipi, 0);

                // Only when loading from an order is the link to the original history row kept; a
                // direct sale stores 0.
                if (cargaPedido) {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_entregue, Grupo_Item_aux.ID_Historico);
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_entregue, 0);
                }

                ahistorico.put(Mdl_Col_ahistorico.cprohistorico, Grupo_Item_aux.ID_Produto);
                ahistorico.put(Mdl_Col_ahistorico.cemihistorico, Grupo_Dados_NF.Data_Emissao);
                ahistorico.put(Mdl_Col_ahistorico.cvbrhistorico, Grupo_Item_aux.Unitario); 

                // valor unitário líquido do item, com descontos e acréscimos rateados pela quantidade
                ahistorico.put(Mdl_Col_ahistorico.cvlqhistorico, Formatacao.VALOR.formata(4,(((((Grupo_Item_aux.Unitario - (Grupo_Item_aux.Desconto + Grupo_Item_aux.Desconto_venda)/Grupo_Item_aux.Quantidade) + (Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Acrescimo_venda + Grupo_Item_aux.Seguro_Venda + Grupo_Item_aux.Desp_Acessorias_Venda)/Grupo_Item_aux.Quantidade))))));
                ahistorico.put(Mdl_Col_ahistorico.cvishistorico, Grupo_Item_aux.ISSQN.Valor_ISSQN);
                ahistorico.put(Mdl_Col_ahistorico.cvtothistorico, Grupo_Item_aux.Total_Bruto);
                ahistorico.put(Mdl_Col_ahistorico.cdeshistorico, Grupo_Item_aux.Descricao);

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_tot_item, Formatacao.VALOR.formata(4, (Grupo_Item_aux.Subtotal_Item / Grupo_Item_aux.Quantidade)));

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_tot_nota, Grupo_Item_aux.Total_Liquido_venda);
                
                ahistorico.put(Mdl_Col_ahistorico.ccfohistorico, Grupo_Item_aux.CFOP);
                ahistorico.put(Mdl_Col_ahistorico.csaihisotorico, Grupo_Item_aux.Quantidade);
                ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "S");
                ahistorico.put(Mdl_Col_ahistorico.cclihistorico, Grupo_Dados_NF.Codigo_Cliente);
                ahistorico.put(Mdl_Col_ahistorico.cipihistorico, Grupo_Item_aux.IPI.Aliquota_IPI);
                ahistorico.put(Mdl_Col_ahistorico.cisshistorico, Grupo_Item_aux.ISSQN.Aliquota_ISSQN);

                Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
                ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, Grupo_Item_aux.ID_Produto);
                Model produto;
                try {
                    // get(0) assumes the product exists; an empty result throws
                    // IndexOutOfBoundsException, which is not caught by this NoQueryException
                    // handler and propagates out of the method.
                    produto = ds.select(Mdl_Col_aprodutos.cdepproduto,
                            Mdl_Col_aprodutos.cpcuproduto,
                            Mdl_Col_aprodutos.cpcoproduto,
                            Mdl_Col_aprodutos.preco_minimo,
                            Mdl_Col_aprodutos.n_apr_custo_medio,
                            Mdl_Col_aprodutos.preco_padrao,
                            Mdl_Col_aprodutos.s_apr_operacao,
                            Mdl_Col_aprodutos.ctriproduto).get(0);
                } catch (NoQueryException ex) {
                    Conexao.rollback();
                    // On any lookup failure the whole transaction is rolled back and false
                    // returned, so rows already inserted for earlier items in this loop are
                    // discarded too; callers must treat false as "nothing was saved".
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return false;
                }

                ahistorico.put(Mdl_Col_ahistorico.dep_historico, produto.getInteger(Mdl_Col_aprodutos.cdepproduto));
                // The note cost is accumulated from the product's current cost times quantity. It
                // is a field, so it keeps growing across calls unless it is reset elsewhere.
                custoNota += produto.getDouble(Mdl_Col_aprodutos.cpcuproduto) * Grupo_Item_aux.Quantidade;
                ahistorico.put(Mdl_Col_ahistorico.cvcuhistorico, produto.getDouble(Mdl_Col_aprodutos.cpcuproduto));
                ahistorico.put(Mdl_Col_ahistorico.cvcohistorico, produto.getDouble(Mdl_Col_aprodutos.cpcoproduto));
                ahistorico.put(Mdl_Col_ahistorico.prec_mim_produto, produto.getDouble(Mdl_Col_aprodutos.preco_minimo));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_custo_medio, produto.getDouble(Mdl_Col_aprodutos.n_apr_custo_medio));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_preco_padrao, produto.getDouble(Mdl_Col_aprodutos.preco_padrao));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_custo_venda, produto.getDouble(Mdl_Col_aprodutos.cpcuproduto));

                // Item types are shifted down by one for this column. Type 0 (Outros) and any
                // other value leave the column unset.
                switch (Grupo_Item_aux.Tipo_Produto) { // 0-Outros; 1-Mercadoria; 2-Materia Prima; 3-Servicos
                    case 1:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 0); // 0 - Mercadoria
                        break;
                    case 2:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 1); //1 - Matéria Prima
                        break;
                    case 3:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 2); //2 - Serviço
                        break;
                }

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_mva_xml, Grupo_Item_aux.MVA.Percentual_MVA_NCM);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_acrescimo_item, (Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Juros_Venda));
                ahistorico.put(Mdl_Col_ahistorico.cvfihistorico, (Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Juros_Venda));
                // Percentages are taken over the gross line value, which is rebuilt as subtotal
                // minus surcharge plus discount. Example: subtotal 95, surcharge 5, discount 10
                // gives a gross of 100, so the surcharge is 5% and the discount is 10%. A gross of
                // zero gives NaN or Infinity.
                ahistorico.put(Mdl_Col_ahistorico.cpfihistorico, Formatacao.VALOR.formata(2, Grupo_Item_aux.Acrescimo / (Grupo_Item_aux.Subtotal_Item - Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Desconto) * 100));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desc_item, Grupo_Item_aux.Desconto);
                ahistorico.put(Mdl_Col_ahistorico.cvdeshistorico, Grupo_Item_aux.Desconto + Grupo_Item_aux.Desconto_venda);
                ahistorico.put(Mdl_Col_ahistorico.cpdehistorico, Formatacao.VALOR.formata(2, Grupo_Item_aux.Desconto / (Grupo_Item_aux.Subtotal_Item - Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Desconto) * 100));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desconto_nota, Grupo_Item_aux.Desconto_venda); 
                // The note-level discount percentage uses the sale's net total with that discount
                // added back and the sale surcharge removed, giving the share of the pre-discount
                // total.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desc_nota, Formatacao.VALOR.formata(2, (Grupo_Item_aux.Desconto_venda / (Grupo_Totais_Venda.Total_Liquido + Grupo_Item_aux.Desconto_venda - Grupo_Item_aux.Acrescimo_venda) * 100)));
                // The item discount percentage here is based on unit price times quantity, unlike
                // the gross used for the other item percentages above.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desconto_item, Formatacao.VALOR.formata(2, (Grupo_Item_aux.Desconto / (Grupo_Item_aux.Unitario * Grupo_Item_aux.Quantidade) * 100)));
                ahistorico.put(Mdl_Col_ahistorico.cpfrhistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cpachistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cvachistorico, Grupo_Item_aux.Desp_Acessorias_Venda);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_seguro_item, Grupo_Item_aux.Seguro_Venda);
                ahistorico.put(Mdl_Col_ahistorico.cvfrehistorico, Grupo_Item_aux.Frete_Venda);
                ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, baixaEstoqueOperacao);
                ahistorico.put(Mdl_Col_ahistorico.cdtcahistorico, Grupo_Dados_NF.Data_Emissao);
                ahistorico.put(Mdl_Col_ahistorico.chocahistorico, Grupo_Dados_NF.Hora_Emissao.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                ahistorico.put(Mdl_Col_ahistorico.copcadhistorico, Globais.getInteger(Glo.OPERADOR));
                ahistorico.put(Mdl_Col_ahistorico.cuscadhistorico, Globais.getString(Glo.USUARIO));
                ahistorico.put(Mdl_Col_ahistorico.cemphistorico, Globais.getInteger(Glo.COD_EMPR));
                ahistorico.put(Mdl_Col_ahistorico.cvarealhistorico, Grupo_Item_aux.Unitario);
                // The salesperson comes from the note header in ERP mode and from each item in SAT
                // mode. Any other mode leaves the column unset.
                if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 0) { // Sistema é utilizado como ERP
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ven, Grupo_Dados_NF.Codigo_Vendedor);
                } else if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 1) { // Sistema é utilizado modo SAT
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ven, Grupo_Item_aux.ID_Vendedor);
                }
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_pis, Grupo_Item_aux.PIS.Valor_BC_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_pis, Grupo_Item_aux.PIS.Aliquota_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_pis, Grupo_Item_aux.PIS.Valor_PIS);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_pis, Grupo_Item_aux.PIS.CST_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_cofins, Grupo_Item_aux.COFINS.Valor_BC_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_cofins, Grupo_Item_aux.COFINS.Aliquota_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_cofins, Grupo_Item_aux.COFINS.Valor_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_cofins, Grupo_Item_aux.COFINS.CST_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ipi, Grupo_Item_aux.IPI.Valor_BC_IPI);
                ahistorico.put(Mdl_Col_ahistorico.cviphistorico, Grupo_Item_aux.IPI.Valor_IPI);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_ipi, Grupo_Item_aux.IPI.CST_IPI);

                // For a Simples Nacional company the ICMS values come from the Simples group, and
                // ICMS rates depend on whether the customer's state matches the company's state.
                if (Grupo_Empresa.Tipo == 1) { //Simples Nacional
                    if (Grupo_Cliente.UF.equalsIgnoreCase(Grupo_Empresa.UF)) {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, Grupo_Item_aux.ICMS_SIMPLES.Aliquota_ICMS);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, Grupo_Item_aux.ICMS_SIMPLES.Aliquota_ICMS_ST);
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, Grupo_Item_aux.ICMS_SIMPLES.Aliquota_ICMS_Fora);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, Grupo_Item_aux.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora);
                    }

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms, Grupo_Item_aux.ICMS_SIMPLES.Valor_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_substituicao, Grupo_Item_aux.ICMS_SIMPLES.Valor_BC_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.cvichistorico, Grupo_Item_aux.ICMS_SIMPLES.Valor_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_icms_substituicao, Grupo_Item_aux.ICMS_SIMPLES.Valor_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_reducao, Grupo_Item_aux.ICMS_SIMPLES.Percentual_red_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_csosn, Grupo_Item_aux.ICMS_SIMPLES.CSOSN);

                    // These origin totals use the item's gross total. Only the national total is
                    // rounded to 4 decimals on each addition.
                    switch (Grupo_Item_aux.ICMS_SIMPLES.Origem) {
                        case 0:
                            totalNacional += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            totalNacional = Utilitarios.round(totalNacional, 4);
                            break;
                        case 1:
                            totalImportadoDireto += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            break;
                        case 2:
                            totalImportado += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            break;
                    }
                    // Busca tributacao do produto para decidir baseIsenta e baseIcmsDestaque

                    Dao_Select selectTributacao = new Dao_Select(Mdl_Tables.ttributacao);
                    selectTributacao.addWhere(null, Mdl_Col_ttributacao.ccodtributacao, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.ctriproduto));
                    List<Model> listaSelectTributacao;
                    try {
                        listaSelectTributacao = selectTributacao.select(Mdl_Col_ttributacao.csittributacao);
                        if (listaSelectTributacao.size() <= 0) {
                            Conexao.rollback();
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                                    "Erro ao buscar tributação do produto na tabela ttributacao.\nNenhuma tributação encontrada;");
                            return false;
                        }
                    } catch (NoQueryException ex) {
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        return false;
                    }
                    // Adiciona total isento
                    Model tributacao = listaSelectTributacao.get(0);
                    // substring(1, 3) takes the second and third characters of the tax situation
                    // code, so the code must have at least three characters or this throws
                    // StringIndexOutOfBoundsException; a three-character code like "x40" yields
                    // "40".
                    if (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("40")) {
                        baseIsenta += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                    }
                    // When an item has a taxed CST (00, 10 or 20) but a zero ICMS base, its gross
                    // total plus the IPI base is counted as highlighted base instead. Otherwise,
                    // when ICMS is not deferred for the customer and the CST is in the listed set,
                    // either the gross value or the ICMS base is counted, depending on whether the
                    // rate is zero.
                    if (ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms) == 0
                            && (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("00")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("10")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("20"))) {

                        baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico) + Grupo_Item_aux.IPI.Valor_BC_IPI;
                    } else if (Grupo_Cliente.Icms_diferido == 0 && (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("00")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("10")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("41")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("70")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("90"))) {

                        if (ahistorico.getDouble(Mdl_Col_ahistorico.cicmhistorico) == 0) {
                            baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                        } else {
                            baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms);
                        }
                    }

                    // CSOSN 500 or CST 20 or 60 adds the item's net value to the ST highlight
                    // base; CSOSN must not be null here.
                    if (Grupo_Item_aux.ICMS_SIMPLES.CSOSN.equals("500")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("20")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("60")) {

                        // Uses the stored net unit price times the quantity already placed in the
                        // record, so this must stay after those two fields are filled. Example:
                        // 9.5 × 5 = 47.5 is added to the ST base.
                        baseStDestaque += (ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico) * ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque = Utilitarios.round(baseStDestaque, 4);
                    }
                } else {
                    if (Grupo_Cliente.UF.equalsIgnoreCase(Grupo_Empresa.UF)) {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, Grupo_Item_aux.ICMS.Aliquota_ICMS);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, Grupo_Item_aux.ICMS.Aliquota_ICMS_ST);
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, Grupo_Item_aux.ICMS.Aliquota_ICMS_Fora);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, Grupo_Item_aux.ICMS.Aliquota_ICMS_ST_Fora);
                    }
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms, Grupo_Item_aux.ICMS.Valor_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_substituicao, Grupo_Item_aux.ICMS.Valor_BC_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.cvichistorico, Grupo_Item_aux.ICMS.Valor_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_icms_substituicao, Grupo_Item_aux.ICMS.Valor_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_reducao, Grupo_Item_aux.ICMS.Percentual_red_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.s_ahi_sit_tributaria, Grupo_Item_aux.ICMS.Origem + "." + Grupo_Item_aux.ICMS.CST_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_diferimento, Grupo_Item_aux.ICMS.Percentual_ICMS_deferimento);
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_valor_imposto_diferido, Grupo_Item_aux.ICMS.Valor_ICMS_Deferido);

                    // The first character of "origin.CST", built just above, selects the origin
                    // bucket; the code assumes origin is a single digit. A non-numeric first
                    // character makes parseInt throw, and origins other than 0, 1 and 2 are not
                    // added to any total.
                    switch (Integer.parseInt(ahistorico.get(Mdl_Col_ahistorico.s_ahi_sit_tributaria).substring(0, 1))) {
                        case 0:
                            totalNacional += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            totalNacional = Utilitarios.round(totalNacional, 4);
                            break;
                        case 1:
                            totalImportadoDireto += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            break;
                        case 2:
                            totalImportado += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            break;
                    }

                    // Outside Simples, the exempt base comes straight from the item's ICMS group
                    // instead of being derived from the tax table's code.
                    baseIsenta += Grupo_Item_aux.ICMS.Valor_BC_Isenta;

                    if (ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms) == 0
                            && (Grupo_Item_aux.ICMS.CST_ICMS.equals("00")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("10")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("20"))) {

                        baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico) + Grupo_Item_aux.IPI.Valor_BC_IPI;
                    } else if (Grupo_Cliente.Icms_diferido == 0 && (Grupo_Item_aux.ICMS.CST_ICMS.equals("00")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("10")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("41")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("70")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("90"))) {

                        if (ahistorico.getDouble(Mdl_Col_ahistorico.cicmhistorico) == 0) {
                            baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                        } else {
                            baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms);
                        }
                    }

                    if (Grupo_Item_aux.ICMS.CST_ICMS.equals("20")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("60")) {

                        baseStDestaque += (ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico)) * (ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque = Utilitarios.round(baseStDestaque, 4);
                    }
                }

                // For operation type 7 the running ICMS base is replaced, not added to, by the
                // sale totals. Because this runs on every item, the value left after the loop is
                // the total base, and whatever the branches above accumulated is discarded.
                if (Grupo_Operacao.Tipo == 7) {
                    if (Grupo_Empresa.Tipo == 2) {
                        baseIcmsDestaque = Grupo_Totais_Venda.ICMS.Valor_BC_ICMS;
                    } else if (Grupo_Empresa.Tipo == 1) {
                        baseIcmsDestaque = Grupo_Totais_Venda.ICMS_SIMPLES.Valor_BC_ICMS;
                    }
                }

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_operacao, produto.get(Mdl_Col_aprodutos.s_apr_operacao));

                // When approximate-tax calculation is turned off for the operation, a zero is
                // stored so that no per-item tax estimate is recorded.
                if (calculaImpAproxOperacao) {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_tot_impostos, Grupo_Item_aux.Total_Aprox_Impostos);
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_tot_impostos, 0);
                }
                // These columns are filled with neutral defaults, presumably so the insert
                // supplies a value for every column.
                ahistorico.put(Mdl_Col_ahistorico.cipehistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.copatuhistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cusatuhistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.fot_historico, 0);
                ahistorico.put(Mdl_Col_ahistorico.fot_historico, 0);
                ahistorico.put(Mdl_Col_ahistorico.valor_foto, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.perc_cus_ope, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.val_cus_ope, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.perc_imp_venda, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.val_imp_venda, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_cultura_aplicar, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cfop_contabil, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_clas_fical, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_obs_item, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_cod_produto_cli_acl, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_tcb, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_complemento_impresso, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_garantia_prod, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_numero_adicao, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_num_seq_item_adicao, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_fabri_estrangeiro, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_totalizador_parcial, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_sit_tributaria_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_pis_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_cofins_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_codigo_lei116, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_chave_fci, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_codigo_ser_mun, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_pedido_compra_nfe, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cest, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_seguro, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ii, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ii, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_ii, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliq_icms_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_icms_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_st_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_st_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_cofins_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_pis_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_pis_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_cofins_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_cna, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_desp_aduaneiras, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_frem, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_fpro, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_qtde_devolvido, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_red_icms_st, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_vlr_red_base_icms_st, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_cod_devolucao, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_uso_cosumo, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_item_ped_compra_nfe, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_ipi_devol, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ipi_devol, 0);

                Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.ahistorico);
                // The key column is named so the insert can handle the row's primary key; all
                // other columns come from the model built above.
                daoInsert.setPrimaryKey(Mdl_Col_ahistorico.cidehistorico);
                try {
                    daoInsert.insert(ahistorico);
                } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This must run after setValoresRegistroAhcontas, because that method blanks the bank account
     * and document fields that this one fills with the card brand and authorization code.
     */
    private void setAhcontasTEF(Model ahcontas, Grupo_Pagamentos pagamento) {
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, pagamento.bandeira_tef);
        ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, pagamento.autorizacao_tef);
    }

    /**
     * This builds an unsaved credit entry (tipo 1, receipt) for one payment of the sale, tied back
     * to the asaidas row through pkAsaidas and to the financial transaction through
     * seqTransacaoFin.
     */
    private Model setValoresRegistroAhcontas(Model asaidas, int pkAsaidas, int seqTransacaoFin, int codCategoriaFavorecido, double valor, int codigoForma) {
        Model ahcontas = new Model(Mdl_Tables.ahcontas);
        ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos, 1);
        ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico, "Venda N.F: "+asaidas.get(Mdl_Col_asaidas.cnotsaidas)+" - Emissor: "+asaidas.get(Mdl_Col_asaidas.csrisaidas));
        ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, asaidas.get(Mdl_Col_asaidas.cclisaidas)+" - "+asaidas.get(Mdl_Col_asaidas.nome_saidas));
        ahcontas.put(Mdl_Col_ahcontas.cod_cli_his, asaidas.get(Mdl_Col_asaidas.cclisaidas)); //Codigo cliente
        ahcontas.put(Mdl_Col_ahcontas.cvalorcreditohistorico, valor);
        ahcontas.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.i_par_cta_dest_fpgto));
        ahcontas.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, codCategoriaFavorecido); // Codigo categoria Forma pagamento
        ahcontas.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, codigoForma); // Codigo Forma pagamento
        ahcontas.put(Mdl_Col_ahcontas.cdatahistorico, this.Grupo_Dados_NF.Data_Emissao); // Data emissao
        ahcontas.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        ahcontas.put(Mdl_Col_ahcontas.cidesaivenhist, pkAsaidas); // Numero interno nota na tabela asaidas
        ahcontas.put(Mdl_Col_ahcontas.corigemcadastro, "F"); // Faturamento
        ahcontas.put(Mdl_Col_ahcontas.ctipolanc, 1); // Tipo do lancamento 1 - Recebimento(Credito) 2 - Pagamento(Debito).
        ahcontas.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
        ahcontas.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, seqTransacaoFin);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 2);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_codigo_ven, this.Grupo_Dados_NF.Codigo_Vendedor);

        ahcontas.put(Mdl_Col_ahcontas.cconferidohistorico, ""); // 0 - Nao conferido, 1 - Conferido(Baixado).
        ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
        ahcontas.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico, 0);
        ahcontas.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        ahcontas.put(Mdl_Col_ahcontas.cidedupvenhist, 0); // Numero interno dav tabela duplicatas
        ahcontas.put(Mdl_Col_ahcontas.cideduphist, 0); // Numero interno dup tabela boletos
        ahcontas.put(Mdl_Col_ahcontas.copathis, 0);
        ahcontas.put(Mdl_Col_ahcontas.cusathis, "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_dividido, 0);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_transferido, 0);
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, 0);
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca, 0);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 0);

        return ahcontas;
    }

    /**
     * Only the requested column is loaded. A missing favored party is an error rather than a null
     * result, so callers always get a row.
     */
    private Model getValorTabelaAfavorecido(Mdl_Col_afavorecidos coluna, int codigoFavorecido) throws NoQueryException{
        Dao_Select selectFavorecido = new Dao_Select(Mdl_Tables.afavorecidos);
        selectFavorecido.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, codigoFavorecido);
        List<Model> listaSelectFavorecido = selectFavorecido.select(new Mdl_Col[]{coluna});

        if(listaSelectFavorecido.size() > 0){
            return listaSelectFavorecido.get(0);
        }else{
            throw new NoQueryException("Erro ao buscar favorecido do pagamento na tabela afavorecidos.\nNenhum favorecido encontrado.");
        }
    }

    /**
     * Each call draws a new batch number from a database function, so a retried send gets a
     * different batch id.
     */
    private String getLote() throws Exception {
        String idLote = null;
        String query = "SELECT inclui_sequencia_lote_nfe() AS i_tn_lote_nfe";
        PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query);

        OmmegaLog.sql(preparedStatement);

        ResultSet resultSet = preparedStatement.executeQuery();

        if (resultSet.next()) {
            idLote = String.valueOf(resultSet.getInt(1));
        }

        resultSet.close();
        preparedStatement.close();

        // This is reached with null when the function returned no row, which is treated as an
        // error instead of sending without a batch id.
        if (StringUtils.isBlank(idLote)) {
            throw new OmmegaViewException("erro ao gerar ID lote.");
        }

        return idLote;
    }

    // emitir Nfce
    private boolean imprime(int idAsaidas){
        try{
            // The MEI application never contacts SEFAZ; it only generates the NSU and prints, with
            // no contingency and a duplicate id of 0.
            if (Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_MEI)) {
                imprimirMEI(idAsaidas);
                return true;
            }

            // A value of 2 selects the in-process integrator. Any other value opens the events
            // screen instead.
            if (Globais.getInteger(Glo.i_tem_software_nfe) == 2) {
                return enviarNotaSefazOmmega(idAsaidas);
            } else {
                return enviarNotaEletronica(idAsaidas);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Sentry.captureException(ex);
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
        }

        return false;
    }

    private void imprimirMEI(int idAsaidas) {
        geraNsu(idAsaidas);
        imprimeFormularios(idAsaidas, false, 0);
    }

    private boolean enviarNotaSefazOmmega(int idAsaidas) throws Exception {
        OmmegaLog.log(this.getClass().getClassLoader().getClass().getName());
        OmmegaLog.log(ClassLoader.getSystemClassLoader().getParent());

        SefazIntegradorOmmega integrador = new SefazIntegradorOmmega(
            new Cnpj(Globais.getString(Glo.CNPJ)),
            Uf.buscar(Globais.getString(Glo.s_tem_uf)),
            NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
            DFAmbiente.valueOfCodigo(String.valueOf(Globais.getInteger(Glo.i_tem_tipo_ambiente)))
        );
        String idLote = getLote();
        RetornoJson[] retornoJson = new RetornoJson[1];
        // The send runs off the calling thread so the waiting dialog can stay up; the result comes
        // back through the one-slot array because a lambda can only capture effectively final
        // locals. If the send throws, the slot stays null.
        CompletableFuture future = CompletableFuture.supplyAsync(()->{
            try {
                retornoJson[0] = integrador.enviar(idAsaidas, csc, cscId, idLote);
            } catch (Exception ex) {
                Sentry.captureException(ex);
                throw new RuntimeException(ex);
            }
            return true;
        });

        MensagemConfirmacaoController.criar(getStage()).showAndWait("Aguarde\n\nEnviando nota fiscal...", future);

        // A null result means the send threw or returned nothing. Either way the sale is reversed
        // rather than left half-issued.
        if(retornoJson[0] == null) {
            OmmegaLog.debug("Resposta inválida da comunicação com o SEFAZ.");
            estornoRejeicao(idAsaidas, "Resposta inválida da comunicação com o SEFAZ.");
            return false;
        } else {
            // Only an authorized status generates the NSU and prints. Any other status reverses
            // the sale and shows the returned reason.
            if(TipoResposta.status(retornoJson[0].getStatus()) == TipoResposta.AUTORIZADO) {
                geraNsu(idAsaidas);
                // A contingency flag of 1 is passed on so the forms are printed as issued in
                // contingency.
                imprimeFormularios(idAsaidas, retornoJson[0].getContingencia() == 1, integrador.getIdDuplicado());
            } else {
                OmmegaLog.debug("=====>", retornoJson[0].getMotivo());
                estornoRejeicao(idAsaidas, retornoJson[0].getMotivo());
                return false;
            }
        }

        return true;
    }

    private boolean enviarNotaEletronica(int idAsaidas) {
        EventosNotaEletronicaController eventosNota = setTela(EventosNotaEletronicaController.class, getStage(), true);
        eventosNota.geraNfce(idAsaidas);
        eventosNota.showAndWait();

        if(! eventosNota.excecoes()) {
            geraNsu(idAsaidas);
            imprimeFormularios(idAsaidas, eventosNota.isEmContingencia(), eventosNota.getIdDuplicado());
        } else {
            OmmegaLog.debug("=====>", eventosNota.excecoes());
            estornoRejeicao(idAsaidas, eventosNota.getErro());
            return false;
        }

        return true;
    }

    /**
     * The transaction is reversed first, then the DAV and pre-sale are marked unbilled again so
     * they can be billed once more. Only the ones loaded into this screen are touched.
     */
    private void estornoRejeicao(int idAsaidas, String mensagemErro){
        try{
            try(PreparedStatement statement = Conexao.get("SELECT estorna_transacao(?, 'Estorno de NFCe Rejeitada', 'R');");) {
                statement.setObject(1, idAsaidas);
                OmmegaLog.sql(statement);
                statement.execute();
            }

            if(davCarregada){
                try(PreparedStatement statement = Conexao.get("UPDATE davs SET i_dve_faturada = 0 WHERE i_dve_codigo = ?;");) {
                    statement.setObject(1, codDav);
                    OmmegaLog.sql(statement);
                    statement.execute();
                }
            }

            if(preVendaCarregada){
                try(PreparedStatement statement = Conexao.get("UPDATE pre_vendas SET i_pvd_faturada = 0 WHERE i_pvd_codigo = ?;");) {
                    statement.setObject(1, codPreVenda);
                    OmmegaLog.sql(statement);
                    statement.execute();
                }
            }

            MensagemConfirmacaoController.criar(getStage()).showAndWait("A nota fiscal foi estornada por problemas na conexão.\n\n\n"+ mensagemErro);
        }catch (Exception ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Prints or previews every document for a finished sale: the main receipt, the gift note, the
     * non-fiscal installment receipt, then up to three configurable forms. When idDuplicado is
     * non-zero, every report uses it as id_nf instead of idAsaidas; the boleto still uses
     * idAsaidas.
     */
    private void imprimeFormularios(int idAsaidas, boolean emContingencia, int idDuplicado) {
        Map<String, Object> parametros = new HashMap<>();

        if (idDuplicado != 0) {
            parametros.put("id_nf", idDuplicado);
        } else {
            parametros.put("id_nf", idAsaidas);
        }

        String relatorio;
        // The MEI build prints a non-fiscal receipt and never reads the resumed-print option;
        // every other build prints the NFC-e DANFE.
        if (Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_MEI)) {
            relatorio = "MEI-COMPROVANTE-NAO-FISCAL";
        } else {
            relatorio = "DANFE-NFCE_PADRAO";

            // Only the value "1" selects the resumed layout; any other value prints the full one.
            boolean imprimeResumido = new NfeIni().get(NfeIni.ConfigIni.tipo_impressao).equals("1");
            parametros.put("imprime_resumido", imprimeResumido);
        }

        try {
            FuncaoRelatorio funcaoRelatorio = new FuncaoRelatorio(
                    relatorio,
                    parametros,
                    getStage(),
                    emContingencia);
            // Com_Preview switches every report in this method between on-screen PDF and direct
            // printing, so all outputs follow one mode.
            if (Grupo_Emissor.Com_Preview) {
                funcaoRelatorio.visualizarPDF();
            } else {
                funcaoRelatorio.imprime(Grupo_Emissor.Impressora_Padrao);
            }

            // Nota para Presente
            if (imprimirRelatorioCompraParaPresente) {
                if (Grupo_Emissor.Com_Preview) {
                    FuncaoRelatorio.visualizarPDF(getStage(), "NOT-Compra-Para-Presente", parametros);
                } else {
                    new FuncaoRelatorio("NOT-Compra-Para-Presente", parametros, getStage()).imprime(Grupo_Emissor.Impressora_Padrao);
                }
            }

            // Condition type 2 also gets the duplicate receipt, printed with the same parameters
            // as the main document.
            if (Nota.Get_Tipo_Condicao() == 2) {
                funcaoRelatorio = new FuncaoRelatorio(
                        "REC-Comprovante-dup-nao-fiscal",
                        parametros,
                        getStage(),
                        emContingencia);
                if (Grupo_Emissor.Com_Preview) {
                    funcaoRelatorio.visualizarPDF();
                } else {
                    funcaoRelatorio.imprime(Grupo_Emissor.Impressora_Padrao);
                }
            }

            // The first form prints when its condition is 0 (always), or matches the sale's
            // condition type 1 or 2, and only when its form type is 20.
            if ((Grupo_Emissor.Condicao_Impressao == 0
                    || (Grupo_Emissor.Condicao_Impressao == 1 && Nota.Get_Tipo_Condicao() == 1)
                    || (Grupo_Emissor.Condicao_Impressao == 2 && Nota.Get_Tipo_Condicao() == 2))
                    && Grupo_Emissor.Tipo_Formulario_Impressao == 20) {

                // Form type 20 needs a report file name; an empty one only shows a warning and the
                // remaining forms still run.
                if (Grupo_Emissor.Formulario_Impressao.isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Nenhum arquivo de extensão .jrxml configurado no 1º formulário.");
                } else {
                    if (Grupo_Emissor.Com_Preview) {
                        FuncaoRelatorio.visualizarPDF(getStage(), Grupo_Emissor.Formulario_Impressao, parametros);
                    } else {
                        new FuncaoRelatorio(Grupo_Emissor.Formulario_Impressao, parametros, getStage())
                                .imprime(Grupo_Emissor.Impressora_Padrao);
                    }
                }
            }

            if ((Grupo_Emissor.Condicao_Impressao_2 == 0
                    || (Grupo_Emissor.Condicao_Impressao_2 == 1 && Nota.Get_Tipo_Condicao() == 1)
                    || (Grupo_Emissor.Condicao_Impressao_2 == 2 && Nota.Get_Tipo_Condicao() == 2))
                    && Grupo_Emissor.Tipo_Formulario_Impressao_2 == 20) {

                if (Grupo_Emissor.Formulario_Impressao_2.isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Nenhum arquivo de extensão .jrxml configurado no 2º formulário.");
                } else {
                    if (Grupo_Emissor.Com_Preview) {
                        FuncaoRelatorio.visualizarPDF(getStage(), Grupo_Emissor.Formulario_Impressao_2, parametros);
                    } else {
                        new FuncaoRelatorio(Grupo_Emissor.Formulario_Impressao_2, parametros, getStage())
                                .imprime(Grupo_Emissor.Impressora_Padrao_2);
                    }
                }
            }

            // Third form gate, written as the negation of the first two: it returns unless
            // Condicao_Impressao_3 is 0, or is 1 with condition type 1, or is 2 with condition
            // type 2. Because this returns, nothing after it may be added for the other forms.
            if (Grupo_Emissor.Condicao_Impressao_3 != 0
                    && (Grupo_Emissor.Condicao_Impressao_3 != 1 || Nota.Get_Tipo_Condicao() != 1)
                    && (Grupo_Emissor.Condicao_Impressao_3 != 2 || Nota.Get_Tipo_Condicao() != 2)) {
                return;
            }

            if (Grupo_Emissor.Tipo_Formulario_Impressao_3 == 20) {
                if (Grupo_Emissor.Formulario_Impressao_3.isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Nenhum arquivo de extensão .jrxml configurado no 3º formulário.");
                    // Unlike the first two forms, an empty third file name ends the method here.
                    return;
                }

                if (Grupo_Emissor.Com_Preview) {
                    FuncaoRelatorio.visualizarPDF(getStage(), Grupo_Emissor.Formulario_Impressao_3, parametros);
                } else {
                    new FuncaoRelatorio(Grupo_Emissor.Formulario_Impressao_3, parametros, getStage())
                            .imprime(Grupo_Emissor.Impressora_Padrao_3);
                }

            } else if (Grupo_Emissor.Tipo_Formulario_Impressao_3 == 23 && Aplicacao.getAplicacao() != Aplicacao.DEVOK_NFCE) {
                if (MensagemConfirmacaoController.criar(stage).showAndWait("Deseja gerar boleto?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
                    try {
                        MetodosBoleto.gerarBoleto(idAsaidas, getStage());
                    } catch (IndexOutOfBoundsException e) {
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("mensagem no nota consumidor: " + ex);
            System.out.println("mensagem no nota consumidor: " + ex.getMessage());
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
        }
    }

    /**
     * The company code and sale id are concatenated straight into the SQL text, so both must be
     * integers; the NSU value comes from the database function inclui_sequencia_nsu for the
     * current company, not from Java.
     */
    private void geraNsu(int idAsaidas) {
        try (PreparedStatement statement = Conexao.get("UPDATE asaidas SET i_asa_nsu = (SELECT inclui_sequencia_nsu ("
                + Globais.getInteger(Glo.COD_EMPR) + ")) WHERE cidesaidas = " + idAsaidas);) {
            statement.execute();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleInclusaoClienteSimplificado() {
        // A value of 1 for this parameter blocks client registration for the user.
        if (Globais.getInteger(Glo.i_par_per_cad_cli) == 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário não possui permissão para cadastrar clientes.");
        } else {
            // The dialog returns 0 when no client is saved; only a positive code is loaded into
            // the sale.
            int cod_cliente = setTela(CadastroClienteSimplificadoController.class, getStage(), false).showAndWaitRetorno(0);
            if (cod_cliente > 0) {
                setDadosCliente(cod_cliente);
            }
        }
    }

    /**
     * INSERE OS DADOS DE PAGAMENTO DA SAIDA (A2) E OS DADOS DOS REGISTROS
     * J1 E J2
     */
    private void gravar_A2_J1_J2(Model ASA) throws Exception {
        // The key is read back from the stored sale, so the sale row must already exist with its
        // NF-e key before this runs.
        String Loc_chave = SelectFactory.createSelect(Mdl_Col_asaidas.cidesaidas,
                ASA.getInteger(Mdl_Col_asaidas.cidesaidas), Mdl_Col_asaidas.s_asa_chave_nfe)
                .get(Mdl_Col_asaidas.s_asa_chave_nfe);

        // The A2 payment rows are written before the company data is checked, so a null company
        // throws only after they are inserted.
        insertA2Parte1(ASA);
        
        Grupo_Empresa LOC_Grupo_Empresa = Nota.Get_Dados_Empresa();
        if (LOC_Grupo_Empresa == null) {
            throw new RuntimeException("Grupo Empresa inválido!");
        }

        Model TSE = SelectFactory.createSelect(Mdl_Col_tseriesnf.cserserie, Grupo_Dados_NF.Codigo_Emissor,
                Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.i_tse_serie_por_modelo);

        // D when the sale has a discount, A when it has only a surcharge, empty for neither; a
        // discount wins when both are present.
        String Loc_indicador_ordem;
        if (ASA.getInteger(Mdl_Col_asaidas.cdessaidas) != 0) {
            Loc_indicador_ordem = "D";
        } else if (ASA.getInteger(Mdl_Col_asaidas.cacrsaidas) != 0) {
            Loc_indicador_ordem = "A";
        } else {
            Loc_indicador_ordem = "";
        }

        /*
         * INSERE OS DADOS DO REGISTRO J1 DA NOTA NA TABELA registrorj1
         */
        Model RJ1 = new Model(Mdl_Tables.registrorj1);

        RJ1.put(Mdl_Col_registrorj1.s_rj1_tipo, "J1");
        RJ1.put(Mdl_Col_registrorj1.s_rj1_cnpj_emissor, LOC_Grupo_Empresa.CNPJ);
        RJ1.put(Mdl_Col_registrorj1.d_rj1_data_emissao, ASA.get(Mdl_Col_asaidas.cemisaidas));
        RJ1.put(Mdl_Col_registrorj1.n_rj1_subtotal_doc, ASA.get(Mdl_Col_asaidas.cvbrsaidas));
        RJ1.put(Mdl_Col_registrorj1.n_rj1_desconto_subtotal, ASA.get(Mdl_Col_asaidas.cdessaidas));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_tipo_desconto, "V");
        RJ1.put(Mdl_Col_registrorj1.n_rj1_acrescimo_subtotal, ASA.get(Mdl_Col_asaidas.cacrsaidas));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_tipo_acrescimno, "V");
        RJ1.put(Mdl_Col_registrorj1.n_rj1_valo_liquido, ASA.get(Mdl_Col_asaidas.ctotsaidas));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_indicador_canc, "N");
        RJ1.put(Mdl_Col_registrorj1.n_rj1_cancelamento_acrescimo, 0);
        RJ1.put(Mdl_Col_registrorj1.s_rj1_indicador_ordem, Loc_indicador_ordem);

        String nome_saidas = ASA.get(Mdl_Col_asaidas.nome_saidas);
        // The buyer name is cut to at most 40 characters; a null name throws here.
        nome_saidas = nome_saidas.substring(0, nome_saidas.length() < 40 ? nome_saidas.length() : 40);
        RJ1.put(Mdl_Col_registrorj1.s_rj1_nome_adquirente, nome_saidas);

        // Type F stores the CPF; any other person type stores the CNPJ.
        if (Nota.Get_Dados_Cliente().Tipo_Pessoa.equals("F")) {
            RJ1.put(Mdl_Col_registrorj1.s_rj1_cpf_cnpj_adquirente, Nota.Get_Dados_Cliente().CPF);
        } else {
            RJ1.put(Mdl_Col_registrorj1.s_rj1_cpf_cnpj_adquirente, Nota.Get_Dados_Cliente().CNPJ);
        }

        RJ1.put(Mdl_Col_registrorj1.i_rj1_numero_nota, ASA.get(Mdl_Col_asaidas.cnotsaidas));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_serie, TSE.get(Mdl_Col_tseriesnf.i_tse_serie_por_modelo));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_chave_nota, Loc_chave);
        RJ1.put(Mdl_Col_registrorj1.i_rj1_tipo_documento, 2);
        RJ1.put(Mdl_Col_registrorj1.i_rj1_codigo_tse, Grupo_Dados_NF.Codigo_Emissor);

        Dao_Insert insert = new Dao_Insert(Mdl_Tables.registrorj1);
        insert.setPrimaryKey(Mdl_Col_registrorj1.i_rj1_codigo);
        insert.insert(RJ1);

        String loc_Tipo_Tributacao, loc_totalizador_parcial;
        double loc_Aliquota;

        for (Grupo_Item grupo_item : Nota.Get_Itens_Queue()) {
            // This uses the Grupo_Empresa field, while J1 uses the company returned by the sale,
            // so both must refer to the same company.
            Pair<String, Double> tipoTributacao = MetodosUteisVenda.getTipoTributacao(Grupo_Empresa, grupo_item);
            loc_Tipo_Tributacao = tipoTributacao.getKey();
            loc_Aliquota = tipoTributacao.getValue();

            if (loc_Tipo_Tributacao.equals("T") || loc_Tipo_Tributacao.equals("S")) {
                // The tax code read here is discarded; only the query runs.
                SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, grupo_item.ID_Produto,
                        Mdl_Col_aprodutos.ctriproduto)
                        .getInteger(Mdl_Col_aprodutos.ctriproduto);
                // T and S totalizers append the rate in hundredths with four digits, e.g. T at
                // 18.0 becomes T1800 and S at 5.5 becomes S0550. The int conversion truncates, so
                // 7.005 stored as 7.00499 gives 0700.
                loc_totalizador_parcial = loc_Tipo_Tributacao + String.format("%04d",
                        Double.valueOf(loc_Aliquota * 100).intValue());
            } else {
                loc_totalizador_parcial = loc_Tipo_Tributacao;
            }

            /*
             * INSERE O ITEM NA TABELA registrorj2
             */
            Model RJ2 = new Model(Mdl_Tables.registrorj2);

            RJ2.put(Mdl_Col_registrorj2.s_rj2_tipo, "J2");
            RJ2.put(Mdl_Col_registrorj2.s_rj2_cnpj_emissor, Grupo_Empresa.CNPJ);
            RJ2.put(Mdl_Col_registrorj2.d_rj2_data_emissao, ASA.get(Mdl_Col_asaidas.cemisaidas));
            RJ2.put(Mdl_Col_registrorj2.i_rj2_numero_item, grupo_item.Numero);
            RJ2.put(Mdl_Col_registrorj2.s_rj2_codigo_produto, grupo_item.Codigo);
            // The description is cut to 100 characters to fit the J2 record.
            RJ2.put(Mdl_Col_registrorj2.s_rj2_descricao,
                    grupo_item.Descricao.length() > 100 ? grupo_item.Descricao.substring(0, 100) : grupo_item.Descricao);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_quantidade, grupo_item.Quantidade);
            RJ2.put(Mdl_Col_registrorj2.s_rj2_unidade, grupo_item.Unidade);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_valor_unitario, grupo_item.Unitario);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_desconto_item, grupo_item.Desconto);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_acrescimo_item, grupo_item.Acrescimo);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_valor_total_liquido, grupo_item.Subtotal_Item);
            RJ2.put(Mdl_Col_registrorj2.s_rj2_totalizador_parcial, loc_totalizador_parcial);
            // J2 always declares three decimal places for quantity and two for unit price.
            RJ2.put(Mdl_Col_registrorj2.i_rj2_casas_quantidade, 3);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_casas_valor_unitario, 2);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_numero_nota, ASA.get(Mdl_Col_asaidas.cnotsaidas));
            RJ2.put(Mdl_Col_registrorj2.s_rj2_serie, TSE.get(Mdl_Col_tseriesnf.i_tse_serie_por_modelo));
            RJ2.put(Mdl_Col_registrorj2.s_rj2_chave_nota, Loc_chave);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_tipo_documento, 2);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_codigo_tse, Grupo_Dados_NF.Codigo_Emissor);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_cod_produto, grupo_item.ID_Produto);

            insert = new Dao_Insert(Mdl_Tables.registrorj2);
            insert.setPrimaryKey(Mdl_Col_registrorj2.i_rj2_codigo);
            insert.insert(RJ2);
        }
    }

    /**
     * INSERE A2 PARTE 1: SEM PAGAMENTOS, GRAVA "A Prazo" COM A SOMA DAS
     * PARCELAS; SENÃO, GRAVA UM REGISTRO POR PAGAMENTO PELO A2 PARTE 2.
     */
    private void insertA2Parte1(Model ASA) throws Exception {
        // With no payments recorded, the installments are summed, rounded to 4 decimals at each
        // step, and saved as a single "A Prazo" entry; with no installments either, that entry is
        // 0.
        if (Nota.Get_Pagamento_Queue().isEmpty()) {
            double valor = 0;
            for (Grupo_Parcelas l : Nota.Get_Parcelas_Queue()) {
                valor = Utilitarios.round((valor + l.Valor), 4);
            }
            insertA2Parte2(ASA, "A Prazo", valor);
        } else {
            // Otherwise each payment gets its own entry with its description and value, and
            // installments are not used.
            for (Grupo_Pagamentos l : Nota.Get_Pagamento_Queue()) {
                insertA2Parte2(ASA, l.Descricao_Forma, l.Valor);
            }
        }
    }
    
    /**
     * Writes one registro_a2_notas row for a payment of the given sale, always with tipo_documento
     * 3, linked to the sale by its id and dated with the sale's emission date.
     */
    private void insertA2Parte2(Model ASA, String meioPagamento, double valor) throws Exception {
        Model RA2 = new Model(Mdl_Tables.registro_a2_notas);
        
        // The meio-de-pagamento text is cut to its first 25 characters before it is stored, so a
        // 30-character name keeps only characters 0 to 24; shorter values pass through unchanged.
        if (meioPagamento.length() > 25) {
            meioPagamento = meioPagamento.substring(0, 25);
        }
        
        RA2.put(Mdl_Col_registro_a2_notas.s_ra2_meiopagto, meioPagamento);
        RA2.put(Mdl_Col_registro_a2_notas.i_ra2_tipo_documento, 3);
        RA2.put(Mdl_Col_registro_a2_notas.n_ra2_valor_documento, valor);
        RA2.put(Mdl_Col_registro_a2_notas.i_ra2_codigo_asa, ASA.get(Mdl_Col_asaidas.cidesaidas));
        RA2.put(Mdl_Col_registro_a2_notas.d_ra2_data_movimento, ASA.get(Mdl_Col_asaidas.cemisaidas));
        
        Dao_Insert insert = new Dao_Insert(Mdl_Tables.registro_a2_notas);
        
        // The primary key column is handed to the insert so the row's i_ra2_codigo is assigned
        // there rather than put into RA2 here.
        insert.setPrimaryKey(Mdl_Col_registro_a2_notas.i_ra2_codigo);
        
        insert.insert(RA2);
    }
    
    private void atualizarLabelContingencia() {
        // Contingency status is only queried when software NFe setting is 2 and the application is
        // not DEVOK_MEI; otherwise the label keeps whatever value it already had.
        if(Globais.getInteger(Glo.i_tem_software_nfe) == 2 && !Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_MEI)) {
            // The integrator returns JSON whose emContingencia field decides the label text; a
            // missing field reads as false and shows "NFC-e online".
            Contingencia contingencia = new Gson().fromJson(SefazIntegradorOmmega.emContingencia(), Contingencia.class);
            
            lb_contingencia.setValor(contingencia.emContingencia ? "NFC-e em Contingência" : "NFC-e online");
        }
    }
    
    private static void consumirEvento(WindowEvent event) {
        event.consume();
    }
    private void onCaixaLivreVisivelChanged(ObservableValue ov, Boolean oldValue, Boolean newValue) {
        // A zero width means the label has not been laid out yet, so no fade is started.
        if(lb_caixaLivre.getWidth() == 0) {
            return;
        }
        
        // Showing resumes the looping animation and fades opacity up to 1 over one second; hiding
        // fades to 0 first and pauses the animation only when the fade ends, so the label does not
        // freeze mid-fade.
        if(newValue) {
            caixaLivreAnimacao.play();
            new Timeline(new KeyFrame(Duration.seconds(1),
                    new KeyValue(lb_caixaLivre.opacityProperty(), 1.0))).playFromStart();
        } else {
            Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1),
                    new KeyValue(lb_caixaLivre.opacityProperty(), 0.0)));
            timeline.setOnFinished(event -> pausarAnimacaoCaixaLivre(event));
            timeline.playFromStart();
        }
    }

    private void pausarAnimacaoCaixaLivre(ActionEvent event) {
        caixaLivreAnimacao.pause();
    }

    private void onPercDespesasFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // On focus gain the current text is remembered; on focus loss the recalculation runs only
        // if the text changed, so tabbing through the field does not recompute.
        if(newValue) {
            percDespesasAnterior = tf_percDespesas.getText();
        } else if(!tf_percDespesas.getText().equals(percDespesasAnterior)) {
            percDespesasAnterior = tf_percDespesas.getText();
            // parseDouble throws on text that is not a plain number, such as an empty field or a
            // comma decimal.
            percDespesas = Double.parseDouble(tf_percDespesas.getText());
            percDespesas();
        }
    }

    private void onDespesasFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if(newValue) {
            despesasAnterior = tf_despesas.getText();
        } else if(!tf_despesas.getText().equals(despesasAnterior)) {
            despesasAnterior = tf_despesas.getText();
            valorDespesas();
        }
    }

    private void onPercDescontoFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if(newValue) {
            percDescontoAnterior = tf_percDesconto.getText();
        } else if(!tf_percDesconto.getText().equals(percDescontoAnterior)) {
            percDescontoAnterior = tf_percDesconto.getText();
            // Setting the property fires onPercDescontoValorChanged, which rewrites the field with
            // two decimals, before percDesconto() runs.
            percDescontoVenda.setValue(Double.parseDouble(tf_percDesconto.getText()));
            percDesconto();
        }
    }

    
    /**
     * Keeps the percentage field in step with percDescontoVenda, always formatted to 2 decimal
     * places.
     */
    private void onPercDescontoValorChanged(ObservableValue obs, Number oldValue, Number newValue) {
        tf_percDesconto.setText(Formatacao.VALOR.formata(2,percDescontoVenda.getValue()));
    }

    private void onDescontoFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if(newValue) {
            descontoAnterior = tf_desconto.getText();
        } else if(!tf_desconto.getText().equals(descontoAnterior)) {
            descontoAnterior = tf_desconto.getText();
            valorDesconto();
        }
    }

    private void onTabelaPrecoSelecionada(ActionEvent event) {
        String tabelaSelecionada = ((MenuItem) event.getTarget()).getText();
        
        // A menu item with empty text is ignored and leaves the current table and label untouched.
        if(tabelaSelecionada.isEmpty()) {
            return;
        }
        
        lb_tab_preco.setText(tabelaSelecionada);
        
        int codigoTabelaAnterior = codigoTabelaPreco;
        
        // The chosen table is matched by its display text; if no entry matches, codigoTabelaPreco
        // stays as before and no repricing happens.
        for(Model registro : listaTabelaPrecosPermitidas) {
            if(tabelaSelecionada.equals(registro.get(Mdl_Col_Alteracao.alterado))) {
                codigoTabelaPreco = registro.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr);
                
                break;
            }
        }
        
        // Items are repriced only when the table code really changes, and the old code is passed
        // so prices can be converted from it.
        if(codigoTabelaAnterior != codigoTabelaPreco) {
            trocaTabelaPreco(Nota.Get_Itens_Queue(), codigoTabelaAnterior);
        }
    }

    /**
     * One sale line as shown in the item table; all fields are fixed at creation except the
     * cancelled flag.
     */
    public class Item {
        private final int numeroItem;
        
        private final String codigo;
        
        private final String descricao;
        
        private final double quantidade;
        
        private final String unidade;
        
        private final double unitario;
        
        private final String tributacao;
        
        private final double valorTotal;
        
        private boolean cancelado;

        public Item(int numeroItem, String codigo, String descricao, double quantidade, String unidade,
                double unitario, String tributacao, double valorTotal) {
            this.numeroItem = numeroItem;
            this.codigo = codigo;
            this.descricao = descricao;
            this.quantidade = quantidade;
            this.unidade = unidade;
            this.unitario = unitario;
            this.tributacao = tributacao;
            this.valorTotal = valorTotal;
            this.cancelado = false;
        }

        public int getNumeroItem() {
            return numeroItem;
        }

        public String getCodigo() {
            return codigo;
        }

        public String getDescricao() {
            return descricao;
        }

        public double getQuantidade() {
            return quantidade;
        }

        public String getUnidade() {
            return unidade;
        }

        public double getUnitario() {
            return unitario;
        }

        public String getTributacao() {
            return tributacao;
        }

        public double getValorTotal() {
            return valorTotal;
        }

        public boolean isCancelado() {
            return cancelado;
        }

        public void setCancelado(boolean cancelado) {
            this.cancelado = cancelado;
        }
    }
    
    // Lambda bodies of iniciarTabelas, iniciarComponentes, iniciarTextFields, iniciarAnimacao and
    // iniciarAtalhos; each one hands over to the matching handler below.
    private ObservableValue<String> valorColuna1(TableColumn.CellDataFeatures<ObjetoTabela, String> cellData) {
        return coluna1Valor(cellData);
    }

    private ObservableValue<String> valorColuna2(TableColumn.CellDataFeatures<ObjetoTabela, String> cellData) {
        return coluna2Valor(cellData);
    }

    private ObservableValue<String> valorColuna3(TableColumn.CellDataFeatures<ObjetoTabela, String> cellData) {
        return coluna3Valor(cellData);
    }

    private ObservableValue<String> valorColuna4(TableColumn.CellDataFeatures<ObjetoTabela, String> cellData) {
        return coluna4Valor(cellData);
    }

    private ObservableValue<String> valorColuna5(TableColumn.CellDataFeatures<ObjetoTabela, String> cellData) {
        return coluna5Valor(cellData);
    }

    private ObservableValue<Boolean> valorColunaCancelado(TableColumn.CellDataFeatures<ObjetoTabela, Boolean> cellData) {
        return canceladoValor(cellData);
    }

    private TableCell<ObjetoTabela, Boolean> celulaColunaCancelado(TableColumn<ObjetoTabela, Boolean> param) {
        return criarCelulaTabela(param);
    }

    private void ouvinteProdutoSelecionado(ObservableValue observable, ObjetoTabela oldValue, ObjetoTabela newValue) {
        onObjetoTabelaChanged(observable, oldValue, newValue);
    }

    private void cliqueCliente(MouseEvent event) {
        onSelecionaClienteClicked(event);
    }

    private void cliqueVendedor(MouseEvent event) {
        onF7Clicked(event);
    }

    private void cliqueTabPreco(MouseEvent event) {
        mostrarMenuTabPreco(event);
    }

    private void ouvinteOpacidadeCaixaLivre(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
        onCaixaLivreValorChanged(ov, oldValue, newValue);
    }

    private void acaoMenuTabPreco(ActionEvent event) {
        onTabelaPrecoSelecionada(event);
    }

    private void ouvinteFocoDesconto(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        onDescontoFocusChanged(observable, oldValue, newValue);
    }

    private void ouvintePercDesconto(ObservableValue<? extends Number> obs, Number oldValue, Number newValue) {
        onPercDescontoValorChanged(obs, oldValue, newValue);
    }

    private void ouvinteFocoPercDesconto(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        onPercDescontoFocusChanged(observable, oldValue, newValue);
    }

    private void ouvinteFocoDespesas(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        onDespesasFocusChanged(observable, oldValue, newValue);
    }

    private void ouvinteFocoPercDespesas(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        onPercDespesasFocusChanged(observable, oldValue, newValue);
    }

    private void ouvinteAnimacaoCaixaLivre(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        onCaixaLivreVisivelChanged(ov, oldValue, newValue);
    }

    // The window's own close button is swallowed; the screen is left through Sair (F12/Esc), which asks
    // for confirmation.
    private void pedidoFechamentoJanela(WindowEvent event) {
        consumirEvento(event);
    }

    private void onCaixaLivreValorChanged(ObservableValue ov, Number oldValue, Number newValue) {
        // The label is hidden whenever the value reaches 0 and shown only on the step from 0 to a
        // non-zero value, so changes between two non-zero values leave visibility alone.
        if(newValue.doubleValue() == 0) {
            lb_caixaLivre.setVisible(false);
        } else if(oldValue.doubleValue() == 0) {
            lb_caixaLivre.setVisible(true);
        }
    }
    
    /**
     * Target for Gson when reading the integrator's contingency JSON; the field name must match
     * the JSON key.
     */
    private static class Contingencia {
        protected boolean emContingencia;
    }

    private void mostrarMenuTabPreco(MouseEvent event) {
        contextMenuTabPreco.show(lb_tab_preco, event.getScreenX(), event.getScreenY());
    }
    
    private void onF7Clicked(MouseEvent event) {
        handleFuncaoF7();
    }
    
    private void onSelecionaClienteClicked(MouseEvent event) {
        selecionaCliente();
    }
    
    private void onObjetoTabelaChanged(ObservableValue observable, ObjetoTabela oldValue, ObjetoTabela newValue) {
        objetoTabelaSelecionado = newValue;
    }
    
    /**
     * The row turns red when the cell's Boolean is true and loses its style when false or empty,
     * so reused rows do not keep an old colour.
     */
    private TableCell criarCelulaTabela(TableColumn param) {
        return new TableCell<ObjetoTabela, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells show the text "false".
                setText(empty ? "false" : "" + getItem());
                if (!isEmpty()) {
                    if (item) {
                        this.getTableRow().setStyle("-fx-background-color:#E95050;");
                    } else {
                        this.getTableRow().setStyle("");
                    }
                } else {
                    this.getTableRow().setStyle("");
                }
            }
        };
    }
    
    /**
     * Cell values are wrapped in new SimpleObjectProperty instances, so the table shows a snapshot
     * and does not follow later changes to the row object.
     */
    private static ObservableValue canceladoValor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getProduto().isCancelado());
    }
    
    private static ObservableValue coluna5Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna5());
    }
    
    private static ObservableValue coluna4Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna4());
    }
    
    private static ObservableValue coluna3Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna3());
    }
    
    private static ObservableValue coluna2Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna2());
    }
    
    private static ObservableValue coluna1Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna1());
    }

    /**
     * Row object for the item table: five display columns plus the Item it stands for, which
     * drives the cancelled column.
     */
    private class ObjetoTabela {
        private final Item produto;
        private String coluna1;
        private String coluna2;
        private String coluna3;
        private String coluna4;
        private String coluna5;
        
        public ObjetoTabela(String coluna1, String coluna2, String coluna3, String coluna4, String coluna5, Item produto) {
            this.coluna1 = coluna1;
            this.coluna2 = coluna2;
            this.coluna3 = coluna3;
            this.coluna4 = coluna4;
            this.coluna5 = coluna5;
            this.produto = produto;
        }

        public String getColuna1() {
            return coluna1;
        }

        public void setColuna1(String coluna1) {
            this.coluna1 = coluna1;
        }

        public String getColuna2() {
            return coluna2;
        }

        public void setColuna2(String coluna2) {
            this.coluna2 = coluna2;
        }

        public String getColuna3() {
            return coluna3;
        }

        public void setColuna3(String coluna3) {
            this.coluna3 = coluna3;
        }

        public String getColuna4() {
            return coluna4;
        }

        public void setColuna4(String coluna4) {
            this.coluna4 = coluna4;
        }

        public String getColuna5() {
            return coluna5;
        }

        public void setColuna5(String coluna5) {
            this.coluna5 = coluna5;
        }

        public Item getProduto() {
            return produto;
        }
    }
}
