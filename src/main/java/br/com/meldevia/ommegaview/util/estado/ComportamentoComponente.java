/*
 * Reads and writes the value of one kind of control for Estado.
 */
package br.com.meldevia.ommegaview.util.estado;

import javafx.scene.control.Control;

interface ComportamentoComponente {

    void setValor(Control control, Object objeto);

    Object getValor(Control control);
}
