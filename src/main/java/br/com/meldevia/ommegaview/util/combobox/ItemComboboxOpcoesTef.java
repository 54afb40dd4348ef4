package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * TEF client: 0 to 2 set a fixed exchange folder (C:\TEF_Dial, C:\TEF_DISC, C:\HiperTEF); Outros
 * leaves the folder editable.
 */
public enum ItemComboboxOpcoesTef implements ItemCombobox<String, Integer> {

    /**
     * Codes 0 to 2 each force one exchange folder; only Outros, code 3, leaves the folder field
     * for the user to type.
     */
    AmexRedecardVisa("Amex/Redecard/Visa", 0),
    Banrisul("Banrisul", 1),
    Hipercard("Hipercard", 2),
    Outros("Outros", 3);

    private final String key;
    private final Integer value;

    private ItemComboboxOpcoesTef(final String key, final Integer value) {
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
