package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * GERA_ARQUIVOS_REMESSA: the screen belongs to the Cobrebem bank-slip component of the licence,
 * which is not released, so opening it is refused.
 */
class GeracaoArquivosRemessaControllerTest extends TesteTela {

    @Test
    void semOComponenteCobrebemDaLicencaATelaERecusada() throws Exception {
        AtomicReference<Controller> tela = new AtomicReference<>();
        // Opened without noFx, because the refusal message may wait for OK inside setTela or show,
        // and waiting on it here would hang until the timeout.
        Platform.runLater(() -> {
            tela.set(Controller.setTela(EMenuItemPadrao.GERA_ARQUIVOS_REMESSA.getController(), null, null));
            tela.get().show();
        });
        responder(esperarJanela("Não é permitido entrar na tela."), "OK");
        Thread.sleep(300);
        assertFalse(noFx(() -> tela.get().getStage().isShowing()));
    }
}
