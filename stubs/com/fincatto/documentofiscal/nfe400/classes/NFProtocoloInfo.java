// Stand-in for the NF-e library com.fincatto.documentofiscal (not served by any registry here): written from this project's callers.
package com.fincatto.documentofiscal.nfe400.classes;

/**
 * Content of an infProt element; fields are named after its tags, which DFPersister fills.
 */
public class NFProtocoloInfo {

    /**
     * Only the reason text is kept here; the library's class also holds the status, access key and
     * protocol number.
     */
    private String xMotivo;

    public String getMotivo() {
        return xMotivo;
    }
}
