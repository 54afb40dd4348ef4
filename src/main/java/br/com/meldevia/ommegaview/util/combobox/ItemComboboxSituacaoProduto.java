/*
 * Product-situation combo entries, each pairing a label with an Integer code returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * aprodutos.csitproduto: 0 active, 1 inactive.
 */
public enum ItemComboboxSituacaoProduto implements ItemCombobox<String, Integer> {

    /**
     * Active is 0 here, the reverse of the customer situation enum where active is 1; ordinal()
     * equals the code for both constants.
     */
    ATIVO("Ativo", 0),
    INATIVO("Inativo", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxSituacaoProduto(final String key, final Integer value) {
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
