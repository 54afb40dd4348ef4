/*
 * Customer-situation combo entries, each pairing a label with the Integer code getValue returns
 * for storage.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * aclientes.i_acl_situacao_cliente: 1 active, 0 inactive.
 */
public enum ItemComboboxSituacaoCliente implements ItemCombobox<String, Integer> {

    /**
     * ATIVO is 1 here, while the product situation enum uses 0 for active, so codes from the two
     * enums must not be mixed.
     */
    ATIVO("Ativo", 1),
    INATIVO("Inativo", 0);

    private final String key;
    private final Integer value;

    private ItemComboboxSituacaoCliente(final String key, final Integer value) {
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
