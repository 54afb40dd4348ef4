// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil.exceptions;

/**
 * Checked error of the utility library; its message is meant for the user.
 */
public class OmmegaUtilException extends Exception {

    public OmmegaUtilException(String mensagem) {
        super(mensagem);
    }
}
