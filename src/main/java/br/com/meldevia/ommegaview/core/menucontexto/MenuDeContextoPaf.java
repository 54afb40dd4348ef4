package br.com.meldevia.ommegaview.core.menucontexto;

/**
 * Controla o acesso ao menu de contexto da aplicação, guardando o objeto
 * IMenuDeContextoPaf a ser usado.
 */
public class MenuDeContextoPaf {

    /**
     * Stays null until setMenu is called; callers of getMenu must handle that.
     */
    private static IMenuDeContextoPaf menu = null;

    /**
     * Recupera o objeto IMenuDeContextoPaf que terá o menu a ser exibido
     * @return objeto IMenuDeContextoPaf que terá o menu a ser exibido
     */
    public static IMenuDeContextoPaf getMenu() {
        return menu;
    }

    /**
     * Instancia o IMenuDeContextoPaf que terá o menu a ser exibido
     * @param menu objeto IMenuDeContextoPaf que terá o menu a ser exibido
     */
    public static void setMenu(IMenuDeContextoPaf menu) {
        MenuDeContextoPaf.menu = menu;
    }

    private MenuDeContextoPaf() {
    }

}
