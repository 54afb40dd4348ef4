// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.documento;

public class Cnpj extends Documento {

    public Cnpj(String numero) {
        super(numero);
    }
}
