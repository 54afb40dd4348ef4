/*
 * Street-type choices for a combobox: each constant pairs a readable key with an uppercase value,
 * and the two getters are the only behaviour.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxLogradouro implements ItemCombobox<String, String> {

    AVENIDA("Avenida", "AVENIDA"),
    RUA("Rua", "RUA"),
    RODOVIA("Rodovia", "RODOVIA"),
    RUELA("Ruela", "RUELA"),
    RIO("Rio", "RIO"),
    SITIO("Sítio", "SITIO"),
    /**
     * The value "SUP QUADRA" has a space that the constant name lacks, so name() cannot stand in
     * for getValue here.
     */
    SUPQUADRA("Sup Quadra", "SUP QUADRA"),
    TRAVESSA("Travessa", "TRAVESSA"),
    VALE("Vale", "VALE"),
    VIA("Via", "VIA"),
    VIADUTO("Viaduto", "VIADUTO"),
    VIELA("Viela", "VIELA"),
    VARGEM("Vargem", "VARGEM");

    private final String key;
    private final String value;

    private ItemComboboxLogradouro(final String key, final String value) {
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
