/*
 * Base for saved screen state, holding two key-sorted maps: componentes, filled from control ids,
 * and atributos.
 */
package br.com.meldevia.ommegaview.util.estado;

import java.util.Map;
import java.util.TreeMap;

public abstract class EstadoJson {
    public final Map<String, Object> atributos = new TreeMap<>();
    public final Map<String, Object> componentes = new TreeMap<>();

    protected EstadoJson() {
    }
}
