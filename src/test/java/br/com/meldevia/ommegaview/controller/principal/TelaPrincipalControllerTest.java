/*
 * Drives the program's start and its main window with key presses, clicks and synthetic mouse
 * events. It checks labels, menus, saved shortcuts, screen search, the theme file, reload,
 * operator switching, notifications and the exit prompt. Helpers and operator 1000 come from the
 * TesteTelaPrincipal base. This class's own teardown, which JUnit runs before the base one,
 * deletes every row with code 1000 and resets that operator's name. Actions that open a dialog are
 * fired without waiting, and each test then polls for the window title or message it expects.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.OmmegaView;
import br.com.meldevia.ommegaview.controller.configuracoes.VersaoSistemaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.Tema;
import br.com.meldevia.trollcomponent.MovePane;

import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * START, MAIN_SCREEN, SHORTCUT_BUTTONS, SCREEN_SEARCH, THEME, RESTART, RELOGIN, NOTIFICATIONS and
 * EXIT: the program's start and its main screen, driven by its keys and clicks.
 */
class TelaPrincipalControllerTest extends TesteTelaPrincipal {

    @AfterEach
    void apagarDados() throws Exception {
        // Every test uses code 1000 for its rows, so this cleanup runs after each one whether or
        // not it inserted them. The name update undoes the change made by the Alt+R test.
        sql("DELETE FROM atalho_tela_principal WHERE i_atp_cod_usu = 1000");
        sql("DELETE FROM asduplicatas WHERE cidedupli = 1000");
        sql("DELETE FROM aclientes WHERE ccodigo = 1000");
        sql("DELETE FROM tempresa WHERE ccodempresa = 1000");
        sql("UPDATE parametros SET cnomope = 'TESTE1000' WHERE cusuariocod = 1000");
    }

    /**
     * The login is reached as a window, not a controller, because the start and Alt+U open it
     * themselves. The click is not awaited, since the dialog closes and another screen follows.
     */
    private static void entrar(Stage login, String usuario, String senha) throws Exception {
        TextField tf_usuario = noJanela(login, "tf_usuario");
        TextField tf_senha = noJanela(login, "tf_senha");
        ButtonBase btn_autorizar = noJanela(login, "btn_autorizar");
        noFx(() -> {
            tf_usuario.setText(usuario);
            tf_senha.setText(senha);
            return null;
        });
        clicar(btn_autorizar);
    }

    private static String texto(Controller tela, String fxId) throws Exception {
        Label label = no(tela, fxId);
        return noFx(label::getText);
    }

    @Test
    void inicioPedeOLoginEAbreATelaPrincipal() throws Exception {
        // start receives null instead of a Stage. The test then waits for the Login window it
        // opens, and after the seed credentials, for the main window titled Devok Gestão.
        Platform.runLater(() -> new OmmegaView().start(null));
        entrar(esperarTitulo("Login"), "ADMIN", "admin");
        Stage principal = esperarTitulo("Devok Gestão");
        assertEquals("1 - ADMIN", noFx(() -> ((Label) principal.getScene().lookup("#lb_usuario")).getText()));
    }

    @Test
    void telaPrincipalMostraOperadorEmpresaEOMenuDaGestao() throws Exception {
        TelaPrincipalController principal = abrirPrincipal();
        assertEquals("1 - ADMIN", texto(principal, "lb_usuario"));
        assertEquals("1 - OMMEGA LOJA TESTE", texto(principal, "lb_empresa"));
        assertEquals("0 - Todas", texto(principal, "lb_view"));
        MenuBar menubar = no(principal, "menubar");
        // The order of the top-level menus is checked, not just their presence.
        assertEquals(List.of("Vendas", "Produtos", "Clientes", "Resultados", "Tabelas", "Parâmetros", "Utilitários", "Ajuda"),
                noFx(() -> menubar.getMenus().stream().map(Menu::getText).toList()));
    }

    @Test
    void empresaComCnpjInvalidoEAvisadaAoAbrir() throws Exception {
        // CNPJ 11222333000100 differs from the seed's 11222333000181 only in its last two digits
        // and is expected to be rejected. Company 1000 is made current before the screen opens, so
        // the warning fires while it opens.
        sql("INSERT INTO tempresa (ccodempresa, crazempresa, cfanempresa, ccnpjempresa, cinsempresa, cendempresa, s_tem_numero_endereco,"
                + " cbaiempresa, ccidempresa, s_tem_uf, ccepempresa) VALUES (1000, 'EMPRESA 1000 LTDA', 'EMPRESA 1000', '11222333000100',"
                + " 'ISENTO', 'RUA A', '1', 'CENTRO', 'FLORIANOPOLIS', 'SC', '88010000')");
        Globais.set(Glo.COD_EMPR, 1000);
        // The screen is shown from a later FX task, so the test can answer the warning and the
        // question. Answering Não keeps the company form closed, and the main window still
        // appears.
        Platform.runLater(() -> Controller.setTela(TelaPrincipalController.class, null, null).show());
        responder(esperarJanela("CNPJ da empresa inválido"), "OK");
        responder(esperarJanela("Deseja alterar os dados da empresa?"), "Não");
        esperarTitulo("Devok Gestão");
    }

