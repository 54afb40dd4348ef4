package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.devoktef.transacao.StatusTransacao;
import br.com.meldevia.devoktef.transacao.ViaImpressao;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Col_nfe_adicoes_exportacao;
import br.com.meldevia.mkcode.models.Mdl_Col_nfe_exportacao;
import br.com.meldevia.mkcode.models.Mdl_Col_nfe_importacao;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_seq_transacao_fin;
import br.com.meldevia.mkcode.models.Mdl_Col_tabempfavorecido;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Col_tlicenca;
import br.com.meldevia.mkcode.models.Mdl_Col_tnota_pedido;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.comunicacao.Value;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.PessoaFisica;
import br.com.meldevia.ommegautil.documento.PessoaJuridica;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.VendaFactory;
import br.com.meldevia.ommegavenda.banco.BancoBuscaPedido;
import br.com.meldevia.ommegavenda.banco.BancoItem;
import br.com.meldevia.ommegavenda.banco.BancoItemPedido;
import br.com.meldevia.ommegavenda.banco.BancoTransportadora;
import br.com.meldevia.ommegavenda.venda.estruturas.ClasseNotasNF;
import br.com.meldevia.ommegavenda.venda.estruturas.CondicaoPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.FormaPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.GrupoDadosNF;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoCartaoManual;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoJuro;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoQuebra;
import br.com.meldevia.ommegavenda.venda.estruturas.Transportadora;
import br.com.meldevia.ommegavenda.venda.estruturas.Volume;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.TipoEmpresa;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.TipoEmpresaTributacao;
import br.com.meldevia.ommegavenda.venda.estruturas.item.DadosPedido;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.item.ItemPedido;
import br.com.meldevia.ommegavenda.venda.estruturas.item.TipoProduto;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.FinalidadeOperacao;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.TipoOperacao;
import br.com.meldevia.ommegavenda.venda.exception.ClienteException;
import br.com.meldevia.ommegavenda.venda.exception.EmissorException;
import br.com.meldevia.ommegavenda.venda.exception.OperacaoException;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegavenda.venda.exception.VendedorException;
import br.com.meldevia.ommegaview.controller.configuracoes.EnviaEmailController;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.pedidos.ListaPedidosController;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosController;
import br.com.meldevia.ommegaview.controller.vendas.OpcoesVendaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CondicaoPagamentoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.DetalheItemVendaNovaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaNovaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalCpfCnpjConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.PrestacoesVendaNovaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menucontexto.MenuContextoTabelaPreco;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.ommegaview.util.classes.MetodosBoleto;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.ommegaview.util.estorno.EstornoVendaComAtrasoNova;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.TipoValidacaoVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTesteNova;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.models.TipoResposta;
import br.com.meldevia.sefazommega.util.SefazUtil;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import io.sentry.Sentry;
import java.awt.MouseInfo;
import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.util.concurrent.CompletableFuture;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import org.apache.commons.lang3.StringUtils;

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
	/**
	 * The sale under construction; every item, total, payment and fiscal figure on screen is read
	 * from it. It is null until criarVenda succeeds and again for a moment inside reiniciarTela,
	 * and the atualiza handlers return at once while it is null. handleCondicoesPagto may replace
	 * it with the copy returned by the payment or installment screens, so other code must not keep
	 * an older reference to it.
	 */
	private Venda2Global Venda;
	/**
	 * Fiscal header data that ClasseNotasNF builds from Venda inside insertAsaidas.
	 * insertAhistorico and insertAhcontas read its emission date and time, client code and seller
	 * code from here, so they only give correct rows after insertAsaidas has run in the same save.
	 */
	private GrupoDadosNF GrupoDadosNF;
	/**
	 * TEF card manager. setFormasPagto creates it the first time it loads a TEF payment form, and
	 * it stays null when the company has no such form. salvaVenda touches it only when some
	 * payment carries a TEF NSU: it confirms the transactions after an authorized note and cancels
	 * them otherwise.
	 */
	private GerenciadorTEF gerenciador = null;
	/**
	 * Validation helper that criarVenda builds around the current Venda. handleCondicoesPagto
	 * checks A_VISTA or A_PRAZO with it, and cancelaNota checks CANCELAR_VENDA.
	 */
	private ValidacaoVendaTesteNova validacaoVendaTeste;
	/**
	 * Companion screen created once in init. insertAsaidas asks it through setarValores whether an
	 * alternative CPF or CNPJ and a name were entered for the recipient; if so, they replace the
	 * client's document and name on the header.
	 */
	private NotaFiscalCpfCnpjConsumidorController notaFiscalCpfCnpj;
	/**
	 * Companion screen that shows the running totals pushed by calcularSubTotal. It holds the note
	 * and order observation texts that insertAsaidas copies into the header, and carregarPedido
	 * fills its order observation area.
	 */
	private NotaFiscalInformacoesController notaFiscalInformacoes;
	/**
	 * Holds two columns of the single tlicenca row. licenca reads it only when per-item discount
	 * is enabled and leaves it null if that read fails.
	 */
	private Model licenca;
	/**
	 * Created by ajustesFinais and emptied by limpaCamposBuscaProduto, so that method must not run
	 * before ajustesFinais. limpaVariaveisLocais sets it back to null, and ajustesFinais, which
	 * runs next in reiniciarTela, creates it again.
	 */
	private ArrayList<String> listaBuffer = null;
	/**
	 * The fifty stock quantity columns of aprodutos. carregaCamposEstoque fills it only when
	 * negative stock is blocked and neither the series nor the operation lowers stock.
	 */
	private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;
	private ArrayList<Model> listaTabelaPrecosPermitidas = null;
	/**
	 * Price table popup created in criarVenda and shown or hidden by handleTabelaPreco. Choosing a
	 * table runs alterarTabelaPrecoItensVendidos, so handleTabelaPreco only works once a sale
	 * exists.
	 */
	private MenuContextoTabelaPreco menuTabelaPreco;
	/**
	 * Null for a sale typed by hand or loaded from a single order. When several orders are loaded
	 * together, it maps each order id to its order number: salvaVenda links one tnota_pedido row
	 * per key, and insertAsaidas lists the numbers in the observation text.
	 */
	private HashMap<Integer, String> pedidosCargaMultipla = null;
	/**
	 * Returned by the payment screen. Each value is the idhistorico of an ahcontas voucher row,
	 * which salvaVenda marks as used by this sale, its client and its financial transaction.
	 */
	private Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<Grupo_Pagamentos, Integer>();
	/**
	 * Order ids that estornarPedidosCarregados reverses one by one through estorna_pedido;
	 * limpaVariaveisLocais empties it.
	 */
	private List<Integer> codPedidosCarregados = new ArrayList<Integer>(); 
	private String ufClienteClasse = "";
	/**
	 * Last accepted code and name for carrier, client, emitter, seller and operation. When a typed
	 * code is zero or rejected, the field and its label are restored from these pairs, so each
	 * pair must be refreshed every time a new value is accepted.
	 */
	private String nomeAntTransp = "";
	private String nomeAntCliente = "";
	private String nomeAntEmissor = "";
	private String nomeAntVendedor = "";
	private String nomeAntOperacao = "";
	/**
	 * Price table label text saved each time an item is sold. alterarTabelaPrecoItensVendidos
	 * falls back to it when a new table cannot be applied.
	 */
	private String descricaoTabelaPrecoAntiga = "";
	/**
	 * Sale discount percentage. Its listener writes the value with two decimals into
	 * tf_descontoPorcentagem, so setting this property also updates that field. calcularSubTotal
	 * and percDesconto derive the discount amount from it.
	 */
	private DoubleProperty percDescontoVenda = new SimpleDoubleProperty(0.0);
	/**
	 * Accessory expense percentage that calcularSubTotal applies to the net item total;
	 * limpaVariaveisLocais sets it back to 0.
	 */
	private double percDespesas = 0.0;
	/**
	 * Purpose that was selected before the last change. It is used to put the combo back when a
	 * new purpose is rejected.
	 */
	private FinalidadeOperacao finalidadeOperacaoAnt;
	/**
	 * Guard for the purpose combo action. The action sets it to false before it puts the old value
	 * back, so the action fired by that reselection skips the checks and does not show the warning
	 * a second time. The action sets it back to true on every exit.
	 */
	private boolean acaoFinalidade = true;
	/**
	 * cargaPedido turns true after carregarPedido succeeds; it makes the save link orders and keep
	 * item history ids. cargaAlterada records edits made after that. carregandoPedido is true
	 * while order items are being passed, which keeps the item detail modal closed.
	 * cargaTotalPedido is rewritten for every order item and decides whether the order freight is
	 * applied. calculaImpAproxOperacao follows the operation's approximate tax setting.
	 * transacaoValidaFaturamento set to false lets a cash sale be saved without the payment
	 * screen.
	 */
	private boolean cargaAlterada, cargaPedido, validaDados = true, carregandoKit = false, cargaTotalPedido = false,
			carregandoPedido = false, descontoAplicadoCliente = false, calculaImpAproxOperacao = true,
			transacaoValidaFaturamento = true;
	/**
	 * codPedido is the single loaded order that salvaVenda links in tnota_pedido. seqTransacaoFin
	 * is the id that insertAsaidas creates in seq_transacao_fin; it is stamped on the header and
	 * on every ahcontas row of the same save. numeroPedido is the order number written into the
	 * observation text.
	 */
	private int codPedido, seqTransacaoFin = 0, codAntTransp = 0, numeroPedido = 0, codigoClienteClasse = 0;
	private double percentualJurosPedido = 0.0;
	/**
	 * baixaEstoqueOperacao is copied into every ahistorico row. Together with baixaEstoqueSerie,
	 * it decides whether carregaCamposEstoque builds the stock column list.
	 */
	private int baixaEstoqueOperacao, codAntCliente = 0, codAntVendedor = 0, codAntEmissor = 0, codAntOperacao = 0,
			tipoPrecoOperacao = 0, contItem = 0, codigoTabelaPreco = 0, baixaEstoqueSerie;
	/**
	 * Discount limits and fiscal accumulators. percMaxDescontoTransacao caps the sale discount,
	 * and carregarPedido raises it to the discount a loaded order already carries;
	 * valorMaxDescontoTransacao is that cap expressed as money. The figures from custoNota onward
	 * are summed item by item in insertAhistorico and written to the header by salvaVenda. Only
	 * limpaVariaveisLocais sets them back to zero, which is why each save must start from a reset
	 * screen.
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
	/**
	 * Copied from a single loaded order. A value of 1 sends the order observation to
	 * s_asa_obs_pedido; any other value appends it to the header observation.
	 */
	private int naoCarregaObsPedidoNota;
	/**
	 * The sale's volume object, taken from Venda in criarVenda and edited by setDadosVolume.
	 */
	private Volume Volume;
	/**
	 * Header row built by insertAsaidas. insertAhcontas, insertAsduplicatas and the change row in
	 * salvaVenda read the note number, series, client and name from here, so it must be the model
	 * of the current save.
	 */
	private Model asaidas = new Model();
	
	/**
	 * Answer to the gift question asked in handleCondicoesPagto. imprimeFormularios prints the
	 * gift report when it is true.
	 */
	private boolean imprimirRelatorioCompraParaPresente = false;	
	/**
	 * File paths produced by boleto generation in imprimeFormularios. enviaEmail attaches them and
	 * appends the XML and DANFE to this same list.
	 */
	private List<String> caminhoDosBoletos = new ArrayList<>();
	
	
	
	/**
	 * Opens the window maximized, allowing maximize only long enough to apply it and blocking it
	 * again afterwards. It then loads license data and creates the two companion screens that
	 * later methods fill and read.
	 */
	@Override
	public void init() {
		barra.setPermiteMaximizar(true);
		barra.setMax(true);
		barra.setPermiteMaximizar(false);		
		gp_principal.setStyle("-fx-background-color: -cor-dashboard-vendas-background;");
		setTitulo("Nota Fiscal");
		
		licenca();
		
		notaFiscalInformacoes = setTela(NotaFiscalInformacoesController.class, getStage(), false);
		notaFiscalCpfCnpj = setTela(NotaFiscalCpfCnpjConsumidorController.class, getStage(), false);		
	}

	@Override
	public void close() {
		super.close(true);
	}

	@Override
	protected void iniciarBotoes() {
		// Function keys: F2 searches a product, F3 jumps to quantity, F8 searches a client, F4
		// opens options, F5 opens payment conditions, F6 opens the price table menu. The exit
		// button is bound after them.
		addFunction(this::procurarProduto, KeyCode.F2);

		addFunction(tf_quantidade::requestFocus, KeyCode.F3);

		addFunction(btn_cliente::fire, KeyCode.F8);

		addButton(btn_opcoes, this::handleOpcoes, KeyCode.F4);

		addButton(btn_formasPagto, this::handleCondicoesPagto, KeyCode.F5);

		addButton(btn_tabelaPreco, this::handleTabelaPreco, KeyCode.F6);
		addButtonSair(btn_sair);
		

		// Payment stays disabled until atualizarTabela finds at least one item. The import and
		// export buttons wait for controlaImportacaoExportacao to enable them for the chosen
		// operation.
		btn_formasPagto.setDisable(true);
		btn_importacao.setDisable(true);
		btn_exportacao.setDisable(true);
		
	}

	/**
	 * Clears every value field, locks the computed tax and carrier fields, and wires each discount
	 * and expense field to the method that derives its partner value.
	 */
	@Override
	protected void iniciarTextFields() {
		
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

		this.tf_quantidade.setValor(1.0);
		// Both message codes end up holding the MSG_BOLETO parameter; the zeros set above are
		// replaced here, and ajustesFinais sets the same values again.
		this.tf_mensagemNota.setValor(Globais.getInteger(Glo.MSG_BOLETO));
		this.tf_mensagemBoleto.setValor(Globais.getInteger(Glo.MSG_BOLETO));
		
		// These fields only display values. The tax totals come from atualizaTextFieldImpostos,
		// and the carrier data from setaDadosTransportadora.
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
		

		// Confirming the discount amount recomputes its percentage, and confirming the percentage
		// recomputes the amount. The accessory expense pair works the same way.
		this.tf_desconto.setAction(this::calcularPercDesconto);

		this.tf_descontoPorcentagem.setAction(this::calcularValorDesconto);

		this.tf_despAces.setAction(this::calcularPercDespAcess);

		this.tf_despAcesPorcentagem.setAction(this::calcularValorDespAcess);

		// Confirming a product code sells it. Confirming the quantity moves focus back to the
		// product code, so the quantity can be typed before the code.
		this.tf_produto.setAction(this::passaProduto);

		this.tf_quantidade.setAction(tf_produto::requestFocus);

	}


    /**
     * Fills combos, date pickers and labels, registers the purpose and freight actions, and binds
     * each lookup field, its search button and its label through TipoHandle.
     */
    @Override
    protected void iniciarComponentes() {
        //Data atual
        dp_dataSaida.setValue(DataWrapper.get().dataAtual);

        // Import dates start empty and locked; controlaImportacaoExportacao opens them only for an
        // import operation.
        dp_dataDesembaraco.setValue(null);
        dp_dataDi.setValue(null);
        dp_dataDesembaraco.setDisable(true);
        dp_dataDi.setDisable(true);

        //finalidade da operação
        cb_finalidade.add("CONSUMO", FinalidadeOperacao.CONSUMO);
        cb_finalidade.add("REVENDA", FinalidadeOperacao.REVENDA);

        cb_finalidade.selectFirst();
        // A purpose change is allowed only while no item has been sold. An accepted value goes to
        // Venda.Set_Finalidade_Operacao and becomes the previous value. A rejected value, or any
        // exception from Venda, puts the previous value back.
        cb_finalidade.setAction(() -> {
            if (acaoFinalidade) {
                if (!verificaSeExistemItensPassados()) {
                    try {
                        // The selected entry is an ItemCombobox whose value is the
                        // FinalidadeOperacao.
                        FinalidadeOperacao finalidadeOperacao = (FinalidadeOperacao) ((ItemCombobox) cb_finalidade.getValue()).getValue();
                        Venda.Set_Finalidade_Operacao(finalidadeOperacao);
                        finalidadeOperacaoAnt = finalidadeOperacao;
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage())
                                .setIcone(TipoIcone.AVISO)
                                .showAndWait(ex.getMessage());
                        cb_finalidade.selectValue(finalidadeOperacaoAnt);
                    }
                } else {
                    acaoFinalidade = false;
                    MensagemConfirmacaoController.criar(getStage())
                            .setIcone(TipoIcone.AVISO)
                            .showAndWait("Finalidade da operação não pode ser alterada após itens serem passados.");
                    cb_finalidade.selectValue(finalidadeOperacaoAnt);
                }
            }
            acaoFinalidade = true;
        });

        //tipo de pagamento (frete por conta)
        cb_fretePorConta.add("Emitente", 0);
        cb_fretePorConta.add("Dest/Rem", 1);
        cb_fretePorConta.add("Terceiros", 2);
        cb_fretePorConta.add("Sem Frete", 9);
        cb_fretePorConta.selectValue(9);
        cb_fretePorConta.setAction(this::handleTipoFrete);// amarra com o método handle ao selecionar item

        /*
            1 – Marítima | 2 – Fluvial | 3 – Lacustre |
            4 – Aérea | 5 – Postal | 6 – Ferroviária |
            7 – Rodoviária | 8 – Conduto / Rede Transmissão |
            9 – Meios Próprios | 10 – Entrada / Saída Ficta.
            11 -  Courier 12 – Handcarry
         */

        cb_importacao_viaTransporte.add("Marítimita", 1);
        cb_importacao_viaTransporte.add("Fluvial", 2);
        cb_importacao_viaTransporte.add("Lacustre", 3);
        cb_importacao_viaTransporte.add("Aérea", 4);
        cb_importacao_viaTransporte.add("Postal", 5);
        cb_importacao_viaTransporte.add("Ferroviária", 6);
        cb_importacao_viaTransporte.add("Rodoviária", 7);
        cb_importacao_viaTransporte.add("Conduto / Rede Transmissão", 8);
        cb_importacao_viaTransporte.add("Meios Próprios", 9);
        cb_importacao_viaTransporte.add("Entrada / Saída Ficta.", 10);
        cb_importacao_viaTransporte.add("Courier", 11);
        cb_importacao_viaTransporte.add("Handcarry", 12);


        cb_importacao_viaTransporte.selectFirst();

        /*
            1 – Importação por conta própria;
            2 – Importação por conta e ordem;
            3 – Importação por encomenda.
         */
        cb_importacao_formaImportacao.add("Por conta Própria", 1);
        cb_importacao_formaImportacao.add("Por Conta e Ordem", 2);
        cb_importacao_formaImportacao.add("Por Encomenda", 3);
        cb_importacao_formaImportacao.selectFirst();

        cb_importacao_uf.setDisable(true);
        cb_importacao_uf.getItems().addAll((ItemComboboxUF.values()));
        cb_importacao_uf.selectFirst();

        // Forms 2 and 3 ask for the acquirer, so its CNPJ and UF fields are enabled only for them;
        // form 1 locks them again.
        cb_importacao_formaImportacao.setAction(() -> {
            if (cb_importacao_formaImportacao.getSelectedValue() == 2 || cb_importacao_formaImportacao.getSelectedValue() == 3) {
                tf_importacao_cnpj.setDisable(false);
                cb_importacao_uf.setDisable(false);
            } else {
                tf_importacao_cnpj.setDisable(true);
                cb_importacao_uf.setDisable(true);
            }
        });

        // The import combos stay disabled until controlaImportacaoExportacao finds an import
        // operation.
        cb_importacao_formaImportacao.setDisable(true);
        cb_importacao_viaTransporte.setDisable(true);

        //Label de somatório de valores e descontos
        lb_subtotal.setValor(0.0d);
        lb_mensagemNota.setValor("");
        lb_mensagemAreaTags.setValor("");
        lb_mensagemBoletoTags.setValor("");
        lb_mensagemBoleto.setValor("");
        lb_cliente_cidade.setValor("");
        lb_cliente_telefone.setValor("");
        lb_cliente_numero.setValor("");
        lb_cliente_cep.setValor("");
        lb_cliente_uf.setValor("");
        lb_cliente_endereco.setValor("");
        ta_observacaoNotaFiscal.setText("");

        //Aqui amarramos os handles/métodos assuntos respectivos Funções onde valida pelo Enter e/ou Busca
        TipoHandle.TRANSPORTADORA.set(this::atualizarTransportadora, this, tf_transportadora, btn_transportadora, lb_transportadora);
        TipoHandle.CLIENTE.set(this::atualizaCliente, this, tf_cliente, btn_cliente, lb_cliente);
        TipoHandle.OPERACAO.set(this::atualizaOperacao, this, tf_operacao, btn_operacao, lb_operacao, TipoTela.VENDA);
        TipoHandle.EMISSOR.set(this::atualizaEmissor, this, tf_emissor, btn_emissor, lb_emissor, TipoTela.VENDA);
        TipoHandle.VENDEDOR.set(this::atualizaVendedor, this, tf_vendedor, btn_vendedor, lb_vendedor);
        TipoHandle.MENSAGEM_NOTA.set(this, tf_mensagemNota, btn_mensagemNota, lb_mensagemNota);
        TipoHandle.MENSAGEM_NOTA.set(this, tf_mensagemBoleto, btn_mensagemBoleto, lb_mensagemBoleto);

        TipoHandle.EXPORTACAO.set(this, tf_exportacao, btn_exportacao, lb_exportacao);
        TipoHandle.PARCERIA.set(this, tf_parceria, btn_parceria, lb_parceria);
        TipoHandle.IMPORTACAO.set(this, tf_importacao, btn_importacao, lb_importacao);
        TipoHandle.EVENTO.set(this, tf_evento, btn_evento, lb_evento);

        //observable, valor antigo, valor novo
        percDescontoVenda.addListener((observable, oldValue, newValue) -> ouvintePercDesconto(observable, oldValue, newValue));

        // Fills the status bar with the user, company, server and database.
        Metodos.setInformacoesBarraStatus(lb_usuario, lb_empresa, lb_servidor, lb_base);
    }

    /**
     * Sets the value factory, header text and unsortable state of each item table column, applies
     * the table style sheet, and keeps the table as wide as its parent pane.
     */
    @Override
    protected void iniciarTabelas() {
        tb_nfvenda_coluna01.setCellValueFactory(cellData -> valorColuna01(cellData));
        tb_nfvenda_coluna02.setCellValueFactory(cellData -> valorColuna02(cellData));
        tb_nfvenda_coluna03.setCellValueFactory(cellData -> valorColuna03(cellData));
        tb_nfvenda_coluna04.setCellValueFactory(cellData -> valorColuna04(cellData));
        tb_nfvenda_coluna05.setCellValueFactory(cellData -> valorColuna05(cellData));
        tb_nfvenda_coluna06.setCellValueFactory(cellData -> valorColuna06(cellData));
        tb_nfvenda_coluna07.setCellValueFactory(cellData -> valorColuna07(cellData));
        tb_nfvenda_coluna08.setCellValueFactory(cellData -> valorColuna08(cellData));
        tb_nfvenda_coluna09.setCellValueFactory(cellData -> valorColuna09(cellData));
        tb_nfvenda_coluna10.setCellValueFactory(cellData -> valorColuna10(cellData));
        tb_nfvenda_coluna11.setCellValueFactory(cellData -> valorColuna11(cellData));
        tb_nfvenda_coluna12.setCellValueFactory(cellData -> valorColuna12(cellData));
        tb_nfvenda_coluna13.setCellValueFactory(cellData -> valorColuna13(cellData));
        tb_nfvenda_coluna14.setCellValueFactory(cellData -> valorColuna14(cellData));
        tb_nfvenda_coluna15.setCellValueFactory(cellData -> valorColuna15(cellData));
        tb_nfvenda_coluna16.setCellValueFactory(cellData -> valorColuna16(cellData));
        tb_nfvenda_coluna17.setCellValueFactory(cellData -> valorColuna17(cellData));
        tb_nfvenda_coluna18.setCellValueFactory(cellData -> valorColuna18(cellData));
        tb_nfvenda_coluna19.setCellValueFactory(cellData -> valorColuna19(cellData));
        tb_nfvenda_coluna20.setCellValueFactory(cellData -> valorColuna20(cellData));
        tb_nfvenda_coluna21.setCellValueFactory(cellData -> valorColuna21(cellData));
        tb_nfvenda_coluna22.setCellValueFactory(cellData -> valorColuna22(cellData));
        tb_nfvenda_coluna23.setCellValueFactory(cellData -> valorColuna23(cellData));
        tb_nfvenda_coluna24.setCellValueFactory(cellData -> valorColuna24(cellData));
        tb_nfvenda_coluna25.setCellValueFactory(cellData -> valorColuna25(cellData));

        // The cancelled flag column also paints its row, so cancelled items stay visible but stand
        // out.
        tb_nfvenda_cancelado.setCellValueFactory(cellData -> valorColunaCancelado(cellData));
        tb_nfvenda_cancelado.setCellFactory(column -> celulaColunaCancelado(column));

        // Heights leave room for the two-line headers and the two-line cells built by
        // formatarLinhaDuplaTableCell.
        tb_nfvenda.setHeaderHeight(38);

        tb_nfvenda.setRowHeight(36);
        tb_nfvenda_coluna01.setText("N°");
        tb_nfvenda_coluna02.setText("Código\nDescrição");
        tb_nfvenda_coluna03.setText("Qtde.\nValor Unitário");
        tb_nfvenda_coluna04.setText("Desconto\nAcréscimo");
        tb_nfvenda_coluna05.setText("Total Bruto\nCFOP");
        tb_nfvenda_coluna06.setText("Subtotal Item");
        tb_nfvenda_coluna07.setText("Total Líquido Venda");
        tb_nfvenda_coluna08.setText("CST\nCSOSN");
        tb_nfvenda_coluna09.setText("Base ICMS\nAlíq. ICMS");
        tb_nfvenda_coluna10.setText("Valor ICMS");
        tb_nfvenda_coluna11.setText("Base ICMS Simples\nAlíq. ICMS Simples");
        tb_nfvenda_coluna12.setText("Valor ICMS Simples\n");
        tb_nfvenda_coluna13.setText("Base ICMS ST Não Enq.\nAlíq. ICMS ST");
        tb_nfvenda_coluna14.setText("Valor ICMS ST\n");
        tb_nfvenda_coluna15.setText("Base ICMS ST Simples\nAlíq. ICMS ST");
        tb_nfvenda_coluna16.setText("Valor ICMS ST Simples\n");
        tb_nfvenda_coluna17.setText("Alíq. ICMS Fora\nAlíq. ICMS ST Fora");
        tb_nfvenda_coluna18.setText("Alíq. ICMS Fora Simples\nAlíq. ICMS ST Fora Simples");
        tb_nfvenda_coluna19.setText("Base IPI\nAlíq. IPI");
        tb_nfvenda_coluna20.setText("Valor IPI\n");
        tb_nfvenda_coluna21.setText("Base PIS\nAlíq. PIS");
        tb_nfvenda_coluna22.setText("Valor PIS\n");
        tb_nfvenda_coluna23.setText("Base COFINS\nAlíq. COFINS");
        tb_nfvenda_coluna24.setText("Valor COFINS");
        tb_nfvenda_coluna25.setText("Percentual MVA");

        tb_nfvenda_coluna01.setSortable(false);
        tb_nfvenda_coluna02.setSortable(false);
        tb_nfvenda_coluna03.setSortable(false);
        tb_nfvenda_coluna04.setSortable(false);
        tb_nfvenda_coluna05.setSortable(false);
        tb_nfvenda_coluna06.setSortable(false);
        tb_nfvenda_coluna07.setSortable(false);
        tb_nfvenda_coluna08.setSortable(false);
        tb_nfvenda_coluna09.setSortable(false);
        tb_nfvenda_coluna10.setSortable(false);
        tb_nfvenda_coluna11.setSortable(false);
        tb_nfvenda_coluna12.setSortable(false);
        tb_nfvenda_coluna13.setSortable(false);
        tb_nfvenda_coluna14.setSortable(false);
        tb_nfvenda_coluna15.setSortable(false);
        tb_nfvenda_coluna16.setSortable(false);
        tb_nfvenda_coluna17.setSortable(false);
        tb_nfvenda_coluna18.setSortable(false);
        tb_nfvenda_coluna19.setSortable(false);
        tb_nfvenda_coluna20.setSortable(false);
        tb_nfvenda_coluna21.setSortable(false);
        tb_nfvenda_coluna22.setSortable(false);
        tb_nfvenda_coluna23.setSortable(false);
        tb_nfvenda_coluna24.setSortable(false);
        tb_nfvenda_coluna25.setSortable(false);
        tb_nfvenda_cancelado.setSortable(false);

        tb_nfvenda.setAjusteAutomatico();
        // The default style sheets are removed first, so only the sheet from
        // DirPath.TB_NOTA_CONSUMIDOR applies.
        tb_nfvenda.getStylesheets().clear();
        tb_nfvenda.getStylesheets().add(new File(DirPath.TB_NOTA_CONSUMIDOR.getCaminhoAbsoluto()).toURI().toString());

        // On each width change, the minimum, preferred and maximum widths are all set to the
        // parent's width. The parent is cast to Pane, so the table must sit directly inside a
        // Pane.
        tb_nfvenda.setAcaoAlteracaoDeLargura(() -> {
            double larguraTabela = ((Pane) tb_nfvenda.getParent()).getWidth();

            tb_nfvenda.setMinWidth(larguraTabela);
            tb_nfvenda.setPrefWidth(larguraTabela);
            tb_nfvenda.setMaxWidth(larguraTabela);
        });

        tb_nfvenda.setAcaoAlteracaoDeAltura(() -> {
            tb_nfvenda.ajustarTamanhoAlternativo();
        });

        // Registers atualizarTabela with the table component.
        tb_nfvenda.set(this::atualizarTabela);
    }


	private void licenca(){
		// Reads the license type and the sale-change permission only when per-item discount is
		// enabled. setLimit(1) asks for one row; if none comes back, get(0) throws, and the
		// message shows the resource error followed by " 11,".
		if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1) {
			Dao_Select selectLicenca = new Dao_Select(Mdl_Tables.tlicenca);
			selectLicenca.setLimit(1);
			licenca = null;
			try {
				licenca = selectLicenca.select(new Mdl_Col[]{Mdl_Col_tlicenca.ctipempresa, Mdl_Col_tlicenca.i_tli_libera_alteracao_venda}).get(0);
			} catch (Exception ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 11,", ex);
			}
		}
	}

	/**
	 * Shows the price table popup at the mouse position, or hides it if it is open.
	 * menuTabelaPreco is created by criarVenda, so this needs an existing sale.
	 */
	private void handleTabelaPreco() {
		Point ponteiroMouse = MouseInfo.getPointerInfo().getLocation();

		if (menuTabelaPreco.isShowing()) {
			menuTabelaPreco.hide();
		} else {
			menuTabelaPreco.show(stage, ponteiroMouse.getX(), ponteiroMouse.getY());
		}
		System.out.println("VendaCodigoTabelaPrecoHandle: " + Venda.codigoTabelaPreco);
	}

    /**
     * Opens the product list and sells the chosen code with the quantity already typed. A return
     * of 0 means nothing was chosen and leaves the product field alone.
     */
    private void procurarProduto(){
        int codProduto = setTela(ListaProdutosController.class, getStage()).showAndWaitRetorno();

        if (codProduto != 0) {
            tf_produto.setValor(String.valueOf(codProduto));
            passaProduto();
        }
    }

    /**
     * Derives the allowed purpose from the client. Individuals (F) get CONSUMO, locked. Companies
     * (J) with an empty state registration, or one containing ISENTO or ISENTA, also get CONSUMO
     * locked. Other companies get CONSUMO when their client type code is 0 and REVENDA otherwise,
     * both still editable. Any other person type leaves the combo as it was. The selection is then
     * pushed into Venda and stored as the previous value.
     */
    private void controlaFinalidadeOperacao() {

        if (Venda.getCliente().getPessoa().getTipoPessoa().equalsIgnoreCase("F")) {

            cb_finalidade.selectValue(FinalidadeOperacao.CONSUMO);
            cb_finalidade.setDisable(true);
            
        } else if (Venda.getCliente().getPessoa().getTipoPessoa().equalsIgnoreCase("J")) {

            if (Venda.getCliente().getInscricaoEstadual().toString().contains("ISENTO")
                    || Venda.getCliente().getInscricaoEstadual().toString().contains("ISENTA")
                    || Venda.getCliente().getInscricaoEstadual().toString().isEmpty()) {
            	
                cb_finalidade.selectValue(FinalidadeOperacao.CONSUMO);
                cb_finalidade.setDisable(true);
            } else {
            	
                if (Venda.getCliente().getTipo().getCodigo() == 0) {

                    cb_finalidade.selectValue(FinalidadeOperacao.CONSUMO);
                    cb_finalidade.setDisable(false);
                } else {
                    cb_finalidade.selectValue(FinalidadeOperacao.REVENDA);
                    cb_finalidade.setDisable(false);
                }
            }
        }
        // Runs for every person type, so Venda receives whatever purpose the combo shows after the
        // rules above.
        try {
        	FinalidadeOperacao finalidadeOperacao = ((FinalidadeOperacao) ((ItemCombobox) cb_finalidade.getValue()).getValue());
            Venda.Set_Finalidade_Operacao(finalidadeOperacao);
            finalidadeOperacaoAnt = cb_finalidade.getSelectedValue();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage(), new TipoBotao[0]);
        }
    }

    /**
     * Applies a freight responsibility code and amount to Venda, then shows both on screen, flags
     * an altered order load and recalculates the subtotal. An error from Venda is shown but does
     * not stop the screen update.
     */
    private boolean setTipoFrete(int tipoFrete, double valorFrete) {
        try {
            Venda.Set_Tipo_Frete(tipoFrete);
            Venda.Set_Frete_Venda(new NumeroPaleativo(valorFrete));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no SetTipoFrete. %s", ex);
        }
        // The frete type shown is set to the tipoFrete passed in. The method always returns true,
        // even after an error.
        cb_fretePorConta.selectValue(tipoFrete);
        tf_valorFrete.setValor(valorFrete);
        verificaAlteracaoCarga();
        calcularSubTotal();
        return true;
    }

    /**
     * Only a sale that came from an order is flagged. handleCondicoesPagto passes the flag,
     * negated, to the installment screen.
     */
    private void verificaAlteracaoCarga() {
        if (cargaPedido) {
            cargaAlterada = true;
        }
    }

    /**
     * Recomputes sale-level expenses and discount from their percentages, writes them to Venda and
     * to the fields, then refreshes the subtotal label, the companion screen totals and the table.
     */
    private void calcularSubTotal() {
        try {
        	// Each value is zeroed before the item total is read, then set to the percentage times
        	// that total divided by 100, rounded to 2 places. For 1000.00 of items and 2.5%
        	// expenses, this gives 25.00.
        	Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(0.D));
            Double despesas = Venda.Get_Total_Liquido_Itens().multiplicar(percDespesas).dividir(100.0).toDouble(2);
            Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(despesas.doubleValue()));
            tf_despAces.setText(Formatacao.VALOR.formata(2, despesas.toString()));

            // The discount follows the same steps with percDescontoVenda: 1000.00 of items at 10%
            // gives 100.00, written both to Venda and to tf_desconto.
            Venda.Set_Desconto_Venda(new NumeroPaleativo(0.D));
            Double desconto = Venda.Get_Total_Liquido_Itens().multiplicar(percDescontoVenda.getValue().doubleValue()).dividir(100.0).toDouble(2);
            Venda.Set_Desconto_Venda(new NumeroPaleativo(desconto.doubleValue()));
            tf_desconto.setText(Formatacao.VALOR.formata(2, desconto.toString()));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no Set_Desp_Acessorias_Venda: %s", ex);
        }
        // The subtotal label shows Venda's net total after the expenses and discount just applied.
        lb_subtotal.setText(Formatacao.REAIS.formata(2, Venda.Get_Total_Liquido()));
        
		// The companion screen receives the gross, net item, ICMS, ICMS ST, PIS and COFINS totals
		// after every recalculation, so it never shows figures from before the last change.
		notaFiscalInformacoes.setValorProds(Venda.Get_Total_Bruto().toDouble());
		notaFiscalInformacoes.setSubtotal(Venda.Get_Total_Liquido_Itens().toDouble());

		notaFiscalInformacoes.setBaseIcms(Venda.Get_Total_Base_ICMS().toDouble());
		notaFiscalInformacoes.setValorIcms(Venda.Get_Total_Valor_ICMS().toDouble());
		notaFiscalInformacoes.setBaseIcmsST(Venda.Get_Total_Base_ICMS_ST().toDouble());
		notaFiscalInformacoes.setValorIcmsST(Venda.Get_Total_Valor_ICMS_ST().toDouble());

		notaFiscalInformacoes.setValorPis(Venda.Get_Total_Valor_PIS().toDouble());
		notaFiscalInformacoes.setValorCofins(Venda.Get_Total_Valor_COFINS().toDouble());

		for (int i = 0; i < tb_nfvenda.getItems().size(); i++) {
		}

		tb_nfvenda.refresh();
    }

    /**
     * Validates the typed discount amount against the item total and the transaction maximum, then
     * converts it to a percentage.
     */
    private void valorDesconto() {
        // An amount equal to or above the net item total is refused unless it is zero. The
        // percentage is reset and the subtotal is recalculated without discount.
        if ((tf_desconto.getValor() >= Venda.Get_Total_Liquido_Itens().toDouble()) && (tf_desconto.getValor() > 0.D)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor de desconto não pode ser igual ou maior que o valor do total dos itens.", new TipoBotao[0]);
            percDescontoVenda.setValue(0);
            tf_desconto.setText("0.00");
            tf_desconto.requestFocus();
            calcularSubTotal();
        } else {
			// The money cap is the item total times the allowed percentage over 100. With 500.00
			// of items and a 10% cap the limit is 50.00, so 60.00 is refused.
			valorMaxDescontoTransacao = Venda.Get_Total_Liquido_Itens().multiplicar(percMaxDescontoTransacao).dividir(100.0);
            if (tf_desconto.getValor() > valorMaxDescontoTransacao.toDouble()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor de desconto é maior que o máximo permitido para esta transação.\nValor máximo de desconto é R$ " + Formatacao.VALOR.formata(2, valorMaxDescontoTransacao) + ".", new TipoBotao[0]);
                percDescontoVenda.setValue(0);
                tf_desconto.setText("0.00");
                tf_desconto.requestFocus();
                calcularSubTotal();
            } else {
                try {
                    Venda.Set_Desconto_Venda(new NumeroPaleativo(0.D));
                    // The percentage is the amount times 100 divided by the item total, so 25.00
                    // on 500.00 gives 5. Setting the property also refreshes
                    // tf_descontoPorcentagem through its listener.
                    percDescontoVenda.setValue(new NumeroPaleativo(tf_desconto.getValor().doubleValue() * 100.0).dividir(Venda.Get_Total_Liquido_Itens()).toDouble());
                    verificaAlteracaoCarga();
                    Venda.Set_Desconto_Venda(new NumeroPaleativo(tf_desconto.getValor().doubleValue()));
                    calcularSubTotal();
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no s calculos de desconto. %s", ex);
                }
            }
        }
    }

    /**
     * Validates percDescontoVenda. A value of 100 or more, or one above percMaxDescontoTransacao,
     * is refused and reset to 0. Otherwise the discount amount is the item total times the
     * percentage over 100, rounded to 2 places: 5% of 500.00 gives 25.00.
     */
    private void percDesconto() {
        if (percDescontoVenda.getValue() >= 100.D) {
            percDescontoVenda.setValue(0);
            tf_desconto.setText("0.00");
            tf_descontoPorcentagem.requestFocus();
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Percentual de desconto não pode ser igual ou maior que o valor do total dos itens.", new TipoBotao[0]);
        } else {
            valorMaxDescontoTransacao = Venda.Get_Total_Liquido_Itens().multiplicar(percMaxDescontoTransacao).dividir(100.0);
            if (percDescontoVenda.getValue() > percMaxDescontoTransacao.toDouble()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Percentual de desconto maior que o máximo permitido para esta transação.\nPercentual máximo de desconto é " + Formatacao.VALOR.formata(2, percMaxDescontoTransacao) + "%.", new TipoBotao[0]);
                percDescontoVenda.setValue(0);
                tf_desconto.setText("0.00");
                tf_descontoPorcentagem.requestFocus();
            } else {
                verificaAlteracaoCarga();
                try {
                    Venda.Set_Desconto_Venda(new NumeroPaleativo(0.D));

                    Double desconto = Venda.Get_Total_Liquido_Itens().multiplicar(percDescontoVenda.getValue().doubleValue()).dividir(100.0).toDouble(2);
                    Venda.Set_Desconto_Venda(new NumeroPaleativo(desconto.doubleValue()));

                    tf_desconto.setText(desconto.toString());
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("", new TipoBotao[0]);
                }
            }
        }
        // This runs on every branch, including after a rejected percentage, so the totals always
        // reflect the percentage left in percDescontoVenda.
        calcularSubTotal();
    }

    /**
     * Applies the emitter code to Venda. It refuses once items exist and falls back to the
     * previous emitter when the code is 0. On a failure it shows the error and hands over to
     * tratarEmissor, which restores the previous code and calls this method again.
     */
    private void atualizaEmissor() {
        if (Venda == null) {
            return;
        }
        try {
            if (verificaSeExistemItensPassados()) {
                MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait("Não é possível alterar a emissor após passar um produto.", new TipoBotao[0]);
                return;
            }
            if (tf_emissor.getValor() == 0) {
                tf_emissor.setValor(codAntEmissor);
                lb_emissor.setValor(nomeAntEmissor);
            }
            Venda.Set_Dados_Emissor(tf_emissor.getValor());
            lb_emissor.setValor(Venda.getEmissor().getDescricao());
            codAntEmissor = tf_emissor.getValor();
            nomeAntEmissor = lb_emissor.getValor();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            tratarEmissor();
        }
    }

    /**
     * Recovery path for a rejected emitter. It restores the previous code and name, opens the
     * search when the code ends up as 0, then either builds the sale if none exists yet or applies
     * the restored emitter again.
     */
    private void tratarEmissor() {
        if (tf_emissor.getValor() > 0) {
            tf_emissor.setValor(codAntEmissor);
            lb_emissor.setValor(nomeAntEmissor);
        }
        if (tf_emissor.getValor() == 0) {
            btn_emissor.fire();
        }
        if (Venda == null) {
            criarVenda();
        } else {
            atualizaEmissor();
        }
    }

    /**
     * Applies the client code to Venda with the same guards as the emitter. Set_Dados_Cliente can
     * change the sale's price table, so the price table label is refreshed from Venda afterwards,
     * and setarComponentesCliente fills the address labels and the purpose.
     */
    private void atualizaCliente() {
        if (Venda == null) {
            return;
        }
        try {
            if (verificaSeExistemItensPassados()) {
                MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait("Não é possível alterar a cliente após passar um produto.", new TipoBotao[0]);
                return;
            }
            if (tf_cliente.getValor() == 0) {
                tf_cliente.setValor(codAntCliente);
                lb_cliente.setValor(nomeAntCliente);
            }

			System.out.println("CODIGO TABELA PRECO ANTES: " + Venda.codigoTabelaPreco);
            Venda.Set_Dados_Cliente(tf_cliente.getValor().intValue());
			System.out.println("CODIGO TABELA PRECO DEPOIS: " + Venda.codigoTabelaPreco);
			lb_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(Venda.codigoTabelaPreco));

			setarComponentesCliente();

            codAntCliente = tf_cliente.getValor();
            nomeAntCliente = lb_cliente.getValor();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex.getMessage(), new TipoBotao[0]);
            tratarCliente();
        }
    }

	/**
	 * Reads the address, number, city, UF, ZIP code, phone and tax fields of the typed client. A
	 * missing row surfaces as IndexOutOfBoundsException and is replaced by an empty model. Any
	 * other error shows a message and leaves the labels untouched.
	 */
	private void setarComponentesCliente() {
		Model cliente;
		try {
			cliente = SelectFactory.createSelect(
					Mdl_Col_aclientes.ccodigo,
					tf_cliente.getValor(),
					new Mdl_Col[]{
					Mdl_Col_aclientes.cendereco,
					Mdl_Col_aclientes.i_acl_endereco_numero,
					Mdl_Col_aclientes.ccidade,
					Mdl_Col_aclientes.cuf,
					Mdl_Col_aclientes.ccep,
					Mdl_Col_aclientes.cfoneresidencial,
					Mdl_Col_aclientes.cpessoa,
					Mdl_Col_aclientes.cinsest,
					Mdl_Col_aclientes.i_acl_tipo_cliente_juridico}
			);
		} catch (IndexOutOfBoundsException ex) {
			cliente = new Model();
		} catch (Exception ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			return;
		}
		// The name label comes from Venda's client, not from this query.
		lb_cliente.setValor(Venda.getCliente().getNome());
		lb_cliente_endereco.setValor(cliente.get(Mdl_Col_aclientes.cendereco));
		lb_cliente_numero.setValor(cliente.get(Mdl_Col_aclientes.i_acl_endereco_numero));
		lb_cliente_cidade.setValor(cliente.get(Mdl_Col_aclientes.ccidade));
		lb_cliente_uf.setValor(cliente.get(Mdl_Col_aclientes.cuf));
		lb_cliente_cep.setValor(cliente.get(Mdl_Col_aclientes.ccep));
		lb_cliente_telefone.setValor(cliente.get(Mdl_Col_aclientes.cfoneresidencial));

		// The purpose depends on the client just loaded, so it is recalculated every time the
		// client panel is filled.
		controlaFinalidadeOperacao();
	}

    /**
     * Applies the seller code. Unlike emitter, client and operation, a seller change is still
     * allowed after items are sold. A code of 0 falls back to the previous seller, and only a
     * VendaException leads to tratarVendedor.
     */
    private void atualizaVendedor() {
        if (Venda == null) {
            return;
        }
        try {
            if (tf_vendedor.getValor() == 0) {
                tf_vendedor.setValor(codAntVendedor);
                lb_vendedor.setValor(nomeAntVendedor);
            }
            Venda.Set_Dados_Vendedor(tf_vendedor.getValor().intValue());
            lb_vendedor.setValor(Venda.getVendedor().getNome());
            codAntVendedor = tf_vendedor.getValor();
            nomeAntVendedor = lb_vendedor.getValor();
        } catch (VendaException ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            tratarVendedor();
        }
    }

    /**
     * Checks, before an item is sold, that the operation matches the client's country, and marks
     * the offending fields. It returns false for an export operation with a domestic client, for a
     * domestic operation with a client whose UF is EX, and for an export to a foreign client
     * without an export code; the last case also opens the import/export tab.
     */
    private boolean validaDadosAntesDaVenda() {
        // Clears earlier error marks, so only the rule that fails now is highlighted.
        Efeito.validaCampo(tf_operacao, null);
        Efeito.validaCampo(tf_cliente, null);
        Efeito.validaCampo(tf_exportacao, null);

        if (Venda.getOperacao().getOperacaoExportacao() == 1
                && Venda.getCliente().getUf() != Uf.EX) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.AVISO)
                    .showAndWait("Operação de exportação não é permitida para cliente nacional.",
                            new TipoBotao[0]);
            Efeito.validaCampo(tf_operacao, TipoMensagem.INVALIDO.getMensagem());
            Efeito.validaCampo(tf_cliente, TipoMensagem.INVALIDO.getMensagem());
            tf_operacao.requestFocus();
            return false;
        }

        if (Venda.getOperacao().getOperacaoExportacao() == 0
                && Venda.getCliente().getUf() == Uf.EX) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.AVISO)
                    .showAndWait("Operação deve ser do tipo exportação para clientes internacionais.",
                            new TipoBotao[0]);
            Efeito.validaCampo(tf_operacao, TipoMensagem.INVALIDO.getMensagem());
            Efeito.validaCampo(tf_cliente, TipoMensagem.INVALIDO.getMensagem());
            tf_operacao.requestFocus();
            return false;
        }

        if (Venda.getOperacao().getOperacaoExportacao() == 1
                && Venda.getCliente().getUf() == Uf.EX
                && tf_exportacao.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.AVISO)
                    .showAndWait("Preencha o código da exportação para realizar a venda.",
                            new TipoBotao[0]);
            Efeito.validaCampo(tf_exportacao, TipoMensagem.INVALIDO.getMensagem());
            tab_tabsNotaFiscal.getSelectionModel().select(tab_importacaoExportacao);
            tf_exportacao.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Shows each kit loading error in its own dialog, in list order.
     */
    private void mostraErrosKit(List<String> listaErros) {
        for (String erro : listaErros) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.AVISO).showAndWait(erro, new TipoBotao[0]);
        }
    }

    /**
     * Sells the typed product code with the typed quantity. The sale must first pass
     * validaDadosAntesDaVenda. Kit loading errors are shown and cleared, a non-kit item goes
     * through alterarDetalhesItem, and only a non-null, non-kit item reaches Vende_Item.
     * Afterwards the table and the percentage-based discount and expenses are recalculated,
     * because the item total changed, and the entry fields are reset.
     */
    private void passaProduto() {
        if (!validaDadosAntesDaVenda()) {
            tf_produto.setValor("");
            return;
        }
        try {
            // The code and the quantity are passed as text; BancoItem.buscar builds the item with
            // the sale's current price table and tax settings.
            Item item = BancoItem.buscar(Venda,
                tf_produto.getValor(), String.valueOf(tf_quantidade.getValor()));

            if (!item.listaErrosCargaKit.isEmpty()) {
                mostraErrosKit(item.listaErrosCargaKit);
                item.listaErrosCargaKit.clear();
            }

            if (!item.produtoKit) {
                item = alterarDetalhesItem(item);
            }

            // A null item means the detail modal gave nothing back, so nothing is sold.
            if (item != null && !item.produtoKit) {
                Venda.Vende_Item(item);
                // The current price table text is kept so alterarTabelaPrecoItensVendidos can
                // return to it.
                descricaoTabelaPrecoAntiga = lb_tabelaPreco.getValor();
            }

        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO).showAndWait(ex);
        }

        // Runs after an error as well, so the table matches the items Venda holds.
        atualizarTabela();

        // A percentage typed earlier is reapplied to the new item total, keeping the discount and
        // expense amounts proportional.
        if (tf_descontoPorcentagem.getValor() > 0) {
            calcularValorDesconto();
        }
        if (tf_despAcesPorcentagem.getValor() > 0) {
            calcularValorDespAcess();
        }
        lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());

        tf_produto.setValor("");
        tf_quantidade.setValor(1.0);
    }

    /**
     * Copies the ICMS, ICMS ST, PIS, COFINS, IPI, goods and insurance totals from
     * Venda.Get_Totais_Venda into the read-only fields.
     */
    private void atualizaTextFieldImpostos() {
        tf_baseIcms.setValor(Venda.Get_Totais_Venda().ICMS.Valor_BC_ICMS.toDouble());
        tf_valorIcms.setValor(Venda.Get_Totais_Venda().ICMS.Valor_ICMS.toDouble());
        tf_baseIcmsST.setValor(Venda.Get_Totais_Venda().ICMS.Valor_BC_ICMS_ST.toDouble());
        tf_valorIcmsSt.setValor(Venda.Get_Totais_Venda().ICMS.Valor_ICMS_ST.toDouble());
        tf_valorPis.setValor(Venda.Get_Totais_Venda().PIS.Valor_PIS.toDouble());
        tf_valorProdutos.setValor(Venda.Get_Totais_Venda().Total_Mercadorias.toDouble());
        tf_valorSeguro.setValor(Venda.Get_Totais_Venda().Total_Seguro.toDouble());
        tf_valorCofins.setValor(Venda.Get_Totais_Venda().COFINS.Valor_COFINS.toDouble());
        tf_valorIpi.setValor(Venda.Get_Totais_Venda().IPI.Valor_IPI.toDouble());
    }

    /**
     * Builds the list of the fifty stock quantity columns only when negative stock is blocked
     * (BLQ_ESTNEG not 0) and neither baixaEstoqueSerie nor baixaEstoqueOperacao is set. In every
     * other case the list keeps its previous value.
     */
    private void carregaCamposEstoque() {
        if (Globais.getInteger(Glo.BLQ_ESTNEG) == 0 || baixaEstoqueSerie != 0
                || baixaEstoqueOperacao != 0) {
            return;
        }
        camposEstoque = new ArrayList<>();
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

    /**
     * Resets product entry. listaBuffer must already exist, which ajustesFinais ensures.
     */
    private void limpaCamposBuscaProduto() {
        tf_produto.setValor("");
        tf_quantidade.setValor(1.0);
        listaBuffer.clear();
        focusCodigoQuantidadade();
    }

    private void focusCodigoQuantidadade() {
        // COD_QTD 0 puts focus on the product code. 1 puts it on the quantity unless
        // i_par_mostra_conclusao is 1. Any other value leaves focus where it is.
        if (Globais.getInteger(Glo.COD_QTD) == 0) {
            tf_produto.requestFocus();
        } else if (Globais.getInteger(Glo.COD_QTD) == 1) {
            
            if (Globais.getInteger(Glo.i_par_mostra_conclusao) == 1) {
                tf_produto.requestFocus();
            } else {
                tf_quantidade.requestFocus();
            }
        }
    }
    
    /**
     * Decides the item discount. With per-item discount on, a non-kit item outside order loading
     * goes to the detail modal, whose result, possibly null, is returned as is. Otherwise the
     * promotion value becomes the discount. When product code generation is on, the value is read
     * as a promotional price: unit 10.00, promotion 8.00 and quantity 3 give (10 − 8) × 3 = 6.00.
     * Otherwise it is a percentage: 10.00 at 5% for 3 units gives 1.50.
     */
    private Item alterarDetalhesItem(Item item) {
        double percDescontoPromocaoItem = verificarPromocaoProduto(item.ID_Produto);
        
        if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1 && item.i_apr_kit == 0 && !carregandoPedido) {
            DetalheItemVendaNovaController modaldetalhes = setTela(DetalheItemVendaNovaController.class,getStage());
            return modaldetalhes.showAndWaitRetorno(item,percDescontoPromocaoItem, tf_vendedor.getValor());
            
        } else if (Globais.getInteger(Glo.i_tem_gera_codigos_prod) == 1 && percDescontoPromocaoItem != 0) {
            item.Desconto = new NumeroPaleativo((item.Unitario.toDouble() - percDescontoPromocaoItem) * item.Quantidade.toDouble());
        } else {
            item.Desconto = new NumeroPaleativo(((item.Unitario.toDouble() * percDescontoPromocaoItem) / 100) * item.Quantidade.toDouble());
        }

        // Only the two computed branches reach this point, and their discount is rounded to 2
        // places before the item is returned.
        item.Desconto = new NumeroPaleativo(Utilitarios.round(2, item.Desconto.toDouble()));
        return item;
    }
    
    /**
     * Returns the product's promotion value for the price table shown on screen. It returns 0 when
     * the product lacks a start or end date, when today is outside that inclusive period, or when
     * the table code is not between 0 and 14. A failed read is shown and treated as a product
     * without promotion.
     */
    private double verificarPromocaoProduto(int codigo_produto) {
        Model produto;
        try {
            produto = SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codigo_produto);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            produto = new Model(Mdl_Tables.aprodutos);
        }

        if (produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao).isEmpty() ||
                produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao).isEmpty()) {
            return 0;
        }

        // Dates are parsed in ISO form, yyyy-MM-dd, which is the LocalDate.parse default.
        LocalDate dataInicioPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao));
        LocalDate dataFimPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao));

        // Só retornamos o desconto do produto se esse desconto ainda estiver válido
        if (dataInicioPromocao.compareTo(DataWrapper.get().dataAtual) <= 0 
                && dataFimPromocao.compareTo(DataWrapper.get().dataAtual) >= 0) {

            // Code 0 is the normal price, 1 to 10 are the numbered tables, and 11 to 14 are the
            // cost, purchase, minimum and standard price columns.
            switch (Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor())) {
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
                    // Não possui Promoção
                    return 0;
            }
        } else {
            return 0;
        }
    }
    
    /**
     * Reloads the table from Venda's item queue, refreshes the tax fields and enables the payment
     * button once any item exists; the button is not disabled again here. Focus returns to the
     * product code.
     */
    private void atualizarTabela() {
        tb_nfvenda.getListaAuxiliar().clear();
        tb_nfvenda.addAll(Venda.Get_Itens_Queue());
        tb_nfvenda.setItemsTabela();
        atualizaTextFieldImpostos();
        if (verificaSeExistemItensPassados()) {
            btn_formasPagto.setDisable(false);
        }
        tf_produto.requestFocus();
    }
    
    /**
     * Replaces the sale's payment conditions with those linked to the current price table through
     * preco_forma_pagto, ordered by code. A read failure is shown and leaves the sale without
     * conditions.
     */
    private void carregarCondicoesPagamento() {
        Venda.Limpa_Condicoes();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM tformapagto ");
        query.append("INNER JOIN preco_forma_pagto ON ccodformapgto = i_pfp_codigo_tfo ");
        query.append("WHERE i_pfp_codigo_tab_apr = ? ");
        query.append("ORDER BY ccodformapgto ASC;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, Venda.codigoTabelaPreco);
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    CondicaoPagamento condicaoPagamento = new CondicaoPagamento();
                    condicaoPagamento.Codigo = resultSet.getInt("ccodformapgto");
                    condicaoPagamento.Descricao = resultSet.getString("cdesformapgto");
                    // The stored type is shifted by one. A stored 0 becomes type 1, which
                    // handleCondicoesPagto handles as a cash sale, and a stored 1 becomes type 2,
                    // the term sale.
                    condicaoPagamento.Tipo = resultSet.getInt("ctipformapagto") + 1;
                    condicaoPagamento.Com_Entrada = resultSet.getInt("i_com_entrada") == 1;
                    // The installment count, the days between installments and the days to the
                    // first due date come straight from the row.
                    condicaoPagamento.Prestacoes = resultSet.getInt("i_tfor_num_prestacoes");
                    condicaoPagamento.Dias_Entre_Prestacoes = resultSet.getInt("i_tfor_dias_entre_prestacoes");
                    condicaoPagamento.Dias_Primeiro_Vencimento = resultSet.getInt("i_tfor_ndias_primeiro_vencto");
                    condicaoPagamento.Juro = new NumeroPaleativo(resultSet.getDouble("n_perc_juros_mes"));
                    // The interest type and the installment rounding come from company parameters,
                    // not from the condition row.
                    condicaoPagamento.Tipo_Juro = TipoJuro.buscar(Globais.getInteger(Glo.i_tem_tipo_juros));
                    condicaoPagamento.Dia_Mes = false;
                    condicaoPagamento.Quebra = TipoQuebra.buscar(Globais.getInteger(Glo.i_tem_tipo_quebra));
                    // Every loaded condition starts without boleto issuing, without a fixed first
                    // date and without day-of-month mode.
                    condicaoPagamento.Data_Primeira = null;
                    condicaoPagamento.Emite_Boleto = false;
                    Venda.Adiciona_Condicao(condicaoPagamento);
                }
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage())
                .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Runs the checkout. It picks a payment condition, validates the sale, asks about a gift
     * receipt, collects payment for cash sales or installments for term sales, then saves and
     * restarts the screen.
     */
    private void handleCondicoesPagto() {

        // A sale with no positive total is never finalized.
        if (Venda.Get_Total_Liquido().toDouble() <= 0.0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há itens vendidos. Não é possível finalizar a venda.");
            return;
        }

        // Conditions are reloaded each time so they follow the price table in force now.
        carregarCondicoesPagamento();
        CondicaoPagamento condicaoPagamento = null;
        int codigo_condicao_selecionada = 0;
        try {
            // Totals must be current before the condition screen shows the net total.
            Venda.Calcula_Total_Venda();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro calcula total venda.", ex);
            return;
        }

        try {
            // The condition screen receives the current condition code as its preselection, or 0
            // when there is none, and returns the chosen code.
            codigo_condicao_selecionada = setTela(CondicaoPagamentoController.class, getStage(), false)
                    .showAndWaitRetorno(Venda.Get_Condicao_Pagamento_Queue(),
                            Venda.Totais_Venda.Total_Liquido.toFormatche(2),
                            (Venda.Get_Condicao_Pagamento() != null) ? Venda.Get_Condicao_Pagamento().Codigo : 0,
                            transacaoValidaFaturamento);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // Looks up the returned code among the loaded conditions.
        for (int i = 0; i < Venda.Get_Condicao_Pagamento_Queue().size(); i++) {
            if (Venda.Get_Condicao_Pagamento_Queue().get(i).Codigo == codigo_condicao_selecionada) {
                condicaoPagamento = Venda.Get_Condicao_Pagamento_Queue().get(i);
                break;
            }
        }

        // No match, for example when the condition screen is closed, ends the checkout and leaves
        // the sale untouched.
        if (condicaoPagamento == null) {
            return;
        }

        try {
            // The entry permission of the chosen condition is set before the condition itself is
            // applied to Venda.
            Venda.Set_Permite_Entrada(condicaoPagamento.Com_Entrada);
            Venda.Set_Condicao_Pagamento(condicaoPagamento.Codigo);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        try {
            boolean valido = false;
            // Only A_VISTA and A_PRAZO are validated; any other type leaves valido false, and the
            // checkout stops below.
            switch (Venda.getTipoCondicao()) {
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
            // After validation, TelaMotivoEstorno2Controller is shown with an
            // EstornoVendaComAtrasoNova built from the validating user and the sale; its return
            // value is not used here.
            setTela(TelaMotivoEstorno2Controller.class, getStage())
                    .showAndWaitRetorno(new EstornoVendaComAtrasoNova(validacaoVendaTeste.getUsuario(), Venda));
        } catch (Exception ex) {
            // An exception in validation or in the reversal screen is shown to the user, and the
            // flow stops before the payment step.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // The question is asked only when the gift receipt parameter is 1. Otherwise the flag
        // keeps its previous value, which is false after a restart.
        if (Globais.getInteger(Glo.i_par_rg_presente) == 1) {
            imprimirRelatorioCompraParaPresente = MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("A compra é para presente?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM;
        }

        try {
            // Case 1 is the cash sale and case 2 the term sale, following the shifted type from
            // carregarCondicoesPagamento.
            switch (Venda.Get_Tipo_Condicao()) {
                case 1: //Venda a vista

                    // Without a billable transaction, the payment screen is skipped and the sale
                    // is saved as it stands.
                    if (!transacaoValidaFaturamento) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Transação isenta de pagamento.");

                    } else {
                        FormaPagamentoVendaNovaController formaPagamento = setTela(FormaPagamentoVendaNovaController.class, getStage(), false);
                        numerosValeCompra = formaPagamento.showAndWaitRetorno(Venda, gerenciador, TipoTelaVenda.NOTA_FISCAL);
                        // If the payment screen does not confirm its values, nothing is saved.
                        // When it does, the sale held by that screen replaces Venda.
                        if (!formaPagamento.setarValores()) {
                            return;
                        }
                        Venda = formaPagamento.getNota();
                    }
                    try {
                        // The screen restarts only after a save that did not throw.
                        salvaVenda();
                        reiniciarTela();
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no salvaVenda: %s", ex);
                    }
                    break;
                case 2:

                    // A client blocked for term sales ends the checkout before any screen opens.
                    if (Venda.getCliente().Bloqueia_Vendas_APrazo) { //Verifica bloqueio.
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("O cliente " + Venda.getCliente().getCodigo() + " - " + Venda.getCliente().getNome() + " não possui permissão para efetuar compras a prazo.");
                        return;
                    }
                    // Installments are edited on a clone, so cancelling the installment screen
                    // leaves Venda as it was.
                    Venda2Global vendaAux = (Venda2Global) Venda.clone();
                    PrestacoesVendaNovaController prestacoesVenda = setTela(PrestacoesVendaNovaController.class, getStage(), false);
                    boolean sobrescreveVenda = prestacoesVenda.showAndWaitRetorno(vendaAux, !cargaAlterada);
                    if (!sobrescreveVenda) {
                        return;
                    }
                    Venda = vendaAux;

                    // A down payment is collected through the same payment screen that cash sales
                    // use.
                    if (Venda.Get_Valor_Entrada().toDouble() > 0.0) {
                        FormaPagamentoVendaNovaController formaPagamento = setTela(FormaPagamentoVendaNovaController.class, getStage(), false);
                        numerosValeCompra = formaPagamento.showAndWaitRetorno(Venda, gerenciador, TipoTelaVenda.NOTA_FISCAL);
                        if (!formaPagamento.setarValores()) {
                            return;
                        }
                        Venda = formaPagamento.getNota();

                    }
                    try {
                        salvaVenda();
                        reiniciarTela();
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no salvaVenda: %s", ex);
                        // A failed save of a term sale still restarts the screen, unlike the cash
                        // branch.
                        reiniciarTela();
                    }
                    break;
                default:

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Tipo da condição de pagamento inválido.");
                    return;
            }

        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro HandleCondicoesPagto: ", ex);
        }
    }

    private boolean verificaCampos() {
        return true;
    }

    /**
     * Saves the sale in one database transaction, sends it to SEFAZ, and settles TEF payments
     * according to the outcome.
     */
    private void salvaVenda() {
        if (!verificaCampos()) {
            return;
        }

        // pk stays 0 when the transaction fails, which sends the TEF handling below down the
        // cancellation path.
        int pk = 0;

        try {
            Conexao.conectar();
            // Everything up to the commit, including the header, items and financial rows, runs in
            // this transaction, so any exception undoes all of it.
            Conexao.begin();

            // The header goes first because every other row refers to its key.
            pk = insertAsaidas();

            // Marca pedido como faturado
            if (cargaPedido) {
                // A single loaded order is linked through codPedido. For several orders, one
                // tnota_pedido row is written per order id in the map.
                if (pedidosCargaMultipla == null) {
                    Dao_Insert dao_insert_tnotapedido = new Dao_Insert(Mdl_Tables.tnota_pedido);
                    dao_insert_tnotapedido.setPrimaryKey(Mdl_Col_tnota_pedido.i_tnp_codigo);
                    Model tnota_pedido = new Model(Mdl_Tables.tnota_pedido);
                    tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_asaidas, pk);
                    tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_pedido, codPedido);
                    dao_insert_tnotapedido.insert(tnota_pedido);
                } else if (pedidosCargaMultipla.size() > 0) {
                    for (Integer idPedido : pedidosCargaMultipla.keySet()) {
                        Dao_Insert dao_insert_tnotapedido = new Dao_Insert(Mdl_Tables.tnota_pedido);
                        dao_insert_tnotapedido.setPrimaryKey(Mdl_Col_tnota_pedido.i_tnp_codigo);
                        Model tnota_pedido = new Model(Mdl_Tables.tnota_pedido);
                        tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_asaidas, pk);
                        tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_pedido, idPedido);
                        try {
                            dao_insert_tnotapedido.insert(tnota_pedido);
                        } catch (NoQueryException ex) {
                            // A failed link for one of several orders is passed to the outer
                            // catch, which rolls back the whole sale and shows the error, so the
                            // TEF handling below still cancels pending TEF transactions.
                            throw new NoQueryException(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " (3), " + ex.getMessage());
                        }
                    }
                }
            }

            System.out.println("IF_UPDATE_1");
            // Verifica se tem vale compras selecionado para atualizar os dados da ahcontas
            if (!numerosValeCompra.isEmpty()) {
                // Each voucher row is tied to the new sale, its client and its financial
                // transaction, with control value 2.
                for (int numeroValeCompra : numerosValeCompra.values()) {
                    String query = "UPDATE ahcontas SET cidesaivenhist = ?, cod_cli_his = ?, i_ahc_ide_transacao_fin = ?, i_ahc_contr_vale_compra = 2 WHERE idhistorico = ?;";
                    PreparedStatement update = Conexao.getConnection().prepareStatement(query);
                    int i = 1;
                    update.setInt(i++, pk);
                    update.setInt(i++, Venda.getCliente().getCodigo());
                    update.setInt(i++, seqTransacaoFin);
                    update.setInt(i++, numeroValeCompra);
                    System.out.println("UPDATE_AHCONTAS1");
                    OmmegaLog.sql(update);
                    update.execute();
                }
            }

            // Writes one history row per non-cancelled item and fills the fiscal accumulators that
            // the update below stores.
            insertAhistorico(pk);

            Dao_Update update_asaidas = new Dao_Update(Mdl_Tables.asaidas);
            update_asaidas.addWhere(null, Mdl_Col_asaidas.cidesaidas, Tipo_Operacao.IGUAL, pk);
            // The highlighted ICMS is the accumulated base times the Simples rate over 100,
            // rounded to 2 places: a base of 1000.00 at 4% gives 40.00.
            icmsDestaque = new NumeroPaleativo(baseIcmsDestaque.multiplicar(Globais.getDouble(Glo.n_tem_aliquota_simples)).dividir(100d).toDouble(2));
            // Stores the values summed by insertAhistorico, which only exist once it has run.
            update_asaidas.update(
                    new Mdl_Col[]{
                        Mdl_Col_asaidas.ccussaidas,
                        Mdl_Col_asaidas.n_asa_total_nacional,
                        Mdl_Col_asaidas.n_asa_total_importado_direto,
                        Mdl_Col_asaidas.n_asa_total_importado,
                        Mdl_Col_asaidas.cbissaidas,
                        Mdl_Col_asaidas.n_asa_base_icms_destaque,
                        Mdl_Col_asaidas.n_asa_icms_destaque,
                        Mdl_Col_asaidas.n_asa_base_st_destaque,
                        Mdl_Col_asaidas.n_asa_st_destaque,
                        Mdl_Col_asaidas.n_asa_valor_ii,
                        Mdl_Col_asaidas.n_asa_base_ii,
                        Mdl_Col_asaidas.n_asa_valor_fun_rural
                    },
                    new Object[]{
                        custoNota,
                        totalNacional,
                        totalImportadoDireto,
                        totalImportado,
                        baseIsenta,
                        baseIcmsDestaque,
                        icmsDestaque,
                        baseStDestaque,
                        stDestaque,
                        valorIITotal,
                        valorBaseIITotal,
                        valorFunRuralTotal
                    });

            // Para cada cobrança da venda atual
            if (Venda.getOperacao().getTipo() != TipoOperacao.ENTREGA_VENDA_FUTURA) {
                // A future-delivery operation writes no financial rows. For other operations, each
                // payment group becomes account entries, consumes a credit, or adds nothing,
                // depending on its kind.
                for (Grupo_Pagamentos grupo_pagamentos : Venda.Get_Pagamento_Queue()) {

                    // Groups with installments, other than those with Sinal_OS 1, get one ahcontas
                    // row per installment.
                    if (grupo_pagamentos.Parcelas.Get_Parcelas_Queue().size() > 0) {

                        if (grupo_pagamentos.Sinal_OS != 1) {

                            // Para cada Parcela dentro da cobrança da venda atual
                            for (Grupo_Parcelas Grupo_Parcelas : grupo_pagamentos.Parcelas.Get_Parcelas_Queue()) {

                                // The category comes from the favorecido registered as the payment
                                // form.
                                int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, grupo_pagamentos.Codigo_Forma).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                                // Cria uma nova parcela
                                Model ahcontas = insertAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, Grupo_Parcelas.Valor_Parcela.toDouble(), Grupo_Parcelas, grupo_pagamentos.Codigo_Forma);
                                ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, Grupo_Parcelas.Documento);

                                ahcontas.put(Mdl_Col_ahcontas.cdataprehistorico, Grupo_Parcelas.Vencimento);
                                if (Grupo_Parcelas.Entidade <= 0) {
                                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, "");
                                } else {
                                    // The bank code is padded to 3 digits, so entity 1 becomes
                                    // 001; an entity of 0 or less leaves it blank.
                                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, String.format("%03d", Grupo_Parcelas.Entidade));
                                }
                                ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, Grupo_Parcelas.Conta);
                                ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia, Grupo_Parcelas.Agencia);
                                // The installment observation is appended after the client text
                                // that insertAhcontas built.
                                ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, ahcontas.get(Mdl_Col_ahcontas.cobservacaohistorico) + " - "+ Grupo_Parcelas.Observacao);

                                Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                                daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                daoInsertAhcontas.insert(ahcontas);
                            }
                        }
                    } else {
                        // A group that uses a customer credit consumes that credit row instead of
                        // creating a new receivable.
                        if (grupo_pagamentos.ID_Credito > 0) {
                            // Seleciona credito escolhido para a parcela
                            Dao_Select dao_select_credito = new Dao_Select(Mdl_Tables.ahcontas);
                            dao_select_credito.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, grupo_pagamentos.ID_Credito);
                            List<Model> lista_select_credito = dao_select_credito.select();

                            if (lista_select_credito.size() > 0) {
                                // Only the first row returned is used.
                                Model creditoSelecionado = lista_select_credito.get(0);
                                Dao_Update dao_update_credito = new Dao_Update(Mdl_Tables.ahcontas);
                                dao_update_credito.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, grupo_pagamentos.ID_Credito);

                                // Se o valor do credito for o mesmo da parcela, o credito será baixado
                                if (((Object) grupo_pagamentos.Valor).equals(new NumeroPaleativo(lista_select_credito.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico)))) {
                                    // A credit of exactly the paid value is marked as used by this
                                    // sale, with control value 2.
                                    System.out.println("UPDATE_AHCONTAS2");
                                    dao_update_credito.update(
                                            new Mdl_Col[]{
                                                Mdl_Col_ahcontas.cidesaivenhist,
                                                Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                                                Mdl_Col_ahcontas.i_ahc_controle_credito
                                            },
                                            new Object[]{
                                                pk,
                                                seqTransacaoFin,
                                                2
                                            }
                                    );
                                } else {

                                    // Seta o valor credito com o valor atual - o valor do credito
                                    NumeroPaleativo valorCreditoNovo = new NumeroPaleativo(lista_select_credito.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico)).subtrair(grupo_pagamentos.Valor);

                                    // Atualiza credito com o valor usado na venda
                                    System.out.println("UPDATE_AHCONTAS3");
                                    // A partial use splits the credit. The existing row is
                                    // rewritten to the amount used and tied to the sale, and a
                                    // copy holding the remainder is inserted as an open credit
                                    // (control 1, no sale). A credit of 100.00 paying 30.00 leaves
                                    // one row of 30.00 for the sale and a new row of 70.00.
                                    dao_update_credito.update(
                                            new Mdl_Col[]{
                                                Mdl_Col_ahcontas.cidesaivenhist,
                                                Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                                                Mdl_Col_ahcontas.cvalorcreditohistorico,
                                                Mdl_Col_ahcontas.i_ahc_controle_credito
                                            },
                                            new Object[]{
                                                pk,
                                                seqTransacaoFin,
                                                grupo_pagamentos.Valor,
                                                2
                                            }
                                    );

                                    // The remainder copy keeps the other columns of the original
                                    // credit row.
                                    creditoSelecionado.put(Mdl_Col_ahcontas.cvalorcreditohistorico, valorCreditoNovo);
                                    creditoSelecionado.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 1);
                                    creditoSelecionado.put(Mdl_Col_ahcontas.cidesaivenhist, 0);

                                    // Insere o credito restante
                                    Dao_Insert insertCredito = new Dao_Insert(Mdl_Tables.ahcontas);
                                    insertCredito.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                    insertCredito.insert(creditoSelecionado);
                                }
                            } else {
                                // A credit id that no longer exists aborts the whole save.
                                throw new NoQueryException("Erro ao selecionar credito cliente, nenhum registro encontrado.");
                            }
                        } else {
                            // Plain payments get one ahcontas row for the group value.
                            // Down-payment groups (Sinal_OS 1) and voucher groups are skipped
                            // here, and the TEF brand and authorization are copied when an NSU
                            // exists.
                            if (grupo_pagamentos.Sinal_OS != 1 && !grupo_pagamentos.valeCompra) {
                                int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, grupo_pagamentos.Codigo_Forma).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                                Model ahcontas = insertAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, grupo_pagamentos.Valor.toDouble(), null, grupo_pagamentos.Codigo_Forma);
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

                // Change given to the customer becomes a separate row under the change favorecido
                // parameter, described with the note number.
                if (Venda.Get_Valor_Troco().toDouble() > 0.00d) {
                    int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, Globais.getInteger(Glo.i_par_favorecido_troco)).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                    // The change row carries no credit; its amount goes into the debit column.
                    Model ahcontas = insertAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, 0.00d, null, Globais.getInteger(Glo.i_par_favorecido_troco));

                    ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico, "Troco N.F: " + asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
                    ahcontas.put(Mdl_Col_ahcontas.cvalordebitohistorico, Venda.Get_Valor_Troco());

                    Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                    daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                    daoInsertAhcontas.insert(ahcontas);
                }
                // Installment receivables are written last, from the sale's installment queue.
                insertAsduplicatas(pk);
            }

            Conexao.commit();

        } catch (Exception ex) {
            Conexao.rollback();
            // a venda desfeita no rollback nao deve ser enviada
            pk = 0;
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);

        }

        // verifica se ha pagamento com TEF
        boolean temTef = false;
        // Any payment with an NSU means TEF transactions are pending and must be confirmed or
        // cancelled.
        for (Grupo_Pagamentos grupo_Pagamentos : Venda.Get_Pagamento_Queue()) {
            if (!grupo_Pagamentos.nsu_tef.isEmpty()) {
                temTef = true;
            }
        }

        // imprime is called only when the save committed. A failed save and a rejected or failed
        // transmission both lead to cancelling pending TEF transactions.
        if (pk <= 0 || !imprime(pk)) {
            OmmegaLog.debug("temTef", temTef);
            // se impressao da nota for negada
            if (temTef) {
                // Cancels the transactions and then restarts the TEF bank. Success is shown only
                // when the manager has a message, and any errors are shown afterwards.
                boolean retorno = gerenciador.cancelarTransacoes();
                OmmegaLog.debug("cancelarTransacoes", retorno);
                if (retorno) {
                    retorno = gerenciador.reiniciarBanco();
                    OmmegaLog.debug("reiniciarBanco", retorno);
                    if (retorno) {
                        if (!gerenciador.getMensagem().isEmpty()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
                        }
                    }
                }

                if (!gerenciador.getErros().isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
                }
            }

        } else {
            // se imprimiu a nota normalmente
            // imprime pagamentos por TEF
            if (temTef) {
                // An authorized note confirms the TEF transactions and prints their receipts.
                // Cancelled transactions are announced, cancelled at the manager, and their
                // receipts printed as well.
                boolean confirmado = gerenciador.fluxoCNF(StatusTransacao.CONFIRMADO);
                if (confirmado) {
                    imprimirTEF(StatusTransacao.CONFIRMADO);
                }

                if (gerenciador.temCancelamento()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Há transações canceladas.");
                    gerenciador.cancelarCancelados();
                    imprimirTEF(StatusTransacao.CANCELADO);
                }
                gerenciador.reiniciarBanco(); // tenta reiniciar o banco
                if (!gerenciador.getErros().isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
                }
            }
        }
    }

    /**
     * Transmits the saved note. Any exception is printed, sent to Sentry and shown, and counts as
     * a failed print, so salvaVenda cancels TEF.
     */
    private boolean imprime(int idAsaidas) {
        try {
            return enviarNotaSefazOmmega(idAsaidas);
        } catch (Exception ex) {
            ex.printStackTrace();
            Sentry.captureException(ex);
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
            return false;
        }
    }

    /**
     * Gets the next NF-e batch number from the inclui_sequencia_lote_nfe database function. With
     * no row, idLote stays null, which StringUtils.isBlank treats as blank, so the method throws.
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

        if (StringUtils.isBlank(idLote)) {
            throw new OmmegaViewException("erro ao gerar ID lote.");
        }

        return idLote;
    }

    /**
     * Sends the saved note and returns true only when it ends authorized, either at once or after
     * consultaNota.
     */
    private boolean enviarNotaSefazOmmega(int idAsaidas) throws Exception {
        // The integrator uses the company CNPJ and UF, synchronous batch processing, and the
        // environment code held in the company parameters.
        SefazIntegradorOmmega integrador = new SefazIntegradorOmmega(
                new Cnpj(Globais.getString(Glo.CNPJ)),
                Uf.buscar(Globais.getString(Glo.s_tem_uf)),
                NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
                DFAmbiente.valueOfCodigo(String.valueOf(Globais.getInteger(Glo.i_tem_tipo_ambiente)))
        );

        // The batch number is taken before sending, on the caller's connection.
        String idLote = getLote();
        // A one-slot array lets the background task hand its response back to this method.
        final RetornoJson[] retornoJson = new RetornoJson[1];

        // The send runs on a background thread while the waiting dialog shows. An exception there
        // leaves the slot null.
        CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
            try {
                retornoJson[0] = integrador.enviar(idAsaidas, idLote);
                return true;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });

        // The slot is read right after this dialog returns.
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Aguarde\n\nEnviando nota fiscal...", future);

        // No response, including a failed send, reverses the sale through estornoRejeicao.
        if (retornoJson[0] == null) {
            OmmegaLog.debug("Resposta inválida da comunicação com o SEFAZ.");
            estornoRejeicao(idAsaidas, "Resposta inválida da comunicação com o SEFAZ.");
            return false;
        }

        // Any status other than authorized is checked again by access key in consultaNota.
        if (TipoResposta.status(retornoJson[0].getStatus()) == TipoResposta.AUTORIZADO) {
            finalizarNotaAutorizada(idAsaidas, retornoJson[0]);
            return true;
        } else {
            return consultaNota(integrador, retornoJson[0], idAsaidas);
        }
    }

    /**
     * Completes an authorized note in this order: success message, NSU, protocol and XML stored in
     * the database, XML file, DANFE and configured forms, and finally an optional e-mail. The
     * e-mail is offered only when the XML file path was produced.
     */
    private void finalizarNotaAutorizada(int idAsaidas, RetornoJson retornoJson) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
        geraNsu(idAsaidas);
        int codCliente = gravaRetornosSefaz(idAsaidas, retornoJson);
        String caminhoXml = salvaArquivoXml(retornoJson);

        // The DANFE and forms are printed from the decoded XML of this response.
        imprimeFormularios(idAsaidas, SefazUtil.decode(retornoJson.getXml()));

        if (!caminhoXml.isEmpty()) {
            if (perguntaEmail()) {
                enviaEmail(retornoJson, codCliente, caminhoXml);
            }
        }
    }

    /**
     * True only when the user answers SIM.
     */
    private boolean perguntaEmail() {
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja enviar um email com os arquivos para o seu contador?", new TipoBotao[]{TipoBotao.SIM, TipoBotao.NAO}) == TipoBotao.SIM) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the protocol and key on the header and in the XML table. A failure is only printed,
     * and the returned client code then stays 0.
     */
    private Integer gravaRetornosSefaz(int idAsaidas, RetornoJson retorno) {
        int codCliente = 0;
        try {
            this.updateAsaidas(idAsaidas, retorno);
            codCliente = this.insertXmlNfe(idAsaidas, retorno);
        } catch (Exception ex) {
            System.out.println("Erro ao salvar retornos na sefaz NFe no banco: %s".formatted(ex.getMessage()));
        }
        return codCliente;
    }

	/**
	 * Writes the SEFAZ protocol and access key onto the header row of idAsaidas. Errors are shown,
	 * not thrown.
	 */
	private void updateAsaidas ( int idAsaidas, RetornoJson retorno )
	{
		Model asaidas = new Model ();
		asaidas.put ( Mdl_Col_asaidas.s_asa_protocolo_nfe , retorno.getProtocolo () );
		asaidas.put ( Mdl_Col_asaidas.s_asa_chave_nfe     , retorno.getChave    () );

		try
			{
			Dao_Update updateAsaidas = new Dao_Update ( Mdl_Tables.asaidas );
			updateAsaidas.addWhere ( null , Mdl_Col_asaidas.cidesaidas , Tipo_Operacao.IGUAL , idAsaidas );
			updateAsaidas.update ( asaidas );
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( TipoMensagem.ERRO_ACESSAR_RECURSO , ex );
			}
		}

	/**
	 * Reads the series, client, name and totals of the header, then inserts an xmlnfe row with the
	 * authorized XML and returns the header's client code.
	 */
	private Integer insertXmlNfe ( int idAsaidas , RetornoJson retorno ) throws Exception
		{
		Model modelAsaidas = new Model ( Mdl_Tables.asaidas );
		String queryAsaidas =
				"SELECT csrisaidas, cclisaidas, cnomecliente, cvbrsaidas,\n" +
						"cacrsaidas, cdessaidas, ctotsaidas, cidesaidas\n" +
						"FROM ASAIDAS INNER JOIN aclientes ON ccodigo = cclisaidas\n" +
						"WHERE CIDESAIDAS = ?\n";
		try
			( PreparedStatement statement = Conexao.get ( queryAsaidas ) )
			{
			statement.setObject ( 1 , idAsaidas );
			OmmegaLog.sql ( statement );
			try
				(ResultSet resultSet = statement.executeQuery ())
				{
				if ( resultSet.next () )
					{
					modelAsaidas.put ( resultSet , Mdl_Col_asaidas.csrisaidas ,
																				  Mdl_Col_asaidas.cclisaidas ,
																				  Mdl_Col_aclientes.cnomecliente ,
																				  Mdl_Col_asaidas.cvbrsaidas ,
																				  Mdl_Col_asaidas.cacrsaidas ,
																				  Mdl_Col_asaidas.cdessaidas ,
																				  Mdl_Col_asaidas.ctotsaidas ,
																				  Mdl_Col_asaidas.cidesaidas
						);
					}
				}
			}
		catch ( SQLException ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( TipoMensagem.ERRO_ACESSAR_RECURSO , ex );
			}
		String xmlPadrao = "";
		// The stored XML is the decoded SEFAZ XML behind an XML declaration, saved as UTF-8 bytes.
		xmlPadrao = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + SefazUtil.decode ( retorno.getXml () );
		StringBuilder query = new StringBuilder ();
		query.append ( "INSERT INTO xmlnfe(i_nfe_codigo, s_nfe_chave,b_nfe_xml,s_nfe_protocolo_autorizacao, s_nfe_protocolo_cancelamento , " );
		query.append ( "b_nfe_xml_cancelamento , d_nfe_emissao, i_nfe_numero_nf, i_nfe_serie_nf , i_nfe_codigo_cli , s_nfe_nome_cli , " );
		query.append ( "n_nfe_valor_bruto, n_nfe_acrescimo, n_nfe_desconto , n_nfe_total, i_nfe_codigo_asa) " );
		query.append ( "VALUES (" );
		// The xmlnfe key comes from the seque_xmlnfe sequence inside the statement; the fifteen
		// placeholders follow the column order above.
		query.append ( " nextval('seque_xmlnfe'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" );
		try
			{
			PreparedStatement statement = Conexao.get ( query );
			int i = 1;
			statement.setObject ( i++ , retorno.getChave () );
			statement.setBytes ( i++ , xmlPadrao.getBytes ( StandardCharsets.UTF_8 ) );
			statement.setObject ( i++ , retorno.getProtocolo () );
			// The cancellation protocol and cancellation XML are null for a new note.
			statement.setObject ( i++ , null );
			statement.setObject ( i++ , null );
			statement.setObject ( i++ , DataWrapper.get ().dataAtual );
			// A blank note number is stored as 0.
			statement.setObject ( i++ , Integer.parseInt ( retorno.getNumero ().isBlank () ? "0" : retorno.getNumero () ) );
			statement.setObject ( i++ , modelAsaidas.getInteger ( Mdl_Col_asaidas.csrisaidas ) );
			statement.setObject ( i++ , modelAsaidas.getInteger ( Mdl_Col_asaidas.cclisaidas ) );
			statement.setObject ( i++ , modelAsaidas.get ( Mdl_Col_aclientes.cnomecliente ) );
			statement.setObject ( i++ , modelAsaidas.getDouble ( Mdl_Col_asaidas.cvbrsaidas ) );
			statement.setObject ( i++ , modelAsaidas.getDouble ( Mdl_Col_asaidas.cacrsaidas ) );
			statement.setObject ( i++ , modelAsaidas.getDouble ( Mdl_Col_asaidas.cdessaidas ) );
			statement.setObject ( i++ , modelAsaidas.getDouble ( Mdl_Col_asaidas.ctotsaidas ) );
			statement.setObject ( i++ , modelAsaidas.getInteger ( Mdl_Col_asaidas.cidesaidas ) );
			OmmegaLog.sql ( statement );
			statement.execute ();
			}
		catch ( Exception ex )
			{
			// Any insert error is rethrown carrying only its message.
			throw new Exception ( ex.getMessage () );
			}
		return modelAsaidas.getInteger ( Mdl_Col_asaidas.cclisaidas );
		}

	/**
	 * Writes the authorized XML to a fixed download subfolder of the company folder, named after
	 * the access key with the -nfe.xml suffix, creating folders as needed. It returns the path
	 * without that suffix, and enviaEmail adds .pdf and -nfe.xml to it.
	 */
	private String salvaArquivoXml ( RetornoJson retornoJson )
	{
		String caminhoXml = "";
		OmmegaLog.debug ( "Fazendo download do XML" );

		try
			{
			// The folder setting is read for the company in use.
			Model model = SelectFactory.createSelect ( Mdl_Col_tempresa.ccodempresa , Globais.getInteger ( Glo.COD_EMPR ) , Mdl_Col_tempresa.s_tem_caminho_pastas );
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + SefazUtil.decode ( retornoJson.getXml () );
			String caminho = model.get ( Mdl_Col_tempresa.s_tem_caminho_pastas ) + File.separator + "Downloads_Devok" + File.separator;
			File pasta = new File ( caminho );

			if ( ! pasta.exists () )
				{
				if ( ! pasta.mkdirs () )
					{
					throw new Exception ( "Não foi possível criar a pasta para salvar o XML." );
					}
				}
			// The path is set before the file is written, so a failure while writing still returns
			// it; failures before this line return an empty string.
			caminhoXml = caminho + retornoJson.getChave ();
			br.com.meldevia.metodos.Utilitarios.criaArquivo ( caminhoXml + "-nfe.xml" , xml );
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( TipoMensagem.ERRO_ACESSAR_RECURSO , ex );
			}
		return caminhoXml;
		}

	/**
	 * Queries SEFAZ by access key. Status 100 finalizes through finalizarNotaAutorizada. Status 105 waits 30 s
	 * and asks again, recursively with no retry limit. Any other status reverses the sale.
	 */
	private boolean consultaNota ( SefazIntegradorOmmega integrador , RetornoJson retornoPrimogenito , int idAsaidas )
	{
		// Each round queries by the access key of the first response, not of the latest query.
		RetornoJson retorno = integrador.consultar ( retornoPrimogenito.getChave () );

		switch ( retorno.getStatus () )
			{
			case "100" :

				// Finalization uses the query response, which reports the authorization.
				finalizarNotaAutorizada ( idAsaidas , retorno );
				return true;
			case "105" :

				// Pauses before the next query, then recurses with the same first response.
				Metodos.esperar ( 30_000 );
				return consultaNota ( integrador , retornoPrimogenito , idAsaidas );
			default :

				// The rejection reason shown is the one from the first response.
				estornoRejeicao ( idAsaidas , retornoPrimogenito.getMotivo () );
				return false;
			}
		}

	/**
	 * Reverses the sale by calling the estorna_transacao database function with the header id, a
	 * fixed reason and the code 'R', then shows the SEFAZ message.
	 */
	private void estornoRejeicao ( int idAsaidas , String mensagemErro )
	{
		try
			{
			Conexao.conectar ();
			PreparedStatement statement = Conexao.getConnection ().prepareStatement ( "SELECT estorna_transacao(" + idAsaidas + ", 'Estorno de NFCe Rejeitada', 'R');" );
			statement.execute ();

			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( "A nota fiscal foi estornada.\n\n\n" + mensagemErro );
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( ex );
			}
		}

	/**
	 * Assigns the header the next NSU from inclui_sequencia_nsu for the current company.
	 */
	private void geraNsu ( int idAsaidas )
	{
		try
			{
			Conexao.conectar ();
			PreparedStatement statement = Conexao.getConnection ().prepareStatement ( "update asaidas set i_asa_nsu = " +
																											  "(select inclui_sequencia_nsu (" + Globais.getInteger ( Glo.COD_EMPR ) + ")) " +
																											  "where cidesaidas =  " + idAsaidas );
			statement.execute ();
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( ex );
			}
		}

	/**
	 * Prints everything that follows an authorized note: the DANFE preview, the gift receipt when
	 * requested, a non-fiscal installment receipt for term sales, and the three forms configured
	 * on the emitter. Every report receives the same empty parameter map. Any exception is shown
	 * and skips the remaining prints.
	 */
	private void imprimeFormularios ( int idAsaidas , String xml )
	{
		Map <String, Object> parametros = new HashMap <> ();
		String xmlRelatorio = "";
		xmlRelatorio = xml;

		try
			{
			FuncaoRelatorio funcaoRelatorio = new FuncaoRelatorio ( "DANFE-NFE" , xmlRelatorio , getStage () );
			// The DANFE is opened as a PDF preview whatever the emitter's preview setting.
			funcaoRelatorio.visualizarPDF ();

			//relatorio compra para presente
			if ( imprimirRelatorioCompraParaPresente )
				{
				// An emitter with preview opens the PDF; otherwise the report goes straight to the
				// first form's default printer.
				if ( Venda.getEmissor ().comPreview () )
					{
					FuncaoRelatorio.visualizarPDF ( getStage () , "NOT-Compra-Para-Presente" , parametros );
					}
				else
					{
					new FuncaoRelatorio ( "NOT-Compra-Para-Presente" , parametros , getStage () )
							.imprime ( Venda.getEmissor ().getFormulario1 ().getImpressoraPadrao () );
					}
				}

			// Term sales, condition type 2, add a non-fiscal installment receipt.
			if ( Venda.Get_Tipo_Condicao () == 2 )
				{
				funcaoRelatorio = new FuncaoRelatorio ( "REC-Comprovante-dup-nao-fiscal" , parametros , getStage () );
				if ( Venda.getEmissor ().comPreview () )
					{
					funcaoRelatorio.visualizarPDF ();
					}
				else
					{
					funcaoRelatorio.imprime ( Venda.getEmissor ().getFormulario1 ().getImpressoraPadrao () );
					}
				}

			// Print condition 0 prints for every sale, 1 only for cash sales and 2 only for term
			// sales. The same test is repeated for forms 2 and 3.
			if ( ( Venda.getEmissor ().getFormulario1 ().getCondicaoImpressao () == 0 ) ||
					( Venda.getEmissor ().getFormulario1 ().getCondicaoImpressao () == 1 && Venda.Get_Tipo_Condicao () == 1 ) ||
					( Venda.getEmissor ().getFormulario1 ().getCondicaoImpressao () == 2 && Venda.Get_Tipo_Condicao () == 2 ) )
				{
				// Only form type 20, a .jrxml report, is printed; an empty file name shows a
				// warning instead.
				if ( Venda.getEmissor ().getFormulario1 ().getTipoFormularioImpressao () == 20 )
					{
					if ( Venda.getEmissor ().getFormulario1 ().getFormularioImpressaoJrxml ().isEmpty () )
						{
						MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( "Nenhum arquivo de extensão .jrxml configurado no 1º formulário." );
						}
					else
						{
						if ( Venda.getEmissor ().comPreview () )
							{
							FuncaoRelatorio.visualizarPDF ( getStage () , Venda.getEmissor ().getFormulario1 ().getFormularioImpressaoJrxml () , parametros );
							}
						else
							{
							new FuncaoRelatorio ( Venda.getEmissor ().getFormulario1 ().getFormularioImpressaoJrxml () , parametros , getStage () ).imprime ( Venda.getEmissor ().getFormulario1 ().getImpressoraPadrao () );
							}
						}
					}
				}

			if ( ( Venda.getEmissor ().getFormulario2 ().getCondicaoImpressao () == 0 ) ||
					( Venda.getEmissor ().getFormulario2 ().getCondicaoImpressao () == 1 && Venda.Get_Tipo_Condicao () == 1 ) ||
					( Venda.getEmissor ().getFormulario2 ().getCondicaoImpressao () == 2 && Venda.Get_Tipo_Condicao () == 2 ) )
				{
				if ( Venda.getEmissor ().getFormulario2 ().getTipoFormularioImpressao () == 20 )
					{
					if ( Venda.getEmissor ().getFormulario2 ().getFormularioImpressaoJrxml ().isEmpty () )
						{
						MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( "Nenhum arquivo de extensão .jrxml configurado no 2º formulário." );
						}
					else
						{
						if ( Venda.getEmissor ().comPreview () )
							{
							FuncaoRelatorio.visualizarPDF ( getStage () , Venda.getEmissor ().getFormulario2 ().getFormularioImpressaoJrxml () , parametros );
							}
						else
							{
							new FuncaoRelatorio ( Venda.getEmissor ().getFormulario2 ().getFormularioImpressaoJrxml () , parametros , getStage () ).imprime ( Venda.getEmissor ().getFormulario2 ().getImpressoraPadrao () );
							}
						}
					}
				}

			if ( Venda.getEmissor ().getFormulario3 ().getCondicaoImpressao () == 0 ||
					( Venda.getEmissor ().getFormulario3 ().getCondicaoImpressao () == 1 && Venda.Get_Tipo_Condicao () == 1 ) ||
					( Venda.getEmissor ().getFormulario3 ().getCondicaoImpressao () == 2 && Venda.Get_Tipo_Condicao () == 2 ) )
				{
				if ( Venda.getEmissor ().getFormulario3 ().getTipoFormularioImpressao () == 20 )
					{
					if ( Venda.getEmissor ().getFormulario3 ().getFormularioImpressaoJrxml ().isEmpty () )
						{
						MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( "Nenhum arquivo de extensão .jrxml configurado no 3º formulário." );
						}
					else
						{
						if ( Venda.getEmissor ().comPreview () )
							{
							FuncaoRelatorio.visualizarPDF ( getStage () , Venda.getEmissor ().getFormulario3 ().getFormularioImpressaoJrxml () , parametros );
							}
						else
							{
							new FuncaoRelatorio ( Venda.getEmissor ().getFormulario3 ().getFormularioImpressaoJrxml () , parametros , getStage () ).imprime ( Venda.getEmissor ().getFormulario3 ().getImpressoraPadrao () );
							}
						}
					}
				else if ( Venda.getEmissor ().getFormulario3 ().getTipoFormularioImpressao () == 23 )
					{
					// Form type 23 generates boletos: without asking when the running application
					// is the one compared here, and after a yes otherwise. The generated file
					// paths are kept for the e-mail.
					if ( ( Aplicacao.getAplicacao () == Aplicacao.DEVOK_NFCE ) || ( MensagemConfirmacaoController.criar ( stage ).showAndWait ( "Deseja gerar boleto?" , TipoBotao.SIM , TipoBotao.NAO ) == TipoBotao.SIM ) )
						{
						try
							{
							caminhoDosBoletos = MetodosBoleto.gerarBoleto ( idAsaidas , getStage () );
							}
						catch ( Exception ex )
							{
							MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( ex );
							}
						}
					}
				}
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( ex );
			}
		}

	/**
	 * Copies the TEF card brand into the bank account column and the authorization code into the
	 * document column.
	 */
	private void setAhcontasTEF ( Model ahcontas , Grupo_Pagamentos pagamento )
	{
		ahcontas.put ( Mdl_Col_ahcontas.s_ahc_numero_conta_banco , pagamento.bandeira_tef );
		ahcontas.put ( Mdl_Col_ahcontas.cdocumentohistorico , pagamento.autorizacao_tef );
	}

	/**
	 * Returns the favorecido row of codigoFavorecido with only the requested column, and throws
	 * when none exists, which aborts the save.
	 */
	private Model getValorTabelaAfavorecido ( Mdl_Col_afavorecidos coluna , int codigoFavorecido ) throws NoQueryException
	{
		Dao_Select selectFavorecido = new Dao_Select ( Mdl_Tables.afavorecidos );
		selectFavorecido.addWhere ( null , Mdl_Col_afavorecidos.ccodigofavorecido , Tipo_Operacao.IGUAL , codigoFavorecido );

		List<Model> listaSelectFavorecido = selectFavorecido.select ( coluna );

		if ( listaSelectFavorecido.size () > 0 )
			{
			return listaSelectFavorecido.get ( 0 );
			}
		else
			{
			throw new NoQueryException ( "Erro ao buscar favorecido do pagamento na tabela afavorecidos.\nNenhum favorecido encontrado." );
			}
		}

    /**
     * Builds and inserts the note's header row from Venda, GrupoDadosNF and screen fields, and
     * returns its key. It also creates the financial transaction id that the other rows of this
     * save share.
     */
    private Integer insertAsaidas() throws Exception {
        // A fresh model on each call; the field is replaced so later steps read this save's
        // header.
        asaidas = new Model(Mdl_Tables.asaidas);
        int pk = 0;
        // GrupoDadosNF is rebuilt from the current sale, and insertAhistorico and insertAhcontas
        // depend on it.
        ClasseNotasNF classeNota = new ClasseNotasNF(Venda);
        GrupoDadosNF = classeNota.Get_Dados_NF();

        // Cash sales are stored as V with payment type 0, others as P with 1. A total of zero or
        // less turns the payment type into 2.
        if (this.Venda.Get_Tipo_Condicao() == 1) {
            this.asaidas.put(Mdl_Col_asaidas.caviaprsaidas, "V");
            this.asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 0);
        } else {
            this.asaidas.put(Mdl_Col_asaidas.caviaprsaidas, "P");
            this.asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 1);
        }
        if (this.Venda.Get_Total_Liquido().toDouble() <= 0.0d) {
            asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 2);
        }
        this.asaidas.put(Mdl_Col_asaidas.n_asa_total_nacional, 0);
        this.asaidas.put(Mdl_Col_asaidas.ctessaidas, "S");
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_tab_preco, Venda.codigoTabelaPreco);
        asaidas.put(Mdl_Col_asaidas.cemisaidas, GrupoDadosNF.Data_Emissao);
        asaidas.put(Mdl_Col_asaidas.cdtsaisaidas, GrupoDadosNF.Data_Saida);
        asaidas.put(Mdl_Col_asaidas.cempresasaidas, GrupoDadosNF.Codigo_Empresa);
        asaidas.put(Mdl_Col_asaidas.csrisaidas, GrupoDadosNF.Codigo_Emissor);
        asaidas.put(Mdl_Col_asaidas.csrisaidas, GrupoDadosNF.Codigo_Emissor);
        asaidas.put(Mdl_Col_asaidas.cclisaidas, GrupoDadosNF.Codigo_Cliente);
        asaidas.put(Mdl_Col_asaidas.cvalorfrete, GrupoDadosNF.Valor_Frete);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_seguro, GrupoDadosNF.Valor_Seguro);
        asaidas.put(Mdl_Col_asaidas.cacesosaidas, GrupoDadosNF.Valor_Despesas_Acessorias);
        System.out.println("TIPO_FRETE: " + GrupoDadosNF.Tipo_Frete);
        asaidas.put(Mdl_Col_asaidas.ctfresaidas, GrupoDadosNF.Tipo_Frete);
        asaidas.put(Mdl_Col_asaidas.cvensaidas, GrupoDadosNF.Codigo_Vendedor);
        asaidas.put(Mdl_Col_asaidas.cfpgsaidas, GrupoDadosNF.Codigo_Condicao);
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_tna, GrupoDadosNF.Natureza_Operacao);
        asaidas.put(Mdl_Col_asaidas.centsaidas, GrupoDadosNF.Valor_Entrada);
        asaidas.put(Mdl_Col_asaidas.cnatsaidas, GrupoDadosNF.CFOP);
        // The emission time is stored as HH:mm:ss text.
        asaidas.put(Mdl_Col_asaidas.chocsaidas, GrupoDadosNF.Hora_Emissao.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        asaidas.put(Mdl_Col_asaidas.cmersaidas, Venda.Totais_Venda.Total_Mercadorias);
        asaidas.put(Mdl_Col_asaidas.csersaidas, Venda.Totais_Venda.Total_Servicos);
        System.out.println("TOTAIS_VENDA1: " + Venda.Totais_Venda.Total_Acrescimos);
        System.out.println("TOTAIS_VENDA2: " + Venda.Get_Totais_Venda().Total_Acrescimos);
        asaidas.put(Mdl_Col_asaidas.cacrsaidas, Venda.Totais_Venda.Total_Acrescimos);
        // The stored discount is the item discounts plus the sale discount.
        asaidas.put(Mdl_Col_asaidas.cdessaidas, Venda.Totais_Venda.Total_Desconto_Item.adicionar(Venda.Totais_Venda.Total_Desconto_Venda));
        asaidas.put(Mdl_Col_asaidas.ctotsaidas, Venda.Totais_Venda.Total_Liquido);
        asaidas.put(Mdl_Col_asaidas.cvbrsaidas, Venda.Totais_Venda.Total_Bruto);
        asaidas.put(Mdl_Col_asaidas.cbipsaidas, Venda.Totais_Venda.IPI.Valor_BC_IPI);
        asaidas.put(Mdl_Col_asaidas.cipisaidas, Venda.Totais_Venda.IPI.Valor_IPI);
        asaidas.put(Mdl_Col_asaidas.cbimsaidas, Venda.Totais_Venda.ISSQN.Valor_BC_ISSQN);
        asaidas.put(Mdl_Col_asaidas.cimpsaidas, Venda.Totais_Venda.ISSQN.Valor_ISSQN);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_pis, Venda.Totais_Venda.PIS.Valor_PIS);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_cofins, Venda.Totais_Venda.COFINS.Valor_COFINS);
        asaidas.put(Mdl_Col_asaidas.cbtrsaidas, Venda.Totais_Venda.Valor_BC_ICMS);
        asaidas.put(Mdl_Col_asaidas.cicmsaidas, Venda.Totais_Venda.Valor_ICMS);
        asaidas.put(Mdl_Col_asaidas.cbstsaidas, Venda.Totais_Venda.Valor_BC_ICMS_ST);
        asaidas.put(Mdl_Col_asaidas.cvstsaidas, Venda.Totais_Venda.Valor_ICMS_ST);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_csll, Venda.Totais_Venda.CSLL.Valor_CSLL);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_csll, Venda.Totais_Venda.CSLL.Aliquota_CSLL);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss, Venda.Totais_Venda.INSS.Valor_INSS);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_inss, Venda.Totais_Venda.INSS.Aliquota_INSS);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_ir, Venda.Totais_Venda.IR.Aliquota_IR);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_ir, Venda.Totais_Venda.IR.Valor_IR);
        asaidas.put(Mdl_Col_asaidas.cbissaidas, 0);
        asaidas.put(Mdl_Col_asaidas.ctrasaidas, Venda.getTransportadora().getCodigo());
        asaidas.put(Mdl_Col_asaidas.cmsgsaidas, tf_mensagemNota.getValor());
        asaidas.put(Mdl_Col_asaidas.copcsaidas, Globais.getInteger(Glo.OPERADOR));
        asaidas.put(Mdl_Col_asaidas.cuscsaidas, Globais.getString(Glo.USUARIO));
        asaidas.put(Mdl_Col_asaidas.cdtcsaidas, DataWrapper.getDataAtualToString());
        asaidas.put(Mdl_Col_asaidas.cpliqvolsaidas, Venda.getVolume().pesoLiquidoVolume);
        asaidas.put(Mdl_Col_asaidas.cpbrusaidas, Venda.getVolume().pesoBrutoVolume);
        asaidas.put(Mdl_Col_asaidas.cvqtdsaidas, Venda.getVolume().qtdeVolume);
        asaidas.put(Mdl_Col_asaidas.cvespsaidas, Venda.getVolume().especieVolume);
        asaidas.put(Mdl_Col_asaidas.cvmarsaidas, Venda.getVolume().marcaVolume);
        asaidas.put(Mdl_Col_asaidas.cvnumsaidas, Venda.getVolume().numeroVolume);
        // Document, ZIP code and phone are stored as digits only.
        asaidas.put(Mdl_Col_asaidas.inscricao_saidas, Venda.getCliente().getInscricaoEstadual().digitos());
        asaidas.put(Mdl_Col_asaidas.endereco_saidas, Venda.getCliente().getEndereco().getLogradouro());
        asaidas.put(Mdl_Col_asaidas.cidade_saidas, Venda.getCliente().getMunicipio().getNome());
        asaidas.put(Mdl_Col_asaidas.uf_saidas, Venda.getCliente().getUf());
        asaidas.put(Mdl_Col_asaidas.cep_saidas, Venda.getCliente().getCep().digitos());
        asaidas.put(Mdl_Col_asaidas.bairro_saidas, Venda.getCliente().getEndereco().getBairro());
        asaidas.put(Mdl_Col_asaidas.proximidade_saidas, Venda.getCliente().Proximidade);
        asaidas.put(Mdl_Col_asaidas.fone_saidas, Venda.getCliente().getTelefone().digitos());
        //? ************** Seq Transacao Fin **************
        try {
            // Inserting an empty seq_transacao_fin row yields the transaction id.
            Dao_Insert insertSeqTransacaoFin = new Dao_Insert(Mdl_Tables.seq_transacao_fin);
            insertSeqTransacaoFin.setPrimaryKey(Mdl_Col_seq_transacao_fin.i_seq_ide_fin);
            this.seqTransacaoFin = insertSeqTransacaoFin.insert(new Model(Mdl_Tables.seq_transacao_fin));
            this.asaidas.put(Mdl_Col_asaidas.i_asa_ide_trans_fin, this.seqTransacaoFin);
        } catch (NoQueryException ex) {
            throw new Exception("Erro Insert seq_transacao_fin %s", ex);
        }
        //? ************** Seq Transacao Fin **************
        this.asaidas.put(Mdl_Col_asaidas.s_asa_status_pedido, "P");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_status_nf, "E");
        // The total not retained is the note total minus retained ISSQN and INSS: 1000.00 with
        // 11.00 of INSS retained gives 989.00.
        this.asaidas.put(Mdl_Col_asaidas.n_asa_total_not_retido, this.asaidas.getDouble(Mdl_Col_asaidas.ctotsaidas) - this.asaidas.getDouble(Mdl_Col_asaidas.n_asa_valor_calc_ret_issqn) - this.asaidas.getDouble(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss));
        // A purpose code of 1 is stored as 0 and any other as 1.
        this.asaidas.put(Mdl_Col_asaidas.i_asa_finalidade_venda, this.Venda.getFinalidadeOperacao().getCodigo() == 1 ? 0 : 1);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_finalidade_nfe, 1);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_obs_digitadas, notaFiscalInformacoes.getObsNota());
        this.asaidas.put(Mdl_Col_asaidas.i_asa_status_nota_cupom, 0);
        System.out.println("TESTANDO_1");
        this.asaidas.put(Mdl_Col_asaidas.cpedsaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.c2notsaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.c2srisaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.cdepsaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.fot_saidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.dep_saidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.ser_pedido, 0);
        this.asaidas.put(Mdl_Col_asaidas.ccupsaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.copasaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.cusasaidas, "");
        this.asaidas.put(Mdl_Col_asaidas.log_permissoes, "");
        this.asaidas.put(Mdl_Col_asaidas.ide_futura, 0);
        this.asaidas.put(Mdl_Col_asaidas.situ_futura, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_receita_ide, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_ccf, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_coo_dav_emitida, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_coo_cupom, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_serie_ecf, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_transacao_liberada, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_numero_di, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_ccf_dav, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_chave_nfe_refer, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_aos_cuidados, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_departamento, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_validade, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_prazo_entrega, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_chave_devolucao, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_beneficio_fiscal, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_cnpj_adquirente, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_adquirente, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_cfop_secundaria, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_codigo_nfi, tf_importacao.getValor());
        this.asaidas.put(Mdl_Col_asaidas.i_asa_codigo_nfs, tf_exportacao.getValor());
        this.asaidas.put(Mdl_Col_asaidas.s_asa_local_desembaraco, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_codigo_pdi, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_oid_benefix, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_url_code_nfce, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_serie_benefix, 0);
        //?------------------------------------- Assim e metodo para adcionar uma  info na exportacao*/
        if (this.asaidas.getInteger(Mdl_Col_asaidas.i_asa_codigo_nfs) != 0) {
            // With an export code, the embarkation place and UF come from the first nfe_exportacao
            // row; a missing row throws, and the save is rolled back.
            Dao_Select selectExportacao = new Dao_Select(Mdl_Tables.nfe_exportacao);
            selectExportacao.addWhere(null, Mdl_Col_nfe_exportacao.i_nfs_codigo, Tipo_Operacao.IGUAL, this.asaidas.getInteger(Mdl_Col_asaidas.i_asa_codigo_nfs));
            List<Model> listSelectExportacao = selectExportacao.select();
            Model exportacaoModel = listSelectExportacao.get(0);
            this.asaidas.put(Mdl_Col_asaidas.s_asa_local_desembaraco, exportacaoModel.get(Mdl_Col_nfe_exportacao.s_nfs_local_embarque));
            this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu, exportacaoModel.get(Mdl_Col_nfe_exportacao.s_nfs_uf_embarque));
        }
        this.asaidas.put(Mdl_Col_asaidas.i_asa_num_nota_digitada, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_ident_sist_legado, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_despesas_produtos, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_base_ii, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_ii, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_codigo_exportador, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_via_ii, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_forma_ii, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_afrmm, 0);
        this.asaidas.put(Mdl_Col_asaidas.d_asa_data_di, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_data_desembaraco, "");
        //? ------------------------------------- Esse trecho de codigo so ocorre quando preenchido a tab importacao*/
        if (this.asaidas.getInteger(Mdl_Col_asaidas.i_asa_codigo_nfi) != 0) {
            // With an import code, the DI number, dates, transport route, import form, acquirer
            // and AFRMM come from the import tab; the clearance place, UF and exporter come from
            // the import record.
            this.asaidas.put(Mdl_Col_asaidas.s_asa_numero_di, tf_importacao_NumeroDI.getValor());
            this.asaidas.put(Mdl_Col_asaidas.d_asa_data_di, dp_dataDi.getValue());
            // The clearance date comes from its own picker.
            this.asaidas.put(Mdl_Col_asaidas.d_asa_data_desembaraco, dp_dataDesembaraco.getValue());
            this.asaidas.put(Mdl_Col_asaidas.i_asa_via_ii, cb_importacao_viaTransporte.getSelectedValue());
            this.asaidas.put(Mdl_Col_asaidas.i_asa_forma_ii, cb_importacao_formaImportacao.getSelectedValue());
            this.asaidas.put(Mdl_Col_asaidas.s_asa_cnpj_adquirente, tf_importacao_cnpj.getValor());
            this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_adquirente, cb_importacao_uf.getSelectedValue());
            this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_afrmm, tf_valorAfrmm.getValor());
            //Da tabela de importacao aparecer local desembaraco e uf desembaraco
            Dao_Select selectImportacao = new Dao_Select(Mdl_Tables.nfe_importacao);
            // Only the first row returned is used, and the local variable named exportacaoModel
            // holds the import row.
            selectImportacao.addWhere(null, Mdl_Col_nfe_importacao.i_nfi_codigo, Tipo_Operacao.IGUAL, tf_importacao.getValor());
            List<Model> listSelectImportacao = selectImportacao.select();
            Model exportacaoModel = listSelectImportacao.get(0);
            this.asaidas.put(Mdl_Col_asaidas.s_asa_local_desembaraco, exportacaoModel.get(Mdl_Col_nfe_importacao.s_nfi_local_desembaraco));
            this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu, exportacaoModel.get(Mdl_Col_nfe_importacao.s_nfi_uf_desembaraco));
            this.asaidas.put(Mdl_Col_asaidas.s_asa_codigo_exportador, exportacaoModel.get(Mdl_Col_nfe_importacao.s_nfi_codigo_exportador));
        }
        this.asaidas.put(Mdl_Col_asaidas.s_asa_protocolo_nfse, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_perc_retencao_iss, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_perc_deducao_iss, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_deducao, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_num_nfse_subst, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_cod_nota_cupom, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_cod_asa_orig, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_cod_aen_orig, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_serie_devolucao, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_benefix_canc, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_contigencia, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_protocolo_nfe, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_tot_desoneracao, 0.00);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_pis_st, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_cofins_st, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_conclusao, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_previsao, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_red_icms, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_emissao_subst, "");
        this.asaidas.put(Mdl_Col_asaidas.cvissaidas, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_retirada, "");
        this.asaidas.put(Mdl_Col_asaidas.ccomsaidas, "");
        this.asaidas.put(Mdl_Col_asaidas.cpicmfrete, "");
        this.asaidas.put(Mdl_Col_asaidas.cvicmfrete, "");
        this.asaidas.put(Mdl_Col_asaidas.credsaidas, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_qtd_pontos_venda, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_serie_fat, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_ide_contrato, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_obs_pedido, "");

        if (this.cargaPedido) {
            // Observation text for order loads. A single order adds "Pedido N.: " and its number;
            // several orders add "Pedidos N.: " and each number followed by ", " in map order. The
            // note observation is appended after " - ".
            if (this.pedidosCargaMultipla == null) {
                if (this.asaidas.get(Mdl_Col_asaidas.cobssaidas).isEmpty()) {
                    this.asaidas.put(Mdl_Col_asaidas.cobssaidas, "Pedido N.: " + this.numeroPedido);
                } else {
                    this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Pedido N.: " + this.numeroPedido);
                }

                // Flag 1 keeps the order observation in its own column instead of appending it.
                if (this.naoCarregaObsPedidoNota == 1) {
                    if (!this.notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                        this.asaidas.put(Mdl_Col_asaidas.s_asa_obs_pedido, "Obs. Pedido: " + this.notaFiscalInformacoes.getObsPedido());
                    }
                } else {
                    if (!this.notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                        this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Obs. Pedido: " + this.notaFiscalInformacoes.getObsPedido());
                    }
                }
            } else if (this.pedidosCargaMultipla.size() > 0) {
                this.asaidas.put(Mdl_Col_asaidas.cobssaidas, "Pedidos N.: ");
                this.pedidosCargaMultipla.forEach((idPedido, numPedido) -> this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + numPedido + ", "));

                if (!this.notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                    this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Obs. Pedidos: " + this.notaFiscalInformacoes.getObsPedido());
                }
            }
            if (!this.notaFiscalInformacoes.getObsNota().trim().isEmpty()) {
                this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + " - " + this.notaFiscalInformacoes.getObsNota());
            }

        } else {
            // Without an order, the observation is just the note observation from the companion
            // screen.
            this.asaidas.put(Mdl_Col_asaidas.cobssaidas, notaFiscalInformacoes.getObsNota());
        }

        this.asaidas.put(Mdl_Col_asaidas.nome_saidas, this.Venda.getCliente().getNome());

        // The client document fills CPF and RG for individuals, or CNPJ for companies, and blanks
        // the others.
        if (this.Venda.getCliente().getPessoa() instanceof PessoaFisica) {
            PessoaFisica pessoaFisica = (PessoaFisica) Venda.getCliente().getPessoa();
            this.asaidas.put(Mdl_Col_asaidas.cpf_saidas, pessoaFisica.getDocumento().digitos());
            this.asaidas.put(Mdl_Col_asaidas.rg_saidas, pessoaFisica.getRg().digitos());
            this.asaidas.put(Mdl_Col_asaidas.cnpj_saidas, "");
        } else if (this.Venda.getCliente().getPessoa() instanceof PessoaJuridica) {
            PessoaJuridica pessoaJuridica = (PessoaJuridica) Venda.getCliente().getPessoa();
            this.asaidas.put(Mdl_Col_asaidas.cnpj_saidas, pessoaJuridica.getDocumento().digitos());
            this.asaidas.put(Mdl_Col_asaidas.cpf_saidas, "");
            this.asaidas.put(Mdl_Col_asaidas.rg_saidas, "");
        }

        // A CPF or CNPJ entered on the companion screen replaces the document of its person type,
        // and the name entered there replaces the client name.
        if (this.notaFiscalCpfCnpj.setarValores()) {
            if (notaFiscalCpfCnpj.getTipoPessoa() == ItemComboboxTipoPessoa.FISICA) {
                this.asaidas.put(Mdl_Col_asaidas.cpf_saidas, this.notaFiscalCpfCnpj.getCpfCnpj());
            } else if (notaFiscalCpfCnpj.getTipoPessoa() == ItemComboboxTipoPessoa.JURIDICA) {
                System.out.println("CNPJ_SAIDAS: " + this.notaFiscalCpfCnpj.getCpfCnpj());
                this.asaidas.put(Mdl_Col_asaidas.cnpj_saidas, this.notaFiscalCpfCnpj.getCpfCnpj());
            }
            this.asaidas.put(Mdl_Col_asaidas.nome_saidas, this.notaFiscalCpfCnpj.getNome());
        }

        // Approximate taxes are stored only when the operation asks for their calculation.
        if (calculaImpAproxOperacao) {
            this.asaidas.put(Mdl_Col_asaidas.n_asa_tot_impostos, Venda.Totais_Venda.Valor_Total_Aprox_Impostos);
        } else {
            this.asaidas.put(Mdl_Col_asaidas.n_asa_tot_impostos, 0);
        }

        // Partnership and event codes of 0 are stored as empty.
        this.asaidas.put(Mdl_Col_asaidas.i_asa_cod_parceria, tf_parceria.getValor() == 0 ? "" : tf_parceria.getValor());
        this.asaidas.put(Mdl_Col_asaidas.i_asa_codigo_eve, tf_evento.getValor() == 0 ? "" : tf_evento.getValor());

        this.asaidas.put(Mdl_Col_asaidas.n_asa_perc_fun_rural, Venda.getOperacao().getPercFunRural());
        // The rural fund value is the net total times the operation rate over 100: 1000.00 at 1.5
        // gives 15.00.
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_fun_rural, Venda.Get_Totais_Venda().Total_Liquido.multiplicar(Venda.getOperacao().getPercFunRural()).dividir(100.0));
        System.out.println("ANTES_DO_OPERACAO_EXPORTACAO");
        // Export operations are typed E and all others N.
        if (Venda.getOperacao().getOperacaoExportacao() == 1) {
            this.asaidas.put(Mdl_Col_asaidas.s_asa_tipo_venda, "E");
        } else {
            this.asaidas.put(Mdl_Col_asaidas.s_asa_tipo_venda, "N");
        }
        Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.asaidas);
        daoInsert.setPrimaryKey(Mdl_Col_asaidas.cidesaidas);
        try {
            // The note number comes from inclui_sequencia for the emitter series, right before the
            // insert; it is set only when the function returns a row.
            PreparedStatement statement = Conexao.getConnection().prepareStatement("select inclui_sequencia( " + GrupoDadosNF.Codigo_Emissor + ") as sequencia;");
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                asaidas.put(Mdl_Col_asaidas.cnotsaidas, resultSet.getInt("sequencia"));
            }
            // The insert returns the generated cidesaidas, which the whole save uses as pk.
            pk = daoInsert.insert(asaidas);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
        return pk;
    }

    /**
     * Writes one ahistorico row per non-cancelled item and, in the same pass, accumulates cost,
     * origin totals, exempt base, highlighted ICMS and ST bases, import tax and rural fund into
     * the controller's fields. It throws VendaException on a missing tax rule or a failed insert,
     * which makes salvaVenda roll back.
     */
    private void insertAhistorico(int pkAsaidas) throws VendaException {

        for (Item item_aux : Venda.Get_Itens_Queue()) {
            System.out.println("ITENS_VENDA: ");
            System.out.println(Venda.Get_Itens_Queue());
            if (!item_aux.Cancelado) {
                Model ahistorico = new Model(Mdl_Tables.ahistorico);
                // Links the item row to the header and keeps the item's order number on the note.
                ahistorico.put(Mdl_Col_ahistorico.cisahistorico, pkAsaidas);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_seq_ordem_item, item_aux.numero);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_indicacao_movimento, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_apuracao_ipi, 0);

                // Movement type 1 records the quantity as an entry with type R, and type 2 as an
                // exit with type S; other types record neither.
                switch (Venda.getOperacao().getTipoMovimento().getCodigo()) {
                    case 1:
                        ahistorico.put(Mdl_Col_ahistorico.centhistorico, item_aux.Quantidade);
                        ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "R");
                        break;
                    case 2:
                        ahistorico.put(Mdl_Col_ahistorico.csaihisotorico, item_aux.Quantidade);
                        ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "S");
                        break;
                    default:
                        break;
                }

                // Order loads keep the order item id, so the delivered row points back to it.
                if (cargaPedido) {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_entregue, item_aux.ID_Historico);
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_entregue, 0);
                }
                ahistorico.put(Mdl_Col_ahistorico.cprohistorico, item_aux.ID_Produto);
                ahistorico.put(Mdl_Col_ahistorico.cemihistorico, GrupoDadosNF.Data_Emissao);
                ahistorico.put(Mdl_Col_ahistorico.cvbrhistorico, item_aux.Unitario.toDouble());
                // The liquid unit value subtracts both per-unit sums from the unit price. Unit
                // 10.00, quantity 2, discounts of 2.00 and expenses, insurance and surcharges of
                // 1.00 give 10 − (1.00 + 0.50) = 8.50.
                ahistorico.put(Mdl_Col_ahistorico.cvlqhistorico, item_aux.Unitario.subtrair(item_aux.Desconto.adicionar(item_aux.Desconto_venda).dividir(item_aux.Quantidade)
                        .adicionar(item_aux.Desp_Acessorias_Venda.adicionar(item_aux.Seguro_Venda.adicionar(item_aux.Acrescimo.adicionar(item_aux.Acrescimo_venda))).dividir(item_aux.Quantidade))));
                ahistorico.put(Mdl_Col_ahistorico.cvishistorico, item_aux.ISSQN.Valor_ISSQN);
                ahistorico.put(Mdl_Col_ahistorico.cvtothistorico, item_aux.Total_Bruto);
                ahistorico.put(Mdl_Col_ahistorico.cdeshistorico, item_aux.Descricao);
                // Item subtotal per unit, to 4 places.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_tot_item, item_aux.Subtotal_Item.dividir(item_aux.Quantidade).toDouble(4));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_tot_nota, item_aux.Total_Liquido_venda);
                ahistorico.put(Mdl_Col_ahistorico.ccfohistorico, item_aux.CFOP);
                ahistorico.put(Mdl_Col_ahistorico.cclihistorico, GrupoDadosNF.Codigo_Cliente);
                ahistorico.put(Mdl_Col_ahistorico.cipihistorico, item_aux.IPI.Aliquota_IPI);
                ahistorico.put(Mdl_Col_ahistorico.cisshistorico, item_aux.ISSQN.Aliquota_ISSQN);

                Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
                ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, item_aux.ID_Produto);

                Model produto = new Model();
                try {
                    produto = ds.select(
                            Mdl_Col_aprodutos.cdepproduto,
                            Mdl_Col_aprodutos.cpcuproduto,
                            Mdl_Col_aprodutos.cpcoproduto,
                            Mdl_Col_aprodutos.preco_minimo,
                            Mdl_Col_aprodutos.n_apr_custo_medio,
                            Mdl_Col_aprodutos.preco_padrao,
                            Mdl_Col_aprodutos.s_apr_operacao,
                            Mdl_Col_aprodutos.ctriproduto).get(0);
                } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }

                ahistorico.put(Mdl_Col_ahistorico.dep_historico, produto.getInteger(Mdl_Col_aprodutos.cdepproduto));

                // The note cost adds quantity times product cost: 3 units at 4.50 add 13.50.
                custoNota = custoNota.adicionar(item_aux.Quantidade.multiplicar(produto.getDouble(Mdl_Col_aprodutos.cpcuproduto)));

                ahistorico.put(Mdl_Col_ahistorico.cvcuhistorico, produto.getDouble(Mdl_Col_aprodutos.cpcuproduto));
                ahistorico.put(Mdl_Col_ahistorico.cvcohistorico, produto.getDouble(Mdl_Col_aprodutos.cpcoproduto));
                ahistorico.put(Mdl_Col_ahistorico.prec_mim_produto, produto.getDouble(Mdl_Col_aprodutos.preco_minimo));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_custo_medio, produto.getDouble(Mdl_Col_aprodutos.n_apr_custo_medio));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_preco_padrao, produto.getDouble(Mdl_Col_aprodutos.preco_padrao));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_custo_venda, produto.getDouble(Mdl_Col_aprodutos.cpcuproduto));
                // Product is stored as 0, service as 1, freight service as 2.
                switch (TipoProduto.buscar(item_aux.tipoProduto.getCodigo())) {
                    case PRODUTO:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 0);
                        break;
                    case SERVICO:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 1);
                        break;
                    case SERVICO_FRETE:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 2);
                        break;
                    default:
                        break;
                }
                // The stored surcharge includes the item's share of sale interest.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_acrescimo_item, item_aux.Acrescimo.adicionar(item_aux.Juros_Venda).toDouble());
                ahistorico.put(Mdl_Col_ahistorico.cvfihistorico, item_aux.Acrescimo.adicionar(item_aux.Juros_Venda));
                // Both percentages divide by the subtotal minus discount and surcharge. Subtotal
                // 100.00, discount 10.00 and surcharge 5.00 give a base of 85.00, so 5.88%
                // surcharge and 11.76% discount.
                ahistorico.put(Mdl_Col_ahistorico.cpfihistorico, item_aux.Acrescimo.dividir(item_aux.Subtotal_Item.subtrair(item_aux.Desconto.adicionar(item_aux.Acrescimo))).multiplicar(100.0).toDouble(2));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desc_item, item_aux.Desconto.toDouble());
                ahistorico.put(Mdl_Col_ahistorico.cvdeshistorico, item_aux.Desconto.adicionar(item_aux.Desconto_venda).toDouble());
                ahistorico.put(Mdl_Col_ahistorico.cpdehistorico, item_aux.Desconto.dividir(item_aux.Subtotal_Item.subtrair(item_aux.Desconto.adicionar(item_aux.Acrescimo))).multiplicar(100.0).toDouble(2));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desconto_nota, item_aux.Desconto_venda);
                // The item's share of the sale discount is taken over the sale total before that
                // discount, net of the item's sale surcharge, as a percentage with 2 places.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desc_nota, item_aux.Desconto_venda.dividir(item_aux.Desconto_venda.adicionar(Venda.Totais_Venda.Total_Liquido).subtrair(item_aux.Acrescimo_venda)).multiplicar(100.0).toDouble(2));
                // Item discount over unit price times quantity: 10.00 off 10 units of 10.00 is
                // 10%.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desconto_item, item_aux.Desconto.dividir(item_aux.Unitario.multiplicar(item_aux.Quantidade)).multiplicar(100.0).toDouble(2));
                ahistorico.put(Mdl_Col_ahistorico.cpfrhistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cpachistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cvachistorico, item_aux.Desp_Acessorias_Venda);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_seguro_item, item_aux.Seguro_Venda);
                ahistorico.put(Mdl_Col_ahistorico.cvfrehistorico, item_aux.Frete_Venda);
                // The operation's stock flag is recorded on every item row.
                ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, baixaEstoqueOperacao);
                ahistorico.put(Mdl_Col_ahistorico.cdtcahistorico, GrupoDadosNF.Data_Emissao);
                ahistorico.put(Mdl_Col_ahistorico.chocahistorico, GrupoDadosNF.Hora_Emissao.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                ahistorico.put(Mdl_Col_ahistorico.copcadhistorico, Globais.getInteger(Glo.OPERADOR));
                ahistorico.put(Mdl_Col_ahistorico.cuscadhistorico, Globais.getString(Glo.USUARIO));
                ahistorico.put(Mdl_Col_ahistorico.cemphistorico, Globais.getInteger(Glo.COD_EMPR));
                ahistorico.put(Mdl_Col_ahistorico.cvarealhistorico, item_aux.Unitario);

                // Operating mode 0 takes the seller of the note, mode 1 the seller of each item;
                // other modes leave the column unset.
                if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 0) {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ven, GrupoDadosNF.Codigo_Vendedor);
                } else if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 1) {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ven, item_aux.ID_Vendedor);
                }

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_pis, item_aux.PIS.Valor_BC_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_pis, item_aux.PIS.Aliquota_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_pis, item_aux.PIS.Valor_PIS);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_pis, item_aux.PIS.CST_PIS);

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_cofins, item_aux.COFINS.Valor_BC_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_cofins, item_aux.COFINS.Aliquota_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_cofins, item_aux.COFINS.Valor_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_cofins, item_aux.COFINS.CST_COFINS);

                // The product's tax rule must exist, because its situation code drives the exempt
                // and highlight sums below.
                Dao_Select selectTributacao = new Dao_Select(Mdl_Tables.ttributacao);
                selectTributacao.addWhere(null, Mdl_Col_ttributacao.ccodtributacao, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.ctriproduto));

                List<Model> listaSelectTributacao;

                try {

                    listaSelectTributacao = selectTributacao.select(Mdl_Col_ttributacao.csittributacao);

                    // Finding no tax row throws, so the caller rolls back the whole sale,
                    // including items already inserted in this call, and the remaining items are
                    // skipped.
                    if (listaSelectTributacao.size() <= 0) {
                        // Throwing here leaves the running totals holding whatever the earlier
                        // items added.
                        throw new VendaException("Erro ao buscar tributação do produto na tabela ttributacao.\nNenhuma tributação encontrada;");
                    }

                } catch (NoQueryException ex) {
                    throw new VendaException(ex.getMessage());
                }

                // Only the first rule row is used.
                Model tributacao = listaSelectTributacao.get(0);

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ipi, item_aux.IPI.Valor_BC_IPI);
                ahistorico.put(Mdl_Col_ahistorico.cviphistorico, item_aux.IPI.Valor_IPI);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_ipi, item_aux.IPI.CST_IPI);

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "");

                // Without an IPI classification code on the rule, one is chosen from the IPI CST:
                // 52 or 02, 54 or 04, and 55 or 05 each map to a fixed code, and anything else to
                // 999.
                if (tributacao.get(Mdl_Col_ttributacao.s_atr_cod_enquadramento_ipi).equals("")) {
                    if (item_aux.IPI.CST_IPI.equals("52") || item_aux.IPI.CST_IPI.equals("02")) {
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "301");
                    } else if (item_aux.IPI.CST_IPI.equals("54") || item_aux.IPI.CST_IPI.equals("04")) {
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "001");
                    } else if (item_aux.IPI.CST_IPI.equals("55") || item_aux.IPI.CST_IPI.equals("05")) {
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "101");
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "999");
                    }
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, tributacao.get(Mdl_Col_ttributacao.s_atr_cod_enquadramento_ipi));
                }

                // Simples companies use the item's ICMS_SIMPLES block and others its ICMS block.
                // Within each block, in-state clients get the internal rates and other clients the
                // out-of-state rates.
                if (Venda.getEmpresa().getTipo().getTipoTributacao() == TipoEmpresaTributacao.SIMPLES) {

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_mva_xml, item_aux.ICMS_SIMPLES.Percentual_MVA);

                    if (Venda.getCliente().getUf().equals(Venda.getEmpresa().getUf())) {

                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, item_aux.ICMS_SIMPLES.Aliquota_ICMS);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, item_aux.ICMS_SIMPLES.Aliquota_ICMS_ST);

                    } else {

                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, item_aux.ICMS_SIMPLES.Aliquota_ICMS_Fora);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, item_aux.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora);

                    }

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms, item_aux.ICMS_SIMPLES.Valor_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_substituicao, item_aux.ICMS_SIMPLES.Valor_BC_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.cvichistorico, item_aux.ICMS_SIMPLES.Valor_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_icms_substituicao, item_aux.ICMS_SIMPLES.Valor_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_reducao, item_aux.ICMS_SIMPLES.Percentual_red_BC_ICMS);

                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_csosn, item_aux.ICMS_SIMPLES.CSOSN);

                    // Origin 0 adds the item total to the national sum, 1 to direct import and 2
                    // to imported; other origins add nothing.
                    switch (item_aux.ICMS_SIMPLES.Origem) {
                        case 0:
                            totalNacional = totalNacional.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            totalNacional.setCasasDecimais(4);
                            break;
                        case 1:
                            totalImportadoDireto = totalImportadoDireto.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            break;
                        case 2:
                            totalImportado = totalImportado.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            break;
                        default:
                            break;
                    }

                    // Characters 2 and 3 of the rule's situation code give the CST; CST 40 adds
                    // the item total to the exempt base.
                    if (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("40")) {

                        System.out.println("BASE_ISENTA_NO_IF: " + ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                        baseIsenta = baseIsenta.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                    }
                    // CST 00, 10 or 20 with a zero ICMS base adds the IPI base plus the item total
                    // to the highlight base. Otherwise, when the client has no deferred ICMS and
                    // the CST is 00, 10, 41, 70 or 90, it adds the item total when the ICMS rate
                    // is zero and the ICMS base when it is not.
                    if (ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms) == 0 && (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("00")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("10")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("20"))) {

                        baseIcmsDestaque = baseIcmsDestaque.adicionar(
                                item_aux.IPI.Valor_BC_IPI.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico)));

                    } else if (Venda.getCliente().Icms_diferido == 0
                            && (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("00")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("10")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("41")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("70")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("90"))) {
                        if (ahistorico.getDouble(Mdl_Col_ahistorico.cicmhistorico) == 0) {
                            baseIcmsDestaque = baseIcmsDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));

                        } else {
                            baseIcmsDestaque = baseIcmsDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms));
                        }
                    }

                    // CSOSN 500, or CST 20 or 60, adds the liquid unit value times the exit
                    // quantity to the ST highlight base.
                    if (item_aux.ICMS_SIMPLES.CSOSN.equals("500") || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("20") || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("60")) {
                        System.out.println("ENTROU_ST_500");
                        baseStDestaque = baseStDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico) * ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque.setCasasDecimais(4);
                    }
                } else {

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_mva_xml, item_aux.ICMS.Percentual_MVA);

                    if (Venda.getCliente().getUf().equals(Venda.getEmpresa().getUf())) {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, item_aux.ICMS.Aliquota_ICMS);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, item_aux.ICMS.Aliquota_ICMS_ST);
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, item_aux.ICMS.Aliquota_ICMS_Fora);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, item_aux.ICMS.Aliquota_ICMS_ST_Fora);
                    }

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms, item_aux.ICMS.Valor_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_substituicao, item_aux.ICMS.Valor_BC_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.cvichistorico, item_aux.ICMS.Valor_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_icms_substituicao, item_aux.ICMS.Valor_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_reducao, item_aux.ICMS.Percentual_red_BC_ICMS);
                    // Stored as origin, dot, CST, for example 0.00; its first character picks the
                    // origin bucket below.
                    ahistorico.put(Mdl_Col_ahistorico.s_ahi_sit_tributaria, item_aux.ICMS.Origem + "." + item_aux.ICMS.CST_ICMS);

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_diferimento, item_aux.ICMS.Percentual_ICMS_deferimento);
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_valor_imposto_diferido, item_aux.ICMS.Valor_ICMS_Deferido);

                    switch (Integer.parseInt(ahistorico.get(Mdl_Col_ahistorico.s_ahi_sit_tributaria).substring(0, 1))) {

                        case 0:

                            totalNacional = totalNacional.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            totalNacional.setCasasDecimais(4);
                            break;

                        case 1:

                            totalImportadoDireto = totalImportadoDireto.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            break;

                        case 2:

                            totalImportado = totalImportado.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            break;
                        default:
                            break;
                    }

                    System.out.println("PRODUTO_DA_BASE: " + item_aux.Codigo);
                    System.out.println("BASE_ISENTA1: " + baseIsenta);
                    System.out.println("BASE_ISENTA2: " + item_aux.ICMS.Valor_BC_Isenta);
                    // Outside Simples, the exempt base comes from the item's computed exempt value
                    // rather than from a CST test.
                    baseIsenta = baseIsenta.adicionar(item_aux.ICMS.Valor_BC_Isenta);

                    System.out.println("BASE_ISENTA_DEPOIS: " + baseIsenta);

                    // Same highlight rules as for Simples, but the CST is read from the item
                    // instead of from the tax rule.
                    if (ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms) == 0
                            && (item_aux.ICMS.CST_ICMS.equals("00")
                            || item_aux.ICMS.CST_ICMS.equals("10")
                            || item_aux.ICMS.CST_ICMS.equals("20"))) {

                        baseIcmsDestaque = baseIcmsDestaque.adicionar(
                                item_aux.IPI.Valor_BC_IPI.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico)));

                    } else if (Venda.getCliente().Icms_diferido == 0
                            && (item_aux.ICMS.CST_ICMS.equals("00")
                            || item_aux.ICMS.CST_ICMS.equals("10")
                            || item_aux.ICMS.CST_ICMS.equals("41")
                            || item_aux.ICMS.CST_ICMS.equals("70")
                            || item_aux.ICMS.CST_ICMS.equals("90"))) {
                        if (ahistorico.getDouble(Mdl_Col_ahistorico.cicmhistorico) == 0) {
                            baseIcmsDestaque = baseIcmsDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));

                        } else {
                            baseIcmsDestaque = baseIcmsDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms));
                        }
                    }

                    if (item_aux.ICMS.CST_ICMS.equals("20")
                            || item_aux.ICMS.CST_ICMS.equals("60")) {
                        System.out.println("ENTROU_ST_20.1: " + baseStDestaque);
                        System.out.println("ENTROU_ST_20.2: " + ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico));
                        System.out.println("ENTROU_ST_20.3: " + ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque = baseStDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico) * ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque.setCasasDecimais(4);
                    }
                }

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_operacao, produto.get(Mdl_Col_aprodutos.s_apr_operacao));

                // For import operations the highlight base is replaced, not added to, by the
                // sale's total ICMS base for the company's regime.
                if (Venda.getOperacao().getTipo() == TipoOperacao.IMPORTACAO) {

                    if (Venda.getEmpresa().getTipo().getTipoTributacao() == TipoEmpresaTributacao.NAO_ENQUADRADO) {
                        baseIcmsDestaque = new NumeroPaleativo(Venda.Totais_Venda.ICMS.Valor_BC_ICMS);
                    } else if (Venda.getEmpresa().getTipo().getTipoTributacao() == TipoEmpresaTributacao.SIMPLES) {
                        baseIcmsDestaque = new NumeroPaleativo(Venda.Totais_Venda.ICMS_SIMPLES.Valor_BC_ICMS);
                    }
                }

                // Approximate taxes per item follow the same operation flag as the header.
                if (calculaImpAproxOperacao) {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_tot_impostos, item_aux.Total_Aprox_Impostos);
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_tot_impostos, 0);
                }

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_chave_fci, item_aux.Chave_FCI);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_pedido_compra_nfe, item_aux.x_Ped);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cest, item_aux.CEST);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_item_ped_compra_nfe, item_aux.N_Item_Ped);

                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_parceria, tf_parceria.getValor());

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ii, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ii, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_ii, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_numero_adicao, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_num_seq_item_adicao, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_fabri_estrangeiro, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desc_item_di, "");

                // Import operations record the item's import tax and base, add them to the totals,
                // and copy the DI addition data when the product has one; get(0) expects at least
                // one addition row.
                if (Venda.getOperacao().getTipo() == TipoOperacao.IMPORTACAO) {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ii, item_aux.II.valor_ii);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ii, item_aux.II.valor_bc_ii);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_ii, "");

                    valorIITotal = new NumeroPaleativo(valorIITotal.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_valor_ii)));
                    valorBaseIITotal = new NumeroPaleativo(valorBaseIITotal.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_ii)));

                    if (produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_naf) != 0) {

                        List<Model> listaSelectAdicoesExportacao;
                        try {

                            Dao_Select selectAdicoesExportacao = new Dao_Select(Mdl_Tables.nfe_adicoes_exportacao);
                            selectAdicoesExportacao.addWhere(null, Mdl_Col_nfe_adicoes_exportacao.i_naf_codigo, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_naf));

                            listaSelectAdicoesExportacao = selectAdicoesExportacao.select();

                        } catch (Exception ex) {
                            throw new VendaException(ex.getMessage());

                        }

                        ahistorico.put(Mdl_Col_ahistorico.i_ahi_numero_adicao, listaSelectAdicoesExportacao.get(0).getInteger(Mdl_Col_nfe_adicoes_exportacao.s_naf_numero_adicao));
                        ahistorico.put(Mdl_Col_ahistorico.i_ahi_num_seq_item_adicao, listaSelectAdicoesExportacao.get(0).getInteger(Mdl_Col_nfe_adicoes_exportacao.s_naf_seq_adicao));
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_fabri_estrangeiro, listaSelectAdicoesExportacao.get(0).getInteger(Mdl_Col_nfe_adicoes_exportacao.s_naf_codigo_fabricante));
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desc_item_di, listaSelectAdicoesExportacao.get(0).getDouble(Mdl_Col_nfe_adicoes_exportacao.n_naf_desconto));
                    }

                }

                // Business sector 10 stores the rural fund rate and value per item, also adding
                // the value to the total: a subtotal of 200.00 at 1.5 gives 3.00.
                if (Globais.getInteger(Glo.ramos) == 10) {

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_fun_rural, Venda.getOperacao().getPercFunRural());
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_fun_rural, item_aux.Subtotal_Item.multiplicar(Venda.getOperacao().getPercFunRural()).dividir(100.0));
                    valorFunRuralTotal = valorFunRuralTotal.adicionar(item_aux.Subtotal_Item.multiplicar(Venda.getOperacao().getPercFunRural()).dividir(100.0));
                }
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_sit_tributaria_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms_xml, 0.0);

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_ipi_devol, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ipi_devol, 0);

                ahistorico.put(Mdl_Col_ahistorico.cforhistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.cluchistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.cpcohistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.cvohistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.cdtatuhistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.choatuhistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_cat, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_sct, "");

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_custo_venda, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_icms_formacao_preco, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_icms_formacao_preco, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_lucro_zero, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_lucro, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_receita_ide, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_conv_subst, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_fprc, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_feve, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_pedido, "");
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

                ahistorico.put(Mdl_Col_ahistorico.cipehistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.copatuhistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cusatuhistorico, "");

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
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_totalizador_parcial, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_pis_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_cofins_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_codigo_lei116, "");

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_seguro, 0);

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_codigo_ser_mun, "");

                ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_historico_pedido, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_qtd_entregue_pedido, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_ahi, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_saldo_produto, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_romaneio, "");

                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_aor, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_aor_indice, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ahi_indice, "");

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_st, "");

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_qtd_base_pis, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliq_pis_reais, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_qtde_base_cofins, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliq_cofins_reais, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_red_icms, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_csosn_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_vl_desoneracao, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desoneracao, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_mod_desoneracao, 0);

                // Inserting with cidehistorico as the primary key. On failure the error is thrown
                // to the caller, which rolls back and shows it, and the remaining items are not
                // processed.
                Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.ahistorico);
                daoInsert.setPrimaryKey(Mdl_Col_ahistorico.cidehistorico);
                try {
                    daoInsert.insert(ahistorico);
                } catch (NoQueryException ex) {
                    throw new VendaException(ex.getMessage());
                }
            }
        }
    }

    /**
     * Builds an ahcontas credit entry for the sale without inserting it. It holds a description
     * with the note number and series, a client observation, the amount, the destination account
     * from parameters, the given category, and the payment form as favorecido. Installment data
     * fill the document, account and agency when given. Callers set the rest and insert it.
     */
    private Model insertAhcontas(Model asaidas, int pkAsaidas, int seqTransacaoFin, int codCategoriaFavorecido, Double valor, Grupo_Parcelas grupoParcelas, int codigoForma){
        Model ahcontas = new Model(Mdl_Tables.ahcontas);

        ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos,       1);
        ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico,     "Venda N.F: "+asaidas.get(Mdl_Col_asaidas.cnotsaidas) + " - Emissor: "+asaidas.get(Mdl_Col_asaidas.csrisaidas));
        ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico,    asaidas.get(Mdl_Col_asaidas.cclisaidas)+" - "+asaidas.get(Mdl_Col_asaidas.nome_saidas));
        ahcontas.put(Mdl_Col_ahcontas.cod_cli_his,             asaidas.get(Mdl_Col_asaidas.cclisaidas));
        ahcontas.put(Mdl_Col_ahcontas.cvalorcreditohistorico,  valor);
        ahcontas.put(Mdl_Col_ahcontas.ccodigocontahistorico,   Globais.getInteger(Glo.i_par_cta_dest_fpgto));
        ahcontas.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, codCategoriaFavorecido);
        ahcontas.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, codigoForma);
        ahcontas.put(Mdl_Col_ahcontas.cdatahistorico,          GrupoDadosNF.Data_Emissao);
        ahcontas.put(Mdl_Col_ahcontas.ccodigoemprehistorico,   Globais.getInteger(Glo.COD_EMPR));
        // Ties the entry to the header and, through i_ahc_ide_transacao_fin below, to the
        // transaction shared by the save.
        ahcontas.put(Mdl_Col_ahcontas.cidesaivenhist,          pkAsaidas);
        ahcontas.put(Mdl_Col_ahcontas.corigemcadastro,         "F");
        ahcontas.put(Mdl_Col_ahcontas.ctipolanc,               1);
        ahcontas.put(Mdl_Col_ahcontas.copcahis,                Globais.getInteger(Glo.OPERADOR));
        ahcontas.put(Mdl_Col_ahcontas.cuscahis,                Globais.getString(Glo.USUARIO));
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, seqTransacaoFin);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_tip_lancto,        2);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_codigo_ven,        GrupoDadosNF.Codigo_Vendedor);
        ahcontas.put(Mdl_Col_ahcontas.cconferidohistorico,        "");
        ahcontas.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico,        0);
        ahcontas.put(Mdl_Col_ahcontas.creferenciahistorico,                   "");
        ahcontas.put(Mdl_Col_ahcontas.cidedupvenhist,                         0);
        ahcontas.put(Mdl_Col_ahcontas.cideduphist,                            0);
        ahcontas.put(Mdl_Col_ahcontas.copathis,                               0);
        ahcontas.put(Mdl_Col_ahcontas.cusathis,                               "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_dividido,                     0);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_transferido,                      0);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat,                      0);
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_cheque,                    "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca,                   0);
        ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico,                    "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra,                0);
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia,                          "");
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco,               "");


        if(grupoParcelas != null){
            ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico,                    grupoParcelas.Documento);
            ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco,               grupoParcelas.Conta);
            ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia,                          grupoParcelas.Agencia);
        }


        return ahcontas;
    }

    /**
     * Inserts one asduplicatas row per installment of the sale, with the note number, series and
     * client of the header model; no installments means no rows.
     */
    private void insertAsduplicatas(int pk) throws NoQueryException{
        for(Grupo_Parcelas Grupo_Parcelas : (List<Grupo_Parcelas>) (List) Venda.Get_Parcelas_Queue()){
            Model asduplicatas = new Model(Mdl_Tables.asduplicatas);
            asduplicatas.put(Mdl_Col_asduplicatas.cspcdupli,      0);
            asduplicatas.put(Mdl_Col_asduplicatas.ctpatldupli,    0);
            asduplicatas.put(Mdl_Col_asduplicatas.ctpincdupli,    0);
            asduplicatas.put(Mdl_Col_asduplicatas.ctpgdupli,      "");
            asduplicatas.put(Mdl_Col_asduplicatas.cisadupli,      pk);
            asduplicatas.put(Mdl_Col_asduplicatas.ctipdupli,      "S");
            asduplicatas.put(Mdl_Col_asduplicatas.cnotdupli,      asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
            asduplicatas.put(Mdl_Col_asduplicatas.cserdupli,      asaidas.getInteger(Mdl_Col_asaidas.csrisaidas));
            asduplicatas.put(Mdl_Col_asduplicatas.cvprdupli,      Grupo_Parcelas.Valor_Parcela);
            asduplicatas.put(Mdl_Col_asduplicatas.cvendupli,      Grupo_Parcelas.Vencimento);
            asduplicatas.put(Mdl_Col_asduplicatas.cnprdupli,      Grupo_Parcelas.Numero);
            asduplicatas.put(Mdl_Col_asduplicatas.cclidupli,      asaidas.getInteger(Mdl_Col_asaidas.cclisaidas));

            asduplicatas.put(Mdl_Col_asduplicatas.corgdupli,       "F");
            asduplicatas.put(Mdl_Col_asduplicatas.copcdupli,       Globais.getInteger(Glo.OPERADOR));
            asduplicatas.put(Mdl_Col_asduplicatas.cuscdupli,       Globais.getString(Glo.USUARIO));
            asduplicatas.put(Mdl_Col_asduplicatas.chocdupli,       Utilitarios.getHoraAtual());
            asduplicatas.put(Mdl_Col_asduplicatas.cdtcdupli,       DataWrapper.getDataAtualToString());
            asduplicatas.put(Mdl_Col_asduplicatas.cempdupli,       Globais.getInteger(Glo.COD_EMPR));
            // The boleto message code comes from its field on screen.
            asduplicatas.put(Mdl_Col_asduplicatas.cmsgdupli,       tf_mensagemBoleto.getValor());
            asduplicatas.put(Mdl_Col_asduplicatas.cfladupli,       "");
            asduplicatas.put(Mdl_Col_asduplicatas.cboldupli,       "");
            asduplicatas.put(Mdl_Col_asduplicatas.copadupli,       0);
            asduplicatas.put(Mdl_Col_asduplicatas.cusadupli,       "");
            asduplicatas.put(Mdl_Col_asduplicatas.log_permissoes,  "");
            asduplicatas.put(Mdl_Col_asduplicatas.obs_dupli,       "");
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_ide_trans_fin,0);
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_rem_env_eletronica,0);
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_rem_rec_eletronica,0);
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_numero_spc,0);
            asduplicatas.put(Mdl_Col_asduplicatas.s_asd_boleto_fatura, "");
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_codigo_emp_baixa,0);
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_seq_recibo,0);
            asduplicatas.put(Mdl_Col_asduplicatas.s_asd_linha_digitavel_boleto,"");
            asduplicatas.put(Mdl_Col_asduplicatas.s_asd_codigo_barras_boleto,"");
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_tipo_spc,0);

            Dao_Insert daoInsertDuplicatas = new Dao_Insert(Mdl_Tables.asduplicatas);
            daoInsertDuplicatas.setPrimaryKey(Mdl_Col_asduplicatas.cidedupli);
            daoInsertDuplicatas.insert(asduplicatas);
        }

    }

    /**
     * True when Venda holds any item. Cancelled items stay in the queue, so they count too.
     */
    private boolean verificaSeExistemItensPassados(){
        if(Venda == null) return false;
        if(!Venda.Get_Itens_Queue().isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Applies the operation code while no item is sold, with the usual fallback to the previous
     * operation and tratarOperacao on failure. The new operation also decides whether approximate
     * taxes are calculated and which import or export fields open.
     */
    private void atualizaOperacao(){
        if(Venda == null) return;
        try {
            if(verificaSeExistemItensPassados()){
                MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait("Não é possível alterar o operador após passar um produto.");
                return;
            }

            // An operation code of 0 falls back to the previous operation
            if(tf_operacao.getValor() == 0){
                tf_operacao.setValor(codAntOperacao);
                lb_operacao.setValor(nomeAntOperacao);
            }

            Venda.Set_Dados_Operacao(tf_operacao.getValor());
            // The flag is true when the operation's approximate tax setting is 0.
            calculaImpAproxOperacao = (Venda.getOperacao().getCalculaImpostoAProximado() == 0);
            System.out.println("CALCULA_IMPOSTO_OPERACAO: "+(Venda.getOperacao().getCalculaImpostoAProximado() == 0));
            // Runs before the label is set, so the import and export fields always match the
            // operation just applied.
            controlaImportacaoExportacao();
            lb_operacao.setValor(Venda.getOperacao().getDescricao());

            codAntOperacao = tf_operacao.getValor();
            nomeAntOperacao = lb_operacao.getValor();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
            tratarOperacao();
        }
    }

    /**
     * Closes and clears every import and export field, then opens the import group for an import
     * operation or the export code for an export operation; the import test comes first.
     */
    private void controlaImportacaoExportacao(){
        tf_importacao.setDisable(true);
        btn_importacao.setDisable(true);
        tf_exportacao.setDisable(true);
        btn_exportacao.setDisable(true);
        cb_importacao_formaImportacao.setDisable(true);
        cb_importacao_viaTransporte.setDisable(true);
        //Importacao
        tf_importacao.setDisable(true);
        btn_importacao.setDisable(true);
        tf_importacao_NumeroDI.setDisable(true);
        tf_valorAfrmm.setDisable(true);
        dp_dataDi.setDisable(true);
        dp_dataDesembaraco.setDisable(true);
        tf_valorAfrmm.setDisable(true);
        tf_importacao_cnpj.setDisable(true);
        cb_importacao_uf.setDisable(true);

        //CLEAR IMPORTACAO
        tf_valorAfrmm.setValor(0.0);
        tf_importacao_NumeroDI.setValor(0);
        dp_dataDesembaraco.setValue(null);
        dp_dataDi.setValue(null);

        //CLEAR EXPORTACAO
        tf_exportacao.setValor(0);

        cb_importacao_formaImportacao.desabilitar();
        cb_importacao_viaTransporte.desabilitar();
        cb_importacao_uf.desabilitar();

        // The acquirer CNPJ and UF stay closed here; choosing form 2 or 3 opens them.
        if(Venda.getOperacao().getTipo() == TipoOperacao.IMPORTACAO){
            tf_importacao.setDisable(false);
            btn_importacao.setDisable(false);
            tf_importacao_NumeroDI.setDisable(false);
            tf_valorAfrmm.setDisable(false);
            dp_dataDi.setDisable(false);
            dp_dataDesembaraco.setDisable(false);
            cb_importacao_formaImportacao.setDisable(false);
            cb_importacao_viaTransporte.setDisable(false);
        }else if(Venda.getOperacao().getOperacaoExportacao() == 1){
            tf_exportacao.setDisable(false);
            btn_exportacao.setDisable(false);
        }

    }

    /**
     * Loads the payment forms allowed for this company into Venda and prepares TEF when a TEF form
     * is present. It returns false, with loading incomplete, on a query error, no rows, a failed
     * TEF check or a form rejected by Venda.
     */
    private boolean setFormasPagto() {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.afavorecidos, new Mdl_Col[]{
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
            Mdl_Col_afavorecidos.i_afa_codigo_pix});
        controleValor.addValue(Mdl_Tables.acategoria, new Mdl_Col[]{
            Mdl_Col_acategoria.ccodigocategoria,
            Mdl_Col_acategoria.ctipocategoria});
        controleValor.addValue(Mdl_Tables.tabempfavorecido, new Mdl_Col[]{
            Mdl_Col_tabempfavorecido.i_tmf_codigo_favo,
            Mdl_Col_tabempfavorecido.i_tmf_codigo_emp});

        // Column indexes follow the addValue order. In table 0, index 12 is cbrovenda, 13 is
        // ccodcatefavo and 2 is ctef_cheque; in table 1, index 1 is the category type; in table 2,
        // index 1 is the company.
        Dao_Select selectFormasPagto = new Dao_Select(controleValor.get(0).getNome());
        // Filter: cbrovenda 1, category type C, a TEF/cheque type other than 2 with null read as
        // 0, and a company link equal to the current company or 0. A form with no link row reads 0
        // through the left join, so it is included.
        selectFormasPagto.addWhere(null, controleValor.get(0, 12), Tipo_Operacao.IGUAL, 1);
        selectFormasPagto.addWhere(Tipo_Condicao.AND, controleValor.get(1, 1), Tipo_Operacao.IGUAL, "C");
        selectFormasPagto.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(0, 2), 0), Tipo_Operacao.DIFERENTE, 2);
        selectFormasPagto.addWhere(Tipo_Condicao.AND, Coalesce.get(controleValor.get(0, 2), 0), Tipo_Operacao.DIFERENTE, 2);
        selectFormasPagto.addFechaParanteses();
        selectFormasPagto.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(2, 1), 0), Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        selectFormasPagto.addWhere(Tipo_Condicao.OR, Coalesce.get(controleValor.get(2, 1), 0), Tipo_Operacao.IGUAL, 0);
        selectFormasPagto.addFechaParanteses();
        selectFormasPagto.addOrderBy(Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Ordem.ORDEM_ASC);
        // The category join uses the form's ccodcatefavo; the company link is joined by the
        // favorecido code.
        selectFormasPagto.addJoin(Tipo_Join.INNER, controleValor.get(1).getNome(), new Tipo_Condicao[]{null},
                new Object[]{controleValor.get(1, 0)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{controleValor.get(0, 13)});
        selectFormasPagto.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null},
                new Object[]{controleValor.get(2, 0)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{controleValor.get(0, 0)});
        List<List<Model>> listaSelect = null;
        try {
            listaSelect = selectFormasPagto.select(new Value[]{controleValor.get(0), controleValor.get(1), controleValor.get(2)});
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        if (listaSelect.size() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).
                    showAndWait("Erro ao carregar formas de pagamento."
                            + "\nNenhum registro retornou da busca na tabela afavorecidos.");
            return false;
        }
        for (List<Model> mdl_formaPagamento : listaSelect) {
            FormaPagamento formaPagamento = new FormaPagamento();
            formaPagamento.Codigo = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);
            formaPagamento.Descricao = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.cnomefavorecido);
            // Empty or 0 is a plain form, 1 TEF, 2 cheque query, 3 cheque and 4 card; any other
            // value leaves Tipo at its default.
            switch (mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.ctef_cheque)) {
                case "":
                case "0":
                    formaPagamento.Tipo = TipoPagamento.normal;
                    break;
                case "1":
                    formaPagamento.Tipo = TipoPagamento.TEF;
                    break;
                case "2":
                    formaPagamento.Tipo = TipoPagamento.consulta_cheque;
                    break;
                case "3":
                    formaPagamento.Tipo = TipoPagamento.cheque;
                    break;
                case "4":
                    formaPagamento.Tipo = TipoPagamento.cartao;
                    break;
            }
            formaPagamento.composta = ((Integer) mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto)) == 1;
            formaPagamento.Descricao_ECF = "";
            // Card mode 0 is debit, 1 credit and 2 installment credit.
            if (mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 0) {
                formaPagamento.Tipo_Cartao_Manual = TipoCartaoManual.Debito;
            } else if (mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 1) {
                formaPagamento.Tipo_Cartao_Manual = TipoCartaoManual.Credito;
            } else if (mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 2) {
                formaPagamento.Tipo_Cartao_Manual = TipoCartaoManual.Credito_Parcelado;
            }
            formaPagamento.Vezes = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_num_vezes);
            formaPagamento.Dias = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_dia_vencimento);
            formaPagamento.Taxa = new NumeroPaleativo((Double) mdl_formaPagamento.get(0).getDouble(Mdl_Col_afavorecidos.n_afa_taxa_manutencao));
            formaPagamento.Codigo_Entidade = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.s_afa_codigo_entidade);
            // The stored TEF surcharge type plus one.
            formaPagamento.Tipo_acrescimo_tef = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_valor_tef) + 1;
            formaPagamento.Pasta_TEF = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.s_afa_pasta_tef);
            formaPagamento.Pasta_Backup_TEF = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.s_afa_pasta_backup_tef);
            formaPagamento.codigoPix = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_codigo_pix);
            // The first TEF form creates the manager and runs its initial check under a progress
            // screen. Each TEF form then points the request and response folders at its own Req
            // and Resp subfolders, so the last one read sets them.
            if (formaPagamento.Tipo == TipoPagamento.TEF) {
                boolean flag = false;
                if (gerenciador == null) {
                    flag = true;
                    gerenciador = new GerenciadorTEF();
                }
                gerenciador.setDirReq(formaPagamento.Pasta_TEF + "\\Req");
                gerenciador.setDirResp(formaPagamento.Pasta_TEF + "\\Resp");
                if (flag) {
                    if (!setTela(ExecutaMetodoThreadController.class, stage, true).
                            showAndWaitRetorno("Processando...", () -> gerenciador.verificacaoInicial())) {
                        MensagemConfirmacaoController.criar(getStage()).
                                showAndWait(gerenciador.getErros());
                        return false;
                    }
                }
            }
            try {
                // Any form Venda rejects stops the loading, and the forms after it are not added.
                Venda.Adiciona_Forma_Pagamento(formaPagamento);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao adicionar forma de pagamento: ", ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Prints the TEF receipts of the given status, using the customer and merchant copies set in
     * the configuration, joined with blank lines into the TEF report, then clears the manager's
     * print buffer.
     */
    private void imprimirTEF(StatusTransacao status) {
        Map<String, Object> parametros = new HashMap<>();
        String impressao = "";
        for (String via : gerenciador.imprimir(status, ViaImpressao.get(Config.getInt(TipoConfig.VIA_CLIENTE)),
                ViaImpressao.get(Config.getInt(TipoConfig.VIA_ESTABELECIMENTO)))) {
            impressao += via + "\n\n\n";
        }
        parametros.put("texto", impressao);
        try {
            if (Venda.getEmissor().comPreview()) {
                FuncaoRelatorio.visualizarPDF(getStage(), "TEF", parametros);
            } else {
                new FuncaoRelatorio("TEF", parametros, getStage()).imprime(Venda.getEmissor().getFormulario1().getImpressoraPadrao());
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // The buffer is cleared even when printing failed.
        gerenciador.limparImpressoes();
    }

    /**
     * Reverses each loaded order through estorna_pedido. Each statement is closed after use, and
     * the first SQL error stops the loop.
     */
    private void estornarPedidosCarregados() throws SQLException {
        for (int codPedido : codPedidosCarregados) {
            try (PreparedStatement statement = Conexao.get("SELECT estorna_pedido(?);")) {
                statement.setInt(1, codPedido);
                OmmegaLog.sql(statement);
                statement.execute();
            }
        }
    }

    /**
     * Option codes: 2 cancels an item, 8 cancels the note, 9 loads a future sale, 10 loads orders,
     * 11 opens commissions and 12 closes the screen; other codes do nothing.
     */
    private void handleOpcoes() {
        boolean temItem = false;
        if (verificaSeExistemItensPassados()) {
            temItem = true;
        }
        // Option codes returned by the options screen
        switch (setTela(OpcoesVendaController.class, stage).showAndWaitRetorno(temItem, TipoTelaVenda.NOTA_FISCAL)) {
            case 2:
                handleCancelaItem();
                break;
            case 8:
                cancelaNota();
                break;
            case 9:
                carregaVendaFutura();
                break;
            case 10:
                carregaPedido();
                break;
            case 11:
                comissoes();
                break;
            case 12:
                close();
                break;
        }
    }

    private void handleTipoFrete() {
        // 9 = no freight
        boolean desabilitar = cb_fretePorConta.getSelectedValue().equals(9);
        // Opens the carrier and volume fields unless there is no freight, and clears them for no
        // freight. The freight amount is also closed for code 0.
        tf_transportadora.setDisable(desabilitar);
        btn_transportadora.setDisable(desabilitar);
        tf_volumesTransportadosQuantidade.setDisable(desabilitar);
        tf_volumesTransportadosPesoBruto.setDisable(desabilitar);
        tf_volumesTransportadosPesoLiquido.setDisable(desabilitar);
        tf_volumesTransportadosEspecie.setDisable(desabilitar);
        tf_volumesTransportadosMarca.setDisable(desabilitar);
        tf_volumesTransportadosNumeracao.setDisable(desabilitar);
        tf_valorFrete.setDisable(desabilitar || cb_fretePorConta.getSelectedValue().equals(0));

        if (desabilitar) {
            tf_transportadora.setValor(0);
            tf_transportadora.getChamaBanco();
            tf_volumesTransportadosQuantidade.setValor(0.0);
            tf_volumesTransportadosPesoBruto.setValor(0.0);
            tf_volumesTransportadosPesoLiquido.setValor(0.0);
            tf_volumesTransportadosEspecie.setValor("");
            tf_volumesTransportadosMarca.setValor("");
            tf_volumesTransportadosNumeracao.setValor("");
        }
        // The code reaches Venda only when a sale exists, since this also runs from the combo
        // before criarVenda.
        if (Venda != null) {
            Venda.Set_Tipo_Frete(cb_fretePorConta.getSelectedValue());
        }
    }

    /**
     * Builds Venda from the operator, the company, and the seller, client, emitter and operation
     * codes on screen. A specific error shows its message and hands over to the matching tratar
     * method, which may call this method again. After creation, the accepted codes and names
     * become the fallback values, and the import and export fields, payment forms, client panel,
     * labels, price table menu, carrier and freight are set from the new sale.
     */
    private void criarVenda() {
        System.out.println("Emissor Criar Venda: " + tf_emissor.getValor());
        try {
            Venda = VendaFactory.builder()
                .cod_operador(Globais.getInteger(Glo.OPERADOR))
                .cod_vendedor(tf_vendedor.getValor())
                .cod_cliente(tf_cliente.getValor())
                .cod_empresa(Globais.getInteger(Glo.COD_EMPR))
                .cod_emissor(tf_emissor.getValor())
                .cod_operacao(tf_operacao.getValor())
                .tipoTela(TipoTela.VENDA)
                .build()
                .notaFiscal();
        } catch (ClienteException e) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO)
                .showAndWait(e.getMessage());
            tratarCliente();
        } catch (EmissorException e) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO)
                .showAndWait(e.getMessage());
            System.out.println("Emissor Criar Venda: " + (Venda == null));
            tratarEmissor();
        } catch (VendedorException e) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO)
                .showAndWait(e.getMessage());
            tratarVendedor();
        } catch (OperacaoException e) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO)
                .showAndWait(e.getMessage());
            tratarOperacao();
        } catch (VendaException e) {
            // A generic sale error is reported and sale creation stops here.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(e.getMessage());
            return;
        }
        try {
            // If one of the specific errors above was thrown, Venda holds whatever its handler
            // left, and the lines below dereference it.
            this.validacaoVendaTeste = new ValidacaoVendaTesteNova(Venda);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // The approximate tax flag follows the operation of the new sale.
        calculaImpAproxOperacao = Venda.getOperacao().getCalculaImpostoAProximado() == 0;

        // These become the values restored when a later change is rejected.
        codAntEmissor = tf_emissor.getValor();
        codAntCliente = tf_cliente.getValor();
        codAntOperacao = tf_operacao.getValor();
        codAntVendedor = tf_vendedor.getValor();

        nomeAntEmissor = lb_emissor.getValor();
        nomeAntCliente = lb_cliente.getValor();
        nomeAntOperacao = lb_operacao.getValor();
        nomeAntVendedor = lb_vendedor.getValor();

        controlaImportacaoExportacao();

        Volume = Venda.getVolume();
        // the payment screen offers the forms loaded into the sale here
        setFormasPagto();
        setarComponentesCliente();
        lb_operacao.setValor(Venda.getOperacao().getDescricao());
        lb_emissor.setValor(Venda.getEmissor().getDescricao());
        lb_vendedor.setValor(Venda.getVendedor().getNome());
        lb_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(Venda.codigoTabelaPreco));

        // The menu calls alterarTabelaPrecoItensVendidos each time a table is chosen.
        this.menuTabelaPreco = new MenuContextoTabelaPreco(lb_tabelaPreco, this::alterarTabelaPrecoItensVendidos);

        // The carrier code on screen is applied to the new sale before the freight combo is
        // evaluated.
        atualizarTransportadora();
        System.out.println("TRANSPORTADORA_NA_VENDA: " + Venda.getTransportadora().getCodigo());

        // handleTipoFrete runs last, so the freight fields follow the default selection with the
        // new sale in place.
        handleTipoFrete();
    }


    /**
     * Altera a tabela de preço dos itens vendidos após a substituição da tabela de preço.
     */
    private void alterarTabelaPrecoItensVendidos() {
        // Nothing happens when the chosen table is already the sale's table.
        var novaTabelaPreco = Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor());

        if (novaTabelaPreco == Venda.codigoTabelaPreco) {
            return;
        }

        var listaItensVendidos = Venda.Get_Itens_Queue();

        try {
            Venda.codigoTabelaPreco = novaTabelaPreco;
            System.out.println("VendaCodigoTabelaPreco: " + Venda.codigoTabelaPreco);

            // Items are cleared and sold again, so BancoItem.buscar reprices each one under the
            // new table.
            Venda.Item.Limpa_Itens();

            for (var itemVendido : listaItensVendidos) {
                var itemNovo = BancoItem.buscar(Venda, itemVendido.Codigo, itemVendido.Quantidade.toString());

                // Discount and surcharge keep their old share of the unit price, rounded to 2
                // places: 1.50 off 10.00 is 0.15, so a new unit of 12.00 gets 1.80.
                var percDesc = Utilitarios.round(2, itemVendido.Desconto.toDouble() / itemVendido.Unitario.toDouble()); //percentual do desconto antigo
                itemNovo.Desconto = new NumeroPaleativo(itemNovo.Unitario.toDouble() * percDesc);

                var percAcre = Utilitarios.round(2, itemVendido.Acrescimo.toDouble() / itemVendido.Unitario.toDouble());//percentual do acrescimo antigo
                itemNovo.Acrescimo = new NumeroPaleativo(itemNovo.Unitario.toDouble() * percAcre);

                Venda.Vende_Item(itemNovo);
                System.out.println("Venda.Vende_Item(itemNovo);");
            }

            lb_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(novaTabelaPreco));
            // Totals are recomputed, and the percentage discount and expenses are reapplied
            // because the item total changed.
            Venda.Calcula_Total_Venda();

            // Recalcula o valor do desconto.
            if (tf_descontoPorcentagem.getValor() > 0)
                calcularValorDesconto();

            // Recalcula o valor do despesas.
            if (tf_despAcesPorcentagem.getValor() > 0)
                calcularValorDespAcess();

            atualizarTabela();
            lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar a tabela de preço.", ex);
            try {
                // retorna a tabela de preço antiga.
                Venda.Item.Limpa_Itens();
                lb_tabelaPreco.setValor(descricaoTabelaPrecoAntiga);
                Venda.codigoTabelaPreco = Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor());

                // revende os itens.
                for (var itemVendido : listaItensVendidos) {
                    Venda.Vende_Item(itemVendido);
                }
            } catch (VendaException exe) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(exe.getMessage());
            }
        }
    }

    /**
     * Trata alteração da operação.
     */
    private void tratarOperacao() {
        // Restores the previous operation, opens the search when the code is still 0, then creates
        // the sale or applies the operation again.
        if (tf_operacao.getValor() > 0) {
            tf_operacao.setValor(codAntOperacao);
            lb_operacao.setValor(nomeAntOperacao);
        }

        if (tf_operacao.getValor() == 0) {
            btn_operacao.fire();
        }

        if (Venda == null) {
            criarVenda();
        } else {
            atualizaOperacao();
        }
    }

    /**
     * Trata alteração do vendedor.
     */
    private void tratarVendedor() {
        // Restores the previous seller, opens the search when the code is still 0, then creates
        // the sale or applies the seller again.
        if (tf_vendedor.getValor() > 0) {
            tf_vendedor.setValor(codAntVendedor);
            lb_vendedor.setValor(nomeAntVendedor);
        }

        if (tf_vendedor.getValor() == 0) {
            btn_vendedor.fire();
        }

        if (Venda == null) {
            criarVenda();
        } else {
            atualizaVendedor();
        }
    }

    /**
     * Trata alteração do cliente.
     */
    private void tratarCliente() {
        // Restores the previous client, opens the search when the code is still 0, then creates
        // the sale or applies the client again.
        if (tf_cliente.getValor() > 0) {
            tf_cliente.setValor(codAntCliente);
            lb_cliente.setValor(nomeAntCliente);
        }

        if (tf_cliente.getValor() == 0) {
            btn_cliente.fire();
        }

        if (Venda == null) {
            criarVenda();
        } else {
            atualizaCliente();
        }
    }

    /**
     * Verifica se o emissor selecionado é válido para o operador.
     *
     * @param codEmissor código emissor
     * @throws OmmegaViewException
     */
    private void verificaGlobalValida(int codEmissor) throws OmmegaViewException {
        // Looks for the emitter series among the current operator's series: series type 0, not
        // printed, not a service note, belonging to the current company or to any company when the
        // company code is 0. The last parameter is fixed at 1, which lets electronic series
        // through.
        String query = """
                SELECT
                cserserie
                from TSeriesNF
                left join TSerieUsuarios on cod_ser_usu = cserserie
                where ( ?  = 0 or  ? = CEmpSerie) and cod_usu_usu =  ?
                and ctiposerie = 0 and cimpserie = 0 and i_tse_nota_servico = 0 and cserserie = ?
                and (? = 1 or ( i_tse_nf_eletronica <> 1))
                order by 1 limit 1
                """;

        try (var statement = Conexao.get(query)) {
            int i = 1;
            statement.setObject(i++, Globais.getInteger(Glo.COD_EMPR));
            statement.setObject(i++, Globais.getInteger(Glo.COD_EMPR));
            statement.setObject(i++, Globais.getInteger(Glo.OPERADOR));
            statement.setObject(i++, codEmissor);
            statement.setObject(i++, 1);

            try (var resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // Only a match records the emitter as the previous value; no match leaves
                    // everything as it was.
                    codAntEmissor = codEmissor;
                }
            }
        } catch (Exception ex) {
            // Any query error becomes an OmmegaViewException with a fixed message.
            throw new OmmegaViewException("Erro acessar recurso no emissor padrão do usuário.");
        }
    }

    /**
     * Ações após inicializar os componentes.
     */
    @Override
    protected void ajustesFinais() {
        // Also runs from reiniciarTela, so it recreates listaBuffer and restores every default
        // that the next sale starts from.
        listaBuffer = new ArrayList<>();

        // Carrega configurações de impressão/parâmetros de venda
        tf_mensagemNota.setValor(Globais.getInteger(Glo.MSG_BOLETO));
        tf_mensagemBoleto.setValor(Globais.getInteger(Glo.MSG_BOLETO));
        // Defaults come from the user's series and the standard operation, client and seller
        // parameters, and criarVenda builds the sale from these fields.
        tf_emissor.setValor(Globais.getInteger(Glo.cseruusario));

        tf_operacao.setValor(Globais.getInteger(Glo.Nat_Padrao));
        tf_cliente.setValor(Globais.getInteger(Glo.CLI_PADRA));
        tf_vendedor.setValor(Globais.getInteger(Glo.VEN_PADRA));

        // Inicia o subtotal
        lb_subtotal.setValor(0.0);

        // Default freight: any value other than 9 loads the default carrier, and 9 clears the
        // carrier and volumes.
        cb_fretePorConta.selectValue(Globais.getInteger(Glo.i_par_tipo_frete_padrao));

        if (!cb_fretePorConta.getSelectedValue().equals(9)) {
            tf_transportadora.setValor(Globais.getInteger(Glo.TRANSP));
        } else {
            // Sem frete - Limpa tudo
            tf_transportadora.setValor(0);
            tf_volumesTransportadosQuantidade.setValor(0.0);
            tf_volumesTransportadosPesoBruto.setValor(0.0);
            tf_volumesTransportadosPesoLiquido.setValor(0.0);
            tf_volumesTransportadosEspecie.setValor("");
            tf_volumesTransportadosMarca.setValor("");
            tf_volumesTransportadosNumeracao.setValor("");
        }
        // The stock column list depends on flags that the sale may already have set.
        carregaCamposEstoque();
    }

    @Override
    public void show() {
        try {
            // The sale is built before the window shows; any exception closes the screen instead.
            criarVenda();
            super.show();
        } catch (Exception e) {
            close(false);
        }
    }

    /**
     * Trata o cancelamento de um item da Nota Fiscal.
     */
    private void handleCancelaItem() {
        if (tb_nfvenda.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nada Selecionado.");
        }

        // Exibe modal pedindo qual o item.
        var cancela_item = setTela(CancelaItemController.class, getStage());
        // The modal returns the item number, and cancelarItem ignores 0 or less.
        cancelarItem(cancela_item.showAndWaitRetorno());
    }

    /**
     * Cancela o item selecionado.
     */
    private void cancelarItem(int numero_item) {
        // Item numbers start at 1, so 0 or less means nothing was chosen.
        if (numero_item <= 0) {
            return;
        }

        try {
            // Cancels by item number and refreshes the table. When nothing billable is left, the
            // sale discount and expenses are cleared both in the fields and in Venda.
            Venda.Cancela_Item(numero_item);
            atualizarTabela();

            // Limpa os descontos, caso o valor da venda seja 0
            if (Venda.Get_Total_Liquido_Itens().toDouble() <= 0.00) {
                tf_desconto.setValor(0.00);
                tf_descontoPorcentagem.setValor(0.00);
                Venda.Set_Desconto_Venda(new NumeroPaleativo(0.00));
                tf_despAces.setValor(0.00);
                tf_despAcesPorcentagem.setValor(0.00);
                Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(0.00));
            }

            lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
        }
    }

    /**
     * Verifica se o parâmetro de permissão para cancelar item de uma nota vinda de pedido está marcada.
     *
     * @return marcada ou não marcada.
     */
    private boolean permiteCancelarItemPedido() {
        // Delegates to verificarPermissao with the parameter for cancelling items of an order.
        return verificarPermissao(Glo.i_par_permite_canc_item_pedido, Mdl_Col_parametros.i_par_permite_canc_item_pedido, "cancelar item do pedido");
    }

    /**
     * Verifica se o usuário tem permissão de acessar recurso.
     *
     * @param glo_parametro       parâmetro globais.
     * @param mdl_col_parametro   parâmetro usuário.
     * @param permissao           permissão necessária.
     * @return true ou false.
     */
    private boolean verificarPermissao(Glo glo_parametro, Mdl_Col mdl_col_parametro, String permissao) {
        boolean permite = false;

        // When the parameter is 1, another user must authenticate, and the action is allowed only
        // if that user's permission column is 0. A cancelled authentication returns false without
        // a message. A parameter other than 1 allows the action directly.
        if (Globais.getInteger(glo_parametro) == 1) {
            var mensagem = "Usuário não possui permissão para %s.".formatted(permissao);
            var usuarioLiberacao = setTela(AutenticacaoController.class, getStage()).showAndWaitRetorno(mensagem);

            if (usuarioLiberacao != null) {
                if (usuarioLiberacao.getInteger(mdl_col_parametro) == 0) {
                    permite = true;
                } else {
                    permite = false;
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagem);
                }
            }
        } else {
            permite = true;
        }

        return permite;
    }

    /**
     * Cancela a nota fiscal.
     */
    private void cancelaNota() {
        // After a yes, a passing CANCELAR_VENDA validation restarts the screen and discards the
        // sale; nothing is written to the database here.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente cancelar a nota fiscal?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
            if (validacaoVendaTeste.validar(TipoValidacaoVenda.CANCELAR_VENDA)) {
                reiniciarTela();
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Não Implementado.");
            }
        }
    }

    /**
     * Não implementado!
     */
    private void carregaVendaFutura() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Não Implementado.");
    }

    /**
     * Carrega o pedido.
     */
    private void carregaPedido() {
        // Opens the order list and loads the selected ids. An empty selection does nothing, and a
        // load failure shows the error and restarts the screen.
        var listaPedidos = setTela(ListaPedidosController.class, getStage(), false);
        var idPedidos = listaPedidos.showAndWaitRetorno(true);

        if (!(idPedidos.size() > 0)) {
            return;
        }

        try {
            carregarPedido(idPedidos);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
            reiniciarTela();
        }
    }

    private void carregarPedido(List<Integer> id_pedidos) throws OmmegaViewException, VendaException{
        // Loads one or more orders into the current sale. The first order sets the client and, for
        // a single order, the carrier and seller fields. Every order's items are sold. Afterwards
        // the orders' freight, discount and expenses are applied, and for a single order also its
        // volumes, price table and payment condition. Any error is rethrown as
        // OmmegaViewException, and cargaPedido becomes true only after a full load.
        if (id_pedidos == null || id_pedidos.isEmpty()) {
            throw new OmmegaViewException("Erro na seleção de pedidos.");
        }

        boolean cargaMultipla = false;
        
        NumeroPaleativo valorFreteMultiplos = new NumeroPaleativo(0.0);
        NumeroPaleativo descontoMultiplos   = new NumeroPaleativo(0.0);
        NumeroPaleativo despesasMultiplos   = new NumeroPaleativo(0.0);
        
        String numeroPedidosCarregados = "";
        
        // One order keeps its id in codPedido; several orders get the pedidosCargaMultipla map
        // instead.
        if (id_pedidos.size() == 1) {
            cargaMultipla = false;
            codPedido = id_pedidos.get(0);
        } else if (id_pedidos.size() > 1) {
            cargaMultipla = true;
            pedidosCargaMultipla = new HashMap<>();
        }
        
        // BancoBuscaPedido is told whether several orders are loaded and returns one DadosPedido
        // per order.
        List<DadosPedido> listPedidos = new BancoBuscaPedido(cargaMultipla, id_pedidos).select();

        try {
            if (listPedidos.size() > 0) {
                DadosPedido primeiroPedido = null;
                
                for (int i = 0; i < listPedidos.size(); i++) {
                    //Carregamento dos campos padrões apenas na primeira vez
                    //Carregamento dos itens toda iteração
                    if (i == 0) {
                        primeiroPedido = listPedidos.get(0);
                        tf_cliente.setValor(primeiroPedido.CodigoCliente);
                        // The client is applied directly to Venda, then the client panel and
                        // purpose follow.
                        Venda.Set_Dados_Cliente(primeiroPedido.CodigoCliente);
                        System.out.println("depois do seta clientes");
                        setarComponentesCliente();
                        
                        if (cargaMultipla) {
                            // Several orders use the default carrier, and the default seller when
                            // the sale has none.
                            tf_transportadora.setValor(Globais.getInteger(Glo.TRANSP));
                            Venda.Set_Dados_Transportadora(new BancoTransportadora(Globais.getInteger(Glo.TRANSP)).select());
                            setaDadosTransportadora();
                            
                            if (Venda.getVendedor().getCodigo() == 0) {
                                tf_vendedor.setValor(Globais.getInteger(Glo.VEN_PADRA));
                                Venda.Set_Dados_Vendedor(Globais.getInteger(Glo.VEN_PADRA));
                            }
                        } else {
                            // A single order sets only the carrier and seller fields here; this
                            // method does not apply them to Venda.
                            tf_transportadora.setValor(primeiroPedido.Transportadora);
                            tf_vendedor.setValor(primeiroPedido.CodigoVendedor);
                        }
                    }

                    // Items are sold for every order, not only the first.
                    carregaItensPedido(listPedidos.get(i).Codigo, listPedidos.get(i).Status, cargaMultipla);
                    
                    if (cargaMultipla){
                        //Adiciona código do pedido ao HashMap
                        pedidosCargaMultipla.put(listPedidos.get(i).Codigo, String.valueOf(listPedidos.get(i).NumeroPedido));

                        //Acumula o número dos pedidos que estão sendo carregados
                        numeroPedidosCarregados = numeroPedidosCarregados.concat(listPedidos.get(i).NumeroPedido + ", ");
                        
                        //Acumula os valores de Desconto, Despesas e Frete que serão
                        //processados posteriormente e colocados em tela e na variável Venda
                        //dessa instância de controller.
                        descontoMultiplos   = descontoMultiplos.adicionar(listPedidos.get(i).ValorDesconto);
                        // Amounts from all orders are summed: discounts of 20.00 and 30.00 make
                        // 50.00.
                        despesasMultiplos   = despesasMultiplos.adicionar(listPedidos.get(i).ValorDespesas);
                        valorFreteMultiplos = valorFreteMultiplos.adicionar(listPedidos.get(i).ValorFrete);
                        
                        //Se houver observação e esse pedido não estiver marcado com "Não enviar observação para nota"
                        //preenche campo de observação na NotaFiscalInformacoes
                        if(!listPedidos.get(i).Observacao.isEmpty() && listPedidos.get(i).NaoEnviaObservacaoNf == 0){
                            // Observations of orders not flagged to stay off the note are joined,
                            // each followed by " - ".
                            notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                            notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                            notaFiscalInformacoes.getTa_obsPedido().setText(notaFiscalInformacoes.getTa_obsPedido().getText() + listPedidos.get(i).Observacao + " - ");
                        }
                    }
                }

                if(cargaMultipla) {
                    // Freight is applied only when cargaTotalPedido is true, as left by the last
                    // item passed. Several orders use responsibility 1 when their summed freight
                    // is positive, and otherwise the default responsibility with 0.
                    if(cargaTotalPedido) {
                        if(valorFreteMultiplos.toDouble() > 0){
                            setTipoFrete(1, valorFreteMultiplos.toDouble());
                        } else {
                            setTipoFrete(Globais.getInteger(Glo.i_par_tipo_frete_padrao), 0.0);
                        }
                    }
                    
                    // A summed discount above the item total is refused.
                    if(Venda.Get_Total_Liquido_Itens().toDouble() < descontoMultiplos.toDouble()){
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor do desconto não pode ser superior a soma total dos itens.");
                        tf_desconto.setText("0.00");
                        percDescontoVenda.setValue(0);
                    }
                    
                    // The allowed maximum is raised to the orders' own discount: 50.00 on 1000.00
                    // is 5%, so a 3% limit becomes 5% and valorDesconto accepts it.
                    NumeroPaleativo percDescontoPedido = (descontoMultiplos.multiplicar(100.0)).dividir(Venda.Get_Total_Liquido_Itens());
                    
                    if (percDescontoPedido.toDouble() > percMaxDescontoTransacao.toDouble()) {
                        percMaxDescontoTransacao = percDescontoPedido;
                    }
                    
                    tf_desconto.setText(Formatacao.VALOR.formata(2, descontoMultiplos));
                    
                    valorDesconto();
                    
                    tf_despAces.setText(Formatacao.VALOR.formata(2, despesasMultiplos));
                    calcularPercDespAcess();
                } else {
                    if(!primeiroPedido.Observacao.isEmpty()){
                        notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                        notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                        notaFiscalInformacoes.getTa_obsPedido().setText(primeiroPedido.Observacao);
                    }
                    
                    // A single order brings its volumes, freight, discount percentage over its own
                    // subtotal, expenses, price table code, payment condition, interest, number
                    // and observation flag.
                    setDadosVolume(primeiroPedido.PesoLiquido.toDouble(), primeiroPedido.PesoBruto.toDouble(), primeiroPedido.QuantidadeVolumes, primeiroPedido.Especie, primeiroPedido.Marca, primeiroPedido.NumeroVolumes);
                    
                    if(cargaTotalPedido) {
                        setTipoFrete(primeiroPedido.TipoFrete, primeiroPedido.ValorFrete.toDouble());
                    }
                    
                    NumeroPaleativo percDescontoPedido = (primeiroPedido.ValorDesconto.multiplicar(100.0)).dividir(primeiroPedido.ValorSubtotal);
                    
                    if (percDescontoPedido.toDouble() > percMaxDescontoTransacao.toDouble()) {
                        percMaxDescontoTransacao = percDescontoPedido;
                    }
                    
                    // The percentage is set first and then validated and applied by percDesconto.
                    percDescontoVenda.setValue(percDescontoPedido.toDouble());
                    
                    percDesconto();
                    
                    tf_despAces.setText(Formatacao.VALOR.formata(2, primeiroPedido.ValorDespesas));
                    calcularPercDespAcess();

                    codigoTabelaPreco = primeiroPedido.CodigoTabelaPreco;
                    
                    // Conditions are loaded for the current price table before the order's
                    // condition is selected among them.
                    carregarCondicoesPagamento();
                    carregaCondicaoPedido(primeiroPedido.CodigoTFO);
                    
                    percentualJurosPedido = primeiroPedido.PercentualJuros;
                    numeroPedido = primeiroPedido.NumeroPedido;
                    naoCarregaObsPedidoNota = primeiroPedido.NaoEnviaObservacaoNf;
                }

                try {
                    // Warns when no item made it into the sale, for example because of stock.
                    if (Venda.Calcula_Qtde_Itens_Vendidos() <= 0) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item do pedido foi carregado, verifique o estoque dos produtos.");
                    }
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
                }
            } else {
                throw new OmmegaViewException("Erro ao buscar pedido.\nNenhum dado retornou da busca na tabela pedidos.");
            }
        } catch (Exception ex) {
            throw new OmmegaViewException(ex.getMessage());
        }
        cargaPedido = true;
    }

    /**
     * Sells each item of an order through passaProdutoPedidos. Status 2 loads only pending items
     * and status 3 only items to bill. carregandoPedido stays true during the loop, so no detail
     * modal opens.
     */
    private void carregaItensPedido(int codPedido, int status, boolean cargaMultipla) throws VendaException {
        // Status 2 carrega só itens pendentes; status 3 só itens a faturar
        String where = "";
        if(status == 2){
            where = " and Coalesce(n_ipe_qtd_pendente, 0) > 0 ";
        } else if(status == 3) {
            where = " and Coalesce(n_ipe_qtd_afaturar, 0) > 0 ";
        }
        
        List<ItemPedido> itensPedido = new BancoItemPedido(codPedido, where).select();
                
        for (ItemPedido item : itensPedido) {
            carregandoPedido = true;
            // The product and quantity fields are filled before passaProdutoPedidos reads them.
            tf_produto.setValor(String.valueOf(item.CodigoProduto));
            tf_quantidade.setValor(item.Quantidade.toDouble());
            passaProdutoPedidos(item, status);
        }
        carregandoPedido = false;
    }

    private void passaProdutoPedidos(ItemPedido itemPedido, int status) {
        try {
            Item item = BancoItem.buscar(Venda, tf_produto.getValor(), String.valueOf(tf_quantidade.getValor()));

            // The quantity sold depends on status: 0 uses the ordered quantity, 2 the pending one,
            // 3 the one to bill, and anything else the delivered one.
            switch (status) {
                case 0:
                    item.Quantidade = itemPedido.Quantidade;
                    break;
                case 2:
                    item.Quantidade = itemPedido.QuantidadePendente;
                    break;
                case 3:
                    item.Quantidade = itemPedido.QuantidadeFaturar;
                    break;
                default:
                    item.Quantidade = itemPedido.QuantidadeEntregue;
                    break;
            }

            cargaTotalPedido = itemPedido.Quantidade == item.Quantidade;

            item.ID_Historico   = itemPedido.Codigo;
            // The unit price comes from the order, not from the price table.
            item.Unitario       = itemPedido.Unitario;
            // Discount and surcharge are prorated by quantity: 6.00 over 3 ordered units, billing
            // 2, gives 4.00.
            item.Desconto       = (itemPedido.Desconto.dividir(itemPedido.Quantidade)).multiplicar(item.Quantidade);
            item.Acrescimo      = (itemPedido.Acrescimo.dividir(itemPedido.Quantidade)).multiplicar(item.Quantidade);
            item.Descricao      = itemPedido.DescricaoProduto;
            item.ID_Vendedor    = itemPedido.CodigoVendedor;
            
            if (item != null) {
                // With carregandoPedido set, alterarDetalhesItem only applies a promotion, if any.
                item = alterarDetalhesItem(item);
            }
            
            if (item != null) {
                Venda.Vende_Item(item);
                
                // The current price table text is kept, just as for a typed item.
                descricaoTabelaPrecoAntiga = lb_tabelaPreco.getValor();
            }
            
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
        }

        // Runs after an error as well, so the table and totals reflect what was sold so far.
        atualizarTabela();   
        if((double) tf_descontoPorcentagem.getValor() > 0){
            calcularValorDesconto(); // só entra aqui se houve desconto
        }
        
        if((double) tf_despAcesPorcentagem.getValor() > 0){
            calcularValorDespAcess(); // só entra aqui se houve despesa em pedido
        }
        
        lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        tf_produto.setValor("");
        tf_quantidade.setValor(1d);
    }

    /**
     * Sets the order's payment condition. A stored type 1 gets zero interest and its installments
     * computed. A missing condition throws.
     */
    private void carregaCondicaoPedido(int codCondPagto) throws Exception {
        
        Dao_Select selectPedido = new Dao_Select(Mdl_Tables.tformapagto);
        selectPedido.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, codCondPagto);
        
        try {
            List<Model> listaSelect = selectPedido.select(new Mdl_Col[]{Mdl_Col_tformapagto.ctipformapagto});
            
            if (listaSelect.size() <= 0) {
                throw new OmmegaViewException("Erro ao carregar pedido.\nNenhum dado retornou da busca na tabela tformapagto.");
            }
            Venda.Set_Condicao_Pagamento(codCondPagto);
            
            if (listaSelect.get(0).getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1) {
                Venda.Set_Juro(new NumeroPaleativo(0d));
                Venda.Calcula_Parcelas();
            }  
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    private void comissoes() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Não Implementado.");
    }
    
    /**
     * Loads the carrier into Venda, or the no-carrier placeholder for code 0, then fills the
     * carrier fields. On failure, the previous code and name are put back.
     */
    private void atualizarTransportadora() {
        if (Venda == null) {
            return;
        }
        
        try {
            if ((int) tf_transportadora.getValor() > 0) {
                Venda.Set_Dados_Transportadora(new BancoTransportadora((int) tf_transportadora.getValor()).select());
            } else {
                Venda.Set_Dados_Transportadora(Transportadora.semTransportadora());
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
            lb_transportadora.setValor(nomeAntTransp);
            tf_transportadora.setValor(codAntTransp);
            return;
        }
        
        setaDadosTransportadora();
        
        nomeAntTransp = lb_transportadora.getValor();
        codAntTransp = (int) tf_transportadora.getValor();
    }
    
    /**
     * Fills the carrier document, address and vehicle fields. Type 0 shows the state registration
     * and CNPJ; other types show a CPF with no registration. A missing row gives an empty model.
     */
    private void setaDadosTransportadora() {
        Model transportadora = null;
        
        try {
            transportadora = SelectFactory.createSelect(Mdl_Col_atransportadora.ccodtransportadora, tf_transportadora.getValor(), new Mdl_Col[]{Mdl_Col_atransportadora.ccnpjtransportadora, Mdl_Col_atransportadora.ccpftransportadora, Mdl_Col_atransportadora.cinstransportadora, Mdl_Col_atransportadora.cendtransportadora, Mdl_Col_atransportadora.ccidtransportadora, Mdl_Col_atransportadora.s_atr1_codigo_antt, Mdl_Col_atransportadora.cplatransportadora, Mdl_Col_atransportadora.s_atr1_uf_veiculo, Mdl_Col_atransportadora.ctiptransportadora});
        } catch (IndexOutOfBoundsException ex) {
            transportadora = new Model(Mdl_Tables.atransportadora);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }
        
        if (transportadora.getInteger(Mdl_Col_atransportadora.ctiptransportadora) == 0) {
            tf_ieTransportadora.setValor(transportadora.get(Mdl_Col_atransportadora.cinstransportadora));
            tf_cnpjTransportadora.setValor(Formatacao.CNPJ.formata(transportadora.get(Mdl_Col_atransportadora.ccnpjtransportadora)));
        } else {
            tf_ieTransportadora.setValor("");
            tf_cnpjTransportadora.setValor(Formatacao.CPF.formata(transportadora.get(Mdl_Col_atransportadora.ccpftransportadora)));
        }
        
        tf_municipio.setVisible(true);
        tf_cnpjTransportadora.setVisible(true);
        tf_enderecoTransportadora.setVisible(true);
        tf_ieTransportadora.setVisible(true);
        tf_ufTransportadora.setVisible(true);
        
        tf_enderecoTransportadora.setValor(transportadora.get(Mdl_Col_atransportadora.cendtransportadora));
        tf_municipio.setValor(transportadora.get(Mdl_Col_atransportadora.ccidtransportadora));
        tf_volumesTransportadosCodigoAntt.setValor(transportadora.get(Mdl_Col_atransportadora.s_atr1_codigo_antt));
        tf_volumesTransportadosPlacaVeiculo.setValor(transportadora.get(Mdl_Col_atransportadora.cplatransportadora));
        
        tf_ufTransportadora.setValor(transportadora.get(Mdl_Col_atransportadora.cuftransportadora));
        tf_volumesTransportadosUF.setValor(transportadora.get(Mdl_Col_atransportadora.cuftransportadora));
    }
    
    /**
     * Converts the expense amount into a percentage of the item total: 30.00 on 600.00 gives 5.
     * When the net total is 0 or less, only the amount field is set to 0.
     */
    private void calcularPercDespAcess(){        
        if (Venda.Get_Total_Liquido().toDouble() <= 0) {
            tf_despAces.setValor(0d);
            return;
        }
        
        try {
            Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo((double) tf_despAces.getValor()));
            tf_despAcesPorcentagem.setValor(Venda.Get_Desp_Acessorias_Venda().toDouble() * 100 / Venda.Get_Total_Liquido_Itens().toDouble());
            lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    /**
     * Converts the percentage into an unrounded amount: 5% of 600.00 gives 30.00. When the net
     * total is 0 or less, only the percentage field is set to 0.
     */
    private void calcularValorDespAcess(){
        if (Venda.Get_Total_Liquido().toDouble() <= 0) {
            tf_despAcesPorcentagem.setValor(0d);
            return;
        }
        
        double valorDespAcess = (double) tf_despAcesPorcentagem.getValor() / 100 * Venda.Get_Total_Liquido_Itens().toDouble();

        try {
            Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(valorDespAcess));
            tf_despAces.setValor(valorDespAcess);
            lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    /**
     * Copies the volume data into the sale's volume object and hands it back to Venda; an error is
     * shown, and true is returned either way.
     */
    private boolean setDadosVolume(Double pesoLiquido, Double pesoBruto, int qtdeTransportada, String especie, String marca, String numeracao) {
        Volume = Venda.getVolume();
        
        Volume.pesoLiquidoVolume = pesoLiquido;
        Volume.pesoBrutoVolume = pesoBruto;
        Volume.qtdeVolume = qtdeTransportada;
        Volume.especieVolume = especie;
        Volume.marcaVolume = marca;
        Volume.numeroVolume = numeracao;
        
        try {
            Venda.Set_Dados_Volume(Volume);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no setDadosVolume: %s", ex);
        }
        
        return true;
    }

    /**
     * Converts the discount amount into a percentage: 50.00 on 1000.00 gives 5. An amount equal to
     * or above the net total is reset to 0 and refused.
     */
    private void calcularPercDesconto() {

      if(tf_desconto.getValor() >= Venda.Get_Total_Liquido().toDouble()){

        tf_desconto.setValor(0.0);
        MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor de desconto não pode ser igual ou maior que o valor total dos itens", new TipoBotao[0]);
        return ;

      }
        
      try {

        Venda.Set_Desconto_Venda(new NumeroPaleativo(tf_desconto.getValor().doubleValue()));
        tf_descontoPorcentagem.setValor((Venda.Get_Desconto_Venda().toDouble() * 100) / Venda.Get_Total_Liquido_Itens().toDouble());
        lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        
      } catch (Exception ex) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
      }
    }

    /**
     * Converts the percentage into an amount: 5% of 1000.00 gives 50.00. A result equal to or
     * above the net total resets the percentage and is refused.
     */
    private void calcularValorDesconto() {

      double valorDesconto = (tf_descontoPorcentagem.getValor() / 100) * Venda.Get_Total_Liquido_Itens().toDouble();

      if(valorDesconto >= Venda.Get_Total_Liquido().toDouble()){

        tf_descontoPorcentagem.setValor(0.0);
        MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor de desconto não pode ser igual ou maior que o valor total dos itens", new TipoBotao[0]);
        return ;

      }
      try {

        Venda.Set_Desconto_Venda(new NumeroPaleativo(valorDesconto));
        tf_desconto.setValor(valorDesconto);
        lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        
      } catch (Exception ex) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
      }
    }

    /**
     * Creates the DANFE PDF next to the XML and opens the e-mail screen with a subject and message
     * that name the note number, plus the client's e-mail and the attachments.
     */
    private void enviaEmail(RetornoJson retornoJson, int codCliente, String caminho) {

      // A blank note number becomes 0.
      int numeroNota = retornoJson.getNumero().isBlank() ? 0 : Integer.parseInt(retornoJson.getNumero()); 
      String xmlDanfe = SefazUtil.decode(retornoJson.getXml());

      try {
  
        FuncaoRelatorio funcaoRelatorio = new FuncaoRelatorio("DANFE-NFE", xmlDanfe, getStage());
        System.out.println(caminho);

        String caminhoDanfe = caminho+".pdf";
        String caminhoXml = caminho+"-nfe.xml";
  
        funcaoRelatorio.criarPDF(caminhoDanfe);
        
        List<String> listaArquivos = new ArrayList<>();
        String mensagem = "Danfe e XML da Nota Fiscal Eletrônica N°"+numeroNota+" encaminhadas via Sistema Alfa - Acme Software Ltda.";
    
        // When boletos exist, their own list is used, so the XML and the PDF are appended to
        // caminhoDosBoletos itself.
        if(!caminhoDosBoletos.isEmpty() ){
            listaArquivos = caminhoDosBoletos;
            mensagem = "Boletos, "+mensagem;
        }
        listaArquivos.add(caminhoXml);
        listaArquivos.add(caminhoDanfe);
        String assunto = "Nota Fiscal Eletrônica N°"+numeroNota;
    
        System.out.println("codCliente: "+codCliente);
        // The recipient is the e-mail of the client code returned by gravaRetornosSefaz.
        Model model = SelectFactory.createSelect(Mdl_Col_aclientes.ccodigo, codCliente, new Mdl_Col[]{Mdl_Col_aclientes.cemail});
        System.out.println("model Cliente: "+model);
        
        EnviaEmailController controller = setTela(EnviaEmailController.class, stage, Boolean.valueOf(false));
        controller.showAndWait(assunto,mensagem, model.get(Mdl_Col_aclientes.cemail), listaArquivos);
  
      } catch (Exception ex) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage(), new TipoBotao[0]);
      }
      
    }

    /**
     * Clears per-sale state (discount limits, fiscal accumulators, models, lists, flags and
     * counters) so the next save starts its sums from zero.
     */
    private void limpaVariaveisLocais(){

      descontoUsuarioAutenticou = new NumeroPaleativo(0.00);
      valorMaxDescontoTransacao = new NumeroPaleativo(0.00);
      percMaxDescontoTransacao = new NumeroPaleativo(0.00);
      descontoCliente = new NumeroPaleativo(0.00);
      descontoKit = new NumeroPaleativo(0.00);
      custoNota = new NumeroPaleativo(0.00);
      totalNacional = new NumeroPaleativo(0.00);
      totalImportadoDireto = new NumeroPaleativo(0.00);
      totalImportado = new NumeroPaleativo(0.00);
      baseIsenta = new NumeroPaleativo(0.00);
      baseIcmsDestaque = new NumeroPaleativo(0.00);
      icmsDestaque = new NumeroPaleativo(0.00);
      baseStDestaque = new NumeroPaleativo(0.00);
      stDestaque = new NumeroPaleativo(0.00);
      valorIITotal = new NumeroPaleativo(0.00);
      valorBaseIITotal = new NumeroPaleativo(0.00);
      valorFunRuralTotal = new NumeroPaleativo(0.00);

      GerenciadorTEF gerenciador = null;
      licenca = new Model();
      asaidas = new Model();

      listaBuffer = null;
      camposEstoque = null;
      listaTabelaPrecosPermitidas = null;
      pedidosCargaMultipla = null;

      numerosValeCompra = new HashMap<>();
      codPedidosCarregados = new ArrayList<>();
      ufClienteClasse = "";
      descricaoTabelaPrecoAntiga = "";
      // The existing property is reset in place, so listeners registered on percDescontoVenda
      // keep working.
      percDescontoVenda.setValue(0.00);

      percDespesas = 0.0;
      acaoFinalidade = true;
      cargaAlterada = false;
      cargaPedido = false;
      validaDados = true;
      carregandoKit = false;
      cargaTotalPedido = false;
      carregandoPedido = false;
      descontoAplicadoCliente = false;
      calculaImpAproxOperacao = true;
      transacaoValidaFaturamento = true;
      imprimirRelatorioCompraParaPresente = false;
  
      codPedido = 0;
      seqTransacaoFin = 0;
      numeroPedido = 0;
      codigoClienteClasse = 0;
      percentualJurosPedido = 0.0;
      baixaEstoqueOperacao = 0;
      tipoPrecoOperacao = 0;
      contItem = 0;
      codigoTabelaPreco = 0;
      baixaEstoqueSerie = 0;
      caminhoDosBoletos = new ArrayList<>();

      
    }

    /**
     * Empties the sale, resets controller state, refreshes the now empty table while Venda still
     * exists, restores defaults in the fields, then builds a new sale from them.
     */
    private void reiniciarTela() {
      try {
    
        Venda.Limpa_Venda();
      } catch (Exception ex) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
      }

      limpaVariaveisLocais();

      // atualizarTabela reads Venda, so it must run before Venda is set to null.
      atualizarTabela();
      ajustesFinais();
      // Set to null so criarVenda builds a new sale.
      Venda = null;
      criarVenda();
    }
    

    // Lambda bodies of iniciarComponentes and iniciarTabelas: valorColunaNN gives tb_nfvenda_colunaNN
    // the value factory that matches its header text.
    private void ouvintePercDesconto(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        aoAlterarPercDesconto(observable, oldValue, newValue);
    }

    private ObservableValue<Integer> valorColuna01(TableColumn.CellDataFeatures<Item, Integer> cellData) {
        return valorNumero(cellData);
    }

    private ObservableValue<String> valorColuna02(TableColumn.CellDataFeatures<Item, String> cellData) {
        return codigoDescricao(cellData);
    }

    private ObservableValue<String> valorColuna03(TableColumn.CellDataFeatures<Item, String> cellData) {
        return quantidadeUnitario(cellData);
    }

    private ObservableValue<String> valorColuna04(TableColumn.CellDataFeatures<Item, String> cellData) {
        return descontoAcrescimo(cellData);
    }

    private ObservableValue<String> valorColuna05(TableColumn.CellDataFeatures<Item, String> cellData) {
        return totalBrutoCfop(cellData);
    }

    private ObservableValue<String> valorColuna06(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorSubtotal(cellData);
    }

    private ObservableValue<String> valorColuna07(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorTotalLiquido(cellData);
    }

    private ObservableValue<String> valorColuna08(TableColumn.CellDataFeatures<Item, String> cellData) {
        return cstCsosn(cellData);
    }

    private ObservableValue<String> valorColuna09(TableColumn.CellDataFeatures<Item, String> cellData) {
        return baseAliquotaIcms(cellData);
    }

    private ObservableValue<String> valorColuna10(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorIcms(cellData);
    }

    private ObservableValue<String> valorColuna11(TableColumn.CellDataFeatures<Item, String> cellData) {
        return baseAliquotaIcmsSimples(cellData);
    }

    private ObservableValue<String> valorColuna12(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorIcmsSimples(cellData);
    }

    private ObservableValue<String> valorColuna13(TableColumn.CellDataFeatures<Item, String> cellData) {
        return baseAliquotaIcmsSt(cellData);
    }

    private ObservableValue<String> valorColuna14(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorIcmsSt(cellData);
    }

    private ObservableValue<String> valorColuna15(TableColumn.CellDataFeatures<Item, String> cellData) {
        return baseAliquotaIcmsStSimples(cellData);
    }

    private ObservableValue<String> valorColuna16(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorIcmsStSimples(cellData);
    }

    private ObservableValue<String> valorColuna17(TableColumn.CellDataFeatures<Item, String> cellData) {
        return aliquotaForaIcms(cellData);
    }

    private ObservableValue<String> valorColuna18(TableColumn.CellDataFeatures<Item, String> cellData) {
        return aliquotaForaSimples(cellData);
    }

    private ObservableValue<String> valorColuna19(TableColumn.CellDataFeatures<Item, String> cellData) {
        return baseAliquotaIpi(cellData);
    }

    private ObservableValue<String> valorColuna20(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorIpi(cellData);
    }

    private ObservableValue<String> valorColuna21(TableColumn.CellDataFeatures<Item, String> cellData) {
        return baseAliquotaPis(cellData);
    }

    private ObservableValue<String> valorColuna22(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorPis(cellData);
    }

    private ObservableValue<String> valorColuna23(TableColumn.CellDataFeatures<Item, String> cellData) {
        return baseAliquotaCofins(cellData);
    }

    private ObservableValue<String> valorColuna24(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorCofins(cellData);
    }

    private ObservableValue<String> valorColuna25(TableColumn.CellDataFeatures<Item, String> cellData) {
        return valorPercentualMvaIcms(cellData);
    }

    private ObservableValue<Boolean> valorColunaCancelado(TableColumn.CellDataFeatures<Item, Boolean> cellData) {
        return valorCancelado(cellData);
    }

    private TableCell<Item, Boolean> celulaColunaCancelado(TableColumn<Item, Boolean> column) {
        return criarCelulaCancelado(column);
    }

    // Highlights the whole row in red when the item is cancelled
    private TableCell criarCelulaCancelado(TableColumn param) {

      return new TableCell<Item, Boolean>() {
          @Override
          protected void updateItem(Boolean item, boolean empty) {
              super.updateItem(item, empty);
              // Empty cells show "false" and clear the row style. Cells are reused while
              // scrolling, so the style is reset whenever the item is not cancelled.
              setText(empty ? "false": "" + getItem());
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

    private static ObservableValue valorCancelado(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(((Item) cellData.getValue()).Cancelado);
    }

    private ObservableValue valorPercentualMvaIcms(TableColumn.CellDataFeatures cellData) {
      // Lucro presumido companies show the ICMS MVA and others the Simples MVA, with 4 decimals.
      return new SimpleObjectProperty((Venda.getEmpresa().getTipo() == TipoEmpresa.LUCRO_PRESUMIDO) ? Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Percentual_MVA.toString()) : Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Percentual_MVA.toString()));
    }

    private static ObservableValue valorCofins(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).COFINS.Valor_COFINS.toString()));
    }

    private static ObservableValue baseAliquotaCofins(TableColumn.CellDataFeatures cellData) {
      // Base and rate are shown on two lines to match the two-line header.
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).COFINS.Valor_BC_COFINS.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).COFINS.Aliquota_COFINS.toString()));
    }

    private static ObservableValue valorPis(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).PIS.Valor_PIS.toString()));
    }

    private static ObservableValue baseAliquotaPis(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).PIS.Valor_BC_PIS.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).PIS.Aliquota_PIS.toString()));
    }

    private static ObservableValue valorIpi(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).IPI.Valor_IPI.toString()));
    }

    private static ObservableValue baseAliquotaIpi(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).IPI.Valor_BC_IPI.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).IPI.Aliquota_IPI.toString()));
    }

    private static ObservableValue aliquotaForaSimples(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Aliquota_ICMS_Fora.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Aliquota_ICMS_ST_Fora.toString()));
    }

    private static ObservableValue aliquotaForaIcms(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Aliquota_ICMS_Fora.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Aliquota_ICMS_ST_Fora.toString()));
    }

    private static ObservableValue valorIcmsStSimples(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Valor_ICMS_ST.toString()));
    }

    private static ObservableValue baseAliquotaIcmsStSimples(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Valor_BC_ICMS_ST.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Aliquota_ICMS_ST.toString()));
    }

    private static ObservableValue valorIcmsSt(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Valor_ICMS_ST.toString()));
    }

    private static ObservableValue baseAliquotaIcmsSt(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Valor_BC_ICMS_ST.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Aliquota_ICMS_ST.toString()));
    }

    private static ObservableValue valorIcmsSimples(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Valor_ICMS.toString()));
    }

    private static ObservableValue baseAliquotaIcmsSimples(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Valor_BC_ICMS.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Aliquota_ICMS.toString()));
    }

    private static ObservableValue valorIcms(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Valor_ICMS.toString()));
   
    }

    private static ObservableValue baseAliquotaIcms(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Valor_BC_ICMS.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Aliquota_ICMS.toString()));
      
    }

    private static ObservableValue cstCsosn(TableColumn.CellDataFeatures cellData) {
      // CST on the first line, CSOSN on the second.
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(((Item) cellData.getValue()).ICMS.CST_ICMS.toString(), ((Item) cellData.getValue()).ICMS_SIMPLES.CSOSN);
            
    }

    private static ObservableValue valorTotalLiquido(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Total_Liquido_venda.toString()));
    }

    private static ObservableValue valorSubtotal(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Subtotal_Item.toString()));
    }

    private static ObservableValue totalBrutoCfop(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(
              Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Total_Bruto.toString()),
              Formatacao.formataReais(3, ((Item) cellData.getValue()).CFOP)
      );
    }

    private static ObservableValue descontoAcrescimo(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(
              Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Desconto.toString()),
              Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Acrescimo.toString())
      );
    }

    private static ObservableValue quantidadeUnitario(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(
              Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Quantidade.toString()),
              Formatacao.formataReais(4, ((Item) cellData.getValue()).Unitario.toString())
      );
    }

    private static ObservableValue codigoDescricao(TableColumn.CellDataFeatures cellData) {
      // Descriptions longer than 20 characters show their first 18 characters followed by "...".
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(((Item) cellData.getValue()).Codigo,
              ((Item) cellData.getValue()).Descricao.length() > 20 ? ((Item) cellData.getValue()).Descricao.substring(0, 18) + "..." : ((Item) cellData.getValue()).Descricao
      );
    }

    private static ObservableValue valorNumero(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(((Item) cellData.getValue()).numero);
    }

    /**
     * The text comes from percDescontoVenda with 2 decimals, not from newValue. Both parameters
     * are ignored.
     */
    private void aoAlterarPercDesconto(ObservableValue obs, Number oldValue, Number newValue){

      tf_descontoPorcentagem.setText(Formatacao.VALOR.formata(2, percDescontoVenda.getValue()));
    }
}
