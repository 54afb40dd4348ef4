/*
 * Checks that saving a screen's state writes a JSON file even when one registered control has no
 * id. A text field with id and value "ABC" and a bare text field are registered. The save runs on
 * the FX thread, and the test waits for its confirmation dialog before reading the file.
 */
package br.com.meldevia.ommegaview.util.estado;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.TesteTela;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Estado: the saved state of a screen's controls.
 */
class EstadoTest extends TesteTela {

    /**
     * The IMPORTACAO annotation places the file under the importacao folder.
     */
    @AnotacaoEstado(TipoEstado.IMPORTACAO)
    public static class EstadoTeste extends EstadoJson {
        public EstadoTeste() {
        }
    }

    /** A control without an id among the registered ones: the others are still saved. */
    @Test
    void salvaComControleSemId() throws Exception {
        // Expected path for the file name set below, with the importacao_ prefix and a .json
        // extension.
        Path arquivo = DirPath.ESTADOS.getArquivo().toPath().resolve("importacao").resolve("importacao_teste_sem_id.json");
        Files.deleteIfExists(arquivo);
        try {
            Estado<EstadoTeste> estado = new Estado<>(EstadoTeste.class);
            estado.setNomeArquivo("teste_sem_id");
            estado.add(noFx(() -> {
                TextField nome = new TextField("ABC");
                nome.setId("tf_nome");
                return nome;
            }), noFx(TextField::new));
            // salvar shows a dialog, so it runs on the FX thread. Runnable cannot throw checked
            // exceptions, so they are rethrown unchecked.
            Platform.runLater(() -> {
                try {
                    estado.salvar();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            esperarJanela("Estado da tela foi salvo.");
            assertTrue(Files.readString(arquivo).contains("ABC"));
        } finally {
            // Removes the file even when an assertion fails.
            Files.deleteIfExists(arquivo);
        }
    }
}
