// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.emissor;

/** Screen a sale is made on; it decides which issuer series are allowed. */
public enum TipoTela {
    /** Invoice (NF-e). */
    VENDA,
    /** Consumer note (NFC-e). */
    NF_CONSUMIDOR,
    /** Order / pre-sale document. */
    DAV
}
