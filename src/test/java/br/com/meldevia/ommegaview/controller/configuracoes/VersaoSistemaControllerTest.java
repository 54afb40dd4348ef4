/*
 * Opens the licence extract from the main menu and checks the category and the three licence
 * flags, none of which is released in the seed. It then opens the update screen, gives a wrong
 * support password, cancels, and checks that no atualijar.properties file exists in the working
 * folder.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.controller.principal.TesteTelaPrincipal;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * VERSAO_SISTEMA: the licence extract (nothing released in the seed) and the update button, which
 * stops at the support password.
 */
class VersaoSistemaControllerTest extends TesteTelaPrincipal {

    @Test
    void extratoMostraAsLicencasEAtualizacaoRecusaSenhaErrada() throws Exception {
        menu(abrirPrincipal(), EMenuItemPadrao.VERSAO_SISTEMA);
        Stage extrato = esperarTitulo("Extrato Licenças");
        List<String> ids = List.of("lb_categoria", "lb_notaFiscalEletronica", "lb_moduloPaf", "lb_boletosCobrebem");
        // The category shows Enterprise, and each licensed module reads Não.
        assertEquals(List.of("Enterprise", "Não", "Não", "Não"),
                noFx(() -> ids.stream().map(id -> ((Label) extrato.getScene().lookup("#" + id)).getText()).toList()));

        clicar(noJanela(extrato, "btn_atualizacao"));
        Stage liberacao = esperarTitulo("Liberação");
        PasswordField tf_senha = noJanela(liberacao, "tf_senha");
        noFx(() -> {
            // A wrong password must be refused with the message answered below.
            tf_senha.setText("suporte");
            return null;
        });
        clicar(noJanela(liberacao, "btn_liberar"));
        responder(esperarJanela("Senha incorreta!"), "OK");
        clicar(noJanela(liberacao, "btn_cancelar"));
        // Waits until the release window has closed after Cancelar.
        aguardar(() -> !liberacao.isShowing());
        // A refused update must not leave atualijar.properties in the working folder.
        assertFalse(Files.exists(Path.of("atualijar.properties")));
    }
}
