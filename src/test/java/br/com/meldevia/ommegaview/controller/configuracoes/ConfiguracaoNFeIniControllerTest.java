/*
 * Checks that the NFe settings screen refuses fewer than 12 NFS-e attempts by marking the field
 * and staying open. With 12 attempts it writes the values to NFe.ini, and a new screen shows them
 * again. The previous file content is kept, or null if the file did not exist, and the finally
 * block restores the file or deletes it.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.TextFieldValor;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * CONFIGURACAO_NFE_INI: fewer than 12 NFS-e attempts are refused; valid settings are written to
 * NFe.ini and read back when the screen opens again.
 */
class ConfiguracaoNFeIniControllerTest extends TesteTela {

    @Test
    void recusaTentativasAbaixoDe12ESalvaNoIni() throws Exception {
        File ini = DirPath.NFE_INI.getArquivo();
        // null means the file did not exist, so the finally block deletes the file instead of
        // rewriting it.
        String antes = ini.exists() ? Files.readString(ini.toPath()) : null;
        try {
            Controller tela = abrir(EMenuItemPadrao.CONFIGURACAO_NFE_INI);
            Stage janela = tela.getStage();
            digitar(janela, "tf_nfse_tentativasEnvio", "5", "tf_nfse_tempo", "3000");
            noFx(() -> { ((ComboBoxValor<String, Integer>) em(janela, "cb_nfse_cidadePadrao")).selectValue(4); ((CustomToggleSwitch) em(janela, "ts_pedido_utilizaPesoItemPedido")).setSelected(true); return null; });
            // clicarEsperando is used because the refusal opens no dialog that would need an
            // answer.
            clicarEsperando(no(tela, "btn_salvar"));
            // The refused value is shown by the campo-invalido style class, and the window stays
            // open.
            assertTrue(em(janela, "tf_nfse_tentativasEnvio").getStyleClass().contains("campo-invalido"));
            assertTrue(noFx(janela::isShowing));

            // 12 is accepted, and the settings chosen before are still in the form.
            digitar(janela, "tf_nfse_tentativasEnvio", "12");
            clicar(no(tela, "btn_salvar"));
            responder(esperarJanela("Sucesso ao salvar"), "OK");
            Thread.sleep(300);
            String salvo = Files.readString(ini.toPath());
            // The switch turned on is saved as peso=1.
            for (String linha : new String[]{"cidade_padrao=4", "tentativas_envio=12", "tempo_envio=3000", "peso=1"}) {
                assertTrue(salvo.contains(linha), linha);
            }

            // A freshly opened screen reads the file back and shows the saved attempt count.
            Controller denovo = abrir(EMenuItemPadrao.CONFIGURACAO_NFE_INI);
            assertEquals("12", noFx(() -> ((TextFieldValor<?>) em(denovo.getStage(), "tf_nfse_tentativasEnvio")).getText()));
        } finally {
            if (antes == null) Files.deleteIfExists(ini.toPath()); else Files.writeString(ini.toPath(), antes);
        }
    }
}
