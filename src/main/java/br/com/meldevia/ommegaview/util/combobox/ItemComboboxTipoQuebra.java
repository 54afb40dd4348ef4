package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Where the instalment remainder goes (TipoQuebra.buscar): 1 cents in the first, 2 cents in the last,
 * 3 and 4 whole reais in the first/last. Sale screens list only 1 and 2.
 */
public enum ItemComboboxTipoQuebra implements ItemCombobox<String, Integer> {

    /**
     * For 100.00 in three instalments, code 1 puts 33.34 first and code 2 puts it last; code 3
     * gives 34.00, 33.00, 33.00.
     */
    CENTAVOS_PRIMEIRA("Centavos na Primeira", 1),
    CENTAVOS_ULTIMA("Centavos na Última", 2),
    REAIS_PRIMEIRA("Reais na Primeira", 3),
    REAIS_ULTIMA("Reais na Última", 4);

    private final String key;
    private final Integer value;

    private ItemComboboxTipoQuebra(final String key, final Integer value) {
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
