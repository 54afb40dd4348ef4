/*
 * Displays a waiting screen with an indeterminate spinner and a message, then closes it
 * automatically after a delay of 1000 ms unless setSleep changes it. showAndWait queues the
 * inherited showAndWait on the JavaFX application thread. It then starts a timer thread that waits
 * out the delay before queuing close() on that same thread. setMensagem and setSleep return this,
 * so they can be chained before showAndWait.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.ommegaview.core.Controller;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;

public class TelaEsperaController extends Controller {

    @FXML
    private GridPane gp_gridPane;

    @FXML
    private Label lb_mensagem;

    private ProgressIndicator indicator;

    /**
     * Delay in milliseconds before the screen closes itself; the timer thread reads it, so
     * setSleep should be called before showAndWait.
     */
    private long milissegundos = 1000;

    public TelaEsperaController() {
        this.criarBarraSuperior = false;
    }

    @Override
    public void init() {
        lb_mensagem.setText("     Aguarde");

        indicator = new ProgressIndicator();
        indicator.setProgress(-1.0);
        lb_mensagem.setGraphic(indicator);
    }

    public TelaEsperaController setMensagem(String mensagem) {
        lb_mensagem.setText(mensagem);
        return this;
    }

    public TelaEsperaController setSleep(long millis) {
        this.milissegundos = millis;
        return this;
    }

    @Override
    public void showAndWait() {
        // This Runnable's run() executes on the calling thread, and it only enqueues the inherited
        // showAndWait with runLater, so this method does not block on the dialog.
        new Thread(

                new Runnable() {
                    @Override
                    public void run() {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                TelaEsperaController.super.showAndWait();
                            }
                        });

                    }
                }).run();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // busy-waits until the configured time has passed, then closes the screen
                long tempo = System.currentTimeMillis() + milissegundos;
                while (tempo > System.currentTimeMillis()) {

                }
                // close() works on the UI, so it is handed back to the JavaFX thread instead of
                // running on the timer thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        close();

                    }
                });
            }

        }).start();

    }

}
