// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** Totals of a sale, filled by Classe_Venda.Calcula_Total_Venda(). */
public class Grupo_Totais_Venda {

    public double Total_Bruto;
    public double Total_Mercadorias;
    public double Total_Servicos;
    public double Total_Desconto_Item;
    public double Total_Desconto_Venda;
    public double Total_Acrescimos;
    public double Total_Liquido;
    public double Valor_BC_ICMS;
    public double Valor_ICMS;
    public double Valor_BC_ICMS_ST;
    public double Valor_ICMS_ST;
    public double Valor_Total_Aprox_Impostos;

    public Grupo_Impostos.ICMS ICMS = new Grupo_Impostos.ICMS();
    public Grupo_Impostos.ICMS_SIMPLES ICMS_SIMPLES = new Grupo_Impostos.ICMS_SIMPLES();
    public Grupo_Impostos.IPI IPI = new Grupo_Impostos.IPI();
    public Grupo_Impostos.PIS PIS = new Grupo_Impostos.PIS();
    public Grupo_Impostos.COFINS COFINS = new Grupo_Impostos.COFINS();
    public Grupo_Impostos.ISSQN ISSQN = new Grupo_Impostos.ISSQN();
    public Grupo_Impostos.CSLL CSLL = new Grupo_Impostos.CSLL();
    public Grupo_Impostos.INSS INSS = new Grupo_Impostos.INSS();
    public Grupo_Impostos.IR IR = new Grupo_Impostos.IR();
}
