/*
 * Two-choice combo entries for the approximate-tax source, each constant carrying a display label
 * and the Integer code getValue hands back.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Source of the approximate tax (tempresa.i_tem_imposto_emp_pro): 0 the company percentage, 1 each
 * product's own rate.
 */
public enum ItemComboboxImpostoEmpPro implements ItemCombobox<String, Integer> {

    /**
     * Declaration order matches the codes, so ordinal() and getValue() agree here; adding a
     * constant between these two would separate them.
     */
    EMPRESA("Empresa", 0),
    PRODUTO("Produto", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxImpostoEmpPro(final String key, final Integer value) {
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
