// Stand-in for the maker's ommegacontroller library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacontroller.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values handed from one screen to another (ControllerPai.setBundle/getBundle).
 */
public class Bundle {

    private final Map<String, Object> valores = new HashMap<>();

    public Bundle put(String chave, Object valor) {
        valores.put(chave, valor);
        return this;
    }

    public Object get(String chave) {
        return valores.get(chave);
    }

    /**
     * A number or numeric text as int; a missing key gives 0.
     */
    public int getInt(String chave) {
        Object valor = valores.get(chave);
        if (valor == null) {
            return 0;
        }
        if (valor instanceof Number) {
            return ((Number) valor).intValue();
        }
        return Integer.parseInt(valor.toString().trim());
    }

    public boolean contains(String chave) {
        return valores.containsKey(chave);
    }
}
