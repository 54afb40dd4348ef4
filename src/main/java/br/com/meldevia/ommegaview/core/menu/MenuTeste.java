/*
 * Concrete menu for Aplicacao.DEVOK_NFCE. Its constructor registers seven top-level menus in bar
 * order: VENDAS from EMenuTeste, followed by PRODUTOS, CLIENTES, TABELAS, PARAMETROS, UTILITARIOS
 * and AJUDA from EMenuPadrao. It registers no shortcuts, so getAtalhos returns an empty list.
 */
package br.com.meldevia.ommegaview.core.menu;

import br.com.meldevia.ommegacontroller.core.Aplicacao;

public class MenuTeste extends MenuPadrao {

    public MenuTeste() {
        super(Aplicacao.DEVOK_NFCE);
        // Item order in these calls does not matter, because setMenuItems sorts each group by
        // title before storing it.
        this.setMenuItems(EMenuTeste.VENDAS, EMenuTeste.EMenuItemTeste.TABELA_COBREBEM);
        this.setMenuItems(EMenuPadrao.PRODUTOS, EMenuPadrao.EMenuItemPadrao.LISTA_PRODUTOS);
        this.setMenuItems(EMenuPadrao.CLIENTES, EMenuPadrao.EMenuItemPadrao.LISTA_CLIENTES);
        // The TABELAS group registers nine items and the PARAMETROS group registers eight; they
        // are shown sorted by title, not in the order written here.
        this.setMenuItems(EMenuPadrao.TABELAS, EMenuPadrao.EMenuItemPadrao.TABELA_CEP,
                EMenuPadrao.EMenuItemPadrao.TABELA_CFOP, EMenuPadrao.EMenuItemPadrao.TABELA_CONTADOR,
                EMenuPadrao.EMenuItemPadrao.TABELA_CONTAS, EMenuPadrao.EMenuItemPadrao.TABELA_CONVERSAO_MOEDA,
                EMenuPadrao.EMenuItemPadrao.TABELA_TRANSPORTADORA, EMenuPadrao.EMenuItemPadrao.TABELA_TRIBUTACAO,
                EMenuPadrao.EMenuItemPadrao.TABELA_UNIDADE, EMenuPadrao.EMenuItemPadrao.TABELA_VENDEDORES);
        this.setMenuItems(EMenuPadrao.PARAMETROS, EMenuPadrao.EMenuItemPadrao.TABELA_ALIQUOTA_ESTADO,
                EMenuPadrao.EMenuItemPadrao.TABELA_CONDICAO_PAGAMENTO, EMenuPadrao.EMenuItemPadrao.TABELA_EMISSORES,
                EMenuPadrao.EMenuItemPadrao.TABELA_EMPRESA, EMenuPadrao.EMenuItemPadrao.TABELA_FAVORECIDOS,
                EMenuPadrao.EMenuItemPadrao.TABELA_FORMAS_PAGAMENTO, EMenuPadrao.EMenuItemPadrao.TABELA_OPERACOES,
                EMenuPadrao.EMenuItemPadrao.TABELA_USUARIOS);
        this.setMenuItems(EMenuPadrao.UTILITARIOS, EMenuPadrao.EMenuItemPadrao.TABELA_ATALHOS,
                EMenuPadrao.EMenuItemPadrao.APARENCIA, EMenuPadrao.EMenuItemPadrao.AUDITORIA,
                EMenuPadrao.EMenuItemPadrao.BACKUP, EMenuPadrao.EMenuItemPadrao.PROCEDIMENTOS_ESPECIAIS,
                EMenuPadrao.EMenuItemPadrao.REGISTRO, EMenuPadrao.EMenuItemPadrao.REGISTRO_OPE);
        this.setMenuItems(EMenuPadrao.AJUDA, EMenuPadrao.EMenuItemPadrao.SOBRE, EMenuPadrao.EMenuItemPadrao.VERSAO_SISTEMA,
                EMenuPadrao.EMenuItemPadrao.WIKI, EMenuPadrao.EMenuItemPadrao.RELATORIO_ATALHO_SISTEMA);
    }

    /**
     * Sets no restrictions, so Restricao.get reports every item as NORMAL: enabled and visible.
     */
    @Override
    public void verificaRestricoes() {
    }

    /**
     * Overrides the base version with a no-op, so it prints no message.
     */
    @Override
    public void funcaoTEF() {
    }
}
