/*
 * JavaFX card that shows one Notificacao inside the Notificador's stack, with grow and fade
 * animations. Construction adds the card invisibly to the notifier's root so layout gives it a
 * natural height. The first height change stores that height, moves the card from the notifier's
 * buffer to the front of its notificacoes list and asks the notifier to relayout. The notifier
 * then calls animacaoAbrir or animacaoEsconder, and a click closes the card through the notifier's
 * remover.
 */
package br.com.meldevia.ommegaview.util.notificacao;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

final class NotificacaoPopup extends AnchorPane {

    /**
     * Also read by Notificador when it sums card heights; animacaoAbrir grows the card to this
     * stored value.
     */
    protected double height = -1; // -1 indica que a altura ainda não foi determinada
    
    private final Notificador NOTIFICADOR;
    private final Notificacao notificacao;
    
    private final Label lb_titulo = new Label();
    private final Label lb_mensagem = new Label();
    
    public NotificacaoPopup(Notificador notificador, Notificacao notificacao) {
        this.notificacao = notificacao;
        this.NOTIFICADOR = notificador;
        // Added to the root, not the VBox, so JavaFX measures its natural height while it is still
        // invisible.
        this.NOTIFICADOR.ap_root.getChildren().add(this); // Adicionado ao root para que a altura seja calculada

        getStyleClass().add("notificacao");
        
        // Without a zero minimum, the minimum size would stop the animations from shrinking
        // prefHeight down to 0.
        setMinHeight(0);
        setVisible(false);
        
        iniciarFundo();
        iniciarLabels();

        // A filter sees the release before the child labels do.
        addEventFilter(MouseEvent.MOUSE_RELEASED, eventoClick());

        heightProperty().addListener((ChangeListener)(observable, oldValue, newValue) -> { atualizarAltura((Number) newValue); });
        
        lb_titulo.setText(notificacao.getTitulo());
        lb_mensagem.setText(notificacao.getDescricao());
    }

    private EventHandler<MouseEvent> eventoClick() {
        return event -> {
            // Every button release closes the card; only the primary button also runs the action
            // and consumes the event.
            if (event.getButton() == MouseButton.PRIMARY) {
                notificacao.executar();
                event.consume();
            }
            
            animacaoFechar();
        };
    }
    
    private void atualizarAltura(Number newValue) {
        // Only the first height is kept; later changes caused by the prefHeight animation are
        // ignored, so the stored value stays the natural height.
        if (height == -1) {
            height = newValue.doubleValue();

            NOTIFICADOR.buffer.remove(this);
            // Inserted at index 0, so the newest measured card comes first.
            NOTIFICADOR.notificacoes.add(0, this);

            NOTIFICADOR.atualizar();
        }
    }
    
    private void iniciarFundo() {
        Pane pane = new Pane();
        pane.getStyleClass().add("fundo");
        
        AnchorPane.setTopAnchor(pane, 0D);
        AnchorPane.setRightAnchor(pane, 0D);
        AnchorPane.setBottomAnchor(pane, 0D);
        AnchorPane.setLeftAnchor(pane, 0D);
        
        getChildren().addAll(pane);
    }
    
    private void iniciarLabels() {
        iniciarLabel(lb_titulo);
        iniciarLabel(lb_mensagem);
        
        VBox vb_labels = new VBox(lb_titulo, lb_mensagem);
        vb_labels.setAlignment(Pos.CENTER);
        
        AnchorPane.setTopAnchor(vb_labels, 10D);
        AnchorPane.setRightAnchor(vb_labels, 50D);
        AnchorPane.setBottomAnchor(vb_labels, 10D);
        AnchorPane.setLeftAnchor(vb_labels, 50D);
        
        getChildren().addAll(vb_labels);
    }
    
    private void iniciarLabel(Label label) {
        // Labels start transparent so the open animation can fade them in.
        label.setOpacity(0);

        // With the 50 px left and right anchors, the card's preferred width comes out at 300 + 50
        // + 50 = 400.
        final short TAMANHO_LABEL = 300;
        label.setMaxWidth(TAMANHO_LABEL);
        label.setMinWidth(TAMANHO_LABEL);
    }
    
    protected final void animacaoAbrir() { animacaoAbrir(-1); }
    
    protected final void animacaoAbrir(int index) {
        // Makes repeated calls from Notificador.atualizar harmless for cards already on screen.
        if (NOTIFICADOR.vb_notificacoes.getChildren().contains(this)) {
            return;
        }
        
        // Starts at zero height so the card does not appear at full size before the animation.
        setPrefHeight(0);
        setVisible(true);

        // -1 appends at the end of the VBox; Notificador passes 0 to put older cards on top.
        if (index == -1) {
            NOTIFICADOR.vb_notificacoes.getChildren().add(this);
        } else {
            NOTIFICADOR.vb_notificacoes.getChildren().add(index, this);
        }

        // Height and both label opacities change together, linearly, over 250 ms.
        Timeline timeline = new Timeline(
            new KeyFrame(Duration.millis(0),
                new KeyValue(prefHeightProperty(), 0, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(250),
                new KeyValue(prefHeightProperty(), height, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(0),
                new KeyValue(lb_titulo.opacityProperty(), 0, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(250),
                new KeyValue(lb_titulo.opacityProperty(), 1, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(0),
                new KeyValue(lb_mensagem.opacityProperty(), 0, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(250),
                new KeyValue(lb_mensagem.opacityProperty(), 1, Interpolator.LINEAR)
            )
        );
                
        timeline.play();
    }
    
    protected final void animacaoEsconder() {
        animacaoEsconder((ActionEvent event) -> {
            // This removes only this popup from the VBox; the popup stays in notificacoes and can
            // be opened again.
            NOTIFICADOR.vb_notificacoes.getChildren().remove(this);
        });
    }
    
    protected final void animacaoFechar() {
        animacaoEsconder((ActionEvent event) -> {
            NOTIFICADOR.remover(this);
        });
    }
    
    private final void animacaoEsconder(EventHandler<ActionEvent> evento) {
        // A card not in the VBox is left as is, so hiding twice, or closing a hidden card, does
        // nothing.
        if (!NOTIFICADOR.vb_notificacoes.getChildren().contains(this)) {
            return;
        }
        
        // Starts from the current height, so a card caught mid-opening shrinks from where it is.
        Timeline timeline = new Timeline(
            new KeyFrame(Duration.millis(0),
                new KeyValue(prefHeightProperty(), getHeight(), Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(250),
                new KeyValue(prefHeightProperty(), 0, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(0),
                new KeyValue(lb_titulo.opacityProperty(), 1, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(250),
                new KeyValue(lb_titulo.opacityProperty(), 0, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(0),
                new KeyValue(lb_mensagem.opacityProperty(), 1, Interpolator.LINEAR)
            ),
            new KeyFrame(Duration.millis(250),
                new KeyValue(lb_mensagem.opacityProperty(), 0, Interpolator.LINEAR)
            )
        );
                
        // The handler runs only after the 250 ms shrink ends, so removal happens once the card has
        // reached zero height.
        timeline.setOnFinished(evento);
        timeline.play();
    }
}
