// Stand-in for the SPC/SC web-service client (br.org.fcdl_sc, not served by any registry): written from this project's callers.
package br.org.fcdl_sc.sispc.consulta;

/**
 * A query refused by the SPC/SC service; the message is the service's answer.
 */
public class ConsultaSpcScWSException extends Exception {

    public ConsultaSpcScWSException(String mensagem) {
        super(mensagem);
    }
}
