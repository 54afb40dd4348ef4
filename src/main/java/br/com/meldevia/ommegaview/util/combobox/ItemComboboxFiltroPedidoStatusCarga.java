package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Extra status option of the order list in load mode: "100" matches open, pending and to-invoice
 * orders (i_pdi_status 0, 2 and 3) together. Added after ItemComboboxFiltroPedidoStatus and
 * selected as the last entry.
 */
public enum ItemComboboxFiltroPedidoStatusCarga implements ItemCombobox<String, String> {

    /**
     * The value "100" is no real i_pdi_status; code reading this selection has to expand it to
     * statuses 0, 2 and 3 before querying.
     */
    ABERTO_PENDENTE_AFATURAR("Aberto/Pendente/A Faturar", "100");

    private final String key;
    private final String value;

    private ItemComboboxFiltroPedidoStatusCarga(final String key, final String value) {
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
