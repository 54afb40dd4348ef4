package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * When an issuer form prints (tseriesnf.i_tse_cond_impressao*): 0 always, 1 only cash sales, 2 only
 * instalment sales, matching the sale's condition type.
 */
public enum ItemComboboxImpressao implements ItemCombobox<String, Integer> {

    /**
     * Codes 1 and 2 must line up with the sale's condition type codes, since printing depends on
     * them agreeing; 0 skips that check.
     */
    SEMPRE("Sempre", 0),
    A_VISTA("À Vista", 1),
    A_PRAZO("A Prazo", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxImpressao(final String key, final Integer value) {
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
