/*
 * Maps each of the two CEP categories to the integer code a combo box shows and stores: key is the
 * label, value is the code.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * CEP category stored in tcep.i_tce_tipo_cep: 0 national, 1 foreign.
 */
public enum ItemComboboxCategoriaCep implements ItemCombobox<String, Integer> {

    /**
     * values() returns the constants in this declaration order.
     */
    Nacional("Nacional", 0),
    Estrangeiro("Estrangeiro", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxCategoriaCep(final String key, final Integer value) {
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
