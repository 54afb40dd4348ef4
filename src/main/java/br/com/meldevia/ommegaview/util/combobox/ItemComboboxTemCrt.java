/*
 * Company tax-regime choices as combo entries, each pairing a label with the Integer CRT code
 * getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Tax regime code (CRT) of the company, tempresa.i_tem_crt; 1 and 2 are Simples Nacional.
 */
public enum ItemComboboxTemCrt implements ItemCombobox<String, Integer> {

    /**
     * The codes start at 1, so ordinal() is always one less than getValue(); MEI is 4 and is
     * declared last, even though its label also names Simples Nacional.
     */
    SIMPLES_NACIONAL("Simples Nacional", 1),
    SIMPLES_NACIONAL_EXCESSO("Simples Nacional - Excesso de Sublimite", 2),
    REGIME_NORMAL("Regime Normal", 3),
    MEI("Simples Nacional - MEI", 4);

    private final String key;
    private final Integer value;

    private ItemComboboxTemCrt(final String key, final Integer value) {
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
