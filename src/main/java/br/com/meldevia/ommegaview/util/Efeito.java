/*
 * Visual feedback helpers for JavaFX controls. validaCampo marks a control invalid with a styled
 * tooltip, a style class chosen by control type and a shake, or clears that mark when the message
 * is null. The limpa methods attach listeners that clear the mark once a field holds acceptable
 * content.
 */
package br.com.meldevia.ommegaview.util;

import br.com.meldevia.trollcomponent.ComboBoxValor;

import javafx.animation.RotateTransition;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Classe decorativa para interfaces gráficas.
 */
public class Efeito {
    
    private static final String ESTILO_TOOLTIP = "-fx-background-color: linear-gradient(#FF6B6B , #FFA6A6); -fx-background-radius: 25px; -fx-font-weight: bold; -fx-text-fill: -cor-preto; -fx-font-size: 10px;";
    private static final double SHOW_DELAY = 50; //Milisegundos para tooltip aparecer
    /**
     * Style classes added and removed by validaCampo. Text fields carrying text-input-sem-borda
     * use their own invalid class, ComboBoxValor uses the combo class, and every other control
     * uses the generic one.
     */
    private static final String STYLE_TEXT_INPUT_INVALIDO = "text-input-sem-borda-invalido";
    private static final String STYLE_COMBO_BOX_INVALIDO  = "combo-box-invalido";
    private static final String STYLE_CAMPO_INVALIDO      = "campo-invalido";
    
    /**
     * Faz efeito de vibrar em uma tela.
     *
     * @param node elemento que efeito será aplicado
     */
    public static void vibrarTela(Node node) {    
        // Swings between -2 and 2 degrees in 30 ms steps, four auto-reversing cycles, so about 120
        // ms in all. The rotation is then reset to 0 so the node is not left tilted.
        RotateTransition rotateTransition = new RotateTransition(Duration.millis(30), node);
        rotateTransition.setFromAngle(-2);
        rotateTransition.setToAngle(2);
        rotateTransition.setCycleCount(4);
        rotateTransition.setAutoReverse(true);
        rotateTransition.setOnFinished(e -> node.setRotate(0));
        rotateTransition.play();
    }

    /**
     * Válida valor de campo e fornece mensagem em caso de valor inválido.
     * <p>
     * Para cancelar a validação de um campo, é necessário deixar o parâmetro
     * {@code mensagem} igual a {@code null}.
     *
     * @param campo campo a ser validado
     * @param mensagem mensagem a ser exibida em um tooltip
     */
    public static void validaCampo(Control campo, String mensagem) {
        // A null control is rejected before any style or tooltip change.
        if (campo == null) {
            throw new IllegalArgumentException();
        }

        Tooltip toolTip = new Tooltip(mensagem);

        if (mensagem == null) {
            // Clearing path: removes the tooltip and the invalid class that matches the control
            // type. The contains checks make repeated clears have no further effect.
            Tooltip.uninstall(campo, toolTip);

            if (campo instanceof TextField) {
                if (campo.getStyleClass().contains("text-input-sem-borda")) {
                    if (campo.getStyleClass().contains(STYLE_TEXT_INPUT_INVALIDO)) {
                        campo.getStyleClass().remove(STYLE_TEXT_INPUT_INVALIDO);
                    }
                } else {
                    if (campo.getStyleClass().contains(STYLE_CAMPO_INVALIDO)) {
                        campo.getStyleClass().remove(STYLE_CAMPO_INVALIDO);
                    }
                }

            } else if (campo instanceof ComboBoxValor) {
                if (campo.getStyleClass().contains(STYLE_COMBO_BOX_INVALIDO)) {
                    campo.getStyleClass().remove(STYLE_COMBO_BOX_INVALIDO);
                }
            } else {
                if (campo.getStyleClass().contains(STYLE_CAMPO_INVALIDO)) {
                    campo.getStyleClass().remove(STYLE_CAMPO_INVALIDO);
                }
            }
        } else {
            // Marking path: the contains checks stop duplicate style classes when a control is
            // marked invalid more than once. Text fields also get their text selected so the user
            // can type over it.
            toolTip.setStyle(ESTILO_TOOLTIP);
            Tooltip.install(campo, toolTip);   
            
            if (campo instanceof TextField) {
                ((TextField) campo).selectAll();
                
                if (campo.getStyleClass().contains("text-input-sem-borda")) {
                    if (!campo.getStyleClass().contains(STYLE_TEXT_INPUT_INVALIDO)) {
                        campo.getStyleClass().add(STYLE_TEXT_INPUT_INVALIDO);
                    }
                } else {
                    if (!campo.getStyleClass().contains(STYLE_CAMPO_INVALIDO)) {
                        campo.getStyleClass().add(STYLE_CAMPO_INVALIDO);
                    }
                }
            } else if (campo instanceof ComboBoxValor) {
                if (!campo.getStyleClass().contains(STYLE_COMBO_BOX_INVALIDO)) {
                    campo.getStyleClass().add(STYLE_COMBO_BOX_INVALIDO);
                }
            } else {
                if (!campo.getStyleClass().contains(STYLE_CAMPO_INVALIDO)) {
                    campo.getStyleClass().add(STYLE_CAMPO_INVALIDO);
                }
            }
            
            vibrarTela(campo);

            // The delay is set on the same tooltip object that was installed, so it applies when
            // the pointer rests on the control.
            toolTip.setShowDelay(Duration.millis(SHOW_DELAY));
        }
    }

    @Deprecated
    public static void validaCampo(Control campo, String mensagem, boolean isValido) {
        // Maps a boolean onto the null-message convention: true clears the mark, and false marks
        // the control with mensagem.
        if (isValido) {
            validaCampo(campo, null);
        } else {
            validaCampo(campo, mensagem);
        }
    }
    
    public static void limpaCampoNumerico(TextField campo) {
        // On focus loss the mark is cleared only when the text parses to a number above 0. For
        // example, "2.5" clears it and "0" keeps it.
        campo.focusedProperty().addListener((observable, old, isFocusing) -> {
            if (!isFocusing) {
                if (Double.parseDouble(campo.getText()) > 0) {
                    Efeito.validaCampo(campo, null);
                }
            }
        });
    }
    
    public static void limpaCampoTexto(TextField campo) {
        // Clears on focus loss once the text is non-empty; a field left empty keeps its mark.
        campo.focusedProperty().addListener((observable, old, isFocusing) -> {
            if (!isFocusing) {
                if (!campo.getText().isEmpty()) {
                    Efeito.validaCampo(campo, null);
                }
            }
        });
    }
    
    public static void limpaAreaTexto(TextArea area) {
        // Same rule as for text fields, applied to a text area.
        area.focusedProperty().addListener((observable, old, isFocusing) -> {
            if (!isFocusing) {
                if (!area.getText().isEmpty()) {
                    Efeito.validaCampo(area, null);
                }
            }
        });
    }
    
    public static void limpaCampoData(DatePicker campo) {
        // Date pickers clear on their action, when a date is chosen, rather than on focus loss. A
        // null value keeps the mark.
        campo.setOnAction(event -> {
            if (campo.getValue() != null) {
                Efeito.validaCampo(campo, null);
            }
        });
    }

    /**
     * Private constructor, since only static members are used.
     */
    private Efeito() {}
}
