/*
 * Three SPED profile choices as combo entries, each holding a display label and the one-letter
 * String code getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * SPED Fiscal file profile (tempresa.s_tem_perfil).
 */
public enum ItemComboboxPerfilSped implements ItemCombobox<String, String> {

    /**
     * Each constant's name equals its code, so name() and getValue() return the same text; only
     * getKey adds the "Perfil " prefix.
     */
    A("Perfil A", "A"),
    B("Perfil B", "B"),
    C("Perfil C", "C");

    private final String key;
    private final String value;

    private ItemComboboxPerfilSped(final String key, final String value) {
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
