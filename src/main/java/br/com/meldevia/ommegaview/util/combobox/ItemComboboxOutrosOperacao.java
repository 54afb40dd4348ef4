/*
 * Operation choices for a combobox, each constant pairing a readable key with a one-letter value
 * code.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxOutrosOperacao implements ItemCombobox<String, String> {

    SEM_DEDUCAO("Sem Dedução", "A"), COM_DEDUCAO_MATERIAIS("Com Dedução/Materiais", "B"), 
    IMUNE_ISENTA_ISSQN("Imune/Isenta de ISSQN", "C"), DEVOLUCAO_SIMPLES_REMESSA("Devolução/Simples Remessa", "D"),
    /**
     * INTERMEDIACAO takes "J" after the run "A" to "D", so the letters are not contiguous and
     * cannot be derived from ordinal().
     */
    INTERMEDIACAO("Intermediação", "J");

    private final String key;
    private final String value;

    private ItemComboboxOutrosOperacao(String key, String value) {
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
