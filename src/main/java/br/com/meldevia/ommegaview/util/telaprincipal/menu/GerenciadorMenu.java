/*
 * Records which menu each menu item belongs to, in two maps keyed by item: one for items to show
 * and one for items marked disabled. Because the item is the key, an item sits under at most one
 * menu in each map.
 */
package br.com.meldevia.ommegaview.util.telaprincipal.menu;

import br.com.meldevia.ommegacontroller.core.Aplicacao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Menu;

public class GerenciadorMenu {

    /**
     * Keyed by item so that each item maps to a single menu; addMenu keeps the first pairing it is
     * given.
     */
    private final Map<MenuItemInterface, MenuInterface> listaMenu;
    private final Map<MenuItemInterface, MenuInterface> listaMenuDesabilitados;

    public GerenciadorMenu() {
        listaMenu = new HashMap<>();
        listaMenuDesabilitados = new HashMap<>();
    }

    public final void addMenu(MenuInterface menuDisponivel, MenuItemInterface menuItemDisponivel) {
        // A repeated item is reported on standard error and ignored, so the earlier menu stays.
        // For example, adding TABELA_COR under PRODUTOS and then under TABELAS leaves it under
        // PRODUTOS.
        if (listaMenu.containsKey(menuItemDisponivel)) {
            System.err.println("Já contém o MenuItemDisponivel: " + menuDisponivel.getNome() + " | " + menuItemDisponivel.getNome());
            return;
        }
        listaMenu.put(menuItemDisponivel, menuDisponivel);
    }

    public final void desabilitarMenu(MenuInterface menuDisponivel, MenuItemInterface menuItemDisponivel) {
        // Unlike addMenu there is no duplicate check here, so a second call for the same item
        // replaces its menu.
        listaMenuDesabilitados.put(menuItemDisponivel, menuDisponivel);
    }

    public List<Menu> criarMenu() {
        criarMenuPadrao();

        Map<MenuInterface, Menu> listaFinal = new HashMap<>();

        return new ArrayList<>(listaFinal.values());
    }
    
    private void criarMenuPadrao() {
        switch (Aplicacao.getAplicacao()) {
            default:
                return;
        }
    }
}
