package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Stock filter; only the sign counts: null no filter, 1 positive, 0 zero, -1 negative. Reports get
 * the position instead (0 all, 1 positive, 2 zero, 3 negative).
 */
public enum ItemComboboxPesquisaQtdeProduto implements ItemCombobox<String, Integer> {

    TODOS("Todos", null),
    POSITIVO("Positivo", 1),
    ZERADO("Zerado", 0),
    NEGATIVO("Negativo", -1);

    private final String key;
    private final Integer value;

    private ItemComboboxPesquisaQtdeProduto(final String key, final Integer value) {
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
