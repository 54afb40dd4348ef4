package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.controller.principal.TesteTelaPrincipal;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SOBRE: the program's name and the build data of config.json in the data folder.
 */
class InformacoesSistemaControllerTest extends TesteTelaPrincipal {

    private List<String> textos(Stage sobre) throws Exception {
        List<String> ids = List.of("lb_nome_sistema", "hl_build", "hl_data", "hl_hora");
        return noFx(() -> ids.stream().map(id -> ((Labeled) sobre.getScene().lookup("#" + id)).getText()).toList());
    }

    @Test
    void sobreMostraONomeEOsDadosDoBuild() throws Exception {
        Path json = Path.of(DirPath.CONFIG_JSON.getCaminhoAbsoluto());
        Files.writeString(json, "{\"projeto\": \"OmmegaView\", \"revisao\": \"r1000\", \"data\": \"2024-05-01\", \"hora\": \"10:20:30\", \"libs\": {\"javafx\": \"21.0.12\"}}");
        try {
            menu(abrirPrincipal(), EMenuItemPadrao.SOBRE);
            Stage sobre = esperarTitulo("Sobre");
            assertEquals(List.of("Devok Gestão", "r1000", "01/05/2024", "10:20:30"), textos(sobre));
            // the build links open the list of libraries
            clicar(noJanela(sobre, "hl_build"));
            Stage bibliotecas = esperarJanela("21.0.12");
            noFx(() -> {
                bibliotecas.close();
                return null;
            });
            clicarEsperando(noJanela(sobre, "btn_ok"));
        } finally {
            Files.delete(json);
        }
        // without the file the build is marked as not generated
        menu(abrirPrincipal(), EMenuItemPadrao.SOBRE);
        assertEquals("NÃO GERADO", textos(esperarTitulo("Sobre")).get(1));
    }
}
