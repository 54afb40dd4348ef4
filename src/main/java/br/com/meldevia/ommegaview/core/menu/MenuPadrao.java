/*
 * Base IMenu that keeps menus in insertion order and sorts each menu's items alphabetically.
 * Subclasses register content in their constructor through setMenuItems and setAtalhos.
 */
package br.com.meldevia.ommegaview.core.menu;

import br.com.meldevia.ommegacontroller.core.Aplicacao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class MenuPadrao implements IMenu{
    
    /**
     * LinkedHashMap, so the bar shows menus in the order setMenuItems was first called for each.
     */
    protected LinkedHashMap<IEnumMenu, IEnumMenuItem[]> menuItems;
    protected List<IEnumMenuItem> atalhos;

    public MenuPadrao(Aplicacao aplicacao) {
        // Sets global static state on Aplicacao, so building a menu also selects the running
        // application and turns integration off.
        Aplicacao.setAplicacao(aplicacao);
        Aplicacao.setIntegracao(false);
        this.menuItems = new LinkedHashMap<>();
        this.atalhos = new ArrayList<>();
    }

    @Override
    public IEnumMenu[] getMenu() {
        return menuItems.keySet().toArray(new IEnumMenu[menuItems.size()]);
    }

    @Override
    public IEnumMenuItem[] getMenuItems(IEnumMenu menu) {
        // Returns null for a menu that was never registered.
        return menuItems.get(menu);
    }

    protected final void setMenuItems(IEnumMenu menu, IEnumMenuItem... itemMenu) {
        // Sorts the varargs array in place by title, for example "Wiki", "Sobre" becomes "Sobre",
        // "Wiki". Registering the same menu again replaces its items but keeps its original
        // position.
        Arrays.sort(itemMenu, (IEnumMenuItem o1, IEnumMenuItem o2) -> o1.getTitulo().compareTo(o2.getTitulo()));
        menuItems.put(menu, itemMenu);
    }

    @Override
    public List<IEnumMenuItem> getAtalhos() {
        return atalhos;
    }

    protected void setAtalhos(IEnumMenuItem... itemMenu) {
        // Appends to the list and keeps duplicates.
        atalhos.addAll(Arrays.asList(itemMenu));
    }

    @Override
    public void funcaoTEF() {
        System.out.println("Não implementado!");
    }
}
