/*
 * Shows a context menu, given the main stage and a button.
 */
package br.com.meldevia.ommegaview.core.menucontexto;

import javafx.scene.control.Button;
import javafx.stage.Stage;

public interface IMenuDeContextoPaf {
    public void show(Stage main_pane, Button b);
}
