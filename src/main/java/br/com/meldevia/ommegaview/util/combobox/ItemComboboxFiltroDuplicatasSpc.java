package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * SPC screen filter; the value is the case of the status switch in the duplicatas query. Index 1
 * (DuplicatasEmAberto) is the screen's initial choice, so the declaration order matters.
 */
public enum ItemComboboxFiltroDuplicatasSpc implements ItemCombobox<String, Integer> {

    /**
     * Values equal the positions 0 to 3, so the list index and the switch case agree. Inserting a
     * constant in the middle would split them.
     */
    RegistrosEmAberto("Incluídas no SPC e ainda não baixadas", 0),
    /**
     * This is second in the list, so the screen's index-1 start lands on it, and moving it changes
     * the default.
     */
    DuplicatasEmAberto("Não pagas e vencidas", 1),
    RegistrosEmAbertoPagos("Pagas, incluídas e baixadas no SPC", 2),
    RegistrosBaixados("Incluídas e baixadas no SPC", 3);

    private final String key;
    private final Integer value;

    private ItemComboboxFiltroDuplicatasSpc(final String key, final Integer value) {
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
