package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Entity kind stored in tbanco.ctipentidade: 0 bank (cheques), 1 card administrator; other kinds
 * are never transferred by the cheque/card transfer.
 */
public enum ItemComboboxBancoTipoEntidade implements ItemCombobox<String, String> {

    /**
     * Saved rows hold the text digit. Changing a value changes the meaning of existing tbanco
     * rows.
     */
    Banco("Banco", "0"),
    Cartao("Administradora de Cartão", "1"),
    /**
     * "2" is the kind the cheque/card transfer never includes.
     */
    Outras("Outras", "2");

    private final String key;
    private final String value;

    private ItemComboboxBancoTipoEntidade(final String key, final String value) {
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
