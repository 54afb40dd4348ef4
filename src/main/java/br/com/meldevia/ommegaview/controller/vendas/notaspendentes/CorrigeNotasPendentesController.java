/*
 * Shows a modal window with a spinning progress indicator while a background task checks for
 * pending notes and, if any exist, asks the corrector to fix them, then shows the result and
 * closes. init picks the corrector from the Glo.i_tem_software_nfe setting: 2 selects
 * CorretorOmmega and any other value selects CorretorBenefix. showAndWait starts the work on a
 * CompletableFuture and then opens the window. Because the work runs off the JavaFX thread, the
 * label text, the result dialog and the closing of the window are all posted with
 * Platform.runLater.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaspendentes;

import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.nfce.CorretorBenefix;
import br.com.meldevia.ommegaview.util.nfce.CorretorDeNotas;
import br.com.meldevia.ommegaview.util.nfce.CorretorOmmega;
import br.com.meldevia.trollcomponent.LabelValor;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;

public class CorrigeNotasPendentesController extends Controller {

    @FXML
    private Pane pn_icone;
    @FXML
    private LabelValor<String> lb_mensagem;

    private CorretorDeNotas corretor;

    public CorrigeNotasPendentesController() {
        this.criarBarraSuperior = false;
    }

    @Override
    public void init() {
        try {
            // If this throws DevokException, corretor stays null and the error is shown instead.
            this.corretor = Globais.getInteger(Glo.i_tem_software_nfe) == 2 ? new CorretorOmmega() : new CorretorBenefix();
        } catch (DevokException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    @Override
    public void showAndWait() {
        iniciarIcone();

        // supplyAsync runs on the common pool, so checked exceptions are wrapped in a
        // RuntimeException to let them reach the exceptionally handler.
        CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
            try {
                // A true result means the count was zero or less, so a fixed message is shown;
                // otherwise the string the corrector returns becomes the message.
                return buscarNotasPendentes() ? "Não há notas para corrigir." : corrigirNotasPendentes();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });

        // Both handlers hang off the same future: thenApply runs only on success and exceptionally
        // only on failure, so exactly one dialog appears and then the window closes.
        future.thenApply(t -> {
            Platform.runLater(() -> {
                MensagemConfirmacaoController
                        .criar(getStage())
                        .setIcone(TipoIcone.SUCESSO)
                        .showAndWait(t, new TipoBotao[0]);
                super.close();
            });
            return null;
        });

        future.exceptionally((ex) -> {
            Platform.runLater(() -> {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                super.close();
            });
            return null;
        });

        // Returns once the window is closed, which each of the two callbacks above does after its
        // dialog.
        super.showAndWait();

        super.close();
    }

    private void iniciarIcone() {
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        // The spinner is added on the calling thread before the background task starts.
        pn_icone.getChildren().add(indicator);
    }

    private boolean buscarNotasPendentes() throws Exception {
        Platform.runLater(() -> lb_mensagem.setValor("Aguarde...\n\nBuscando notas pendentes..."));
        // Reaches the database through the corrector, off the JavaFX thread.
        return this.corretor.getTotalNotasPendentes() <= 0;
    }

    private String corrigirNotasPendentes() throws Exception {
        Platform.runLater(() -> lb_mensagem.setValor("Aguarde...\n\nCorrigindo notas em contingência..."));
        return this.corretor.corrigirNotasPendentes();
    }

}
