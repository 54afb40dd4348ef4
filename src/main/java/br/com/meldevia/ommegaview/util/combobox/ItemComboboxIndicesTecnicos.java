package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Operation of a technical index row (indices_tecnicos.i_int_tipo): 0 deducts the item from stock, 1
 * adds it.
 */
public enum ItemComboboxIndicesTecnicos implements ItemCombobox<String, Integer> {

    /**
     * The Integer value is what sets the direction of the stock movement, so keep 0 and 1 fixed if
     * constants are renamed or reordered.
     */
    SAIDA("Saída", 0),
    ENTRADA("Entrada", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxIndicesTecnicos(final String key, final Integer value) {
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
