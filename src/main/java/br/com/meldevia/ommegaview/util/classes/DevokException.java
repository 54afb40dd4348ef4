/*
 * Checked exception whose message constructors pass mensagem through String.format with args, so
 * %s placeholders are filled in and a literal percent sign must be written as %%.
 */
package br.com.meldevia.ommegaview.util.classes;

public class DevokException extends Exception {

    private static final long serialVersionUID = 112509042021L;

    public DevokException(String mensagem, Object... args) {
        super(String.format(mensagem, args));
    }

    public DevokException(Throwable throwable) {
        super(throwable);
    }

    public DevokException(Throwable throwable, String mensagem, Object... args) {
        super(String.format(mensagem, args), throwable);
    }

}
