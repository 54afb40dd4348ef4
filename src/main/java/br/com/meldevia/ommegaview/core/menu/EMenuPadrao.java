/*
 * Defines the fixed set of top-level menu titles and, nested inside, the catalogue of menu items.
 * Each item carries a full title, an optional short title, the Controller class tied to it and an
 * icon. Items are built through a chain of three constructors: shorter declarations pick up a
 * default icon and an empty short title before reaching the one constructor that assigns every
 * field. The short-title getter falls back to the full title when no short title was given. All
 * fields are final and set once at class initialisation, so every caller reads the same unchanging
 * data.
 */
package br.com.meldevia.ommegaview.core.menu;

import br.com.meldevia.ommegaview.controller.AplicacaoController;
import br.com.meldevia.ommegaview.controller.clientes.BaixaAutomaticaArquivosCobrebemController;
import br.com.meldevia.ommegaview.controller.clientes.CadastroDuplicataManualController;
import br.com.meldevia.ommegaview.controller.clientes.ExclusaoDuplicataManualController;
import br.com.meldevia.ommegaview.controller.clientes.GeracaoArquivosRemessaController;
import br.com.meldevia.ommegaview.controller.clientes.ListaClientesController;
import br.com.meldevia.ommegaview.controller.clientes.ListaClientesSimplificadaController;
import br.com.meldevia.ommegaview.controller.clientes.NotasVendasController;
import br.com.meldevia.ommegaview.controller.clientes.RecebimentoPrestacoesController;
import br.com.meldevia.ommegaview.controller.clientes.SaidaCondicionalController;
import br.com.meldevia.ommegaview.controller.clientes.faturas.ListaFaturasClientesController;
import br.com.meldevia.ommegaview.controller.clientes.receitaocular.TabelaReceitaOcularController;
import br.com.meldevia.ommegaview.controller.clientes.semcomprasndias.ListaClientesSemComprasController;
import br.com.meldevia.ommegaview.controller.clientes.spc.inclusao.ConsultaDuplicatasSpcClienteController;
import br.com.meldevia.ommegaview.controller.configuracoes.AparenciaController;
import br.com.meldevia.ommegaview.controller.configuracoes.AuditoriaController;
import br.com.meldevia.ommegaview.controller.configuracoes.ConfiguracaoEmailIniController;
import br.com.meldevia.ommegaview.controller.configuracoes.ConfiguracaoNFeIniController;
import br.com.meldevia.ommegaview.controller.configuracoes.InformacoesSistemaController;
import br.com.meldevia.ommegaview.controller.configuracoes.OperacoesEspeciaisController;
import br.com.meldevia.ommegaview.controller.configuracoes.ProcedimentosEspeciaisController;
import br.com.meldevia.ommegaview.controller.configuracoes.TabelaEtiquetaController;
import br.com.meldevia.ommegaview.controller.configuracoes.TabelaNotificacoesController;
import br.com.meldevia.ommegaview.controller.configuracoes.TabelaRelatorioController;
import br.com.meldevia.ommegaview.controller.configuracoes.VersaoSistemaController;
import br.com.meldevia.ommegaview.controller.consultas.ConsultaDavController;
import br.com.meldevia.ommegaview.controller.consultas.ConsultaPreVendaController;
import br.com.meldevia.ommegaview.controller.fornecedores.ListaFornecedorController;
import br.com.meldevia.ommegaview.controller.fornecedores.ListaPedidoCompraController;
import br.com.meldevia.ommegaview.controller.gerencial.ConsultaNotasCanceladasController;
import br.com.meldevia.ommegaview.controller.gerencial.DashboardVendasController;
import br.com.meldevia.ommegaview.controller.notafiscal.CartaCorrecaoEletronica;
import br.com.meldevia.ommegaview.controller.notafiscal.InutilizarNotaFiscalController;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalController;
import br.com.meldevia.ommegaview.controller.pedidos.ListaPedidosController;
import br.com.meldevia.ommegaview.controller.pedidos.PedidoController;
import br.com.meldevia.ommegaview.controller.produtos.AlteracaoPrecosProdutoController;
import br.com.meldevia.ommegaview.controller.produtos.ImpressaoEtiquetasController;
import br.com.meldevia.ommegaview.controller.produtos.ImprimeEtiquetasSimplificadasController;
import br.com.meldevia.ommegaview.controller.produtos.ListaPrecoProdutosController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosGradeController;
import br.com.meldevia.ommegaview.controller.tabelas.boletos.TabelaCobrebemController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaCEPController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaIndicacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.contador.TabelaContadorController;
import br.com.meldevia.ommegaview.controller.tabelas.emissores.TabelaEmissoresController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.TabelaEmpresaController;
import br.com.meldevia.ommegaview.controller.tabelas.imposto.TabelaAliquotasPorEstadoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.AlteraImpostoProdutoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaCodigoNCMController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaCorController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaDepartamentosController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaEstacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaGradeController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaGrupoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaLinhaController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaMarcaController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaMaterialController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaTributacaoProdutosController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaUnidadeController;
import br.com.meldevia.ommegaview.controller.tabelas.promocoes.TabelaPromocaoController;
import br.com.meldevia.ommegaview.controller.tabelas.usuarios.TabelaUsuariosController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaConsultaCFOPController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaConversaoMoedaController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaExportacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaMensagemNotaFiscalBoletoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaOperacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaSituacaoOSController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaTransportadoraController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaCondicaoPagamentoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaContasController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaFavorecidosController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaFormasPagamentoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendedores.TabelaVendedoresController;
import br.com.meldevia.ommegaview.controller.vendas.ConsultaContingenciasController;
import br.com.meldevia.ommegaview.controller.vendas.ConsultaNotasRejeitadasController;
import br.com.meldevia.ommegaview.controller.vendas.DownloadNfeController;
import br.com.meldevia.ommegaview.controller.vendas.ExportacaoArquivosXMLController;
import br.com.meldevia.ommegaview.controller.vendas.ExportacaoNfceMeldeViaController;
import br.com.meldevia.ommegaview.controller.vendas.ImpressaoFechamentoNFCEController;
import br.com.meldevia.ommegaview.controller.vendas.NotaConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.TransacoesController;
import br.com.meldevia.ommegaview.controller.vendas.VerificaNotasContingenciaController;
import br.com.meldevia.ommegaview.controller.vendas.creditocliente.ConsultaCreditoClienteController;
import br.com.meldevia.ommegaview.controller.vendas.creditocliente.GeraCreditoClienteController;
import br.com.meldevia.ommegaview.controller.vendas.fluxocaixa.FluxoCaixaController;
import br.com.meldevia.ommegaview.controller.vendas.notaspendentes.NotasFiscaisPendentesController;
import br.com.meldevia.ommegaview.controller.vendas.trocamercadorias.TrocaMercadoriasController;
import br.com.meldevia.ommegaview.controller.vendas.valecomprapresente.TabelaValeCompraPresenteController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.imagem.ImagemCarregavel;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import lombok.Getter;

