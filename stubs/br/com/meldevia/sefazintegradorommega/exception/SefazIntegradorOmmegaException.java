// Stand-in for the maker's sefazintegradorommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazintegradorommega.exception;

/**
 * A request the transmitter could not complete; the message is the reason (SEFAZ's when it answered).
 */
public class SefazIntegradorOmmegaException extends Exception {

    public SefazIntegradorOmmegaException(String mensagem) {
        super(mensagem);
    }
}
