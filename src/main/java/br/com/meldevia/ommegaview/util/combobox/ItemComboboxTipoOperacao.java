/*
 * Operation-type choices for a combobox, each pairing a readable key with a one-character value
 * code.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxTipoOperacao implements ItemCombobox<String, String> {

    VENDA("Venda", "S"), 
    DEVOLUCAO_CLIENTE("Devolução Cliente", "R"),
    DEVOLUCAO_FORNECEDOR("Devolução Fornecedor", "D"),
    IMPORTACAO("Importação", "M"),
    /**
     * TODAS uses "0", a digit, unlike the letter codes of the other four constants, so its value
     * never collides with theirs.
     */
    TODAS("Todas", "0");

    private final String key;
    private final String value;

    private ItemComboboxTipoOperacao(final String key, final String value) {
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
