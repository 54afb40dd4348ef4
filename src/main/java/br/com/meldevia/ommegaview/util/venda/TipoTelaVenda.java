/*
 * Fixed set of sales screen types, DAV through PRE_VENDA, with no fields or behaviour.
 */
package br.com.meldevia.ommegaview.util.venda;

public enum TipoTelaVenda {
    DAV,
    NOTA_CONSUMIDOR,
    NOTA_FISCAL,
    PEDIDO,
    PRE_VENDA
}
