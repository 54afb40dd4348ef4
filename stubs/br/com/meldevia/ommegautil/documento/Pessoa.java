// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.documento;

/**
 * A person or company, told apart by class (PessoaFisica, PessoaJuridica).
 */
public abstract class Pessoa {

    public abstract Documento getDocumento();

    /** "F" for a person, "J" for a company. */
    public String getTipoPessoa() {
        return this instanceof PessoaJuridica ? "J" : "F";
    }
}
