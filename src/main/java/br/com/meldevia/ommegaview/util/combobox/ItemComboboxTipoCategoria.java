/*
 * Category-type combo entries, each pairing a label with the one-letter String code getValue
 * returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * acategoria.ctipocategoria: "C" credit, "D" debit.
 */
public enum ItemComboboxTipoCategoria implements ItemCombobox<String, String> {

    /**
     * Credito is declared first, so the first entry is "C"; each code is the initial of its label.
     */
    Credito("Crédito", "C"),
    Debito("Débito", "D");

    private final String key;
    private final String value;

    private ItemComboboxTipoCategoria(final String key, final String value) {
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
