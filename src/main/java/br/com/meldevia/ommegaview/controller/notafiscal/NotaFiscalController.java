package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.GrupoDadosNF;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegavenda.venda.estruturas.Volume;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.FinalidadeOperacao;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalCpfCnpjConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menucontexto.MenuContextoTabelaPreco;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTesteNova;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

/**
 * Controller for the screen that builds a nota fiscal. It handles the client, operation, issuer,
 * seller and price table, the item table, the tax, freight, volume, import and export tabs, and
 * the footer with the subtotal.
 */
public class NotaFiscalController extends Controller {

	/* Layout principal usado para aplicar a cor de fundo da tela. */
	@FXML private GridPane gp_principal;

	/* Bloco de dados do cliente da nota (código, botão de busca e campos
	   de exibição dos dados do cliente). */
	@FXML private TextFieldValor<Integer> tf_cliente;
	@FXML private MaterialButton btn_cliente;
	@FXML private LabelValor<String> lb_cliente;
	@FXML private LabelValor<String> lb_cliente_endereco;
	@FXML private LabelValor<String> lb_cliente_numero;
	@FXML private LabelValor<String> lb_cliente_cidade;
	@FXML private LabelValor<String> lb_cliente_uf;
	@FXML private LabelValor<String> lb_cliente_cep;
	@FXML private LabelValor<String> lb_cliente_telefone;

	/* Controles de operação: finalidade, código da operação
	   e descrição da operação. */
	@FXML private ComboBoxValor<String, FinalidadeOperacao> cb_finalidade;
	@FXML private TextFieldValor<Integer> tf_operacao;
	@FXML private MaterialButton btn_operacao;
	@FXML private LabelValor<String> lb_operacao;

	/* Controles de emissor, vendedor e tabela de preço utilizados na venda. */
	@FXML private TextFieldValor<Integer> tf_emissor;
	@FXML private MaterialButton btn_emissor;
	@FXML private LabelValor<String> lb_emissor;
	@FXML private TextFieldValor<Integer> tf_vendedor;
	@FXML private MaterialButton btn_vendedor;
	@FXML private LabelValor<String> lb_vendedor;
	@FXML private MaterialButton btn_tabelaPreco;
	@FXML private LabelValor<String> lb_tabelaPreco;

	/* Mensagens da nota e do boleto. */
	@FXML private TextFieldValor<Integer> tf_mensagemNota;
	@FXML private MaterialButton btn_mensagemNota;
	@FXML private LabelValor<String> lb_mensagemNota;
	@FXML private LabelValor<String> lb_mensagemAreaTags;
	@FXML private TextFieldValor<Integer> tf_mensagemBoleto;
	@FXML private MaterialButton btn_mensagemBoleto;
	@FXML private LabelValor<String> lb_mensagemBoleto;
	@FXML private LabelValor<String> lb_mensagemBoletoTags;

