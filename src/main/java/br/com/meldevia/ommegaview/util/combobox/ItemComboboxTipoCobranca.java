/*
 * Charging-mode choices as combo entries, each pairing a label with the Integer code getValue
 * returns for the product record.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Photography charge (aprodutos.i_pro_tipo_cobranca): 0 by the quantity price table, 1 unit price.
 */
public enum ItemComboboxTipoCobranca implements ItemCombobox<String, Integer> {

    /**
     * CONFORME_QTD is 0 and declared first, so the table-based mode is the zero code and ordinal()
     * equals getValue() for both constants.
     */
    CONFORME_QTD("Conforme Quantidade", 0),
    VALOR_UNITARIO("Valor Unitário", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxTipoCobranca(final String key, final Integer value) {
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
