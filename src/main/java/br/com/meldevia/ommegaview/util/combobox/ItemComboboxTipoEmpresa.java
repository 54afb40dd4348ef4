/*
 * Tax-regime choices for the company as combo entries, each pairing a label with the Integer code
 * getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * tempresa.i_tem_tipo_empresa: 2 is Simples Nacional (needs the Simples rate, CSOSN path of the
 * sale).
 */
public enum ItemComboboxTipoEmpresa implements ItemCombobox<String, Integer> {

    /**
     * The codes run from 0 to 2, unlike the CRT enum where Simples Nacional is 1, so the two sets
     * of codes are not interchangeable.
     */
    LUCRO_REAL("Lucro Real", 0),
    LUCRO_PRESUMIDO("Lucro Presumido", 1),
    SIMPLES_NACIONAL("Simples Nacional", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxTipoEmpresa(final String key, final Integer value) {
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
