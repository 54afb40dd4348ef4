/*
 * Situation-filter choices as combo entries, each pairing a label with an Integer filter code
 * returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Situation filter: 0 all, 1 active, 2 inactive.
 */
public enum ItemComboboxPesquisaAtivoInativoTodos implements ItemCombobox<String, Integer> {

    Todos("Todos", 0),
    Ativos("Ativos", 1),
    Inativos("Inativos", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxPesquisaAtivoInativoTodos(final String key, final Integer value) {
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
