/*
 * Opens the About screen from the main menu, checks the program name and build labels, then
 * follows the build link to the list of libraries. The library window is closed directly, and the
 * About window is closed with its OK button.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.controller.principal.TesteTelaPrincipal;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.util.List;

import javafx.scene.control.Labeled;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SOBRE: the program's name and the build data of the shipped data/config.json; the build links
 * open the list of the pom's libraries.
 */
class InformacoesSistemaControllerTest extends TesteTelaPrincipal {

    @Test
    void sobreMostraOBuildEAsBibliotecasDoConfigJson() throws Exception {
        menu(abrirPrincipal(), EMenuItemPadrao.SOBRE);
        Stage sobre = esperarTitulo("Sobre");
        List<String> ids = List.of("lb_nome_sistema", "hl_build");
        // Both labels are looked up by id on the FX thread; a missing id would throw there.
        assertEquals(List.of("Devok Gestão", "1.0-SNAPSHOT"),
                noFx(() -> ids.stream().map(id -> ((Labeled) sobre.getScene().lookup("#" + id)).getText()).toList()));

        clicar(noJanela(sobre, "hl_build"));
        // Waits for the library window by a text that appears in it.
        Stage bibliotecas = esperarJanela("jasperreports");
        GridPane libs = noJanela(bibliotecas, "gp_libs");
        // Every child of the grid must be a Labeled, or the cast fails.
        String linhas = noFx(() -> libs.getChildren().stream().map(n -> ((Labeled) n).getText()).toList().toString());
        assertTrue(linhas.contains("jasperreports, 6.21.5"), linhas);
        noFx(() -> {
            bibliotecas.close();
            return null;
        });
        clicarEsperando(noJanela(sobre, "btn_ok"));
    }
}