/**
 * Each constant is one top-level menu whose only data is its display title. The constants are
 * declared alphabetically, and values() returns them in this declaration order, so inserting or
 * moving a constant changes that order and the ordinal of every constant after it.
 */
public enum EMenuPadrao implements IEnumMenu {

	/**
	 * Titles keep their accents, e.g. PARAMETROS gives "Parâmetros" and UTILITARIOS gives
	 * "Utilitários", so any code comparing against these strings must use the accented form.
	 */
	AJUDA("Ajuda"),
	CLIENTES("Clientes"),
	PARAMETROS("Parâmetros"),
	PRODUTOS("Produtos"),
	RESULTADOS("Resultados"),
	TABELAS("Tabelas"),
	UTILITARIOS("Utilitários"),
	VENDAS("Vendas");

	/**
	 * Lombok generates getTitulo() for this field; it holds the display text passed by each
	 * constant.
	 */
	@Getter
	private final String titulo;

	/**
	 * Enum constructors are implicitly private; each constant passes its literal title here
	 * exactly once, when the enum class is initialised.
	 */
	private EMenuPadrao(String titulo) {
		this.titulo = titulo;
	}

	/**
	 * Menu items as constants, each pairing display text with a Controller subclass and an icon.
	 * Declarations use three constructor shapes: two arguments take the default
	 * ICONE_LISTA_PRODUTOS icon, three arguments set an icon, and four arguments also set a short
	 * title.
	 */
	public enum EMenuItemPadrao implements IEnumMenuItem {
		/**
		 * Two-argument form: after chaining, this item has tituloResumido "" and icon
		 * ImagemPadrao.ICONE_LISTA_PRODUTOS, so getTituloResumido() returns the full "Alteração de
		 * Preços".
		 */
		ALTERACAO_PRECOS("Alteração de Preços", AlteracaoPrecosProdutoController.class),
		APARENCIA("Aparência", AparenciaController.class),
		AUDITORIA("Auditoria", AuditoriaController.class),
		/**
		 * BACKUP names AplicacaoController, as do REGISTRO, RELATORIO_ATALHO_SISTEMA,
		 * TABELA_ATALHOS, TEF_ADM and WIKI, so the controller class alone does not identify an
		 * item; code that must tell these six apart has to use the constant itself.
		 */
		BACKUP("Backup", AplicacaoController.class, ImagemPadrao.ICONE_BACKUP),
		BAIXA_AUTOMATICA_ARQUIVOS_COBREBEM("Baixa Automática de Arquivos Cobrebem", BaixaAutomaticaArquivosCobrebemController.class),
		CADASTRAR_ETIQUETAS("Cadastrar Etiquetas", TabelaEtiquetaController.class),
		CADASTRAR_RELATORIOS("Cadastrar Relatórios", TabelaRelatorioController.class),
		CARTA_CORRECAO_ELETRONICA("Carta de Correção Eletrônica", CartaCorrecaoEletronica.class),
		CLIENTES_SEM_COMPRAS("Clientes Sem Compras", ListaClientesSemComprasController.class),
		CONFIGURACAO_EMAIL_INI("Configuração E-mail", ConfiguracaoEmailIniController.class),
		CONFIGURACAO_NFE_INI("Configuração NF-e.ini", ConfiguracaoNFeIniController.class),
		CONSULTA_CONTINGENCIAS("Consulta Contingências", ConsultaContingenciasController.class),
		CONSULTA_REJEITADAS("Consulta Notas Rejeitadas", ConsultaNotasRejeitadasController.class),
		/**
		 * Icons are not unique either: this item and GERA_CREDITO_CLIENTE both use
		 * ImagemPadrao.ICONE_COMPRAS, and most items share the default icon.
		 */
		CONSULTA_CREDITO_CLIENTE("Consulta Crédito Cliente", ConsultaCreditoClienteController.class, ImagemPadrao.ICONE_COMPRAS),
		CONSULTA_DAV("Consulta de DAV", ConsultaDavController.class),
		/**
		 * Four-argument form: "Duplicatas SPC" becomes the short title, so getTituloResumido()
		 * returns it instead of "Consulta Duplicatas SPC". Only this item, LISTA_CLIENTES,
		 * LISTA_FORNECEDORES and LISTA_PRODUTOS use this form.
		 */
		CONSULTA_DUPLICATAS_SPC("Consulta Duplicatas SPC", "Duplicatas SPC", ConsultaDuplicatasSpcClienteController.class, ImagemPadrao.ICONE_DUPLICATAS_SPC),
		CONSULTA_NOTAS_CANCELADAS("Consulta Notas Canceladas", ConsultaNotasCanceladasController.class),
		CONSULTA_PRE_VENDA("Consulta de Pré-Venda", ConsultaPreVendaController.class),
		DASHBOARD_VENDAS("Dashboard Vendas", DashboardVendasController.class),
		DOWNLOAD_NFE("Download Nfe", DownloadNfeController.class),
		DUPLICATA_MANUAL_EXCLUSAO("Duplicatas Manuais (Exclusão)", ExclusaoDuplicataManualController.class),
		DUPLICATA_MANUAL_INCLUSAO("Duplicatas Manuais (Inclusão)", CadastroDuplicataManualController.class),
		ETIQUETAS("Etiquetas", ImpressaoEtiquetasController.class),
		EXPORTACAO_ARQUIVOS_XML("Exportação de Arquivos XML", ExportacaoArquivosXMLController.class),
		/**
		 * Its title is the same text as EXPORTACAO_ARQUIVOS_XML's while its controller differs, so
		 * titles are not unique keys: a lookup by title text matches both constants.
		 */
		EXPORTACAO_NFCE_OMMEGA_DATA("Exportação de Arquivos XML", ExportacaoNfceMeldeViaController.class),
		FATURAS_CLIENTES("Faturas Clientes", ListaFaturasClientesController.class),
		FLUXO_CAIXA("Fluxo de Caixa", FluxoCaixaController.class, ImagemPadrao.ICONE_FLUXO_CAIXA),
		GERA_CREDITO_CLIENTE("Gera Crédito Cliente", GeraCreditoClienteController.class, ImagemPadrao.ICONE_COMPRAS),
		GERA_ARQUIVOS_REMESSA("Geração de Arquivos de Remessa", GeracaoArquivosRemessaController.class),
		IMPRESSAO_ETIQUETA_SIMPLIFICADA("Impressão Etiqueta Simplificada", ImprimeEtiquetasSimplificadasController.class),
		IMPRESSAO_FECHAMENTO_NFCE("Impressão Fechamento NFC-e", ImpressaoFechamentoNFCEController.class),
		INUTILIZAR_NOTA_FISCAL("Inutilizar Nota Fiscal", InutilizarNotaFiscalController.class),
		/**
		 * The short title "Clientes" is the same text as the top-level CLIENTES title; the full
		 * "Lista de Clientes" remains available through getTitulo().
		 */
		LISTA_CLIENTES("Lista de Clientes", "Clientes", ListaClientesController.class, ImagemPadrao.ICONE_LISTA_CLIENTE),
		LISTA_CLIENTES_SIMPLIFICADA("Lista de Clientes Simplificada", ListaClientesSimplificadaController.class),
		LISTA_FORNECEDORES("Lista de Fornecedores", "Fornecedores", ListaFornecedorController.class, ImagemPadrao.ICONE_FORNECEDORES),
		LISTA_PEDIDOS("Lista de Pedidos", ListaPedidosController.class),
		LISTA_PRECOS("Lista de Preços", ListaPrecoProdutosController.class),
		LISTA_PRODUTOS("Lista de Produtos", "Produtos", ListaProdutosController.class, ImagemPadrao.ICONE_LISTA_PRODUTOS),
		/**
		 * Three-argument form: a specific icon, ICONE_VENDA, but no short title, so
		 * getTituloResumido() returns "Nota Consumidor".
		 */
		NOTA_CONSUMIDOR("Nota Consumidor", NotaConsumidorController.class, ImagemPadrao.ICONE_VENDA),
		NOTAS_FISCAIS_PENDENTES("Notas Fiscais Pendentes", NotasFiscaisPendentesController.class),
		NOTAS_VENDAS("Notas Vendas", NotasVendasController.class, ImagemPadrao.ICONE_NOTAS_VENDAS),
		NOTA_FISCAL("Nota Fiscal", NotaFiscalController.class),
		PEDIDOS("Pedidos", PedidoController.class),
		PEDIDOS_COMPRAS("Pedidos de Compras", ListaPedidoCompraController.class),
		PROCEDIMENTOS_ESPECIAIS("Procedimentos Especiais", ProcedimentosEspeciaisController.class),
		PRODUTOS_GRADE("Produtos Vendidos Por Empresa", ListaProdutosGradeController.class),
		RECEBIMENTO_PRESTACOES("Recebimento Prestações", RecebimentoPrestacoesController.class, ImagemPadrao.ICONE_RECEBIMENTO),
		RECEITA_OCULAR("Receita Ocular", TabelaReceitaOcularController.class),
		REGISTRO("Registro", AplicacaoController.class),
		REGISTRO_OPE("Registro de Operações Especiais", OperacoesEspeciaisController.class),
		RELATORIO_ATALHO_SISTEMA("Atalhos do Sistema", AplicacaoController.class),
		SAIDA_CONDICIONAL("Saídas em Condicional", SaidaCondicionalController.class),
		SOBRE("Sobre", InformacoesSistemaController.class),
		TABELA_ALIQUOTA_ESTADO("Tabela Alíquotas por Estado", TabelaAliquotasPorEstadoController.class),
		TABELA_ALTERA_DADOS_PRODUTOS("Tabela Altera Dados Produtos", AlteraImpostoProdutoController.class),
		TABELA_ATALHOS("Tabela Atalhos", AplicacaoController.class),
		TABELA_CEP("Tabela CEP", TabelaCEPController.class),
		TABELA_CFOP("Tabela CFOP", TabelaConsultaCFOPController.class),
		TABELA_COBREBEM("Tabela Cobrebem", TabelaCobrebemController.class),
		TABELA_CONDICAO_PAGAMENTO("Tabela Condição Pagamento", TabelaCondicaoPagamentoController.class),
		TABELA_CONTADOR("Tabela Contador", TabelaContadorController.class),
		TABELA_CONTAS("Tabela Contas", TabelaContasController.class),
		TABELA_CONVERSAO_MOEDA("Tabela Conversão Moeda", TabelaConversaoMoedaController.class),
		TABELA_COR("Tabela Cor", TabelaCorController.class),
		TABELA_DEPARTAMENTO("Tabela Departamentos", TabelaDepartamentosController.class),
		TABELA_EMISSORES("Tabela Emissores", TabelaEmissoresController.class),
		TABELA_EMPRESA("Tabela Empresa", TabelaEmpresaController.class),
		TABELA_ESTACAO("Tabela Estação", TabelaEstacaoController.class),
		TABELA_EXPORTACAO("Tabela Exportação", TabelaExportacaoController.class),
		TABELA_FAVORECIDOS("Tabela Favorecidos", TabelaFavorecidosController.class),
		TABELA_FORMAS_PAGAMENTO("Tabela por Formas de Pagamento", TabelaFormasPagamentoController.class),
		TABELA_GRADE("Tabela Grade", TabelaGradeController.class),
		TABELA_GRUPO("Tabela Grupo", TabelaGrupoController.class),
		TABELA_INDICACAO("Tabela Indicação", TabelaIndicacaoController.class),
		TABELA_LINHA("Tabela Linha", TabelaLinhaController.class),
		TABELA_MARCA("Tabela Marca", TabelaMarcaController.class),
		TABELA_MATERIAL("Tabela Material", TabelaMaterialController.class),
		TABELA_MENSAGEM("Tabela Mensagem Nota Fiscal/Boleto", TabelaMensagemNotaFiscalBoletoController.class),
		TABELA_NCM("Tabela NCM", TabelaCodigoNCMController.class),
		TABELA_NOTIFICACOES("Tabela Notificação", TabelaNotificacoesController.class),
		TABELA_OPERACOES("Tabela Operações", TabelaOperacaoController.class),
		TABELA_PROMOCOES("Tabela Promoções", TabelaPromocaoController.class),
		TABELA_SITUACAO_OS("Tabela Situação OS", TabelaSituacaoOSController.class),
		TABELA_TRANSPORTADORA("Tabela Transportadora", TabelaTransportadoraController.class),
		TABELA_TRIBUTACAO("Tabela Tributação", TabelaTributacaoProdutosController.class),
		TABELA_UNIDADE("Tabela Unidade", TabelaUnidadeController.class),
		TABELA_USUARIOS("Tabela Usuários", TabelaUsuariosController.class),
		TABELA_VALE_COMPRA_PRESENTE("Vale Compra/Presente", TabelaValeCompraPresenteController.class),
		TABELA_VENDEDORES("Tabela Vendedores", TabelaVendedoresController.class),
		TEF_ADM("TEF Função Administrativa", AplicacaoController.class),
		TRANSACOES("Transações", TransacoesController.class, ImagemPadrao.ICONE_TRANSACOES),
		TROCA_MERCADORIAS("Troca de Mercadorias", TrocaMercadoriasController.class),
		VERIFICA_CONTINGENCIA("Verifica Notas em Contingência", VerificaNotasContingenciaController.class),
		VERSAO_SISTEMA("Versão Sistema", VersaoSistemaController.class),
		/**
		 * The semicolon ends the constant list; constants must come before the fields and
		 * constructors below, as Java requires for enums.
		 */
		WIKI("Wiki", AplicacaoController.class);

