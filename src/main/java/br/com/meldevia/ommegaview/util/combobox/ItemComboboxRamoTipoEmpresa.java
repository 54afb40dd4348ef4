/*
 * Business-branch choices for a combobox, each pairing a readable key with a one- or two-letter
 * value code.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxRamoTipoEmpresa implements ItemCombobox<String, String> {

    COMERCIO("Comércio", "C"),
    ATACADO_DISTRIBUIDORA("Atacado/Distribuidora", "AD"),
    INDUSTRIA("Indústria", "I"),
    INDUSTRIA_COMERCIO("Indústria/Comércio", "IC"),
    PRESTADORA_SERVICO("Prestadora de Serviço", "P"),
    /**
     * Mixed codes join single ones, "IC" from "I" and "C", "CP" from "C" and "P"; since "C" is a
     * prefix of "CP", compare whole values, not prefixes.
     */
    COMERCIO_PRESTADORA_SERVICO("Comércio/Prestadora de Serviço", "CP");
    

    private final String key;
    private final String value;

    private ItemComboboxRamoTipoEmpresa(final String key, final String value) {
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
