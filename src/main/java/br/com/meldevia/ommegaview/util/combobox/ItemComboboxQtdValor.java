/*
 * Combo entries choosing what a scale barcode encodes, each pairing a label with the digit String
 * code getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Scale barcode content (parametros.i_par_qtd_val_cod_barra): 0 a weight in thousandths, 1 a price in
 * hundredths.
 */
public enum ItemComboboxQtdValor implements ItemCombobox<String, String> {

    /**
     * The constant Qtde has the longer label "Quantidade", so a lookup by constant name uses Qtde
     * and a lookup by label uses the full word.
     */
    Qtde("Quantidade", "0"),
    Valor("Valor", "1");

    private final String key;
    private final String value;

    private ItemComboboxQtdValor(final String key, final String value) {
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
