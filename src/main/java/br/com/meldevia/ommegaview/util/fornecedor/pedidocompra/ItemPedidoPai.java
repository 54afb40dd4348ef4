/*
 * Parent purchase-order item that groups child items and rolls them up. calcularTotal sums the
 * children's quantities and totals, averages their unit and sale prices, and derives a profit
 * figure. The child list and profit are plain fields, so set, toString and clonar handle them on
 * top of the column copy.
 */
package br.com.meldevia.ommegaview.util.fornecedor.pedidocompra;

import br.com.meldevia.noquery.modelo.Model;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ItemPedidoPai extends ItemPedido {

    /**
     * No field initializer; every constructor must call construtor(), or add and getListaFilhos
     * would hit a null list.
     */
    private ObservableList<ItemPedidoFilho> listaFilhos;
    /**
     * Not a column; it holds the value from the last calcularTotal or clone, and 0 before that.
     */
    private double lucro;

    public ItemPedidoPai() {
        construtor();
    }

    @Override
    public String toString() {
        return "ItemPedidoPai{" + "listaFilhos=" + listaFilhos + ", lucro=" + lucro + ", " + super.toString() + '}';
    }

    /**
     * Casts without checking, so passing a non-parent item throws ClassCastException. The child
     * objects themselves are shared with the source, only the list is new.
     */
    @Override
    public void set(ItemPedido itemCompra) {
        super.set(itemCompra);
        getListaFilhos().clear();
        getListaFilhos().addAll(((ItemPedidoPai) itemCompra).getListaFilhos());
    }

    public ItemPedidoPai(Model model) {
        super(model);
        construtor();
    }

    public ItemPedidoPai(int codItem, double quantidade, double unitario, double venda, double total, String descricao) {
        super(codItem, quantidade, unitario, venda, total, descricao);
        construtor();
    }

    private void construtor() {
        listaFilhos = FXCollections.observableArrayList();
    }

    public void add(ItemPedidoFilho item) {
        listaFilhos.add(item);
    }

    public ObservableList<ItemPedidoFilho> getListaFilhos() {
        return listaFilhos;
    }

    /**
     * Also rewrites each child's total. Example: children (qty 2, unit 10, sale 15) and (qty 1,
     * unit 4, sale 6) give quantity 3, unit 7, sale 10.5, child totals 20 and 4, total 24, profit
     * 36 − 24 = 12.
     */
    @Override
    public void calcularTotal() {

        double qtde = 0d;
        double unitario = 0d;
        double venda = 0d;
        double total = 0d;
        lucro = 0d;

        for (int i = 0; i < listaFilhos.size(); i++) {
            ItemPedido itensPedido = listaFilhos.get(i);
            qtde += itensPedido.getQuantidade();
            unitario += itensPedido.getValorUnitario();
            venda += itensPedido.getValorVenda();
            itensPedido.setValorTotal(itensPedido.getQuantidade() * itensPedido.getValorUnitario());
            total += itensPedido.getValorTotal();
            lucro += itensPedido.getQuantidade() * itensPedido.getValorVenda();
        }
        setQuantidade(qtde);
        // With no children the unit and sale prices are stored as zero.
        setValorUnitario(listaFilhos.isEmpty() ? 0d : unitario / listaFilhos.size());
        setValorVenda(listaFilhos.isEmpty() ? 0d : venda / listaFilhos.size());
        setValorTotal(total);
        // Profit is the sale value of all children minus the summed cost total just stored.
        lucro -= getValorTotal();
    }

    public Double getLucro() {
        return lucro;
    }

    /**
     * The profit is copied explicitly, and each child is cloned so the copy's children are
     * independent of this one's.
     */
    @Override
    public ItemPedidoPai clonar() {
        
        ItemPedidoPai novo = new ItemPedidoPai();
        
        getCols().keySet().forEach((col) -> {
            novo.put(col, get(col));
        });
        
        novo.lucro = lucro;
        
        for (ItemPedidoFilho listaFilho : listaFilhos) {
            
            novo.listaFilhos.add(listaFilho.clonar());
        }
        return novo;
    }
}
