/*
 * Three-way allow, refuse or warn choices as combo entries, each pairing a label with a digit
 * String code returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Duplicate CPF/CNPJ on the customer record: 0 allowed, 1 refused, 2 warns and asks.
 */
public enum ItemComboboxPermiteProibeAvisa implements ItemCombobox<String, String> {

    /**
     * The codes are Strings, so a numeric column value must be converted to text before it can
     * match one of these constants.
     */
    Permite("Permite", "0"),
    Proibe("Proíbe", "1"),
    Avisa("Avisa", "2");

    private final String key;
    private final String value;

    private ItemComboboxPermiteProibeAvisa(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

}
