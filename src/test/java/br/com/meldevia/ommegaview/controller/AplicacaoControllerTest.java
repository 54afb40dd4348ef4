/*
 * Screen tests for the menu items that the main screen carries out itself rather than opening a
 * separate controller. Each test opens the main screen, picks a menu item, and then waits for the
 * window or dialog that this item shows. The backup test works in a fresh temporary folder. The
 * shortcut test writes rows for operator 1000, which the after-each step removes so that the next
 * run starts with no saved shortcuts.
 */
package br.com.meldevia.ommegaview.controller;

import br.com.meldevia.ommegaview.controller.principal.TelaPrincipalController;
import br.com.meldevia.ommegaview.controller.principal.TesteTelaPrincipal;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MovePane;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BACKUP, REGISTRO, RELATORIO_ATALHO_SISTEMA and TABELA_ATALHOS: the menu items the main screen
 * carries out itself (AplicacaoController).
 */
class AplicacaoControllerTest extends TesteTelaPrincipal {

    @AfterEach
    void apagarAtalhos() throws Exception {
        // Only the shortcut test writes rows for user 1000, both by saving and by restoring
        // defaults. Deleting them after every test keeps the defaults check from seeing rows left
        // by an earlier run.
        sql("DELETE FROM atalho_tela_principal WHERE i_atp_cod_usu = 1000");
    }

    @Test
    void backupCopiaOBancoNaPastaERegistraODia(@TempDir Path pasta) throws Exception {
        menu(abrirPrincipal(), EMenuItemPadrao.BACKUP);
        Stage backup = esperarTitulo("Gerenciador de Backup");
        // The backup window's fields are found by style class rather than fx:id, and lookup
        // returns the first match, so the test depends on that window having one text field and
        // one text area.
        TextField tf_pasta = noFx(() -> (TextField) backup.getScene().getRoot().lookup(".text-field"));
        TextArea ta_log = noFx(() -> (TextArea) backup.getScene().getRoot().lookup(".text-area"));
        noFx(() -> {
            tf_pasta.setText(pasta.toString());
            return null;
        });
        responder(backup, "Fazer Backup (F5)");
        // The wait also ends on "falhou", so a failed backup stops waiting early, and the next
        // assertion shows the log as its message.
        aguardar(() -> ta_log.getText().contains("Backup concluído") || ta_log.getText().contains("falhou"));
        assertTrue(noFx(ta_log::getText).contains("Backup concluído"), ta_log.getText());
        try (var arquivos = Files.list(pasta)) {
            assertTrue(arquivos.anyMatch(arquivo -> arquivo.toString().endsWith(".backup")));
        }
        // A tbackup row of type 1 dated today is the record the backup leaves of the day it ran.
        assertNotNull(valor("SELECT 1 FROM tbackup WHERE tipo = 1 AND datab = current_date"));
    }

    @Test
    void registroSemOAtivadorInstaladoAvisaQueNaoEncontrouOArquivo() throws Exception {
        menu(abrirPrincipal(), EMenuItemPadrao.REGISTRO);
        responder(esperarJanela("Arquivo não encontrado em:"), "OK");
    }

    @Test
    void atalhosDoSistemaAbreORelatorio() throws Exception {
        menu(abrirPrincipal(), EMenuItemPadrao.RELATORIO_ATALHO_SISTEMA);
        esperarTitulo("AJD-Atalhos-Sistema");
    }

    @Test
    void tabelaDeAtalhosIncluiRestauraOsPadroesERefazOsBotoes() throws Exception {
        // Logging in as operator 1000 first makes the shortcuts belong to user 1000, the code
        // every query and the cleanup here filter on.
        logarOperador1000();
        TelaPrincipalController principal = abrirPrincipal();
        menu(principal, EMenuItemPadrao.TABELA_ATALHOS);
        Stage tabela = esperarTitulo("Tabela de Atalhos");

        // The click is not waited on because it opens the Cadastro Atalho window, which is then
        // found by its title.
        clicar(noJanela(tabela, "btn_incluir"));
        Stage cadastro = esperarTitulo("Cadastro Atalho");
        ComboBox<KeyCode> cb_atalho = noJanela(cadastro, "cb_atalho");
        ComboBoxValor<String, ?> cb_funcao = noJanela(cadastro, "cb_funcao");
        noFx(() -> {
            cb_atalho.setValue(KeyCode.F9);
            cb_funcao.selectKey("Transações");
            return null;
        });
        // This click is waited on so the save has finished before the row is queried.
        clicarEsperando(noJanela(cadastro, "btn_salvar"));
        assertEquals("Transações", valor("SELECT s_atp_funcao FROM atalho_tela_principal WHERE i_atp_cod_usu = 1000 AND s_atp_atalho = 'F9'"));

        clicar(noJanela(tabela, "btn_atalhosPadrao"));
        responder(esperarJanela("Tem certeza que deseja sobrescrever as configurações?"), "Sim");
        responder(esperarJanela("Sucesso ao salvar registro."), "OK");
        assertEquals("Produtos", valor("SELECT s_atp_funcao FROM atalho_tela_principal WHERE i_atp_cod_usu = 1000 AND s_atp_atalho = 'F2'"));
        // F9 is gone and F2 holds the default, so restoring defaults replaces the user's shortcuts
        // rather than adding to them.
        assertNull(valor("SELECT 1 FROM atalho_tela_principal WHERE i_atp_cod_usu = 1000 AND s_atp_atalho = 'F9'"));

        // closing the table rebuilds the main screen's buttons from the saved shortcuts
        clicar(noJanela(tabela, "btn_sair"));
        // The buttons are read from the last child of the stack pane, a MovePane. Each button's
        // graphic holds a label with the function name, a newline and the key in parentheses, for
        // example "Produtos\n(F2)".
        StackPane stackpane = no(principal, "stackpane");
        aguardar(() -> !tabela.isShowing());
        Set<String> botoes = noFx(() -> ((MovePane) stackpane.getChildren().get(stackpane.getChildren().size() - 1)).getChildren().stream()
                .map(botao -> ((Labeled) ((ButtonBase) botao).getGraphic().lookup(".label")).getText()).collect(Collectors.toSet()));
        assertEquals(Set.of("Produtos\n(F2)", "Fornecedores\n(F3)", "Clientes\n(F6)"), botoes);
    }
}
