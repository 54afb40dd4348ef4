// Stand-in for the maker's ommegaconfig library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegaconfig;

import java.util.EnumMap;
import java.util.Map;

/**
 * The live settings. TrollCNX.carregarCompleto fills them from the settings file (a setting already
 * set in this run keeps its value) and TrollCNX.salvar writes them back; a setting never loaded or
 * set gives its default.
 */
public final class Config {

    private static final Map<TipoConfig, String> VALORES = new EnumMap<>(TipoConfig.class);

    private Config() {
    }

    public static synchronized String getString(TipoConfig tipo) {
        return VALORES.getOrDefault(tipo, tipo.getPadrao());
    }

    /**
     * A blank or non-numeric value gives 0.
     */
    public static int getInt(TipoConfig tipo) {
        try {
            return Integer.parseInt(getString(tipo).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static synchronized void set(TipoConfig tipo, Object valor) {
        VALORES.put(tipo, valor == null ? "" : String.valueOf(valor));
    }

    static synchronized void carregar(TipoConfig tipo, String valor) {
        VALORES.putIfAbsent(tipo, valor);
    }
}
