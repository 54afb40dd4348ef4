package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Reason prompt for reversals: 0 no prompt, 1 required (at least 15 characters), 2 prompt with any
 * text accepted.
 */
public enum ItemComboboxSimNaoOpcional implements ItemCombobox<String, Integer> {

    /**
     * Only SIM enforces the 15-character minimum; OPCIONAL still shows the prompt. These codes
     * differ from ItemComboboxMotivoEstorno.
     */
    NAO("Não", 0),
    SIM("Sim", 1),
    OPCIONAL("Opcional", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxSimNaoOpcional(final String key, final Integer value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Integer getValue() {
        return value;
    }

}
