/*
 * Shows a message label with any combination of Sim, Não and OK buttons and records which of them
 * closed the screen. A caller gets the controller from get(), sets it up with setMensagem or
 * exception, and afterwards reads getRetorno. Each button handler stores its Retorno value before
 * calling close(), so retorno stays null until one of those handlers runs.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.ommegaview.core.Controller;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

public class MensagemTextoGrandeController extends Controller {

    public static MensagemTextoGrandeController get() {
        return setTela(MensagemTextoGrandeController.class, null, true);
    }

    @FXML
    private GridPane gp_gridPane;
    @FXML
    private Label jl_mensagem;
    @FXML
    private Button btn_sim;
    @FXML
    private Button btn_nao;
    @FXML
    private Button btn_ok;

    /**
     * Null until a button handler runs; after that it holds the button that closed the screen.
     */
    private Retorno retorno = null;
    /**
     * Created lazily by setLoading(true), so repeated calls reuse one indicator instead of
     * building a new one each time.
     */
    private ProgressIndicator indicator = null;

    public MensagemTextoGrandeController() {
        this.criarBarraSuperior = false;
    }

    @Override
    public void init() {

        addButton(btn_ok, () -> handleOk(), KeyCode.F2);
        addButton(btn_sim, () -> handleSim(), KeyCode.F2);
        // Nao is given both F12 and Escape as keys, in addition to its click handler.
        addButton(btn_nao, () -> handleNao(), KeyCode.F12, KeyCode.ESCAPE);

    }

    public Retorno getRetorno() {
        return retorno;
    }

    public MensagemTextoGrandeController exception(Exception ex) {
        // The text is the exception's simple class name, a tab, then the message. For example, an
        // IllegalStateException with message "boom" becomes "IllegalStateException\tboom", and a
        // null message shows as "null". Only OK stays visible, so the recorded result can only be
        // OK.
        jl_mensagem.setText(ex.getClass().getSimpleName() + "\t" + ex.getMessage());
        btn_sim.setVisible(false);
        btn_nao.setVisible(false);
        btn_ok.setVisible(true);
        return this;
    }

    public MensagemTextoGrandeController setMensagem(String texto, Retorno... botoes) {

        jl_mensagem.setText(texto);
        // All buttons are hidden first so that only those listed in botoes end up visible. With no
        // botoes, none are shown, and a repeated value just sets the same button visible twice.
        btn_sim.setVisible(false);
        btn_nao.setVisible(false);
        btn_ok.setVisible(false);

        for (Retorno botao : botoes) {
            switch (botao) {
                case SIM:
                    btn_sim.setVisible(true);
                    break;
                case NAO:
                    btn_nao.setVisible(true);
                    break;
                case OK:
                    btn_ok.setVisible(true);
                    break;
                default:
                    throw new RuntimeException("Erro: Botao Invalido");
            }
        }

        return this;
    }

    public MensagemTextoGrandeController setMensagem(String texto, boolean bloqueioEnter, Retorno... botoes) {

        return setMensagem(texto, botoes);
    }

    /**
     * Each handler records its choice and then calls close(), so getRetorno returns that choice
     * afterwards.
     */
    private void handleOk() {
        retorno = Retorno.OK;
        close();
    }

    private void handleSim() {
        retorno = Retorno.SIM;
        close();
    }

    private void handleNao() {
        retorno = Retorno.NAO;
        close();
    }

    public void setLoading(boolean loading) {
        if (loading) {
            if (indicator == null) {
                indicator = new ProgressIndicator();
                // A progress of -1.0 makes the indicator indeterminate: it spins without showing a
                // percentage.
                indicator.setProgress(-1.0);
                jl_mensagem.setGraphic(indicator);
            }

        } else {
            // Only the reference is cleared, so the next setLoading(true) builds and attaches a
            // new indicator.
            indicator = null;
        }
    }

    /**
     * Identifies which button closed the screen, and also tells setMensagem which buttons to show.
     */
    public static enum Retorno {
        SIM,
        NAO,
        OK;
    }
}
