// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.documento;

public class PessoaJuridica extends Pessoa {

    private final Cnpj cnpj;

    public PessoaJuridica(String cnpj) {
        this.cnpj = new Cnpj(cnpj);
    }

    @Override
    public Cnpj getDocumento() {
        return cnpj;
    }
}
