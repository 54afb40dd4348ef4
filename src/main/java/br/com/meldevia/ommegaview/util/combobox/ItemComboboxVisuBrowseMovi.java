/*
 * Lists the three choices for the cash-flow screen setting as combo box items, each pairing the
 * label the operator sees with the code string stored for it.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * parametros.vis_movi_front: 0 shows both cash-flow tabs, 1 only the entries tab, 2 refuses the
 * cash-flow screen.
 */
public enum ItemComboboxVisuBrowseMovi implements ItemCombobox<String, String> {

    Tudo("Tudo", "0"),
    Somente_Movimentacao("Somente Movimentação", "1"),
    Nenhum("Nenhum", "2");

    /**
     * The label is the key and the stored code ("0", "1" or "2") is the value, so a combo box
     * shows the key and saves the value.
     */
    private final String key;
    private final String value;

    private ItemComboboxVisuBrowseMovi(final String key, final String value) {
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
