/*
 * Payment-condition choices for a combo box, each pairing the label shown (key) with the integer
 * filter code (value).
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Sales filter by payment condition: 0 all, 1 cash sales (caviaprsaidas 'V'), 2 instalment sales
 * ('P').
 */
public enum ItemComboboxCondicaoPagto implements ItemCombobox<String, Integer> {

    /**
     * Code 0 sets no condition; the constants hold only the numbers 0 to 2, not the letters.
     */
    Todas("Todas", 0),
    A_Vista("À Vista", 1),
    A_Prazo("A Prazo", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxCondicaoPagto(final String key, final Integer value) {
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
