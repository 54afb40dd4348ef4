/*
 * Combo entries choosing where sale entry starts, each pairing a label with a digit String code
 * returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Sale entry focus (parametros.cqtdcod): 0 starts on the product code, 1 on the quantity.
 */
public enum ItemComboboxQtdCodigo implements ItemCombobox<String, String> {

    /**
     * Codigo is declared first with "0", so the first entry, ordinal 0 and the zero code all
     * coincide.
     */
    Codigo("Código", "0"),
    Quantidade("Quantidade", "1");

    private final String key;
    private final String value;

    private ItemComboboxQtdCodigo(final String key, final String value) {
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
