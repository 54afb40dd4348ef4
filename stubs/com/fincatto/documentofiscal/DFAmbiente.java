// Stand-in for the NF-e library com.fincatto.documentofiscal (not served by any registry here): written from this project's callers.
package com.fincatto.documentofiscal;

public enum DFAmbiente {
    PRODUCAO("1"),
    HOMOLOGACAO("2");

    private final String codigo;

    DFAmbiente(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    /** Null for an unknown code. */
    public static DFAmbiente valueOfCodigo(String codigo) {
        for (DFAmbiente ambiente : values()) {
            if (ambiente.codigo.equals(codigo == null ? null : codigo.trim())) {
                return ambiente;
            }
        }
        return null;
    }
}
