/*
 * Two sex choices as combo entries, each pairing a label with the one-letter String code getValue
 * returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * aclientes.csexo for individuals (companies store "J" without this combo).
 */
public enum ItemComboboxSexo implements ItemCombobox<String, String> {

    /**
     * Only "M" and "F" exist, so a stored "J" matches no constant and a lookup by value finds
     * nothing.
     */
    MASCULINO("Masculino", "M"),
    FEMININO("Feminino", "F");

    private final String key;
    private final String value;

    private ItemComboboxSexo(final String key, final String value) {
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
