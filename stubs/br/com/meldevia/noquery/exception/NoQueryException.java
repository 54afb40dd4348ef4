// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.exception;

/** Error raised by the query library; wraps the JDBC error and the SQL that failed. */
public class NoQueryException extends Exception {

    public NoQueryException(String mensagem) {
        super(mensagem);
    }

    public NoQueryException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
