/*
 * Choices for national or foreign goods, table A, for a combobox: each constant pairs a long
 * readable key with a one-digit value "0" to "7" kept as a String.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxSitTributariaTabelaA implements ItemCombobox<String, String> {

    /**
     * Each value equals the constant's ordinal() as text, "0" for NACIONAL up to "7" for
     * NACIONAL_MERCADORIA_OU_BEM, but only while the declaration order stays as it is.
     */
    NACIONAL("Nacional", "0"),
    ESTRANGEIRA_IMPORTACAO_DIRETA("Estrangeira - Importação Direta", "1"),
    ESTRANGEIRA_ADQUIRIDA_MERCADO_INTERNO("Estrangeira - Adquirida Mercado Interno", "2"),
    NACIONAL_MERCADORIA("Nacional - Mercadoria ou bem com Conteúdo de Importação superior a 40%", "3"),
    NACIONAL_CUJA("Nacional - Cuja produção tenha sido feita em conformidade com os processos produtivos básicos de que tratam o Decreto-Lei", "4"),
    ESTRANGEIRA_IMPORTACAO_DIRETA_SEM_SIMILAR("Estrangeira - Importação direta, sem similar nacional, constante em lista de Resolução CAMES", "5"),
    ESTRANGEIRA_ADQUIRIDA_MERCADO_INTERNO_SEM_SIMILAR("Estrangeira - Adquirida no mercado interno, sem similar nacional, constrante em lista de Resolução CAMES", "6"),
    NACIONAL_MERCADORIA_OU_BEM("Nacional - Mercadoria ou bem com Conteúdo de Importação superior a 70%", "7");

    private final String key;
    private final String value;

    /**
     * Enum constructors are implicitly private, so leaving out the modifier here changes nothing.
     */
    ItemComboboxSitTributariaTabelaA(String key, String value) {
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
