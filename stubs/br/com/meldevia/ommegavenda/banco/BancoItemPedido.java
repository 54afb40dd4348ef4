// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.venda.estruturas.item.ItemPedido;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads the lines of an order (itens_pedidos); filtro is the caller's extra condition on the quantities. */
public class BancoItemPedido {

    private final int codigoPedido;
    private final String filtro;

    public BancoItemPedido(int codigoPedido, String filtro) {
        this.codigoPedido = codigoPedido;
        this.filtro = filtro == null ? "" : filtro;
    }

    public List<ItemPedido> select() throws VendaException {
        List<ItemPedido> itens = new ArrayList<>();
        for (Map<String, Object> r : BancoSql.select("SELECT i_ipe_codigo, i_ipe_codigo_apr, i_ipe_codigo_tve, s_ipe_desc_produto, "
                + "n_ipe_quantidade, n_ipe_qtd_entregue, n_ipe_qtd_pendente, n_ipe_qtd_afaturar, n_ipe_valor_unitario, "
                + "n_ipe_valor_desconto, n_ipe_valor_acrescimo FROM itens_pedidos WHERE i_ipe_codigo_pdi = ? " + filtro
                + " ORDER BY i_ipe_codigo", codigoPedido)) {
            ItemPedido i = new ItemPedido();
            i.Codigo = inteiro(r, "i_ipe_codigo");
            i.CodigoProduto = inteiro(r, "i_ipe_codigo_apr");
            i.CodigoVendedor = inteiro(r, "i_ipe_codigo_tve");
            i.DescricaoProduto = texto(r, "s_ipe_desc_produto");
            i.Quantidade = new NumeroPaleativo(decimal(r, "n_ipe_quantidade"));
            i.QuantidadeEntregue = new NumeroPaleativo(decimal(r, "n_ipe_qtd_entregue"));
            i.QuantidadePendente = new NumeroPaleativo(decimal(r, "n_ipe_qtd_pendente"));
            i.QuantidadeFaturar = new NumeroPaleativo(decimal(r, "n_ipe_qtd_afaturar"));
            i.Unitario = new NumeroPaleativo(decimal(r, "n_ipe_valor_unitario"));
            i.Desconto = new NumeroPaleativo(decimal(r, "n_ipe_valor_desconto"));
            i.Acrescimo = new NumeroPaleativo(decimal(r, "n_ipe_valor_acrescimo"));
            itens.add(i);
        }
        return itens;
    }
}
