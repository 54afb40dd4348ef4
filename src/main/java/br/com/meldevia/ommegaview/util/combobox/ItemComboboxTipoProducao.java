/*
 * Production-origin choices as combo entries, each pairing a label with the one-letter String code
 * getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * IPPT of a product (aprodutos.s_apr_ippt): "P" own production, "T" third party.
 */
public enum ItemComboboxTipoProducao implements ItemCombobox<String, String> {

    /**
     * The codes are the initials of the labels, "P" and "T", and are compared as case-sensitive
     * Strings.
     */
    PROPRIA("Própria", "P"),
    TERCEIROS("Terceiros", "T");

    private final String key;
    private final String value;

    private ItemComboboxTipoProducao(final String key, final String value) {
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
