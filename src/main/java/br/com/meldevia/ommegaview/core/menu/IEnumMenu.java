/*
 * Names a top-level menu; its title labels one bar Menu.
 */
package br.com.meldevia.ommegaview.core.menu;

public interface IEnumMenu {
    public String getTitulo();
}
