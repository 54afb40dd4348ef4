// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.item;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One sold item. BancoItem.buscar fills the product, price and tax settings; the screen may change
 * quantity, price, item discount and surcharge; Venda2Global fills the number, the totals, the
 * shares of the sale-level values and the tax values.
 */
public class Item implements Serializable {

    /** Position in the sale, from 1. */
    public int numero;
    public String Codigo = "";
    public int ID_Produto;
    public int ID_Historico;
    public int ID_Vendedor;
    public String Descricao = "";
    public String Unidade = "";
    public String NCM = "";
    public String CEST = "";
    public String Chave_FCI = "";
    public String CFOP = "";
    public String x_Ped = "";
    public int N_Item_Ped;
    public String Descricao_Tributacao = "";
    public TipoProduto tipoProduto = TipoProduto.PRODUTO;
    public boolean Cancelado;
    public boolean permiteVendaFracionada;
    public int permiteAlterarValorDescricao;
    public int i_apr_kit;
    public boolean produtoKit;
    /** Messages of kit parts that could not be loaded. */
    public List<String> listaErrosCargaKit = new ArrayList<>();
    public NumeroPaleativo Quantidade = new NumeroPaleativo(0);
    public NumeroPaleativo Unitario = new NumeroPaleativo(0);
    public NumeroPaleativo Desconto = new NumeroPaleativo(0);
    public NumeroPaleativo Acrescimo = new NumeroPaleativo(0);
    public NumeroPaleativo precoMinimo = new NumeroPaleativo(0);
    public NumeroPaleativo valorCusto = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Bruto = new NumeroPaleativo(0);
    public NumeroPaleativo Subtotal_Item = new NumeroPaleativo(0);
    public NumeroPaleativo Desconto_venda = new NumeroPaleativo(0);
    public NumeroPaleativo Acrescimo_venda = new NumeroPaleativo(0);
    public NumeroPaleativo Desp_Acessorias_Venda = new NumeroPaleativo(0);
    public NumeroPaleativo Frete_Venda = new NumeroPaleativo(0);
    public NumeroPaleativo Seguro_Venda = new NumeroPaleativo(0);
    public NumeroPaleativo Juros_Venda = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Liquido_venda = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Aprox_Impostos = new NumeroPaleativo(0);

    public Impostos.ICMS ICMS = new Impostos.ICMS();
    public Impostos.ICMS_SIMPLES ICMS_SIMPLES = new Impostos.ICMS_SIMPLES();
    public Impostos.IPI IPI = new Impostos.IPI();
    public Impostos.PIS PIS = new Impostos.PIS();
    public Impostos.COFINS COFINS = new Impostos.COFINS();
    public Impostos.ISSQN ISSQN = new Impostos.ISSQN();
    public Impostos.II II = new Impostos.II();
    public Impostos.MVA MVA = new Impostos.MVA();
    public DadosLiberacao Dados_Liberacao_Desconto = new DadosLiberacao();

    @Override
    public String toString() {
        return numero + " " + Codigo + " " + Descricao + " " + Quantidade + " x " + Unitario;
    }
}
