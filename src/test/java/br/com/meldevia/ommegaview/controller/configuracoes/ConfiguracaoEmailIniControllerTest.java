/*
 * Fills the four e-mail fields, saves them, and checks that each value is written as a KEY=value
 * line in the settings file and that the screen closes. The previous HOST, PORT, EMAIL and SENHA
 * values are kept in an EnumMap. The finally block loads the full settings file, puts those four
 * values back into Config and saves the file again.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaconfig.TrollCNX;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static br.com.meldevia.ommegaview.controller.Formularios.digitar;
import static org.junit.jupiter.api.Assertions.*;

/**
 * CONFIGURACAO_EMAIL_INI: the e-mail server, port, account and password are saved in the settings
 * file.
 */
class ConfiguracaoEmailIniControllerTest extends TesteTela {

    @Test
    void salvaConfiguracaoDeEmail() throws Exception {
        TipoConfig[] tipos = {TipoConfig.HOST, TipoConfig.PORT, TipoConfig.EMAIL, TipoConfig.SENHA};
        Map<TipoConfig, String> antes = new java.util.EnumMap<>(TipoConfig.class);
        // Keeps the current values of the four settings this screen changes.
        for (TipoConfig tipo : tipos) antes.put(tipo, Config.getString(tipo));
        try {
            Controller tela = abrir(EMenuItemPadrao.CONFIGURACAO_EMAIL_INI);
            digitar(tela.getStage(), "tf_smtp_email", "smtp.g8.test", "tf_porta_email", "587", "tf_email", "g8@loja.test", "tf_senha_email", "g8senha");
            clicar(no(tela, "btn_salvar"));
            responder(esperarJanela("Sucesso ao salvar"), "OK");
            // Gives the file write time to finish before the file is read.
            Thread.sleep(300);
            String salvo = Files.readString(DirPath.TROLL_CNX.getArquivo().toPath());
            for (String linha : new String[]{"HOST=smtp.g8.test", "PORT=587", "EMAIL=g8@loja.test", "SENHA=g8senha"}) {
                assertTrue(salvo.contains(linha), linha);
            }
            // After the success message is answered, the screen must be closed.
            assertFalse(noFx(() -> tela.getStage().isShowing()));
        } finally {
            // The file is loaded in full before it is saved, so the settings this test did not
            // touch are written out again with it.
            TrollCNX arquivo = new TrollCNX().carregarCompleto();
            antes.forEach(Config::set);
            arquivo.salvar();
        }
    }
}
