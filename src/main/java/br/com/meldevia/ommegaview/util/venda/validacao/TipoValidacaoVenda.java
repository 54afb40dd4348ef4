/*
 * Names the sale operations that validar switches on to choose its blocks.
 */
package br.com.meldevia.ommegaview.util.venda.validacao;

public enum TipoValidacaoVenda {
	A_VISTA,
	A_PRAZO,
	CANCELAR_ITEM,
	CANCELAR_VENDA
}
