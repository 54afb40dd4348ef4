/*
 * Checks that the appearance screen saves the chosen theme and the icons switch into the settings
 * file, and that Restaurar deletes the custom background. Before opening the screen it copies the
 * default background to the custom name, so there is a file to delete. The finally block deletes
 * any leftover copy, restores the theme and icon setting, and saves them again.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.ommegaview.util.Tema;
import javafx.scene.control.ComboBox;
import org.controlsfx.control.ToggleSwitch;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.jupiter.api.Assertions.*;

/**
 * APARENCIA: the chosen theme and the icons switch are saved in the settings file; Restaurar
 * removes the custom background.
 */
class AparenciaControllerTest extends TesteTela {

    @Test
    void salvaTemaEIconesERestauraFundo() throws Exception {
        // Original theme index and icon setting, restored in the finally block.
        int tema = Tema.getInstance().getIndex();
        int icone = Config.getInt(TipoConfig.MOSTRAR_ICONE);
        File personalizado = new File(DirPath.IMAGENS.getArquivo(), "fundo_personalizado.jpg");
        Files.copy(new File(DirPath.IMAGENS.getArquivo(), "fundo_padrao.jpg").toPath(), personalizado.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            Controller tela = abrir(EMenuItemPadrao.APARENCIA);
            ComboBox<String> temas = no(tela, "cb_temas");
            ToggleSwitch icones = no(tela, "btn_mostrarIcones");
            // Picks the next theme and wraps around at the end: with 3 themes, index 2 becomes 0.
            int novo = (tema + 1) % Tema.getInstance().getSize();
            noFx(() -> { temas.getSelectionModel().select(novo); icones.setSelected(icone == 0); return null; });
            // The theme is in the file right after it is selected, while the icon setting only
            // shows up after the screen closes.
            assertTrue(salvo().contains("TEMA=" + novo));

            clicar(no(tela, "btn_restaurar"));
            // Gives the delete time to finish before the file is checked.
            Thread.sleep(300);
            assertFalse(personalizado.exists());

            noFx(() -> { tela.close(); return null; });
            assertTrue(salvo().contains("MOSTRAR_ICONE=" + (icone == 0 ? 1 : 0)));
        } finally {
            Files.deleteIfExists(personalizado.toPath());
            Tema.getInstance().setTema(tema);
            Config.set(TipoConfig.MOSTRAR_ICONE, icone);
            // Writes the restored values so the settings file matches its state before the test.
            Tema.getInstance().salvarTema();
        }
    }

    /**
     * Reads the settings file anew on each call, so every check sees the latest write.
     */
    private static String salvo() throws Exception {
        return Files.readString(DirPath.TROLL_CNX.getArquivo().toPath());
    }
}
