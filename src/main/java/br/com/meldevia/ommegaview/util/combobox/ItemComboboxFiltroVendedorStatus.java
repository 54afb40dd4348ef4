/*
 * Combo entries for filtering the seller list by situation, each pairing a display label with the
 * Integer filter code returned by getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Seller list filter: 0 all, 1 active (i_tve_situacao_vendedor 1), 2 inactive (0).
 */
public enum ItemComboboxFiltroVendedorStatus implements ItemCombobox<String, Integer> {

    /**
     * These codes are filter choices, not stored situations: zero here means no filtering, and
     * INATIVOS must be translated before it is compared with a seller's column value.
     */
    TODOS("Todos", 0),
    ATIVOS("Ativos", 1),
    INATIVOS("Inativos", 2);

    private final String key;
    private final Integer value;

    private ItemComboboxFiltroVendedorStatus(final String key, final Integer value) {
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
