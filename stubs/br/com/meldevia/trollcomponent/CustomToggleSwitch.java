// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import br.com.meldevia.trollcomponent.util.AcaoExecutavel;

import org.controlsfx.control.ToggleSwitch;

/**
 * On/off switch (controlsfx ToggleSwitch). setAction runs when the user flips it (mouse over it
 * or it has focus), not when code calls setSelected.
 */
public class CustomToggleSwitch extends ToggleSwitch {

    private AcaoExecutavel acao;

    public CustomToggleSwitch() {
        selectedProperty().addListener((obs, antes, depois) -> {
            if (acao != null && (isHover() || isFocused())) {
                acao.executar();
            }
        });
    }

    public void setAction(AcaoExecutavel acao) {
        this.acao = acao;
    }
}
