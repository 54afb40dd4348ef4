// Stand-in for the NF-e library com.fincatto.documentofiscal (not served by any registry here): written from this project's callers.
package com.fincatto.documentofiscal.nfe400.classes.lote.envio;

public enum NFLoteIndicadorProcessamento {
    PROCESSAMENTO_ASSINCRONO("0"),
    PROCESSAMENTO_SINCRONO("1");

    private final String codigo;

    NFLoteIndicadorProcessamento(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
