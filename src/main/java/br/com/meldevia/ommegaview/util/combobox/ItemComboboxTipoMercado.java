/*
 * Market choices as combo entries, each pairing a label with a digit String code returned by
 * getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * aclientes.i_acl_tipo_mercado: 0 domestic, 1 foreign.
 */
public enum ItemComboboxTipoMercado implements ItemCombobox<String, String> {

    /**
     * The codes are the Strings "0" and "1", so a numeric column value has to be turned into text
     * before it can match.
     */
    INTERNO("Interno", "0"),
    EXTERNO("Externo", "1");

    private final String key;
    private final String value;

    private ItemComboboxTipoMercado(final String key, final String value) {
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
