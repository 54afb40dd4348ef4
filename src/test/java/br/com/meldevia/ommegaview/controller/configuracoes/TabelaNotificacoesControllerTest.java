/*
 * Checks the notifications screen for a test operator: one notification on the seed is switched
 * off and another is switched on. After saving, the table holds only the new code and the screen
 * is closed. Glo.OPERADOR is set to 8001 for the test and reset to 1 in finally, and the seeded
 * rows are deleted before and after.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_NOTIFICACOES: the logged operator's notifications (a test operator here), one switched
 * off (deleted) and another on (inserted).
 */
class TabelaNotificacoesControllerTest extends TesteTela {

    @Test
    void trocaNotificacoesDoOperador() throws Exception {
        limpar();
        sql("INSERT INTO notificacao (i_nti_cod_usu, i_nti_cod_notificacao) VALUES (8001, 1)");
        // The screen loads the notifications of the logged operator, so it has to point at the
        // seeded user.
        Globais.set(Glo.OPERADOR, 8001);
        try {
            Controller tela = abrir(EMenuItemPadrao.TABELA_NOTIFICACOES);
            VBox raiz = no(tela, "vb_root");
            noFx(() -> {
                // The seeded code 1 shows as the switched-on Backup diário.
                assertTrue(chave(raiz, "Backup diário").isSelected());
                chave(raiz, "Backup diário").setSelected(false);
                chave(raiz, "Contas à pagar hoje").setSelected(true);
                return null;
            });
            clicarEsperando(no(tela, "btn_salvar"));
            // The switched-off notification is deleted and the switched-on one is stored as code
            // 6, so a single code is left.
            assertEquals("6", valor("SELECT string_agg(i_nti_cod_notificacao::text, ',') FROM notificacao WHERE i_nti_cod_usu = 8001"));
            assertFalse(noFx(() -> tela.getStage().isShowing()));
        } finally {
            Globais.set(Glo.OPERADOR, 1);
        }
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM notificacao WHERE i_nti_cod_usu = 8001");
    }

    /**
     * Finds a direct child switch of the root by its exact text; orElseThrow fails the test when
     * none matches.
     */
    private static CustomToggleSwitch chave(VBox raiz, String texto) {
        return (CustomToggleSwitch) raiz.getChildren().stream()
                .filter(no -> no instanceof CustomToggleSwitch c && texto.equals(c.getText())).findFirst().orElseThrow();
    }
}