    @Test
    void atalhosSaoArrastadosNoModoDeEdicaoESalvos() throws Exception {
        logarOperador1000();
        // Three shortcuts sit in row 0 at columns 0, 1 and 2. Only two of them name functions that
        // exist, as the count of 2 below checks.
        sql("INSERT INTO atalho_tela_principal (i_atp_cod_atl_tela, i_atp_aplicacao, i_atp_cod_usu, i_atp_pos_x, i_atp_pos_y, s_atp_atalho, s_atp_funcao)"
                + " VALUES (1000, 0, 1000, 0, 0, 'F2', 'Produtos'), (1001, 0, 1000, 1, 0, 'F3', 'Clientes'), (1002, 0, 1000, 2, 0, 'F4', 'Sem tela')");
        TelaPrincipalController principal = abrirPrincipal();
        StackPane stackpane = no(principal, "stackpane");
        // The shortcut grid is taken as the last child of the stack pane, the layer drawn on top.
        MovePane movePane = noFx(() -> (MovePane) stackpane.getChildren().get(stackpane.getChildren().size() - 1));
        assertEquals(2, noFx(() -> movePane.getChildren().size()));
        // a saved function that no longer exists is dropped on loading
        assertNull(valor("SELECT 1 FROM atalho_tela_principal WHERE i_atp_cod_atl_tela = 1002"));

        Node produtos = noFx(() -> movePane.getGrade()[0][0]);
        // Ctrl+B toggles edit mode. The title suffix confirms the mode changed before the drag is
        // sent.
        tecla(principal, KeyCode.B, true, false);
        aguardar(() -> principal.getTitulo().endsWith("Modo de edição de atalhos"));
        // dragged from cell (0,0) to cell (2,1): cells are 160 x 84, 10 from the corner
        noFx(() -> {
            // The mouse helper uses the same numbers for scene and screen positions, so the offset
            // is 320 by 84 whichever one the pane reads.
            Event.fireEvent(produtos, mouse(MouseEvent.MOUSE_PRESSED, 0, 0));
            Event.fireEvent(produtos, mouse(MouseEvent.MOUSE_DRAGGED, 320, 84));
            Event.fireEvent(produtos, mouse(MouseEvent.MOUSE_RELEASED, 320, 84));
            return null;
        });
        // A second Ctrl+B leaves edit mode. The saved positions are read only after the title is
        // back to Devok Gestão.
        tecla(principal, KeyCode.B, true, false);
        aguardar(() -> principal.getTitulo().equals("Devok Gestão"));
        assertEquals(List.of(2, 1), List.of(valor("SELECT i_atp_pos_x FROM atalho_tela_principal WHERE i_atp_cod_atl_tela = 1000"),
                valor("SELECT i_atp_pos_y FROM atalho_tela_principal WHERE i_atp_cod_atl_tela = 1000")));

        // The moved shortcut must still open its screen after the drag.
        clicar((ButtonBase) produtos);
        esperarTitulo("Lista de Produtos");
    }

    /**
     * Builds a primary-button event with one click, equal scene and screen coordinates, no
     * modifier keys, the primary button down and no pick result.
     */
    private static MouseEvent mouse(EventType<MouseEvent> tipo, double x, double y) {
        return new MouseEvent(tipo, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, false, false, false, null);
    }

