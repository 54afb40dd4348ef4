// Stand-in for the maker's ommegacontroller library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacontroller.util.notificacao;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Shows notifications as small boxes stacked at the bottom right of a screen, newest on top of the
 * stack. A click closes one; the primary button also runs its action.
 */
public final class Notificador {

    private static final double MARGEM = 10;
    private static final double LARGURA = 320;

    private final VBox caixa = new VBox(5);

    public Notificador(AnchorPane raiz) {
        caixa.setPickOnBounds(false);
        AnchorPane.setRightAnchor(caixa, MARGEM);
        AnchorPane.setBottomAnchor(caixa, 40d);
        raiz.getChildren().add(caixa);
    }

    /**
     * May be called from any thread.
     */
    public void add(Notificacao notificacao) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> add(notificacao));
            return;
        }
        Label titulo = new Label(notificacao.getTitulo());
        titulo.setStyle("-fx-font-weight: bold; -fx-text-fill: white;");
        Label descricao = new Label(notificacao.getDescricao());
        descricao.setWrapText(true);

        VBox item = new VBox(4, titulo, descricao);
        item.getStyleClass().add("notificacao");
        item.setPrefWidth(LARGURA);
        item.setMaxWidth(LARGURA);
        item.setStyle("-fx-padding: 10; -fx-background-color: rgba(40,40,40,0.9); -fx-background-radius: 6;");
        descricao.setStyle("-fx-text-fill: white;");
        item.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            caixa.getChildren().remove(item);
            if (event.getButton() == MouseButton.PRIMARY) {
                notificacao.executar();
            }
            event.consume();
        });

        caixa.getChildren().add(0, item);
        caixa.toFront();
        FadeTransition entrada = new FadeTransition(Duration.millis(250), item);
        entrada.setFromValue(0);
        entrada.setToValue(1);
        entrada.play();
    }
}
