// Stand-in for the maker's ommegaconfig library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegaconfig;

/**
 * One saved setting; its name is the key in the settings file (DirPath.TROLL_CNX).
 */
public enum TipoConfig {
    // Database connection.
    SERVIDOR(""),
    PORTA(""),
    BANCO(""),
    USUARIO(""),
    SENHA(""),
    // E-mail (SMTP).
    EMAIL(""),
    HOST(""),
    PORT("0"),
    // Main screen and sales.
    TEMA("0"),
    MOSTRAR_ICONE("1"),
    INTERVALO_DASHBOARD("10"),
    PERMITE_TEF("0"),
    VIA_CLIENTE("0"),
    VIA_ESTABELECIMENTO("0");

    private final String padrao;

    TipoConfig(String padrao) {
        this.padrao = padrao;
    }

    public String getPadrao() {
        return padrao;
    }
}
