/*
 * Base class for JavaFX screen controllers; its static setTela methods load a screen's FXML, build
 * an undecorated stage around it and return the controller. setTela derives the FXML path from the
 * controller's class name and wraps the content in a VBox with an optional title bar and a
 * notifier pane. It then sets the modality and runs the controller's setup hooks in a fixed order.
 * A static counter tracks how many of these stages are showing, and instance helpers handle the
 * title, closing and message dialogs owned by the screen's stage.
 */
package br.com.meldevia.ommegaview.core;

import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegacontroller.core.ControllerPai;
import br.com.meldevia.ommegacontroller.util.busca.Telas;
import br.com.meldevia.ommegacontroller.util.notificacao.Notificador;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.funcoes.Funcao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.menucontexto.MenuDeContextoPaf;
import br.com.meldevia.ommegaview.util.Tema;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.imagem.CarregarImagem;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import br.com.meldevia.trollcomponent.tableview.FormatacoesTableView;
import br.com.meldevia.trollcomponent.tableview.TableViewFormatavel;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public abstract class Controller extends ControllerPai implements TableViewFormatavel {

    /**
     * Suffix that setTitulo appends in the TROLL_PAF_NFCE application and that getTituloSimples
     * strips off again.
     */
    public static final String MENU_FISCAL_INACESSIVEL_NESTA_TELA = " - MENU FISCAL INACESSÍVEL NESTA TELA";
    public static String TELA_ABERTA = null;
    /**
     * Raised on each WINDOW_SHOWING and lowered on each WINDOW_HIDING of the stages built by
     * setTela, so it counts those currently showing.
     */
    private static int contadorTela = 0;
    protected BarraSuperior barra = null;
    /**
     * setTela reads this only after the FXML loader has constructed the controller. A subclass
     * that wants no title bar must set it to false in a field initializer or constructor, and
     * barra then stays null.
     */
    protected boolean criarBarraSuperior = true;
    @Deprecated
    private boolean canceled = false;

    /**
     * Resolves the class from the screen's path and opens it window-modal with no owner. A failed
     * lookup, or any exception from loading, is wrapped in DevokException; this includes the
     * RuntimeException thrown for an unreadable FXML.
     */
    public static <T extends Controller> T setTela(Telas tela) throws DevokException {
        try {
            Class<T> classe = (Class<T>) Class.forName(tela.getCaminho());
            return setTela(classe, null, false);
        } catch (Exception e) {
            throw new DevokException(e);
        }
    }

    /**
     * <p>
     * Carrega uma tela de acordo com o nome da class controller completo.</p>
     *
     * @param classeController Class.getName() retorna o nome que é usado nesse
     * método.
     * @return o controller da tela carregada.
     * @throws DevokException se a tela não puder ser carregada.
     */
    public static <T extends Controller> T setTela(String classeController) throws DevokException {
        try {
            Class<T> classe = (Class<T>) Class.forName(classeController);
            return setTela(classe, null, false);
        } catch (Exception e) {
            throw new DevokException(e);
        }
    }

    /**
     * Same as the three-argument form with block set to false, so the screen opens window-modal.
     */
    public static <T extends Controller> T setTela(Class<T> controller, Stage stageOwner) {
        return setTela(controller, stageOwner, false);
    }

    /**
     * <p>
     * Carrega uma tela de acordo com a classe controller.</p>
     *
     * @param <T>
     * @param controller a classe controller da tela.
     * @param stageOwner
     * @param block
     * @return o controller da tela carregada.
     */
    public static <T extends Controller> T setTela(Class<T> controller, Stage stageOwner, Boolean block) {
        Stage stage = new Stage();

        // Maps the controller class to its FXML resource: every '.controller.' becomes '.view.',
        // dots become slashes and every 'Controller' is removed. For example,
        // a.controller.b.FooController becomes /a/view/b/Foo.fxml.
        String caminhoFxml = "/"
                + controller.getName()
                        .replace(".controller.", ".view.")
                        .replace(".", "/")
                        .replace("Controller", "")
                + ".fxml";
        FXMLLoader loader = new FXMLLoader(Controller.class.getResource(caminhoFxml));
        Node root;
        try {
            root = loader.load();
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        // The VBox is the real scene root. The optional title bar goes first and never grows, and
        // the loaded content sits below it and takes all the extra height.
        VBox janela = new VBox();
        Scene scene = new Scene(janela);
        // Clearing the list first leaves the current theme as the scene's only stylesheet.
        scene.getStylesheets().clear();
        scene.getStylesheets().add(Tema.getInstance().getTema());
        stage.setScene(scene);
        stage.getIcons().add(CarregarImagem.getInstance().getImage(ImagemPadrao.LOGO));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initOwner(stageOwner);
        stage.addEventFilter(WindowEvent.WINDOW_SHOWING, event -> contadorTela++);
        stage.addEventFilter(WindowEvent.WINDOW_HIDING, event -> contadorTela--);
        // null gives a non-modal stage, true blocks every window of the application, and false
        // blocks only the owner chain while this stage is open.
        if (block == null) {
            stage.initModality(Modality.NONE);
        } else if (block) {
            stage.initModality(Modality.APPLICATION_MODAL);
        } else {
            /*
                Abre janela sobreponto outras.
                Ainda é possivel clicar na janela pai, porém a tela corrente te jogará para si entrar em foco.
                Para fazer outros processos no sistema é obrigatório fechar a tela corrente.
             */
            stage.initModality(Modality.WINDOW_MODAL);
        }
        // The stage must be assigned here, because the close handler, the title and the hooks
        // below all go through controllerTela.stage.
        T controllerTela = loader.getController();
        try {
            controllerTela.stage = stage;
        } catch (NullPointerException ex) {
            OmmegaLog.exception("FXML não tem Controller.", ex);
        }
        // Consuming the event stops JavaFX from hiding the window itself, so a close requested by
        // the window system goes through the controller's close(). Direct stage.close() calls do
        // not raise this event.
        controllerTela.stage.setOnCloseRequest(event -> {
            controllerTela.close();
            event.consume();
        });
        if (controllerTela.criarBarraSuperior) {
            controllerTela.barra = new BarraSuperior(controllerTela.stage);
            controllerTela.barra.setClose(event -> controllerTela.close());
            VBox.setVgrow(controllerTela.barra, Priority.NEVER);
            janela.getChildren().add(controllerTela.barra);
        }

        // Anchoring at zero on all sides makes the loaded content fill the pane, and this pane is
        // also the one handed to the Notificador.
        AnchorPane anchorPane = new AnchorPane(root);
        AnchorPane.setTopAnchor(root, 0d);
        AnchorPane.setRightAnchor(root, 0d);
        AnchorPane.setBottomAnchor(root, 0d);
        AnchorPane.setLeftAnchor(root, 0d);

        controllerTela.notificador = new Notificador(anchorPane);

        VBox.setVgrow(anchorPane, Priority.ALWAYS);
        janela.getChildren().add(anchorPane);

        controllerTela.addFunction(controllerTela::definirFuncionamentoDoEnter, KeyCode.ENTER);

        // The hooks run in this order, after the stage, title bar and notifier are ready. The
        // first exception skips the remaining hooks and is shown with the screen title in a dialog
        // owned by stageOwner, and the controller is still returned. setTitulo("") leaves the
        // title empty, because the suffix is added only to non-empty titles.
        try {
            controllerTela.setTitulo("");
            controllerTela.init();
            controllerTela.iniciarBotoes();
            controllerTela.iniciarTextFields();
            controllerTela.iniciarComponentes();
            controllerTela.iniciarTabelas();
            controllerTela.ajustesFinais();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(stageOwner).showAndWait(controllerTela.getTitulo(), ex);
        }

        // Table formats are applied to this screen only when some are registered, using the
        // OPERADOR value from Globais.
        if (!FormatacoesTableView.getListFormatacaoTableViews().isEmpty()) {
            FormatacoesTableView.setFormatacaoTableView(controllerTela, Globais.getString(Glo.OPERADOR));
        }

        return controllerTela;
    }

    public static int getContadorTela() {
        return contadorTela;
    }

    /**
     * Opens a child screen window-modal, with this screen's stage as its owner.
     */
    public <T extends Controller> T setTela(Class<T> controller) {
        return setTela(controller, this.getStage(), false);
    }

    @Deprecated
    public boolean isCanceled() {
        return canceled;
    }

    @Deprecated
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * When perguntar is true, the decision is handed to Cadastravel.handleCancelar. Otherwise the
     * stage is closed directly, which fires WINDOW_HIDING and lowers the counter but does not
     * reach the close-request handler.
     */
    public void close(boolean perguntar) {
        if (perguntar) {
            Cadastravel.handleCancelar(this);
        } else {
            stage.close();
        }
    }

    public String getTitulo() {
        return stage.titleProperty().get();
    }

    public void setTitulo(String p_titulo) {
        // For example, in TROLL_PAF_NFCE the title Clientes becomes Clientes - MENU FISCAL
        // INACESSÍVEL NESTA TELA. In other applications, or for null or empty titles, the text is
        // set unchanged.
        if (p_titulo != null && !p_titulo.isEmpty()
                && Aplicacao.getAplicacao() != null
                && Aplicacao.getAplicacao().equals(Aplicacao.TROLL_PAF_NFCE)) {
            p_titulo = p_titulo.concat(MENU_FISCAL_INACESSIVEL_NESTA_TELA);
        }

        setTituloSimples(p_titulo);
    }

    /**
     * Removes every occurrence of the suffix, giving back the title as it was passed to setTitulo.
     */
    public String getTituloSimples() {
        return getTitulo().replace(MENU_FISCAL_INACESSIVEL_NESTA_TELA, "");
    }

    public void setTituloSimples(String p_titulo) {
        stage.titleProperty().set(p_titulo);
    }

    /**
     * Registers the button through addButton with an action that shows the PAF context menu over
     * this stage, anchored at the button.
     */
    public final void addButtonMenuContextoPaf(Button btn_menuFiscal) {
        addButton(btn_menuFiscal, () -> MenuDeContextoPaf.getMenu().show(stage, btn_menuFiscal));
    }

    /**
     * Runs funcao at once and shows any exception in a dialog owned by this screen's stage instead
     * of letting it propagate.
     */
    protected final void addButtonTryCatch(Funcao funcao) {
        try {
            funcao.executar();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * aviso, sucesso and erro each open a message dialog owned by this stage and wait for it to
     * close. sucesso and erro set the icon first, and the String forms pass an empty TipoBotao
     * array.
     */
    protected final void aviso(String mensagem) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagem, new TipoBotao[0]);
    }

    protected final void sucesso(String mensagem) {
        MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO).showAndWait(mensagem, new TipoBotao[0]);
    }

    protected final void erro(String mensagem) {
        MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(mensagem, new TipoBotao[0]);
    }

    protected final void erro(Exception exception) {
        MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(exception);
    }
}
