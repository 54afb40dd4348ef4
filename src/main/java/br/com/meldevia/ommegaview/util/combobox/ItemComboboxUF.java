/*
 * Brazilian state abbreviations for a combobox, plus EX; key and value are the same two-letter
 * string for each of the 28 constants.
 */
package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

public enum ItemComboboxUF implements ItemCombobox<String, String>{
    
    /**
     * SC, PR, RS and SP come first, then the rest follow alphabetically from AC to TO, with EX
     * last; values() keeps this order.
     */
    SC("SC", "SC"),PR("PR", "PR"),RS("RS","RS"),
    SP("SP","SP"),AC("AC","AC"),AL("AL","AL"),
    AM("AM","AM"),AP("AP","AP"),BA("BA","BA"),
    CE("CE","CE"),DF("DF","DF"),ES("ES","ES"),
    GO("GO","GO"),MA("MA","MA"),MG("MG","MG"),
    MS("MS","MS"),MT("MT","MT"),PA("PA","PA"),
    PB("PB","PB"),PE("PE","PE"),PI("PI","PI"),
    RJ("RJ","RJ"),RN("RN","RN"),RO("RO","RO"),
    RR("RR","RR"),SE("SE","SE"),TO("TO","TO"), EX("EX", "EX");

    private final String key;
    private final String value;

    private ItemComboboxUF(final String key, final String value) {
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
