/*
 * Marital-status choices for a combobox, each constant pairing a readable key with a one-letter
 * value code returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxEstadoCivil implements ItemCombobox<String, String> {

    CASADO("Casado", "C"),
    SOLTEIRO("Solteiro", "S"),
    VIUVO("Viúvo", "V"),
    /**
     * Codes are not always initials: SEPARADO uses "P" and UNIAO_ESTAVEL uses "E"; all seven
     * letters differ.
     */
    SEPARADO("Separado", "P"),
    DIVORCIADO("Divorciado", "D"),
    UNIAO_ESTAVEL("União Estável", "E"),
    OUTROS("Outros", "O");

    private final String key;
    private final String value;

    private ItemComboboxEstadoCivil(final String key, final String value) {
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
