// Stand-in for the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.models;

import java.util.List;

/**
 * Groups of SEFAZ status codes (cStat).
 */
public enum TipoResposta {
    AUTORIZADO("100", "150"),
    CANCELADO("101", "135", "151", "155"),
    INUTILIZADO("102"),
    LOTE("103", "104", "105"),
    PARALISADO("108", "109"),
    REJEITADO;

    private final List<String> codigos;

    TipoResposta(String... codigos) {
        this.codigos = List.of(codigos);
    }

    /** Any code outside the known groups is a rejection. */
    public static TipoResposta status(String codigo) {
        for (TipoResposta tipo : values()) {
            if (tipo.codigos.contains(codigo == null ? "" : codigo.trim())) {
                return tipo;
            }
        }
        return REJEITADO;
    }
}
