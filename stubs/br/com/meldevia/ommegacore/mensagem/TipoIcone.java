// Stand-in for the maker's ommegacore library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacore.mensagem;

/**
 * Icon of a message box (ommegacore.controller.MensagemConfirmacaoController).
 */
public enum TipoIcone {
    SUCESSO
}
