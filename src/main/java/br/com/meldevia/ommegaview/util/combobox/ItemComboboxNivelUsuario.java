/*
 * Two user levels offered as combo entries, each holding a label and a String code; Administrador
 * carries "0", the same as the column default.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * parametros.i_par_nivel_usuario (default 0); no screen reads the level back.
 */
public enum ItemComboboxNivelUsuario implements ItemCombobox<String, String> {

    /**
     * The constant names differ from the labels in spelling, so code that matches on name() must
     * use Usuario while the label reads Usuário.
     */
    Administrador("Administrador", "0"),
    Usuario("Usuário", "1");

    private final String key;
    private final String value;

    private ItemComboboxNivelUsuario(final String key, final String value) {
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