	/* Abas da nota e campos de impostos, frete, volumes,
	   importação e exportação. */
	@FXML private TabPane tab_tabsNotaFiscal;
	@FXML private TextFieldValor<Double> tf_baseIcms;
	@FXML private TextFieldValor<Double> tf_valorIcms;
	@FXML private TextFieldValor<Double> tf_valorIpi;
	@FXML private TextFieldValor<Double> tf_baseIcmsST;
	@FXML private TextFieldValor<Double> tf_valorIcmsSt;
	@FXML private TextFieldValor<Double> tf_valorCofins;
	@FXML private TextFieldValor<Double> tf_valorSeguro;
	@FXML private TextFieldValor<Double> tf_valorProdutos;
	@FXML private TextFieldValor<Double> tf_valorPis;
	@FXML private CustomDatePicker dp_dataSaida;
	@FXML private TextFieldValor<Double> tf_despAces;
	@FXML private TextFieldValor<Double> tf_despAcesPorcentagem;
	@FXML private TextFieldValor<Double> tf_valorFrete;
	@FXML private TextFieldValor<Double> tf_desconto;
	@FXML private TextFieldValor<Double> tf_descontoPorcentagem;
	@FXML private TextFieldValor<Integer> tf_transportadora;
	@FXML private MaterialButton btn_transportadora;
	@FXML private LabelValor<String> lb_transportadora;
	@FXML private TextFieldValor<String> tf_enderecoTransportadora;
	@FXML private TextFieldValor<String> tf_municipio;
	@FXML private TextFieldValor<String> tf_ufTransportadora;
	@FXML private TextFieldValor<String> tf_ieTransportadora;
	@FXML private TextFieldValor<String> tf_cnpjTransportadora;
	@FXML private TextFieldValor<Double> tf_volumesTransportadosQuantidade;
	@FXML private TextFieldValor<Double> tf_volumesTransportadosPesoBruto;
	@FXML private TextFieldValor<String> tf_volumesTransportadosEspecie;
	@FXML private TextFieldValor<Double> tf_volumesTransportadosPesoLiquido;
	@FXML private TextFieldValor<String> tf_volumesTransportadosMarca;
	@FXML private TextFieldValor<String> tf_volumesTransportadosCodigoAntt;
	@FXML private TextFieldValor<String> tf_volumesTransportadosNumeracao;
	@FXML private TextFieldValor<String> tf_volumesTransportadosPlacaVeiculo;
	@FXML private ComboBoxValor<String, Integer> cb_fretePorConta;
	@FXML private TextFieldValor<String> tf_volumesTransportadosUF;
	@FXML private TextArea ta_observacaoNotaFiscal;
	@FXML private TextFieldValor<Integer> tf_parceria;
	@FXML private MaterialButton btn_parceria;
	@FXML private LabelValor<String> lb_parceria;
	@FXML private LabelValor<String> lb_exportacao;
	@FXML private TextFieldValor<Integer> tf_evento;
	@FXML private MaterialButton btn_evento;
	@FXML private LabelValor<String> lb_evento;
	@FXML private LabelValor<String> lb_importacao;
	@FXML private Tab tab_importacaoExportacao;
	@FXML private TextFieldValor<Integer> tf_exportacao;
	@FXML private MaterialButton btn_exportacao;
	@FXML private TextFieldValor<Integer> tf_importacao;
	@FXML private MaterialButton btn_importacao;
	@FXML private TextFieldValor<Integer> tf_importacao_NumeroDI;
	@FXML private ComboBoxValor<String, Integer> cb_importacao_viaTransporte;
	@FXML private CustomDatePicker dp_dataDi;
	@FXML private ComboBoxValor<String, Integer> cb_importacao_formaImportacao;
	@FXML private CustomDatePicker dp_dataDesembaraco;
	@FXML private TextFieldValor<Double> tf_valorAfrmm;
	@FXML private TextFieldValor<String> tf_importacao_cnpj;
	@FXML private ComboBoxValor<String, String> cb_importacao_uf;

	/* Botões das ações principais. */
	@FXML private MaterialButton btn_opcoes;
	@FXML private MaterialButton btn_formasPagto;
	@FXML private MaterialButton btn_sair;

	/* Campos principais de inclusão de produtos e tabela de itens da venda. */
	@FXML private TextFieldValor<String> tf_produto;
	@FXML private TextFieldValor<Double> tf_quantidade;
	@FXML private CustomTableViewOffline<Item> tb_nfvenda;

	/**
	 * The item table columns are bound by position. Column 01 holds an Integer, the cancelled
	 * column holds a Boolean, and the rest hold text.
	 */
	@FXML private TableColumn<Item, Integer> tb_nfvenda_coluna01;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna02;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna03;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna04;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna05;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna06;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna07;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna08;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna09;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna10;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna11;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna12;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna13;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna14;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna15;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna16;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna17;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna18;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna19;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna20;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna21;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna22;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna23;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna24;
	@FXML private TableColumn<Item, String> tb_nfvenda_coluna25;
	@FXML private TableColumn<Item, Boolean> tb_nfvenda_cancelado;

