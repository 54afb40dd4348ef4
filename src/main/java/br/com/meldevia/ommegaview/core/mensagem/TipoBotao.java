package br.com.meldevia.ommegaview.core.mensagem;

/**
 * Buttons a message dialog can show; the dialog returns the one pressed. CUSTOM_1 and CUSTOM_2 take
 * their text from the caller through setTexto, shared by every dialog that shows them.
 */
public enum TipoBotao {
    SIM("Sim"),
    NAO("Não"),
    CANCELAR("Cancelar"),
    OK("OK"),
    CUSTOM_1(""),
    CUSTOM_2("");

    private String texto;

    private TipoBotao(String texto) {
        this.texto = texto;
    }

    public String getTexto() {
        return texto;
    }

    /**
     * Each constant is a single instance, so the new text lasts until the next setTexto call.
     */
    public void setTexto(String texto) {
        this.texto = texto;
    }
}
