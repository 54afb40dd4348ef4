package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Issuer series kind (tseriesnf.ctiposerie): 0 sale/NF, 4 order series the order screen looks for;
 * 1 and 3 are listed together as pre-sale documents; 1 gets cimpserie 3 on insert.
 */
public enum ItemComboboxTipoTransacao implements ItemCombobox<String, Integer> {

    /**
     * DAVOS, code 2, is in neither group: it is not the sale or order series and is not listed
     * with DAV and Pré-Venda.
     */
    VENDA("Venda", 0),
    DAV("DAV", 1),
    DAVOS("DAV-OS", 2),
    PRE_VENDA("Pré-Venda", 3),
    PEDIDO_NF("Pedido", 4);

    private final String key;
    private final Integer value;

    private ItemComboboxTipoTransacao(final String key, final Integer value) {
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
