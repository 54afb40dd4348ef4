// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent.util;

/**
 * An action handed to a control (setAction) or kept by a screen, run with executar().
 */
@FunctionalInterface
public interface AcaoExecutavel {

    void executar();
}
