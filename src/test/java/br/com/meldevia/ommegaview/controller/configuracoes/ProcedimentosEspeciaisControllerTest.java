/*
 * Checks that the special procedures screen hides the sequence button, and that Editar BD first
 * warns about a backup and then asks for the support password. When that password is refused, no
 * window with the SQL area ta_query is open.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.recusarSenhaDeSuporte;
import static org.junit.jupiter.api.Assertions.*;

/**
 * PROCEDIMENTOS_ESPECIAIS: Editar BD warns about a backup and then needs the support password;
 * refused, the interactive SQL screen does not open.
 */
class ProcedimentosEspeciaisControllerTest extends TesteTela {

    @Test
    void editarBdRecusadoPelaSenhaDeSuporte() throws Exception {
        Controller tela = abrir(EMenuItemPadrao.PROCEDIMENTOS_ESPECIAIS);
        // The sequence adjustment button is hidden when this screen opens.
        assertFalse(no(tela, "btn_ajustarSequenciaEmissor").isVisible());
        clicar(no(tela, "btn_editarBd"));
        responder(esperarJanela("recomendável fazer uma cópia de segurança (BACKUP)"), "OK");
        recusarSenhaDeSuporte();
        // Looks through every showing window for a ta_query node; none may exist.
        assertFalse(noFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().lookup("#ta_query") != null)));
    }
}
