/*
 * Callback that Estado runs with the state object after saving or loading controls.
 */
package br.com.meldevia.ommegaview.util.estado;

public interface FuncaoEstado<T> {
    void exec(T t);
}
