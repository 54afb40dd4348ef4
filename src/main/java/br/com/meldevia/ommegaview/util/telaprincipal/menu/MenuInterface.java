/*
 * Contract for a top-level menu, which only has to supply its name.
 */
package br.com.meldevia.ommegaview.util.telaprincipal.menu;

public interface MenuInterface {
    public String getNome();
}
