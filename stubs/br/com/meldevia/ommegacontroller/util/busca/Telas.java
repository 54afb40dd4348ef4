// Stand-in for the maker's ommegacontroller library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacontroller.util.busca;

/**
 * The screens the main screen's search finds: a name and the controller class that
 * Controller.setTela loads (getCaminho). The list follows the program's menu items.
 */
public enum Telas {
    ALTERACAO_PRECOS("Alteração de Preços", "produtos.AlteracaoPrecosProdutoController"),
    APARENCIA("Aparência", "configuracoes.AparenciaController"),
    AUDITORIA("Auditoria", "configuracoes.AuditoriaController"),
    BAIXA_AUTOMATICA_ARQUIVOS_COBREBEM("Baixa Automática de Arquivos Cobrebem", "clientes.BaixaAutomaticaArquivosCobrebemController"),
    CADASTRAR_ETIQUETAS("Cadastrar Etiquetas", "configuracoes.TabelaEtiquetaController"),
    CADASTRAR_RELATORIOS("Cadastrar Relatórios", "configuracoes.TabelaRelatorioController"),
    CARTA_CORRECAO_ELETRONICA("Carta de Correção Eletrônica", "notafiscal.CartaCorrecaoEletronica"),
    CLIENTES_SEM_COMPRAS("Clientes Sem Compras", "clientes.semcomprasndias.ListaClientesSemComprasController"),
    CONFIGURACAO_EMAIL_INI("Configuração E-mail", "configuracoes.ConfiguracaoEmailIniController"),
    CONFIGURACAO_NFE_INI("Configuração NF-e.ini", "configuracoes.ConfiguracaoNFeIniController"),
    CONSULTA_CONTINGENCIAS("Consulta Contingências", "vendas.ConsultaContingenciasController"),
    CONSULTA_REJEITADAS("Consulta Notas Rejeitadas", "vendas.ConsultaNotasRejeitadasController"),
    CONSULTA_CREDITO_CLIENTE("Consulta Crédito Cliente", "vendas.creditocliente.ConsultaCreditoClienteController"),
    CONSULTA_DAV("Consulta de DAV", "consultas.ConsultaDavController"),
    CONSULTA_DUPLICATAS_SPC("Consulta Duplicatas SPC", "clientes.spc.inclusao.ConsultaDuplicatasSpcClienteController"),
    CONSULTA_NOTAS_CANCELADAS("Consulta Notas Canceladas", "gerencial.ConsultaNotasCanceladasController"),
    CONSULTA_PRE_VENDA("Consulta de Pré-Venda", "consultas.ConsultaPreVendaController"),
    DASHBOARD_VENDAS("Dashboard Vendas", "gerencial.DashboardVendasController"),
    DOWNLOAD_NFE("Download Nfe", "vendas.DownloadNfeController"),
    DUPLICATAS_CLIENTES("Duplicatas Clientes", "clientes.RecebimentoPrestacoesController"),
    DUPLICATAS_FORNECEDORES("Duplicatas Fornecedores", "fornecedores.ListaFornecedorController"),
    DUPLICATA_MANUAL_EXCLUSAO("Duplicatas Manuais (Exclusão)", "clientes.ExclusaoDuplicataManualController"),
    DUPLICATA_MANUAL_INCLUSAO("Duplicatas Manuais (Inclusão)", "clientes.CadastroDuplicataManualController"),
    ETIQUETAS("Etiquetas", "produtos.ImpressaoEtiquetasController"),
    EXPORTACAO_ARQUIVOS_XML("Exportação de Arquivos XML", "vendas.ExportacaoArquivosXMLController"),
    EXPORTACAO_NFCE_OMMEGA_DATA("Exportação de Arquivos XML", "vendas.ExportacaoNfceMeldeViaController"),
    FATURAS_CLIENTES("Faturas Clientes", "clientes.faturas.ListaFaturasClientesController"),
    FLUXO_CAIXA("Fluxo de Caixa", "vendas.fluxocaixa.FluxoCaixaController"),
    GERA_CREDITO_CLIENTE("Gera Crédito Cliente", "vendas.creditocliente.GeraCreditoClienteController"),
    GERA_ARQUIVOS_REMESSA("Geração de Arquivos de Remessa", "clientes.GeracaoArquivosRemessaController"),
    IMPRESSAO_ETIQUETA_SIMPLIFICADA("Impressão Etiqueta Simplificada", "produtos.ImprimeEtiquetasSimplificadasController"),
    IMPRESSAO_FECHAMENTO_NFCE("Impressão Fechamento NFC-e", "vendas.ImpressaoFechamentoNFCEController"),
    INUTILIZAR_NOTA_FISCAL("Inutilizar Nota Fiscal", "notafiscal.InutilizarNotaFiscalController"),
    LISTA_CLIENTES("Lista de Clientes", "clientes.ListaClientesController"),
    LISTA_CLIENTES_SIMPLIFICADA("Lista de Clientes Simplificada", "clientes.ListaClientesSimplificadaController"),
    LISTA_FORNECEDORES("Lista de Fornecedores", "fornecedores.ListaFornecedorController"),
    LISTA_PEDIDOS("Lista de Pedidos", "pedidos.ListaPedidosController"),
    LISTA_PRECOS("Lista de Preços", "produtos.ListaPrecoProdutosController"),
    LISTA_PRODUTOS("Lista de Produtos", "produtos.ListaProdutosController"),
    NOTA_CONSUMIDOR("Nota Consumidor", "vendas.NotaConsumidorController"),
    NOTAS_FISCAIS_PENDENTES("Notas Fiscais Pendentes", "vendas.notaspendentes.NotasFiscaisPendentesController"),
    NOTAS_VENDAS("Notas Vendas", "clientes.NotasVendasController"),
    NOTA_FISCAL("Nota Fiscal", "notafiscal.NotaFiscalController"),
    PEDIDOS("Pedidos", "pedidos.PedidoController"),
    PEDIDOS_COMPRAS("Pedidos de Compras", "fornecedores.ListaPedidoCompraController"),
    PROCEDIMENTOS_ESPECIAIS("Procedimentos Especiais", "configuracoes.ProcedimentosEspeciaisController"),
    PRODUTOS_GRADE("Produtos Vendidos Por Empresa", "produtos.ListaProdutosGradeController"),
    RECEBIMENTO_PRESTACOES("Recebimento Prestações", "clientes.RecebimentoPrestacoesController"),
    RECEITA_OCULAR("Receita Ocular", "clientes.receitaocular.TabelaReceitaOcularController"),
    REGISTRO_OPE("Registro de Operações Especiais", "configuracoes.OperacoesEspeciaisController"),
    SAIDA_CONDICIONAL("Saídas em Condicional", "clientes.SaidaCondicionalController"),
    SOBRE("Sobre", "configuracoes.InformacoesSistemaController"),
    TABELA_ALIQUOTA_ESTADO("Tabela Alíquotas por Estado", "tabelas.imposto.TabelaAliquotasPorEstadoController"),
    TABELA_ALTERA_DADOS_PRODUTOS("Tabela Altera Dados Produtos", "tabelas.produtos.AlteraImpostoProdutoController"),
    TABELA_CEP("Tabela CEP", "tabelas.cep.TabelaCEPController"),
    TABELA_CFOP("Tabela CFOP", "tabelas.vendas.TabelaConsultaCFOPController"),
    TABELA_COBREBEM("Tabela Cobrebem", "tabelas.boletos.TabelaCobrebemController"),
    TABELA_CONDICAO_PAGAMENTO("Tabela Condição Pagamento", "tabelas.vendas.pagamentos.TabelaCondicaoPagamentoController"),
    TABELA_CONTADOR("Tabela Contador", "tabelas.contador.TabelaContadorController"),
    TABELA_CONTAS("Tabela Contas", "tabelas.vendas.pagamentos.TabelaContasController"),
    TABELA_CONVERSAO_MOEDA("Tabela Conversão Moeda", "tabelas.vendas.TabelaConversaoMoedaController"),
    TABELA_COR("Tabela Cor", "tabelas.produtos.TabelaCorController"),
    TABELA_DEPARTAMENTO("Tabela Departamentos", "tabelas.produtos.TabelaDepartamentosController"),
    TABELA_EMISSORES("Tabela Emissores", "tabelas.emissores.TabelaEmissoresController"),
    TABELA_EMPRESA("Tabela Empresa", "tabelas.empresa.TabelaEmpresaController"),
    TABELA_ESTACAO("Tabela Estação", "tabelas.produtos.TabelaEstacaoController"),
    TABELA_EXPORTACAO("Tabela Exportação", "tabelas.vendas.TabelaExportacaoController"),
    TABELA_FAVORECIDOS("Tabela Favorecidos", "tabelas.vendas.pagamentos.TabelaFavorecidosController"),
    TABELA_FORMAS_PAGAMENTO("Tabela por Formas de Pagamento", "tabelas.vendas.pagamentos.TabelaFormasPagamentoController"),
    TABELA_GRADE("Tabela Grade", "tabelas.produtos.TabelaGradeController"),
    TABELA_GRUPO("Tabela Grupo", "tabelas.produtos.TabelaGrupoController"),
    TABELA_INDICACAO("Tabela Indicação", "tabelas.clientes.TabelaIndicacaoController"),
    TABELA_LINHA("Tabela Linha", "tabelas.produtos.TabelaLinhaController"),
    TABELA_MARCA("Tabela Marca", "tabelas.produtos.TabelaMarcaController"),
    TABELA_MATERIAL("Tabela Material", "tabelas.produtos.TabelaMaterialController"),
    TABELA_MENSAGEM("Tabela Mensagem Nota Fiscal/Boleto", "tabelas.vendas.TabelaMensagemNotaFiscalBoletoController"),
    TABELA_NCM("Tabela NCM", "tabelas.produtos.TabelaCodigoNCMController"),
    TABELA_NOTIFICACOES("Tabela Notificação", "configuracoes.TabelaNotificacoesController"),
    TABELA_OPERACOES("Tabela Operações", "tabelas.vendas.TabelaOperacaoController"),
    TABELA_PROMOCOES("Tabela Promoções", "tabelas.promocoes.TabelaPromocaoController"),
    TABELA_SITUACAO_OS("Tabela Situação OS", "tabelas.vendas.TabelaSituacaoOSController"),
    TABELA_TRANSPORTADORA("Tabela Transportadora", "tabelas.vendas.TabelaTransportadoraController"),
    TABELA_TRIBUTACAO("Tabela Tributação", "tabelas.produtos.TabelaTributacaoProdutosController"),
    TABELA_UNIDADE("Tabela Unidade", "tabelas.produtos.TabelaUnidadeController"),
    TABELA_USUARIOS("Tabela Usuários", "tabelas.usuarios.TabelaUsuariosController"),
    TABELA_VALE_COMPRA_PRESENTE("Vale Compra/Presente", "vendas.valecomprapresente.TabelaValeCompraPresenteController"),
    TABELA_VENDEDORES("Tabela Vendedores", "tabelas.vendedores.TabelaVendedoresController"),
    TRANSACOES("Transações", "vendas.TransacoesController"),
    TROCA_MERCADORIAS("Troca de Mercadorias", "vendas.trocamercadorias.TrocaMercadoriasController"),
    VERIFICA_CONTINGENCIA("Verifica Notas em Contingência", "vendas.VerificaNotasContingenciaController"),
    VERSAO_SISTEMA("Versão Sistema", "configuracoes.VersaoSistemaController");

    private static final String PACOTE = "br.com.meldevia.ommegaview.controller.";

    private final String nome;
    private final String classe;

    Telas(String nome, String classe) {
        this.nome = nome;
        this.classe = classe;
    }

    public String getNome() {
        return nome;
    }

    /**
     * The full name of the screen's controller class.
     */
    public String getCaminho() {
        return PACOTE + classe;
    }
}
