/*
 * Unchecked counterpart of DevokException: one constructor formats mensagem with args through
 * String.format and the other wraps a cause.
 */
package br.com.meldevia.ommegaview.util.classes;

public class DevokRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 112409042021L;

    public DevokRuntimeException(String mensagem, Object... args) {
        super(String.format(mensagem, args));
    }

    public DevokRuntimeException(Throwable throwable) {
        super(throwable);
    }


}
