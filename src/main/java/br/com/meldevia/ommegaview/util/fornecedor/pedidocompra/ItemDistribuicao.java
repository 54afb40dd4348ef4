/*
 * Model for one distribution line of a purchase-order item, holding a quantity and a percentage in
 * distribution columns. It also has two plain fields, a company name and a product description,
 * which live outside the column map. Rows are filled from any Model by copying every column, and
 * ItemPedido clones these entries into its own lists.
 */
package br.com.meldevia.ommegaview.util.fornecedor.pedidocompra;

import br.com.meldevia.mkcode.models.Mdl_Col_distrib_ped_compra;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;

public class ItemDistribuicao extends Model {

    private String nomeEmpresa;
    private String descricaoProduto;

    public ItemDistribuicao() {

    }

    /**
     * Copies every column key and value of the given model into this one; the name and description
     * fields stay null.
     */
    public ItemDistribuicao(Model item) {
        for (Mdl_Col mdl_Col : item.getCols().keySet()) {
            put(mdl_Col, item.get(mdl_Col));
        }
    }

    /**
     * Copies the name and description fields first, then every column of the source.
     */
    public ItemDistribuicao(ItemDistribuicao item) {
        setNomeEmpresa(item.getNomeEmpresa());
        setDescricaoProduto(item.getDescricaoProduto());
        for (Mdl_Col mdl_Col : item.getCols().keySet()) {
            put(mdl_Col, item.get(mdl_Col));
        }
    }

    public String getNomeEmpresa() {
        return nomeEmpresa;
    }

    public final void setNomeEmpresa(String nomeEmpresa) {
        this.nomeEmpresa = nomeEmpresa;
    }    

    public String getDescricaoProduto() {
        return descricaoProduto;
    }

    public final void setDescricaoProduto(String descricaoProduto) {
        this.descricaoProduto = descricaoProduto;
    }

    public double getQuantidade() {
        return getDouble(Mdl_Col_distrib_ped_compra.n_dpc_qtde_distrib);
    }

    public void setQuantidade(double quantidade) {
        put(Mdl_Col_distrib_ped_compra.n_dpc_qtde_distrib, quantidade);
    }   
    
    public double getPorcentagem() {
        return getDouble(Mdl_Col_distrib_ped_compra.n_dpc_perc_distrib);
    }

    public void setPorcentagem(double valor) {
        put(Mdl_Col_distrib_ped_compra.n_dpc_perc_distrib, valor);
    }
    
    /**
     * The name and description are set on the result directly after super.clonar(), since they are
     * plain Java fields rather than columns.
     */
    @Override
    public ItemDistribuicao clonar() {

        ItemDistribuicao itemDistribuicao = new ItemDistribuicao();
        itemDistribuicao = (ItemDistribuicao) super.clonar();
        itemDistribuicao.nomeEmpresa = nomeEmpresa;
        itemDistribuicao.descricaoProduto = descricaoProduto;
        return itemDistribuicao;
    }

}
