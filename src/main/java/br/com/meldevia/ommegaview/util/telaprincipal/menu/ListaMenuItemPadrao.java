/*
 * Lists a fixed set of menu entries, each pairing a label with the Controller subclass behind it,
 * and exposes both through MenuItemInterface. Because the constants are enum values, they work
 * directly as keys in GerenciadorMenu's maps, where equality is identity and each constant can be
 * registered once per map. The constants are not grouped by menu here; the MenuInterface an entry
 * falls under is chosen when addMenu or desabilitarMenu pairs them.
 */
package br.com.meldevia.ommegaview.util.telaprincipal.menu;

import br.com.meldevia.ommegaview.controller.clientes.ListaClientesController;
import br.com.meldevia.ommegaview.controller.clientes.NotasVendasController;
import br.com.meldevia.ommegaview.controller.clientes.semcomprasndias.ListaClientesSemComprasController;
import br.com.meldevia.ommegaview.controller.clientes.spc.inclusao.ConsultaDuplicatasSpcClienteController;
import br.com.meldevia.ommegaview.controller.fornecedores.ListaPedidoCompraController;
import br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.PedidoCompraController;
import br.com.meldevia.ommegaview.controller.produtos.ImpressaoEtiquetasController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosGradeController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaCEPController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaIndicacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.contador.TabelaContadorController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.TabelaEmpresaController;
import br.com.meldevia.ommegaview.controller.tabelas.imposto.TabelaAliquotasPorEstadoController;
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
import br.com.meldevia.ommegaview.controller.tabelas.usuarios.TabelaUsuariosController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaConsultaCFOPController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaConversaoMoedaController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaOperacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaTransportadoraController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaCondicaoPagamentoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaContasController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaFavorecidosController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaFormasPagamentoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendedores.TabelaVendedoresController;
import br.com.meldevia.ommegaview.core.Controller;

/**
 * Implementing MenuItemInterface lets these constants be used as keys next to any other
 * MenuItemInterface implementation, since GerenciadorMenu types its keys by the interface and not
 * by this enum.
 */
public enum ListaMenuItemPadrao implements MenuItemInterface {
    /**
     * Declaration order fixes ordinal() and the order of values(); the entries are neither sorted
     * by label nor grouped by menu.
     */
    LISTA_PRODUTOS("Cadastro de Produtos", ListaProdutosController.class),
    LISTA_CLIENTES("Cadastro de Clientes", ListaClientesController.class),
    TABELA_VENDEDORES("Tabela Vendedores", TabelaVendedoresController.class),
    TABELA_MARCA("Tabela Marca", TabelaMarcaController.class),
    TABELA_LINHA("Tabela Linha", TabelaLinhaController.class),
    TABELA_GRUPO("Tabela Grupo", TabelaGrupoController.class),
    TABELA_DEPARTAMENTO("Tabela Departamento", TabelaDepartamentosController.class),
    TABELA_MATERIAL("Tabela Material", TabelaMaterialController.class),
    TABELA_ESTACAO("Tabela Estação", TabelaEstacaoController.class),
    TABELA_COR("Tabela Cor", TabelaCorController.class),
    TABELA_UNIDADE("Tabela Unidade", TabelaUnidadeController.class),
    /**
     * The constant name and the controller name need not match: TABELA_NCM uses
     * TabelaCodigoNCMController, and TABELA_CFOP below uses TabelaConsultaCFOPController.
     */
    TABELA_NCM("Tabela NCM", TabelaCodigoNCMController.class),
    TABELA_INDICACAO("Tabela Indicação", TabelaIndicacaoController.class),
    TABELA_FAVORECIDOS("Tabela Favorecidos", TabelaFavorecidosController.class),
    TABELA_TRANSPORTADORA("Tabela Transportadora", TabelaTransportadoraController.class),
    TABELA_USUARIOS("Tabela Usuários", TabelaUsuariosController.class),
    TABELA_CEP("Tabela CEP", TabelaCEPController.class),
    TABELA_EMPRESA("Tabela Empresa", TabelaEmpresaController.class),
    TABELA_OPERACAO("Tabela Operação", TabelaOperacaoController.class),
    TABELA_CFOP("Tabela CFOP", TabelaConsultaCFOPController.class),
    TABELA_TRIBUTACAO("Tabela Tributação", TabelaTributacaoProdutosController.class),
    TABELA_CONDICAO_PAGAMENTO("Tabela Condição de Pagamento", TabelaCondicaoPagamentoController.class),
    TABELA_FORMA_PAGAMENTO("Tabela Forma de Pagamento", TabelaFormasPagamentoController.class),
    NOTAS_VENDAS("Notas Vendas", NotasVendasController.class),
    CONSULTA_DUPLICATAS_SPC("Consulta Duplicatas SPC", ConsultaDuplicatasSpcClienteController.class),
    /**
     * Labels are free text and can differ a lot from the constant name; this one is just
     * "Etiquetas".
     */
    IMPRESSAO_ETIQUETAS("Etiquetas", ImpressaoEtiquetasController.class),
    TABELA_GRADE_PRODUTO("Tabela Grade", TabelaGradeController.class),
    LISTA_PRODUTOS_GRADE("Produtos Grade", ListaProdutosGradeController.class),
    /**
     * This entry and PEDIDO_COMPRAS are separate keys with separate controllers
     * (ListaPedidoCompraController here, PedidoCompraController there), even though their labels
     * differ only by the plural.
     */
    LISTA_PEDIDO_COMPRAS("Pedidos de Compras", ListaPedidoCompraController.class),
    PEDIDO_COMPRAS("Pedido de Compras", PedidoCompraController.class),
    TABELA_ALIQUOTA_POR_ESTADO("Tabela Alíquotas por Estado", TabelaAliquotasPorEstadoController.class),
    TABELA_CONVERSAO_MOEDA("Tabela Conversão Moeda", TabelaConversaoMoedaController.class),
    TABELA_CONTADOR("Tabela Contador", TabelaContadorController.class),
    TABELA_CONTAS("Tabela Contas", TabelaContasController.class),
    CLIENTES_SEM_COMPRAS("Clientes Sem Compras", ListaClientesSemComprasController.class);

    /**
     * Text returned by getNome; GerenciadorMenu includes it in its duplicate-entry message.
     */
    private final String nome;
    /**
     * Bounded to Controller subclasses, so only controller types can be attached. The Class object
     * is stored, not an instance.
     */
    private final Class<? extends Controller> classe;

    /**
     * Enum constructors are implicitly private; each constant passes its label and controller
     * class once, when the enum is initialized.
     */
    private ListaMenuItemPadrao(String nome, Class<? extends Controller> classe) {
        this.nome = nome;
        this.classe = classe;
    }

    @Override
    public String getNome() {
        // Returns the stored label, not name(), so TABELA_ESTACAO yields "Tabela Estação" with its
        // accent.
        return nome;
    }

    @Override
    public Class<? extends Controller> getClasse() {
        // Returns the Class object only; creating the controller is up to the caller.
        return classe;
    }
}
