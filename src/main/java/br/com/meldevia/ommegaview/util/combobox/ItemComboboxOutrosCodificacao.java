/*
 * Combo entries picking how a product's service is coded, each pairing a label with the Integer
 * code getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Service coding of a product (aprodutos.i_apr_tipo_codificacao): 0 Lei 116 item, 1 CNAE.
 */
public enum ItemComboboxOutrosCodificacao implements ItemCombobox<String, Integer> {

    /**
     * Declared order equals code order, so ordinal() and getValue() agree for both constants and
     * the first entry is the zero code.
     */
    LEI116("Lei 116", 0),
    CNAE("CNAE", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxOutrosCodificacao(final String key, final Integer value) {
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
