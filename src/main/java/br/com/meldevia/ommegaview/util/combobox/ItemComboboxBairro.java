/*
 * Fixed list of neighbourhood-type entries for a combobox: each constant pairs a readable key such
 * as "Chácara" with an uppercase value such as "CHACARA", and the two getters return that pair
 * through ItemCombobox.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxBairro implements ItemCombobox<String, String> {

    BAIRRO("Bairro", "BAIRRO"),
    BOSQUE("Bosque", "BOSQUE"),
    CHACARA("Chácara", "CHACARA"),
    CONJUNTO("Conjunto", "CONJUNTO"),
    DESMEMBRAMENTO("Desmembramento", "DESMENBRAMENTO"),
    DISTRITO("Distrito", "DISTRITO"),
    FAVELA("Favela", "FAVELA"),
    FAZENDA("Fazenda", "FAZENDA"),
    GLEVA("Gleba", "GLEBA"),
    HORTO("Horto", "HORTO"),
    JARDIM("Jardim", "JARDIM"),
    LOTEAMENTO("Loteamento", "LOTEAMENTO"),
    NUCLEO("Núcleo", "NUCLEO"),
    PARQUE("Parque", "PARQUE"),
    RESIDENCIAL("Residencial", "RESIDENCIAL"),
    SITIO("Sítio", "SITIO"),
    TROPICAL("Tropical", "TROPICAL"),
    VILA("Vila", "VILA"),
    ZONA("Zona", "ZONA");

    /**
     * Key and value differ in case and accents, so comparing a string against the wrong one finds
     * nothing.
     */
    private final String key;
    private final String value;

    private ItemComboboxBairro(final String key, final String value) {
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
