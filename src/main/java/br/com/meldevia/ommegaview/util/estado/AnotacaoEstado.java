/*
 * Runtime annotation giving the TipoEstado that Estado requires on each state class.
 */
package br.com.meldevia.ommegaview.util.estado;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AnotacaoEstado {
    TipoEstado value();
}
