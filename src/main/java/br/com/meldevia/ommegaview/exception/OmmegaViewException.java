package br.com.meldevia.ommegaview.exception;

/**
 * Representa um erro relacionado a alguma operação no sistema.
 */
public class OmmegaViewException extends Exception {

    /**
     * Cria uma exceção do sistema, fornecendo a mensagem para ser exibida ao
     * usuário.
     *
     * @param mensagem    mensagem de erro fornecida ao usuário
     */
    public OmmegaViewException(String mensagem) {
        super(mensagem);
    }
    
    /**
     * Cria uma exceção do sistema, fornecendo a mensagem para ser exibida ao
     * usuário, e a causa do erro.
     * 
     * @param mensagem    mensagem de erro fornecida ao usuário
     * @param causa       exceção que causou erro no sistema
     */
    public OmmegaViewException(String mensagem, Exception causa) {
        super(mensagem, causa);
    }

    public OmmegaViewException(Exception ex) {
        // Only the message is kept; the cause and its stack trace are not chained here.
        super(ex.getMessage());
    }
}
