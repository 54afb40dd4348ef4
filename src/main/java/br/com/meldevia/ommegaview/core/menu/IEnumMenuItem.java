/*
 * Describes one menu entry: its full and short titles, its icon, and the controller class
 * GerenciadorMenu opens for it.
 */
package br.com.meldevia.ommegaview.core.menu;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.imagem.ImagemCarregavel;

public interface IEnumMenuItem {
    public String getTitulo();
    
    public String getTituloResumido();
    
    public Class<? extends Controller> getController();
    
    public ImagemCarregavel getIcone();
}
