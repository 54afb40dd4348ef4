/*
 * Two-result combo entries for a credit consultation, each pairing a label with an Integer code
 * returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * SPC consultation result (consultas_spc.s_csp_situacao): 0 positive, 1 negative.
 */
public enum ItemComboboxPositivoNegativo implements ItemCombobox<String, Integer> {

    /**
     * Both constants are declared in code order, so ordinal() equals getValue() for each and
     * Positivo is the zero code.
     */
    Positivo("Positivo", 0),
    Negativo("Negativo", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxPositivoNegativo(final String key, final Integer value) {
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
