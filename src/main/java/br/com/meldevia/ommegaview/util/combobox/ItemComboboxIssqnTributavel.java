/*
 * Yes/no combo entries whose codes are one-letter Strings rather than numbers, read through getKey
 * for the label and getValue for the letter.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * iss.s_iss_tributavel: "S" taxable, "N" not taxable.
 */
public enum ItemComboboxIssqnTributavel implements ItemCombobox<String, String> {

    /**
     * The codes are uppercase Strings, so a case-sensitive equals against a lowercase "s" matches
     * neither constant.
     */
    SIM("Sim", "S"),
    NAO("Não", "N");

    private final String key;
    private final String value;

    private ItemComboboxIssqnTributavel(final String key, final String value) {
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
