/*
 * Freight-responsibility choices as combo entries, each pairing a label with a digit String code
 * getValue returns.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Default freight (parametros.i_par_tipo_frete_padrao), the NF-e modFrete codes the freight combos
 * hold: 0, 1, 2 and 9.
 */
public enum ItemComboboxTipoFrete implements ItemCombobox<String, String> {

    /**
     * The codes are not contiguous: Sem_Frete is "9" but ordinal 3, so neither ordinal() nor a
     * list index can stand in for the code.
     */
    Emitente("Emitente", "0"),
    Destinatario("Destinatário/Remetente", "1"),
    Terceiros("Terceiros", "2"),
    Sem_Frete("Sem Frete", "9");

    private final String key;
    private final String value;

    private ItemComboboxTipoFrete(final String key, final String value) {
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
