package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Sale with negative stock (tempresa.cmsgestnegempresa, Glo.BLQ_ESTNEG): 0 no check, 1 warns, 2
 * blocks unless the operator may release it.
 */
public enum ItemComboboxMsgEstNegEmpresa implements ItemCombobox<String, Integer> {

    /**
     * Values climb with strictness from 0 to 2; only BLOQUEIA stops the sale, and only when the
     * operator lacks release permission.
     */
    NAO_AVISA("Não Avisa", 0),
    AVISA("Avisa", 1),
    BLOQUEIA("Bloqueia", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxMsgEstNegEmpresa(final String key, final Integer value) {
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
