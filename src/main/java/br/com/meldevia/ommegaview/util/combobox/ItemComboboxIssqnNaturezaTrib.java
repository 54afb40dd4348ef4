/*
 * ISSQN nature-of-taxation choices for a combobox; each constant pairs a readable key with an
 * Integer value returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxIssqnNaturezaTrib implements ItemCombobox<String,Integer> {

    /**
     * Values run 1 to 5 in declaration order, one above ordinal(), so use getValue rather than
     * ordinal() when a code is needed.
     */
    SIMLES_NACIONAL("Simples Nacional", 1), 
    FIXO("Fixo", 2), 
    DEPOSITO_EM_JUROS("Depósito em Juízo", 3), 
    EXIG_SUSP_POR_DECISAO_JIDICIAL("Exig. susp. por decisão judicial", 4), 
    EXIG_SUSP_POR_PROCED_ADM("Exig. susp. por proced. adm", 5);

    private final String key;
    private final Integer value;

    private ItemComboboxIssqnNaturezaTrib(final String key, final Integer value) {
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
