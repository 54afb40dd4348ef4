// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.item;

import br.com.meldevia.ommegautil.NumeroPaleativo;

/** One line of an order (itens_pedidos), read by BancoItemPedido. */
public class ItemPedido {

    public int Codigo;
    public int CodigoProduto;
    public int CodigoVendedor;
    public String DescricaoProduto = "";
    public NumeroPaleativo Quantidade = new NumeroPaleativo(0);
    public NumeroPaleativo QuantidadeEntregue = new NumeroPaleativo(0);
    public NumeroPaleativo QuantidadePendente = new NumeroPaleativo(0);
    public NumeroPaleativo QuantidadeFaturar = new NumeroPaleativo(0);
    public NumeroPaleativo Unitario = new NumeroPaleativo(0);
    public NumeroPaleativo Desconto = new NumeroPaleativo(0);
    public NumeroPaleativo Acrescimo = new NumeroPaleativo(0);
}
