/*
 * Generic no/yes combo entries, each pairing a label with an Integer code returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * 0 no, 1 yes.
 */
public enum ItemComboboxSimNao implements ItemCombobox<String, Integer> {

    /**
     * NAO is declared first, so the zero code is also ordinal 0 and the first entry.
     */
    NAO("Não", 0),
    SIM("Sim", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxSimNao(final String key, final Integer value) {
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
