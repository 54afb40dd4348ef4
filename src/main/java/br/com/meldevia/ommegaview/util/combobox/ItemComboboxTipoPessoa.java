/*
 * Person-type combo entries, each pairing a label with the one-letter String code getValue
 * returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * "F" individual, "J" company.
 */
public enum ItemComboboxTipoPessoa implements ItemCombobox<String, String> {

    /**
     * JURIDICA uses "J", the same letter the sex column holds for companies, while FISICA uses
     * "F", which in the sex enum means female.
     */
    FISICA("Física", "F"),
    JURIDICA("Jurídica", "J");

    private final String key;
    private final String value;

    private ItemComboboxTipoPessoa(final String key, final String value) {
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
