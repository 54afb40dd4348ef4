/*
 * Product-situation filter choices as combo entries; unlike the numeric filters, the "all" choice
 * is carried as a null value.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Product situation filter on aprodutos.csitproduto: null all, 0 active, 1 inactive.
 */
public enum ItemComboboxPesquisaSituacaoProduto implements ItemCombobox<String, Integer> {

    TODOS("Todos", null),
    ATIVO("Ativo", 0),
    INATIVO("Inativo", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxPesquisaSituacaoProduto(final String key, final Integer value) {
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
