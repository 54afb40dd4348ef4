// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.venda.estruturas.item.DadosPedido;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads the headers of the orders to bill (pedidos), in code order. */
public class BancoBuscaPedido {

    private final boolean cargaMultipla;
    private final List<Integer> codigos;

    public BancoBuscaPedido(boolean cargaMultipla, List<Integer> codigos) {
        this.cargaMultipla = cargaMultipla;
        this.codigos = codigos == null ? new ArrayList<>() : codigos;
    }

    public List<DadosPedido> select() throws VendaException {
        List<DadosPedido> pedidos = new ArrayList<>();
        // a single load reads only the first code
        List<Integer> lidos = cargaMultipla ? codigos : codigos.subList(0, Math.min(1, codigos.size()));
        if (lidos.isEmpty()) return pedidos;
        String marcas = String.join(", ", java.util.Collections.nCopies(lidos.size(), "?"));
        for (Map<String, Object> r : BancoSql.select("SELECT i_pdi_codigo, i_pdi_numero_pedido, i_pdi_status, i_pdi_codigo_cli, "
                + "i_pdi_codigo_ved, i_pdi_codigo_atr1, i_pdi_codigo_tfo, i_pdi_codigo_tabela_preco, n_pdi_perc_juro, s_pdi_observacao, "
                + "i_pdi_nao_envia_obs_nf, s_pdi_tipo_frete, s_pdi_qtde_volumes, s_pdi_especie, s_pdi_marca, s_pdi_numero_volumes, "
                + "n_pdi_peso_bruto, n_pdi_peso_liquido, n_pdi_valor_subtotal, n_pdi_valor_desconto, n_pdi_valor_despesas, "
                + "n_pdi_valor_frete FROM pedidos WHERE i_pdi_codigo IN (" + marcas + ") ORDER BY i_pdi_codigo", lidos.toArray())) {
            DadosPedido p = new DadosPedido();
            p.Codigo = inteiro(r, "i_pdi_codigo");
            p.NumeroPedido = inteiro(r, "i_pdi_numero_pedido");
            p.Status = inteiro(r, "i_pdi_status");
            p.CodigoCliente = inteiro(r, "i_pdi_codigo_cli");
            p.CodigoVendedor = inteiro(r, "i_pdi_codigo_ved");
            p.Transportadora = inteiro(r, "i_pdi_codigo_atr1");
            p.CodigoTFO = inteiro(r, "i_pdi_codigo_tfo");
            p.CodigoTabelaPreco = inteiro(r, "i_pdi_codigo_tabela_preco");
            p.PercentualJuros = decimal(r, "n_pdi_perc_juro");
            p.Observacao = texto(r, "s_pdi_observacao");
            p.NaoEnviaObservacaoNf = inteiro(r, "i_pdi_nao_envia_obs_nf");
            p.TipoFrete = inteiro(r, "s_pdi_tipo_frete");
            p.QuantidadeVolumes = inteiro(r, "s_pdi_qtde_volumes");
            p.Especie = texto(r, "s_pdi_especie");
            p.Marca = texto(r, "s_pdi_marca");
            p.NumeroVolumes = texto(r, "s_pdi_numero_volumes");
            p.PesoBruto = new NumeroPaleativo(decimal(r, "n_pdi_peso_bruto"));
            p.PesoLiquido = new NumeroPaleativo(decimal(r, "n_pdi_peso_liquido"));
            p.ValorSubtotal = new NumeroPaleativo(decimal(r, "n_pdi_valor_subtotal"));
            p.ValorDesconto = new NumeroPaleativo(decimal(r, "n_pdi_valor_desconto"));
            p.ValorDespesas = new NumeroPaleativo(decimal(r, "n_pdi_valor_despesas"));
            p.ValorFrete = new NumeroPaleativo(decimal(r, "n_pdi_valor_frete"));
            pedidos.add(p);
        }
        return pedidos;
    }
}
