// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.documento;

/**
 * A document number (CPF, CNPJ, RG) as typed, with or without its mask.
 */
public class Documento {

    private final String numero;

    public Documento(String numero) {
        this.numero = numero == null ? "" : numero.trim();
    }

    public String digitos() {
        return numero.replaceAll("\\D", "");
    }

    @Override
    public String toString() {
        return numero;
    }
}
