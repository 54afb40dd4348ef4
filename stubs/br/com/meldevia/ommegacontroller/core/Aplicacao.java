// Stand-in for the maker's ommegacontroller library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacontroller.core;

/**
 * The application modes; the menu that starts the program sets the current one.
 */
public enum Aplicacao {
    DEVOK_GESTAO("Devok Gestão"),
    DEVOK_MEI("Devok MEI"),
    DEVOK_NFCE("Devok NFC-e"),
    TROLL_PAF_NFCE("Troll PAF NFC-e");

    private static Aplicacao aplicacao;
    private static boolean integracao;

    private final String nome;

    Aplicacao(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }

    /**
     * The number stored for the mode in the database (main screen shortcuts): 0 to 3 in the order
     * above, so rows without one (NULL read as 0) belong to DEVOK_GESTAO.
     */
    public int getCodigo() {
        return ordinal();
    }

    public static Aplicacao getAplicacao() {
        return aplicacao;
    }

    public static void setAplicacao(Aplicacao aplicacao) {
        Aplicacao.aplicacao = aplicacao;
    }

    /**
     * True when products are kept by an integrated outside system.
     */
    public static boolean isIntegracao() {
        return integracao;
    }

    public static void setIntegracao(boolean integracao) {
        Aplicacao.integracao = integracao;
    }
}
