/*
 * Opens the labels table and refuses the support password, then checks that the table's stage is
 * not showing.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.recusarSenhaDeSuporte;
import static org.junit.jupiter.api.Assertions.*;

/**
 * CADASTRAR_ETIQUETAS sits behind the support password screen: refused, the table does not open.
 */
class TabelaEtiquetaControllerTest extends TesteTela {

    @Test
    void senhaDeSuporteRecusadaNaoAbreATabela() throws Exception {
        Controller[] tela = new Controller[1];
        // The screen is created and shown inside runLater, and the one-element array passes it out
        // of the lambda so the test can check it after the password is refused.
        Platform.runLater(() -> (tela[0] = Controller.setTela((Class<Controller>) EMenuItemPadrao.CADASTRAR_ETIQUETAS.getController(), null, null)).show());
        recusarSenhaDeSuporte();
        assertFalse(noFx(() -> tela[0].getStage().isShowing()));
    }
}
