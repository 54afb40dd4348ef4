package br.com.meldevia.ommegaview.util.cep;

/**
 * Address returned by the ViaCEP lookup; Gson fills the fields from the JSON keys of the same
 * name. cep stays null when nothing was found; the other texts default to empty.
 */
public class CEP {

    /**
     * This has no initializer, so it stays null when the JSON has no cep key.
     */
    private String cep;
    private String logradouro = "";
    private String complemento = "";
    private String bairro = "";
    private String localidade = "";
    private String uf = "";
    /**
     * This is the IBGE code as text. For example, the first two characters give the state key used
     * by TabelaMunicipiosController.ufMunicipio.
     */
    private String ibge = "";

    public String getCep() {
        return cep;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getComplemento() {
        return complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public String getLocalidade() {
        return localidade;
    }

    public String getUf() {
        return uf;
    }

    /**
     * IBGE city code; its first two digits are the state code.
     */
    public String getIbge() {
        return ibge;
    }
}
