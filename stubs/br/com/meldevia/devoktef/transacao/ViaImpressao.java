// Stand-in for the maker's devoktef card-terminal library (not served by any registry): written from this project's callers.
package br.com.meldevia.devoktef.transacao;

/**
 * Layout of one receipt copy; the setting codes are 0 (none), 1 (reduced) and 2 (full).
 */
public enum ViaImpressao {
    NENHUMA,
    REDUZIDA,
    COMPLETO;

    public static ViaImpressao get(int codigo) {
        return codigo >= 0 && codigo < values().length ? values()[codigo] : COMPLETO;
    }
}
