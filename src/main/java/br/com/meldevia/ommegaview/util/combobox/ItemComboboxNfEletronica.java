/*
 * Combo entries choosing a series' electronic document model, each pairing a label with an Integer
 * code, with NAO at zero for no model.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Electronic model of an issuer series (tseriesnf.i_tse_nf_eletronica): 0 none, 1 NF-e, 2 NFC-e.
 */
public enum ItemComboboxNfEletronica implements ItemCombobox<String, Integer> {

    /**
     * The codes run 0, 1, 2 in declaration order, so each constant's ordinal equals its value.
     */
    NAO("Não", 0),
    NFE("NF-e", 1),
    NFCE("NFC-e", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxNfEletronica(final String key, final Integer value) {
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
