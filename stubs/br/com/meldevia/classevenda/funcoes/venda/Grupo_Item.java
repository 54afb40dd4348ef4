// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import java.io.Serializable;

/**
 * One sold item. The screen fills the identification, quantity, price, item discount/surcharge and
 * tax settings; Classe_Venda fills the number, the totals, the shares of the sale-level values and
 * the tax values.
 */
public class Grupo_Item implements Serializable {

    public int Numero;
    public String Codigo = "";
    public int ID_Produto;
    public int ID_Historico;
    public int ID_Vendedor;
    public String Descricao = "";
    public String Unidade = "";
    public String NCM = "";
    public String IAT = "";
    public String IPPT = "";
    public String CFOP = "";
    public String x_Ped = "";
    public int N_Item_Ped;
    /** 1 = goods (ICMS), 2 = service (ISSQN), 3 = goods or service by the ISS rate. */
    public int Tipo_Produto = 1;
    public boolean Cancelado;
    public double Quantidade;
    public double Unitario;
    public double Desconto;
    public double Acrescimo;
    // computed by Classe_Venda
    public double Total_Bruto;
    public double Subtotal_Item;
    public double Desconto_venda;
    public double Acrescimo_venda;
    public double Desp_Acessorias_Venda;
    public double Frete_Venda;
    public double Seguro_Venda;
    public double Juros_Venda;
    public double Total_Liquido_venda;
    public double Total_Aprox_Impostos;
    public String Descricao_Tributacao = "";

    public Grupo_Impostos.ICMS ICMS = new Grupo_Impostos.ICMS();
    public Grupo_Impostos.ICMS_SIMPLES ICMS_SIMPLES = new Grupo_Impostos.ICMS_SIMPLES();
    public Grupo_Impostos.IPI IPI = new Grupo_Impostos.IPI();
    public Grupo_Impostos.PIS PIS = new Grupo_Impostos.PIS();
    public Grupo_Impostos.COFINS COFINS = new Grupo_Impostos.COFINS();
    public Grupo_Impostos.ISSQN ISSQN = new Grupo_Impostos.ISSQN();
    public Grupo_Impostos.MVA MVA = new Grupo_Impostos.MVA();
    public Grupo_Dados_Liberacao Dados_Liberacao_Desconto = new Grupo_Dados_Liberacao();
}
