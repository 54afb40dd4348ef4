// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that still needs a look; todo says what.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Verificar {

    String todo() default "";
}
