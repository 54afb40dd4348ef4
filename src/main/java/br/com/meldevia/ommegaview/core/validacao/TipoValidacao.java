/*
 * Lists the validation kinds a form checker can apply. Each constant carries the message that
 * toString returns when a field fails that check.
 */
package br.com.meldevia.ommegaview.core.validacao;

/**
 * Representa os tipos de validações disponíveis.
 */
public enum TipoValidacao {
    
    MAIOR_QUE_ZERO("Valor deve ser maior que zero"),
    NAO_VAZIO("Obrigatório"),
    CPF("CPF inválido"),
    CNPJ("CNPJ inválido");
    
    private final String mensagem;

    private TipoValidacao(String mensagem) {
        this.mensagem = mensagem;
    }

    @Override
    public String toString() {
        return this.mensagem;
    }

}
