/*
 * Contract for a menu entry: a name plus the Controller subclass it is tied to.
 */
package br.com.meldevia.ommegaview.util.telaprincipal.menu;

import br.com.meldevia.ommegaview.core.Controller;

public interface MenuItemInterface {
    public String getNome();
    
    public Class<? extends Controller> getClasse();
}
