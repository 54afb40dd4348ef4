package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * parametros.i_par_motivo_estorno: 0 the reason is required, 1 the reason screen still opens, 2 no
 * reason is asked.
 */
public enum ItemComboboxMotivoEstorno implements ItemCombobox<String, String> {

    /**
     * Unlike ItemComboboxSimNaoOpcional, here 0 means the reason is required and 2 means none is
     * asked, so the two enums' codes cannot be swapped.
     */
    Exige("Exige", "0"),
    Opcional("Opcional", "1"),
    Nao_Exige("Não Exige", "2");

    private final String key;
    private final String value;

    private ItemComboboxMotivoEstorno(final String key, final String value) {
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
