// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.documento;

/**
 * The Brazilian states by their two-letter code; EX is a foreign address (exportation).
 */
public enum Uf {
    AC, AL, AM, AP, BA, CE, DF, ES, GO, MA, MG, MS, MT, PA, PB, PE, PI, PR, RJ, RN, RO, RR, RS, SC, SE, SP, TO, EX;

    /**
     * The state of a code, in any case; null when there is none.
     */
    public static Uf buscar(String sigla) {
        if (sigla == null) {
            return null;
        }
        for (Uf uf : values()) {
            if (uf.name().equalsIgnoreCase(sigla.trim())) {
                return uf;
            }
        }
        return null;
    }
}
