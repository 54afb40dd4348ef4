/*
 * ISSQN taxation-type choices for a combobox, each pairing a readable key with a boxed Integer
 * value.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxIssqnTipoTrib implements ItemCombobox<String,Integer> {
    
    /**
     * Codes 1 to 7 follow declaration order, each one more than ordinal(); inserting a constant
     * mid-list shifts ordinals but not these stored codes.
     */
    INSENTA_DE_ISS("Isenta de ISS", 1), 
    IMUNE("Imune", 2), 
    NAO_INCIDENCIA_DO_MUNICIO("Não Incidência do Município", 3), 
    NAO_TRIBUTAVEL("Não Tributável", 4), 
    RETIDA("Retida", 5),
    TRIBUTAVEL_DENTRO_DO_MUNICIPIO("Tributável dentro do município", 6),
    TRIBUTAVEL_FORA_DO_MUNICIPIO("Tributável fora do município", 7);

    private final String key;
    private final Integer value;

    private ItemComboboxIssqnTipoTrib(final String key, final Integer value) {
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
