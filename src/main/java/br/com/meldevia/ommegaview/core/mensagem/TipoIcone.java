/*
 * Enumerates the icon kinds that TipoMensagem constants pair with their text.
 */
package br.com.meldevia.ommegaview.core.mensagem;

public enum TipoIcone {
    AVISO,
    CARREGAMENTO,
    ERRO,
    INTERROGACAO,
    SUCESSO
}
