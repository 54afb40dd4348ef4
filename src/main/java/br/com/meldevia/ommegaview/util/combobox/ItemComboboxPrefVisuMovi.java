/*
 * Two display preferences as combo entries, each pairing a label with a digit String code stored
 * in the parameter column.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * parametros.i_par_cta_visualiza_front: 0 the cash-flow tab shows payment forms, 1 automatic entries.
 */
public enum ItemComboboxPrefVisuMovi implements ItemCombobox<String, String> {

    /**
     * The codes are Strings "0" and "1", so an Integer never equals either code; a value read as a
     * number must be converted to text first.
     */
    Formas_Pagamentos("Formas de Pagamento", "0"),
    Automatico("Automático", "1");

    private final String key;
    private final String value;

    private ItemComboboxPrefVisuMovi(final String key, final String value) {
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
