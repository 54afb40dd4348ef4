/*
 * Holds the one active IMenu in static state and turns it into JavaFX menus. setMenu must be
 * called before createMenu, which builds one Menu per top-level entry and one MenuItem per entry
 * item. It applies Restricao to each item and wires each click to open a screen.
 */
package br.com.meldevia.ommegaview.core.menu;

import br.com.meldevia.ommegaview.controller.AplicacaoController;
import br.com.meldevia.ommegaview.controller.principal.TelaPrincipalController;
import br.com.meldevia.ommegaview.core.Controller;

import javafx.event.ActionEvent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

public class GerenciadorMenu {
    /**
     * Stays null until setMenu runs, and createMenu then adds nothing to the bar.
     */
    private static IMenu iMenu = null;
    
    public static void createMenu(Controller controller, MenuBar menuBar){
        if(iMenu == null){
            return;
        }
        // Runs first so any restrictions it sets are already in Restricao when each item reads
        // them below.
        iMenu.verificaRestricoes();
        for (IEnumMenu iEnumMenu : iMenu.getMenu()) {
            Menu menu = new Menu(iEnumMenu.getTitulo());
            for (IEnumMenuItem item : iMenu.getMenuItems(iEnumMenu)) {
                MenuItem menuItem = new MenuItem(item.getTitulo());
                menuItem.setDisable(Restricao.get(item) == Restricao.DESABILITADO);
                menuItem.setVisible(Restricao.get(item) != Restricao.INVISIVEl);
                menuItem.setOnAction((ActionEvent event) -> {
                    if(item.getController() != AplicacaoController.class){
                        Controller.setTela(item.getController(), null, null).show();
                    }
                    else{
                        ((TelaPrincipalController) controller).getAplicacao().show(item);
                    }
                });
                menu.getItems().add(menuItem);
            }
            menuBar.getMenus().add(menu);
        }
    }
    
    public static IMenu getMenu() {
        return iMenu;
    }

    public static void setMenu(IMenu iMenu) {
        GerenciadorMenu.iMenu = iMenu;
    }

    private GerenciadorMenu() {
    }
}
