/*
 * Supplies menus, their items and shortcuts; GerenciadorMenu calls verificaRestricoes before
 * reading item restrictions.
 */
package br.com.meldevia.ommegaview.core.menu;

import java.util.List;

public interface IMenu {
    public IEnumMenu[] getMenu();
    
    public IEnumMenuItem[] getMenuItems(IEnumMenu menu);
    
    public List<IEnumMenuItem> getAtalhos();
    
    public void verificaRestricoes();
    
    public void funcaoTEF();
}
