/*
 * Freight-type choices for a consumer note, pairing each readable key with a one-digit code kept
 * as a String.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxNotaConsumidorTipoFrete implements ItemCombobox<String, String> {

    REMETENTE("Remetente", "0"), 
    DESTINATARIO("Destinatário", "1"), 
    TERCEIROS("Terceiros", "2"), 
    PROPRIO_REMETENTE("Próprio Remetente", "3"), 
    PROPRIO_DESTINATARIO("Próprio Destinatário", "4"), 
    /**
     * SEM_FRETE jumps to "9"; codes "5" to "8" belong to no constant, so a value lookup for them
     * finds nothing.
     */
    SEM_FRETE("Sem Frete", "9");

    private final String key;
    private final String value;

    private ItemComboboxNotaConsumidorTipoFrete(String key, String value) {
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
