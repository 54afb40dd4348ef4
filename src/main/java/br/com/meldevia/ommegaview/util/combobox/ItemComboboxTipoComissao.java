/*
 * Commission-mode choices as combo entries, each pairing a label with the Integer code getValue
 * returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Photography commission (aprodutos.i_pro_tipo_comissao): 0 values per quantity, 1 percentage.
 */
public enum ItemComboboxTipoComissao implements ItemCombobox<String, Integer> {

    /**
     * VALOR is 0 and PERCENTUAL is 1 in declaration order, so ordinal() and getValue() match;
     * reordering the constants would separate them.
     */
    VALOR("Valor", 0),
    PERCENTUAL("Percentual", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxTipoComissao(final String key, final Integer value) {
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
