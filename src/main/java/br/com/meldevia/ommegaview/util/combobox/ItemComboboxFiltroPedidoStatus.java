/*
 * Each constant pairs a readable key with a numeric code kept as a String, read back through
 * getKey and getValue.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Classe responsável em padronizar os elementos do filtro de status do Pedido
 */
public enum ItemComboboxFiltroPedidoStatus implements ItemCombobox<String,String> {
    
    ABERTO("Aberto", "0"), 
    FECHADO("Fechado", "1"), 
    PENDENTE("Pendente", "2"), 
    AFATURAR("A Faturar", "3"),
    FECHADOPENDENTE("Fechado Pendente", "4"),
    TODOS("Todos", "99");

    private final String key;
    private final String value;

    private ItemComboboxFiltroPedidoStatus(final String key, final String value) {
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
