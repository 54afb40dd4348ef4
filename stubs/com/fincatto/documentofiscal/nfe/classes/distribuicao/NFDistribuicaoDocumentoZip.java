// Stand-in for the NF-e library com.fincatto.documentofiscal (not served by any registry here): written from this project's callers.
package com.fincatto.documentofiscal.nfe.classes.distribuicao;

/**
 * One document of the distribution service: its NSU, schema and XML (gzip, Base64).
 */
public class NFDistribuicaoDocumentoZip {

    private final String nsu;
    private final String schema;
    private final String value;

    public NFDistribuicaoDocumentoZip(String nsu, String schema, String value) {
        this.nsu = nsu;
        this.schema = schema;
        this.value = value;
    }

    public String getNsu() {
        return nsu;
    }

    public String getSchema() {
        return schema;
    }

    public String getValue() {
        return value;
    }
}
