// Stand-in for the maker's devoktef card-terminal library (not served by any registry): written from this project's callers.
package br.com.meldevia.devoktef.transacao;

public enum StatusTransacao {
    PENDENTE,
    CONFIRMADO,
    CANCELADO
}
