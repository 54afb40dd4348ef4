package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * acategoria.cfixovariavel: "1" is a fixed category (the category table shows it as Sim), "0"
 * a variable one.
 */
public enum ItemComboboxCategoriaFixoVariavel implements ItemCombobox<String, String> {

    /**
     * Fixo comes first although its value "1" is higher. The declaration order sets the list
     * order, while the value is what gets stored.
     */
    Fixo("Fixo", "1"),
    Variavel("Variável", "0");

    private final String key;
    private final String value;

    private ItemComboboxCategoriaFixoVariavel(final String key, final String value) {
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