	/* Rodapé de exibição de subtotal, usuário, empresa, servidor e base. */
	@FXML private LabelValor<Double> lb_subtotal;
	@FXML private LabelValor<String> lb_usuario;
	@FXML private LabelValor<String> lb_empresa;
	@FXML private LabelValor<String> lb_servidor;
	@FXML private LabelValor<String> lb_base;	
	private Venda2Global Venda;
	private GrupoDadosNF GrupoDadosNF;
	private GerenciadorTEF gerenciador = null;
	private ValidacaoVendaTesteNova validacaoVendaTeste;
	private NotaFiscalCpfCnpjConsumidorController notaFiscalCpfCnpj;
	private NotaFiscalInformacoesController notaFiscalInformacoes;
	private Model licenca;
	/**
	 * The buffer, stock fields, allowed price tables and multi-order load map start as null. Any
	 * code that reads them must check for null or create them first.
	 */
	private ArrayList<String> listaBuffer = null;
	private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;
	private ArrayList<Model> listaTabelaPrecosPermitidas = null;
	private MenuContextoTabelaPreco menuTabelaPreco;
	private HashMap<Integer, String> pedidosCargaMultipla = null;
	/**
	 * Gift-voucher numbers are kept per payment group. The map starts empty and is never null.
	 */
	private Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<Grupo_Pagamentos, Integer>();
	/**
	 * Codes of the orders already loaded into this note. The list starts empty and is never null.
	 */
	private List<Integer> codPedidosCarregados = new ArrayList<Integer>(); 
	private String ufClienteClasse = "";
	/**
	 * The "Ant" fields keep the previous code and name for the carrier, client, issuer, seller and
	 * operation. They start as 0 and an empty string.
	 */
	private String nomeAntTransp = "";
	private String nomeAntCliente = "";
	private String nomeAntEmissor = "";
	private String nomeAntVendedor = "";
	private String nomeAntOperacao = "";
	private String descricaoTabelaPrecoAntiga = "";
	/**
	 * The discount percentage is held as a property starting at 0.0, so other code can bind to it
	 * or listen for changes.
	 */
	private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0.0);
	private double percDespesas = 0.0;
	private FinalidadeOperacao finalidadeOperacaoAnt;
	private boolean acaoFinalidade = true;
	/**
	 * validaDados, calculaImpAproxOperacao and transacaoValidaFaturamento start as true.
	 * cargaAlterada and cargaPedido are not initialised, so they default to false.
	 */
	private boolean cargaAlterada, cargaPedido, validaDados = true, carregandoKit = false, cargaTotalPedido = false,
			carregandoPedido = false, descontoAplicadoCliente = false, calculaImpAproxOperacao = true,
			transacaoValidaFaturamento = true;
	/**
	 * codPedido is not initialised here and defaults to 0, the same as the counters set to 0
	 * explicitly next to it.
	 */
	private int codPedido, seqTransacaoFin = 0, codAntTransp = 0, numeroPedido = 0, codigoClienteClasse = 0;
	private double percentualJurosPedido = 0.0;
	/**
	 * baixaEstoqueOperacao and baixaEstoqueSerie are not initialised and default to 0.
	 */
	private int baixaEstoqueOperacao, codAntCliente = 0, codAntVendedor = 0, codAntEmissor = 0, codAntOperacao = 0,
			tipoPrecoOperacao = 0, contItem = 0, codigoTabelaPreco = 0, baixaEstoqueSerie;
	/**
	 * Each running total and discount limit starts as its own NumeroPaleativo at 0.0. None of
	 * these objects are shared between fields.
	 */
	private NumeroPaleativo 
	descontoUsuarioAutenticou		= new NumeroPaleativo(0.0D),
	valorMaxDescontoTransacao 		= new NumeroPaleativo(0.0D),
	percMaxDescontoTransacao  		= new NumeroPaleativo(0.0D),
	descontoCliente 		  		= new NumeroPaleativo(0.0D),
	descontoKit 					= new NumeroPaleativo(0.0D),
	custoNota						= new NumeroPaleativo(0.0D),
	totalNacional					= new NumeroPaleativo(0.0D),
	totalImportadoDireto 			= new NumeroPaleativo(0.0D),
	totalImportado					= new NumeroPaleativo(0.0D),
	baseIsenta						= new NumeroPaleativo(0.0D),
	baseIcmsDestaque				= new NumeroPaleativo(0.0D),
	icmsDestaque 					= new NumeroPaleativo(0.0D),
	baseStDestaque					= new NumeroPaleativo(0.0D),
	stDestaque 						= new NumeroPaleativo(0.0D),
	valorIITotal					= new NumeroPaleativo(0.0D),
	valorBaseIITotal				= new NumeroPaleativo(0.0D),
	valorFunRuralTotal 				= new NumeroPaleativo(0.0D);
	private int naoCarregaObsPedidoNota;
	private Volume Volume;
	/**
	 * The asaidas model starts empty rather than null.
	 */
	private Model asaidas = new Model();
	
	private boolean imprimirRelatorioCompraParaPresente = false;	
	/**
	 * Paths of generated bank slips. The list starts empty and is never null.
	 */
	private List<String> caminhoDosBoletos = new ArrayList<>();
	
	
	
	@Override
	public void init() {
		// The window is allowed to maximize only long enough for setMax(true) to apply, then
		// maximizing is turned off again. Keep the three calls in this order, or the screen may
		// not open maximized or may stay resizable by the user.
		barra.setPermiteMaximizar(true);
		barra.setMax(true);
		barra.setPermiteMaximizar(false);		
		gp_principal.setStyle("-fx-background-color: -cor-dashboard-vendas-background;");
		setTitulo("Nota Fiscal");
		
		// The license model is loaded before the helper screens are created, so anything they read
		// from it during setup is already there.
		licenca();
		
		// Both helper screens are built once here, against this stage, and kept for reuse. The
		// false argument is passed as given to setTela. Any code that uses notaFiscalInformacoes
		// or notaFiscalCpfCnpj must run after init, or those fields are still null.
		notaFiscalInformacoes = setTela(NotaFiscalInformacoesController.class, getStage(), false);
		notaFiscalCpfCnpj = setTela(NotaFiscalCpfCnpjConsumidorController.class, getStage(), false);		
	}

	@Override
	public void close() {
		// The screen closes through the parent class, always passing true.
		super.close(true);
	}

	@Override
	protected void iniciarBotoes() {
		// Function-key map: F2 searches for a product, F3 moves focus to quantity, F4 opens
		// options, F5 opens payment conditions, F6 opens the price table and F8 triggers the
		// client search. Changing a key here changes what operators use on the screen.
		addFunction(this::procurarProduto, KeyCode.F2);

		addFunction(tf_quantidade::requestFocus, KeyCode.F3);

		addFunction(btn_cliente::fire, KeyCode.F8);

		addButton(btn_opcoes, this::handleOpcoes, KeyCode.F4);

		addButton(btn_formasPagto, this::handleCondicoesPagto, KeyCode.F5);

		addButton(btn_tabelaPreco, this::handleTabelaPreco, KeyCode.F6);
		addButtonSair(btn_sair);
		

		// Payment conditions and the import and export lookups start disabled. Their F5 shortcut
		// and buttons do nothing until they are enabled somewhere else.
		btn_formasPagto.setDisable(true);
		btn_importacao.setDisable(true);
		btn_exportacao.setDisable(true);
		
	}

	@Override
	protected void iniciarTextFields() {
		
		// Every numeric field gets an explicit 0 or 0.0 and every text field gets an empty string,
		// so later reads find a value instead of null.
		this.tf_produto.setValor("");

		this.tf_baseIcms.setValor(0.0);
		this.tf_valorIcms.setValor(0.0);
		this.tf_baseIcmsST.setValor(0.0);
		this.tf_valorIcmsSt.setValor(0.0);
		this.tf_valorPis.setValor(0.0);
		this.tf_valorProdutos.setValor(0.0);
		this.tf_valorSeguro.setValor(0.0);
		this.tf_valorCofins.setValor(0.0);
		this.tf_valorIpi.setValor(0.0);

		this.tf_despAces.setValor(0.0);
		this.tf_desconto.setValor(0.0);

		this.tf_despAcesPorcentagem.setValor(0.0);
		this.tf_descontoPorcentagem.setValor(0.0);

		this.tf_valorFrete.setValor(0.0);

		this.tf_parceria.setValor(0);
		this.tf_evento.setValor(0);

		this.tf_importacao.setValor(0);
		this.tf_exportacao.setValor(0);
		this.tf_importacao_cnpj.setValor("");
		this.tf_valorAfrmm.setValor(0.0);
		this.tf_importacao_NumeroDI.setValor(0);

		this.tf_volumesTransportadosQuantidade.setValor(0.0);
		this.tf_volumesTransportadosNumeracao.setValor("");
		this.tf_volumesTransportadosMarca.setValor("");
		this.tf_volumesTransportadosEspecie.setValor("");
		this.tf_volumesTransportadosCodigoAntt.setValor("");
		this.tf_volumesTransportadosPesoLiquido.setValor(0.0);
		this.tf_volumesTransportadosPesoBruto.setValor(0.0);
		this.tf_volumesTransportadosPlacaVeiculo.setValor("");
		this.tf_volumesTransportadosUF.setValor("");

		this.tf_mensagemNota.setValor(0);
		this.tf_mensagemBoleto.setValor(0);

		// The quantity starts at 1 so a product can be added without typing an amount.
		this.tf_quantidade.setValor(1.0);
		// These lines overwrite the zeros set a few lines above, so the zero initialisation of the
		// two message fields has no lasting effect.
		this.tf_mensagemNota.setValor(Globais.getInteger(Glo.MSG_BOLETO));
		this.tf_mensagemBoleto.setValor(Globais.getInteger(Glo.MSG_BOLETO));
		
		// Tax totals, carrier details and import fields are display-only here. Their values come
		// from other actions, not from typing in them.
		this.tf_baseIcms.setDisable(true);
		this.tf_valorIcms.setDisable(true);
		this.tf_baseIcmsST.setDisable(true);
		this.tf_valorIcmsSt.setDisable(true);
		this.tf_valorPis.setDisable(true);
		this.tf_valorProdutos.setDisable(true);
		this.tf_valorSeguro.setDisable(true);
		this.tf_valorCofins.setDisable(true);
		this.tf_valorIpi.setDisable(true);
		this.tf_municipio.setDisable(true);
		this.tf_cnpjTransportadora.setDisable(true);
		this.tf_ieTransportadora.setDisable(true);
		this.tf_ufTransportadora.setDisable(true);
		this.tf_enderecoTransportadora.setDisable(true);
		this.tf_volumesTransportadosPlacaVeiculo.setDisable(true);
		this.tf_volumesTransportadosUF.setDisable(true);
		this.tf_volumesTransportadosCodigoAntt.setDisable(true);
		this.tf_importacao_cnpj.setDisable(true);
		this.tf_importacao.setDisable(true);
		this.tf_exportacao.setDisable(true);
		this.tf_importacao.setDisable(true);
		this.tf_importacao_NumeroDI.setDisable(true);
		this.tf_valorAfrmm.setDisable(true);
		

		// Value and percentage fields are linked in pairs. Confirming a discount value
		// recalculates its percentage, and confirming a percentage recalculates the value.
		// Accessory expenses follow the same rule. Each field's action updates only its partner,
		// which avoids an endless update loop between the two.
		this.tf_desconto.setAction(this::calcularPercDesconto);

		this.tf_descontoPorcentagem.setAction(this::calcularValorDesconto);

		this.tf_despAces.setAction(this::calcularPercDespAcess);

		this.tf_despAcesPorcentagem.setAction(this::calcularValorDespAcess);

		// Keyboard flow for adding items: confirming the product runs passaProduto, and confirming
		// the quantity sends focus back to the product field so the next item can be typed.
		this.tf_produto.setAction(this::passaProduto);

		this.tf_quantidade.setAction(tf_produto::requestFocus);

	}

}
