/*
 * Payment-handling choices for a payee as combo entries, each pairing a label with a digit String
 * code getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * afavorecidos.ctef_cheque: 0 normal, 1 TEF, 2 cheque consultation, 3 cheque, 4 manual card.
 */
public enum ItemComboboxTipoPagamentoFavorecido implements ItemCombobox<String, String> {

    /**
     * The codes "0" to "4" follow declaration order, so Integer.parseInt(getValue()) equals
     * ordinal() for every constant; inserting a constant mid-list would break that.
     */
    NORMAL("Normal", "0"),
    TEF("TEF", "1"),
    CONSULTA_CHEQUE("Consulta Cheque", "2"),
    CHEQUE("Cheque", "3"),
    CARTAO_MANUAL("Cartão Manual", "4");

    private final String key;
    private final String value;

    private ItemComboboxTipoPagamentoFavorecido(final String key, final String value) {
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
