// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.item;

import br.com.meldevia.ommegautil.NumeroPaleativo;

/** Header of an order (pedidos), read by BancoBuscaPedido. */
public class DadosPedido {

    public int Codigo;
    public int NumeroPedido;
    public int Status;
    public int CodigoCliente;
    public int CodigoVendedor;
    public int Transportadora;
    public int CodigoTFO;
    public int CodigoTabelaPreco;
    public double PercentualJuros;
    public String Observacao = "";
    public int NaoEnviaObservacaoNf;
    public int TipoFrete;
    public int QuantidadeVolumes;
    public String Especie = "";
    public String Marca = "";
    public String NumeroVolumes = "";
    public NumeroPaleativo PesoBruto = new NumeroPaleativo(0);
    public NumeroPaleativo PesoLiquido = new NumeroPaleativo(0);
    public NumeroPaleativo ValorSubtotal = new NumeroPaleativo(0);
    public NumeroPaleativo ValorDesconto = new NumeroPaleativo(0);
    public NumeroPaleativo ValorDespesas = new NumeroPaleativo(0);
    public NumeroPaleativo ValorFrete = new NumeroPaleativo(0);
}
