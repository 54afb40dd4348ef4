package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Purchases filter: 0 all notes, 1 notes with open instalments, 2 notes paid in cash or with no open
 * instalment.
 */
public enum ItemComboboxFiltroDuplicatasPagamento implements ItemCombobox<String, Integer> {

    /**
     * The values are filter codes. Pagas takes in both cash notes and notes with no open
     * instalment left.
     */
    Todas("Todas", 0),
    Em_Aberto("Em Aberto", 1),
    Pagas("Pagas", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxFiltroDuplicatasPagamento(final String key, final Integer value) {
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
