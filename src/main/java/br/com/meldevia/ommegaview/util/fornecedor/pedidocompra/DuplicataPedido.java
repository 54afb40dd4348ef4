/*
 * Empty Model subclass; its constructor only calls the parent no-argument constructor.
 */
package br.com.meldevia.ommegaview.util.fornecedor.pedidocompra;

import br.com.meldevia.noquery.modelo.Model;

public class DuplicataPedido extends Model {
    public DuplicataPedido(){
       super();
    }
}
