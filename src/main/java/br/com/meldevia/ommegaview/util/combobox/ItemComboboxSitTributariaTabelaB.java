/*
 * Tax-situation choices, table B, for a combobox: each constant pairs a readable key with a
 * two-digit value code kept as a String.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxSitTributariaTabelaB implements ItemCombobox<String, String>{
    
    /**
     * Codes step mostly by ten from "00" to "90", with "41" and "51" in between; keeping them as
     * Strings preserves the leading zero of "00", which parsing to int would turn into 0.
     */
    TRIBUTACAO_INTEGRAL("Tributação Integral", "00"),
    TRIBUTACAO_COBRANCA_ICMS("Tributação com cobrança do ICMS por substituição tributária","10"),
    REDUCAO_BASE_CALCULO("Redução de base de cálculo","20"),
    ISENTA_OU_NAO("Isenta ou não tributação, com cobrança do ICMS por substituição tributária","30"),
    ISENTA("Isenta","40"),
    NAO_TRIBUTARIA("Não tributária","41"),
    SUSPENSAO("Suspensão","50"),
    DIFERIMENTO("Diferimento","51"),
    ICMS("ICMS cobrança por substituição tributária","60"),
    COM_REDUCAO_BASE_CALCULO("Com redução base cálculo e cobrança do ICMS por substituição tributária","70"),
    /**
     * OUTRAS has its own value "90", distinct from TRIBUTACAO_INTEGRAL, so a lookup by value can
     * tell these two apart.
     */
    OUTRAS("Outras","90");

    private final String key;
    private final String value;

    /**
     * As in any enum, this constructor is implicitly private even without the modifier.
     */
    ItemComboboxSitTributariaTabelaB(String key, String value) {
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
