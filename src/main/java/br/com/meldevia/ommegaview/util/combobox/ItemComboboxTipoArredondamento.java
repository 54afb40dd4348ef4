/*
 * Two rounding choices as combo entries, each pairing a label with the one-letter String code
 * getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * IAT of a product (aprodutos.s_apr_iat): "A" rounding, "T" truncation.
 */
public enum ItemComboboxTipoArredondamento implements ItemCombobox<String, String> {

    /**
     * The codes are the first letters of the labels, "A" and "T"; a case-sensitive equals means a
     * lowercase letter fits neither constant.
     */
    ARREDONDAMENTO("Arredondamento", "A"),
    TRUNCAMENTO("Truncamento", "T");

    private final String key;
    private final String value;

    private ItemComboboxTipoArredondamento(final String key, final String value) {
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
