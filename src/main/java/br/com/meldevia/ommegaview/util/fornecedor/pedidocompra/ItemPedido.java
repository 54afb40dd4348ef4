/*
 * Model for one purchase-order item line, kept as columns of the aphiscompra table, with
 * observable lists of distribution entries attached. Items are built empty, from another model's
 * columns, or from explicit values, and the typed getters and setters read and write those
 * columns. set copies state in, while clonar builds an independent copy. The parent and child
 * subclasses reuse the column copy and the lists.
 */
package br.com.meldevia.ommegaview.util.fornecedor.pedidocompra;

import br.com.meldevia.mkcode.models.Mdl_Col_aphiscompra;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ItemPedido extends Model {

    /**
     * Distribution entries for this item, wrapped in a Property so views can bind to it and see
     * the whole list replaced.
     */
    private Property<ObservableList<ItemDistribuicao>> propertyListaItemDistribuicao
            = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    /**
     * Entries queued for removal; there is no setter, so callers change it only through the list
     * returned by its getter.
     */
    private Property<ObservableList<ItemDistribuicao>> propertyListaItemDistribuicaoRemover
            = new SimpleObjectProperty<>(FXCollections.observableArrayList());

    public ItemPedido() {
        super(Mdl_Tables.aphiscompra);
    }

    public ItemPedido(Model item) {
        this();
        set(item);
    }

    /**
     * Because the argument's static type is ItemPedido, set(item) resolves to the overload that
     * also takes over the distribution list.
     */
    public ItemPedido(ItemPedido item) {
        this();
        set(item);
    }

    /**
     * The first argument becomes the product code, and the item code itself is forced to 0. For
     * example, new ItemPedido(42, 2, 5.0, 6.0, 10.0, "x") stores product 42 with item code 0.
     */
    public ItemPedido(int codItem, double quantidade, double unitario, double venda, double total, String descricao) {
        this();
        setCodItem(0);
        setCodProduto(codItem);
        setQuantidade(quantidade);
        setValorUnitario(unitario);
        setValorVenda(venda);
        setValorTotal(total);
        setDescricao(descricao);
    }

    public int getCodItem() {
        return getInteger(Mdl_Col_aphiscompra.i_aph_ide);
    }

    public final void setCodItem(int value) {
        put(Mdl_Col_aphiscompra.i_aph_ide, value);
    }

    public int getCodProduto() {
        return getInteger(Mdl_Col_aphiscompra.i_aph_cod_produto);
    }

    public final void setCodProduto(int value) {
        put(Mdl_Col_aphiscompra.i_aph_cod_produto, value);
    }

    public double getQuantidade() {
        return getDouble(Mdl_Col_aphiscompra.n_aph_qtd);
    }

    public final void setQuantidade(double value) {
        put(Mdl_Col_aphiscompra.n_aph_qtd, value);
    }

    public double getValorUnitario() {
        return getDouble(Mdl_Col_aphiscompra.n_aph_vlr_unitario);
    }

    public final void setValorUnitario(double value) {
        put(Mdl_Col_aphiscompra.n_aph_vlr_unitario, value);
    }

    public double getValorVenda() {
        return getDouble(Mdl_Col_aphiscompra.n_aph_vlr_venda);
    }

    public final void setValorVenda(double value) {
        put(Mdl_Col_aphiscompra.n_aph_vlr_venda, value);
    }

    public double getValorTotal() {
        return getDouble(Mdl_Col_aphiscompra.n_aph_valor_total);
    }

    public final void setValorTotal(double value) {
        put(Mdl_Col_aphiscompra.n_aph_valor_total, value);
    }

    public String getDescricao() {
        return get(Mdl_Col_aphiscompra.s_apd_descricao);
    }

    public final void setDescricao(String value) {
        put(Mdl_Col_aphiscompra.s_apd_descricao, value);
    }

    /**
     * Final so constructors can call it safely; it copies every column of the model but leaves
     * both distribution lists alone.
     */
    public final void set(Model model) {
        for (Mdl_Col mdl_Col : model.getCols().keySet()) {
            put(mdl_Col, model.get(mdl_Col));
        }
    }

    /**
     * The other item's list object itself is placed in this item's property, so both items then
     * share one list, unlike clonar.
     */
    public void set(ItemPedido item) {
        set((Model) item);
        setListaItemDistribuicao(item.getListaItemDistribuicao());
    }

    /**
     * The total is unit price times quantity; for example, 3 × 2.50 stores 7.50.
     */
    public void calcularTotal() {
        setValorTotal(getValorUnitario() * getQuantidade());
    }

    public ObservableList<ItemDistribuicao> getListaItemDistribuicao() {

        return propertyListaItemDistribuicao.getValue();
    }

    public ObservableList<ItemDistribuicao> getListaItemDistribuicaoRemover() {

        return propertyListaItemDistribuicaoRemover.getValue();
    }

    /**
     * Replacing the value fires change listeners on the property, not on the list contents.
     */
    public void setListaItemDistribuicao(ObservableList<ItemDistribuicao> listaItemDistribuicao) {
        this.propertyListaItemDistribuicao.setValue(listaItemDistribuicao);
    }

    public Property<ObservableList<ItemDistribuicao>> getPropertyListaItemDistribuicao() {
        return propertyListaItemDistribuicao;
    }

    /**
     * Copies the columns and clones each distribution entry into the new item's own lists, so no
     * list or entry is shared with the source.
     */
    @Override
    public ItemPedido clonar() {
        ItemPedido item = new ItemPedido();

        getCols().keySet().forEach((col) -> {
            item.put(col, get(col));
        });
        for (ItemDistribuicao i : propertyListaItemDistribuicao.getValue()) {
            item.getListaItemDistribuicao().add(i.clonar());
        }
        
        for (ItemDistribuicao i : propertyListaItemDistribuicaoRemover.getValue()) {
            
            item.getListaItemDistribuicaoRemover().add(i.clonar());
        }
        return item;
    }    
}
