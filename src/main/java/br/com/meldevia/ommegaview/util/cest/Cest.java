package br.com.meldevia.ommegaview.util.cest;

/**
 * One row of the CEST file: the 7-character code and its description, as ManipulacaoCest reads
 * them.
 */
public class Cest {

    public final String codigo;
    public final String descricao;

    /**
     * Both texts are stored as given, and nothing here checks the 7-character length.
     */
    public Cest(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }
}
