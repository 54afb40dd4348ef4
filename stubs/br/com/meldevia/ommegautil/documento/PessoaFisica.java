// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.documento;

public class PessoaFisica extends Pessoa {

    private final Documento cpf;
    private final Documento rg;

    public PessoaFisica(String cpf, String rg) {
        this.cpf = new Documento(cpf);
        this.rg = new Documento(rg);
    }

    /**
     * The CPF.
     */
    @Override
    public Documento getDocumento() {
        return cpf;
    }

    public Documento getRg() {
        return rg;
    }
}
