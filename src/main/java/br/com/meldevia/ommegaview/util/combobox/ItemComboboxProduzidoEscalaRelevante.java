package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * NF-e indEscala of a product (aprodutos.s_apr_escala_relevante): "S", "N" (needs the
 * manufacturer's CNPJ) or empty when it does not apply, which is the third and initial entry.
 */
public enum ItemComboboxProduzidoEscalaRelevante implements ItemCombobox<String, String> {

    SIM("Sim", "S"),
    NAO("Não", "N"),
    /**
     * An empty string, not null, means "not applicable"; code telling it apart from S or N has to
     * test for empty text.
     */
    NAO_SE_APLICA("Não se Aplica", "");

    private final String key;
    private final String value;

    private ItemComboboxProduzidoEscalaRelevante(final String key, final String value) {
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
