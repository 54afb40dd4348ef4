/*
 * Draws a title bar for a Stage: it shows the stage's title, offers minimize, optional maximize
 * and close buttons, and moves the window when the bar is dragged. Maximizing is emulated by
 * sizing the stage to the primary screen's visual bounds. A listener undoes every native maximize,
 * so the maximizado field holds the only maximize state. The close button does nothing until
 * setClose gives it an action, and the maximize button appears only after
 * setPermiteMaximizar(true).
 */
package br.com.meldevia.ommegaview.core;

import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Barra superior que dirige a janela.
 */
public class BarraSuperior extends StackPane {

    private final Stage stage;
    private final Label lb_titulo;
    private final MaterialButton btn_minimizar;
    private final MaterialButton btn_maximizar;
    private final MaterialButton btn_fechar;

    /**
     * Fixed bar height, and side length of each square button, in pixels.
     */
    private final int size = 38;

    /**
     * Set on mouse press: xOffset is the cursor's horizontal position as a percentage of the
     * window width, and yOffset is its pixel distance from the window's top edge.
     */
    private double xOffset;
    private double yOffset;

    /**
     * False by default, so the maximize button is hidden and setMax does nothing until
     * setPermiteMaximizar(true) is called.
     */
    private boolean permiteMaximizar;
    /**
     * Tracks the emulated maximize, because the stage's own maximized flag is always forced back
     * to false.
     */
    private boolean maximizado = false;
    
    /**
     * Holds the maximize button between minimize and close, so that emptying it removes the button
     * without rebuilding the HBox.
     */
    private final Pane paneAux;

    public BarraSuperior(Stage stage) {
        this.paneAux = new Pane();
        this.stage = stage;

        // Ajusta o tamanho em cima
        this.minHeight(size);
        this.maxHeight(size);

        this.lb_titulo = new Label();
        this.lb_titulo.setPrefWidth(0);
        this.lb_titulo.setMaxWidth(1000);
        // The binding makes the label follow the stage title, so setting the stage title updates
        // the bar.
        this.lb_titulo.textProperty().bind(stage.titleProperty());
        this.lb_titulo.setStyle("-fx-background-color: -cor-normal; -fx-text-fill: -cor-texto-1");
        this.lb_titulo.setPadding(new Insets(0, 0, 0, 10));

        this.btn_fechar = new MaterialButton();
        this.btn_maximizar = new MaterialButton();
        this.btn_minimizar = new MaterialButton();

        this.btn_minimizar.setText("_");
        this.btn_maximizar.setText("[..]");
        this.btn_fechar.setText("X");

        this.btn_minimizar.setStyle("-fx-min-height: " + size + "; -fx-max-height: " + size + "; -fx-min-width: " + size + "; -fx-max-width: " + size + ";");
        this.btn_maximizar.setStyle("-fx-min-height: " + size + "; -fx-max-height: " + size + "; -fx-min-width: " + size + "; -fx-max-width: " + size + ";");
        this.btn_fechar.setStyle("-fx-min-height: " + size + "; -fx-max-height: " + size + "; -fx-min-width: " + size + "; -fx-max-width: " + size + ";");

        this.btn_minimizar.setFlated(true);
        this.btn_maximizar.setFlated(true);
        this.btn_fechar.setFlated(true);

        this.btn_minimizar.setFocusTraversable(false);
        this.btn_maximizar.setFocusTraversable(false);
        this.btn_fechar.setFocusTraversable(false);

        this.btn_minimizar.setOnAction(evt -> handleMinimizar());
        this.btn_maximizar.setOnAction(evt -> handleMaximizar());

        // Ao restaurar a janela, altera o texto do botao fechar para forcar seu redesenho
        this.stage.iconifiedProperty().addListener((observable, oldValue, newValue) -> {
            // oldValue true means the window is coming back from minimized; appending and then
            // removing a dot leaves the text the same but changes it twice.
            if (oldValue) {
                btn_fechar.setText(btn_fechar.getText() + ".");
                btn_fechar.setText(btn_fechar.getText().replace(".", ""));
            }
        });
        // Impede a maximizacao nativa da janela
        this.stage.maximizedProperty().addListener((observable, oldValue, newValue) -> {
            // Any native maximize is undone at once; maximizing goes through setForceMax instead.
            this.stage.setMaximized(false);
        });

        final StackPane sp_titulo = new StackPane(lb_titulo);
        sp_titulo.setAlignment(Pos.CENTER_LEFT);
        paneAux.prefHeight(0);
        paneAux.prefWidth(0);
        HBox boxBotao = new HBox(btn_minimizar, paneAux, btn_fechar);
        // Called with the field's default of false, so the bar starts without the maximize button.
        setPermiteMaximizar(this.permiteMaximizar);

        boxBotao.setAlignment(Pos.CENTER_RIGHT);
        this.setStyle("-fx-background-color: -cor-normal;");

        this.getChildren().add(sp_titulo);
        this.getChildren().add(boxBotao);

        this.setOnMousePressed(evt -> {
            // Storing the grab point as a percentage keeps the cursor at the same relative spot
            // after the window shrinks: grabbing at x 600 of a 1200-wide window gives 50, and once
            // restored to 800 wide the window is placed 400 pixels left of the cursor.
            xOffset = 100 * evt.getSceneX() / this.stage.getWidth();
            yOffset = evt.getScreenY() - this.stage.getY();
        });
        this.setOnMouseDragged(evt -> {
            //Faz voltar ao tamanho normal
            if (this.maximizado) {
                setMax(false);
            }
            this.stage.setX(evt.getScreenX() - xOffset * this.stage.getWidth() / 100);
            this.stage.setY(evt.getScreenY() - yOffset);
        });
    }
    
    public void handleMinimizar() {
        stage.setIconified(true);
    }

    /**
     * Respects permiteMaximizar, whereas setForceMax resizes the window even when maximizing is
     * not allowed.
     */
    public void setMax(boolean maximized) {
        if (!permiteMaximizar) {
            return;
        }
        setForceMax(maximized);
    }

    public void setForceMax(boolean maximized) {
        this.maximizado = maximized;
        if (this.maximizado) {
            // Fills the primary screen's visual bounds, the area not taken by taskbars or docks.
            Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            this.stage.setX(bounds.getMinX());
            this.stage.setY(bounds.getMinY());
            this.stage.setHeight(bounds.getHeight());
            this.stage.setWidth(bounds.getWidth());
        } else {
            // Restoring returns the window to the scene's preferred size, centred on screen, not
            // to its earlier position or size.
            this.stage.sizeToScene();
            this.stage.centerOnScreen();
        }
    }

    /**
     * Until this is called, the X button has no action.
     */
    public void setClose(EventHandler<ActionEvent> handleFechar) {
        this.btn_fechar.setOnAction(handleFechar);
    }

    public boolean permiteMaximizar() {
        return permiteMaximizar;
    }

    /**
     * Declared final because the constructor calls it.
     */
    public final void setPermiteMaximizar(boolean permite_maximizar) {
        this.permiteMaximizar = permite_maximizar;
        if (this.permiteMaximizar) {
            paneAux.getChildren().add(btn_maximizar);
        } else {
            paneAux.getChildren().clear();
        }
    }

    private void handleMaximizar() {
        setMax(!this.maximizado);
    }
}
