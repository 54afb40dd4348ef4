// Stand-in for the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.json.interno;

import java.util.List;

/**
 * Codes of the contingency periods that still hold notes not transmitted.
 */
public class ContingenciasPendentes {

    private final List<Long> contingencias;

    public ContingenciasPendentes(List<Long> contingencias) {
        this.contingencias = contingencias;
    }

    public List<Long> getContingencias() {
        return contingencias;
    }
}
