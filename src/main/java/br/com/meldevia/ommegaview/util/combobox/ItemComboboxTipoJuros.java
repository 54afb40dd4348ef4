/*
 * Interest-calculation choices as combo entries, each pairing a label with the Integer code
 * getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Interest type handed to the sale (TipoJuro.buscar): 1 simple, 2 compound, 3 price table.
 */
public enum ItemComboboxTipoJuros implements ItemCombobox<String, Integer> {

    /**
     * The codes start at 1, so getValue() is ordinal() plus one for each constant and no entry
     * carries 0.
     */
    SIMPLES("Simples", 1),
    COMPOSTO("Composto", 2),
    PRICE("Tabela Price", 3);

    private final String key;
    private final Integer value;

    private ItemComboboxTipoJuros(final String key, final Integer value) {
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
