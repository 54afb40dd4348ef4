package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Whether the product is a photography item (aprodutos.imagem): 0 no, 1 yes. No disables the
 * photography commission and price fields.
 */
public enum ItemComboboxImagem implements ItemCombobox<String, Integer> {

    /**
     * The stored flag is the Integer value, not the ordinal, so reordering these constants leaves
     * saved products readable.
     */
    NAO("Não", 0),
    SIM("Sim", 1);

    private final String key;
    private final Integer value;

    private ItemComboboxImagem(final String key, final Integer value) {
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
