/*
 * Card-mode combo entries with three choices whose codes are digit Strings, read through getKey
 * for the label and getValue for the code.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * afavorecidos.i_afa_modalidade_cartao: 0 debit, 1 credit, 2 instalment credit.
 */
public enum ItemComboboxModalidadeCartao implements ItemCombobox<String, String> {

    /**
     * The codes are Strings from "0" to "2", not Integers, so getValue().equals(1) is always
     * false; a numeric value must be turned into text before comparing.
     */
    DEBITO("Débito", "0"),
    CREDITO("Crédito", "1"),
    CREDITO_PARCELADO("Crédito Parcelado", "2");

    private final String key;
    private final String value;

    private ItemComboboxModalidadeCartao(final String key, final String value) {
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