    @Test
    void pesquisaListaAsTelasEEnterAbreAPrimeira() throws Exception {
        TelaPrincipalController principal = abrirPrincipal();
        TextField pesquisa = no(principal, "tf_pesquisa");
        // Ctrl+F moves focus to the search field. Focus is awaited before typing so the search
        // reacts to the field's events.
        tecla(principal, KeyCode.F, true, false);
        aguardar(pesquisa::isFocused);
        noFx(() -> {
            pesquisa.setText("tabela cor");
            // setText fires no key event, so a KEY_RELEASED is sent to make the field run its
            // search for "tabela cor".
            Event.fireEvent(pesquisa, new KeyEvent(KeyEvent.KEY_RELEASED, "r", "r", KeyCode.R, false, false, false, false));
            return null;
        });
        // Results appear in a showing ContextMenu window, found among all open windows.
        ContextMenu resultado = noFx(() -> (ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow());
        assertEquals(List.of("Tabela Cor"), noFx(() -> resultado.getItems().stream().map(MenuItem::getText).toList()));

        noFx(() -> {
            // Enter opens the first result, and the field is then expected to be empty.
            Event.fireEvent(pesquisa, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        esperarTitulo("Tabela de Cores dos Produtos");
        assertEquals("", noFx(pesquisa::getText));
    }

    @Test
    void ctrlTPassaParaOProximoTemaESalva() throws Exception {
        Tema tema = Tema.getInstance();
        int inicial = tema.getIndex();
        // The next index wraps around: with 4 themes and index 3, (3 + 1) % 4 gives 0.
        int proximo = (inicial + 1) % tema.getSize();
        try {
            TelaPrincipalController principal = abrirPrincipal();
            tecla(principal, KeyCode.T, true, false);
            // The theme is applied as the scene's first stylesheet, cor_<index>.css. Its index is
            // also written as TEMA in the settings file read below.
            aguardar(() -> principal.getStage().getScene().getStylesheets().get(0).endsWith("/cor_" + proximo + ".css"));
            Properties salvo = new Properties();
            try (Reader reader = Files.newBufferedReader(DirPath.TROLL_CNX.getArquivo().toPath())) {
                salvo.load(reader);
            }
            assertEquals(String.valueOf(proximo), salvo.getProperty("TEMA"));
        } finally {
            // Restores and saves the starting theme even on failure, so the settings file keeps
            // its original TEMA.
            tema.setTema(inicial);
            tema.salvarTema();
        }
    }

    @Test
    void altRRecarregaOsDadosDoOperador() throws Exception {
        logarOperador1000();
        TelaPrincipalController principal = abrirPrincipal();
        assertEquals("1000 - TESTE1000", texto(principal, "lb_usuario"));
        // The name is changed in the database behind the open screen. Alt+R must reload it,
        // turning the label into 1000 - TESTE1000B.
        sql("UPDATE parametros SET cnomope = 'TESTE1000B' WHERE cusuariocod = 1000");
        tecla(principal, KeyCode.R, false, true);
        responder(esperarJanela("Sucesso ao reiniciar o sistema."), "OK");
        assertEquals("1000 - TESTE1000B", texto(principal, "lb_usuario"));
    }

    @Test
    void altUTrocaDeOperadorQuandoAsOutrasTelasEstaoFechadas() throws Exception {
        TelaPrincipalController principal = abrirPrincipal();
        VersaoSistemaController outra = abrir(VersaoSistemaController.class);
        // With another screen open, Alt+U is refused with a message. The second press, after that
        // screen is closed, brings up the login.
        tecla(principal, KeyCode.U, false, true);
        responder(esperarJanela("As telas precisam estar fechadas."), "OK");
        noFx(() -> {
            outra.close();
            return null;
        });

        tecla(principal, KeyCode.U, false, true);
        entrar(esperarTitulo("Login"), "TESTE1000", "senha1000");
        responder(esperarJanela("Sucesso ao reiniciar o sistema."), "OK");
        // The label changes only after the restart message, so it is polled rather than read once.
        aguardar(() -> ((Label) principal.getStage().getScene().lookup("#lb_usuario")).getText().equals("1000 - TESTE1000"));
        assertEquals(1000, Globais.getInteger(Glo.OPERADOR));
    }

    @Test
    void notificacoesDoInicioAbremSuaTela() throws Exception {
        // Inserts a receivable of 150.5 due five days ago and a client born 28 years ago today, so
        // both notifications clicked below have data to show.
        sql("INSERT INTO asduplicatas (cidedupli, cclidupli, cempdupli, cvendupli, cvprdupli) VALUES (1000, 1, 1, current_date - 5, 150.5)");
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, cnascimento, empresa_cadastro)"
                + " VALUES (1000, 'CLIENTE ANIVERSARIO 1000', current_date - interval '28 years', 1)");
        TelaPrincipalController principal = abrirPrincipal();
        clicarNotificacao(principal, "Contas à receber vencidas");
        esperarTitulo("Recebimento Prestações");
        clicarNotificacao(principal, "Clientes aniversariantes de hoje");
        esperarTitulo("CLI-Lista-Aniversario");
    }

    private static void clicarNotificacao(TelaPrincipalController principal, String titulo) throws Exception {
        // A notification is a node with style class notificacao whose first child is a Label
        // holding its title. The click is a mouse release fired from a later FX task, so the
        // screen it opens is awaited by the caller.
        Node notificacao = noFx(() -> principal.getStage().getScene().getRoot().lookupAll(".notificacao").stream()
                .filter(n -> ((Label) ((VBox) n).getChildren().get(0)).getText().equals(titulo)).findFirst().orElseThrow());
        Platform.runLater(() -> Event.fireEvent(notificacao, mouse(MouseEvent.MOUSE_RELEASED, 0, 0)));
    }

    @Test
    void f12PerguntaPeloBackupECancelarMantemOSistemaAberto() throws Exception {
        TelaPrincipalController principal = abrirPrincipal();
        tecla(principal, KeyCode.F12, false, false);
        // F12 asks about a backup before exit. Cancelar must close only the question and leave the
        // main window showing.
        Stage pergunta = esperarJanela("Deseja realizar um backup antes de sair?");
        responder(pergunta, "Cancelar");
        aguardar(() -> !pergunta.isShowing());
        assertTrue(noFx(() -> principal.getStage().isShowing()));
    }
}
