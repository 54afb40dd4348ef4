package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Companies a user sees at login. Not stored from the value: Empresa_Cadastro saves the user's
 * company code in clogview, Todas saves 0.
 */
public enum ItemComboboxLoginView implements ItemCombobox<String, String> {

    /**
     * The "1" only marks the choice; on save it is replaced by the user's company code, while
     * Todas's "0" matches what is stored.
     */
    Empresa_Cadastro("Empresa do Cadastro", "1"),
    Todas("Todas", "0");

    private final String key;
    private final String value;

    private ItemComboboxLoginView(final String key, final String value) {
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
