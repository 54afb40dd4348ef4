// Stand-in for the NF-e library com.fincatto.documentofiscal (not served by any registry here): written from this project's callers.
package com.fincatto.documentofiscal;

/**
 * Only the NF-e and NFC-e models exist here; the library's enum also has others, such as CT-e and
 * MDF-e.
 */
public enum DFModelo {
    NFE("55"),
    NFCE("65");

    private final String codigo;

    DFModelo(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
