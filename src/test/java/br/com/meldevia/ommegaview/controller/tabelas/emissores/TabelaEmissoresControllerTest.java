/*
 * A UI test that opens the emissor table from its menu item's controller on the FX thread and then
 * refuses the support password.
 */
package br.com.meldevia.ommegaview.controller.tabelas.emissores;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.recusarSenhaDeSuporte;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_EMISSORES sits behind the support password screen: refused, the table does not open.
 */
class TabelaEmissoresControllerTest extends TesteTela {

    @Test
    void senhaDeSuporteRecusadaNaoAbreATabela() throws Exception {
        // The one-element array lets the lambda run through Platform.runLater store the
        // controller, so the test thread can reach its stage after the refusal.
        Controller[] tela = new Controller[1];
        Platform.runLater(() -> (tela[0] = Controller.setTela((Class<Controller>) EMenuItemPadrao.TABELA_EMISSORES.getController(), null, null)).show());
        recusarSenhaDeSuporte();
        // The window state is read through noFx once the refusal is done, and the stage must not
        // be showing.
        assertFalse(noFx(() -> tela[0].getStage().isShowing()));
    }
}
