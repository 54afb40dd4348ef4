package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Cash-flow access level (parametros.per_ace_flu_front, read as Glo.ACE_FLUX): 0 refuses the
 * screen, 1 shows everything, 2 only manual front entries with totals hidden, 3 every entry with
 * totals hidden.
 */
public enum ItemComboboxAcessoMoviFluxo implements ItemCombobox<String, String> {

    /**
     * Saved rows hold the value, not the label or the position. Values must stay as they are,
     * while reordering constants only changes the list order.
     */
    Sem_Acesso("Sem Acesso", "0"),
    Completo("Completo", "1"),
    Somente_Lancamentos_Manuais("Somente Lançamentos Manuais", "2"),
    Sem_Saldos_Totais("Sem Saldos e Totais", "3");

    private final String key;
    private final String value;

    private ItemComboboxAcessoMoviFluxo(final String key, final String value) {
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
