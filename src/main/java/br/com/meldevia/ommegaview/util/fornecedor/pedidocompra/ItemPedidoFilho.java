/*
 * Child-level purchase-order item, with the same columns and behaviour as ItemPedido; it is
 * collected under an ItemPedidoPai.
 */
package br.com.meldevia.ommegaview.util.fornecedor.pedidocompra;

import br.com.meldevia.noquery.modelo.Model;

public class ItemPedidoFilho extends ItemPedido {

    public ItemPedidoFilho(){
        super();
    }
    
    public ItemPedidoFilho(Model item){
        super(item);
    }
    
    public ItemPedidoFilho(ItemPedido item){
        super(item);
    }

    /**
     * Overridden so the copy is an ItemPedidoFilho rather than an ItemPedido. The lists are
     * reached through getters because the fields are private in ItemPedido, and each distribution
     * entry is cloned rather than shared.
     */
    @Override
    public ItemPedidoFilho clonar() {
        ItemPedidoFilho item = new ItemPedidoFilho();
        
        getCols().keySet().forEach((col) -> {
            item.put(col, get(col));
        });
        for (ItemDistribuicao i : this.getListaItemDistribuicao()) {
            item.getListaItemDistribuicao().add(i.clonar());
        }
        
        for (ItemDistribuicao i : this.getListaItemDistribuicaoRemover()) {
            
            item.getListaItemDistribuicaoRemover().add(i.clonar());
        }
        return item;
    } 
}
