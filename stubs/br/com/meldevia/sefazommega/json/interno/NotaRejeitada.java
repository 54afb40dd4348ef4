// Stand-in for the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.json.interno;

/**
 * A rejected note; resposta is the SEFAZ protocol (protNFe) encoded with SefazUtil.
 */
public class NotaRejeitada {

    private final String numero;
    private final String chave;
    private final String resposta;

    public NotaRejeitada(String numero, String chave, String resposta) {
        this.numero = numero;
        this.chave = chave;
        this.resposta = resposta;
    }

    public String getNumero() {
        return numero;
    }

    public String getChave() {
        return chave;
    }

    public String getResposta() {
        return resposta;
    }
}