		/**
		 * Full display text; every constant supplies a non-empty literal, which is what lets it
		 * serve as the fallback for the short title.
		 */
		@Getter
		private final String titulo;

		/**
		 * Short display text, or "" when the constant gave none. It is never null here, since the
		 * chained constructors pass "" and the four-argument constants pass literals.
		 */
		@Getter
		private final String tituloResumido;

		/**
		 * A Class object, not an instance; the bound restricts it to Controller subclasses at
		 * compile time. Several items share one class, as noted at BACKUP.
		 */
		@Getter
		private final Class<? extends Controller> controller;

		/**
		 * Icon for the item; the two-argument constructor defaults it to
		 * ImagemPadrao.ICONE_LISTA_PRODUTOS, so most items share the icon LISTA_PRODUTOS sets
		 * explicitly.
		 */
		@Getter
		private final ImagemCarregavel icone;

		/**
		 * Supplies the default icon and delegates to the three-argument constructor, which in turn
		 * supplies the empty short title.
		 */
		private EMenuItemPadrao(String titulo, Class<? extends Controller> controller) {
			this(titulo, controller, ImagemPadrao.ICONE_LISTA_PRODUTOS);
		}

		/**
		 * Supplies "" as the short title so that getTituloResumido() later falls back to the full
		 * title.
		 */
		private EMenuItemPadrao(String titulo, Class<? extends Controller> controller, ImagemCarregavel icone) {
			this(titulo, "", controller, icone);
		}

		/**
		 * The only constructor that assigns fields; every constant ends up here, so a new field
		 * must be assigned here and given a default in the two shorter constructors.
		 */
		private EMenuItemPadrao(String titulo, String tituloResumido, Class<? extends Controller> controller, ImagemCarregavel icone) {
			this.titulo = titulo;
			this.tituloResumido = tituloResumido;
			this.controller = controller;
			this.icone = icone;
		}

		/**
		 * Because this method is written by hand, Lombok does not generate its own getter for
		 * tituloResumido, so this fallback version is the one callers get.
		 */
		@Override
		public String getTituloResumido() {
			// An empty short title means none was given: e.g. TABELA_CEP returns "Tabela CEP",
			// while LISTA_PRODUTOS returns "Produtos". isEmpty() fits the "" default used by the
			// constructors; there is no null check.
			return tituloResumido.isEmpty() ? titulo : tituloResumido;
		}
	}
}
