package br.com.meldevia.ommegaview.controller.tabelas.boletos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaCobrebemControllerTest extends TesteTabela {

    /** The bank-slip component is not licensed (tlicenca has no flag on): the list refuses to open. */
    @Test
    void recusadaSemOComponenteLicenciado() throws Exception {
        CompletableFuture<Controller> tela = new CompletableFuture<>();
        Platform.runLater(() -> {
            // as the menu opens it, without waiting: the refusal is a dialog
            Controller controller = Controller.setTela((Class<Controller>) EMenuItemPadrao.TABELA_COBREBEM.getController(), null, null);
            tela.complete(controller);
            controller.show();
        });
        responder(esperarJanela("N\u00e3o \u00e9 permitido entrar na tela."), "OK");
        Thread.sleep(300);
        assertFalse(noFx(() -> tela.get().getStage().isShowing()));
    }
}
