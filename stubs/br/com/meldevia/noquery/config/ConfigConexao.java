// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.config;

import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaconfig.TrollCNX;

import java.io.IOException;

/** Live connection settings; each starts from the saved setting (ommegaconfig.Config) of the same name, the password from SenhaSen. */
public enum ConfigConexao {
    USUARIO, SENHA, SERVIDOR, PORTA, BANCO;

    private String valor;
    private boolean carregado;

    public synchronized String get() {
        if (!carregado) {
            valor = this == SENHA ? SenhaSen.getSen() : salvo(TipoConfig.valueOf(name()));
            carregado = true;
        }
        return valor;
    }

    public synchronized void set(String valor) {
        this.valor = valor == null ? "" : valor;
        carregado = true;
    }

    /** A saved setting; the settings file is read first when no connection setting is loaded yet. */
    static synchronized String salvo(TipoConfig tipo) {
        boolean vazio = true;
        for (ConfigConexao c : values()) {
            vazio &= c == SENHA || Config.getString(TipoConfig.valueOf(c.name())).isBlank();
        }
        if (vazio) {
            try {
                new TrollCNX().carregarCompleto();
            } catch (IOException ex) {
                // no saved settings: defaults stay
            }
        }
        return Config.getString(tipo);
    }
}
