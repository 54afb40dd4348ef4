// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Impostos;
import java.io.Serializable;

/** Totals of a sale, filled by Venda2Global. */
public class TotaisVenda implements Serializable {

    public NumeroPaleativo Total_Bruto = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Mercadorias = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Servicos = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Desconto_Item = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Desconto_Venda = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Acrescimos = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Seguro = new NumeroPaleativo(0);
    public NumeroPaleativo Total_Liquido = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_Total_Aprox_Impostos = new NumeroPaleativo(0);

    public Impostos.ICMS ICMS = new Impostos.ICMS();
    public Impostos.ICMS_SIMPLES ICMS_SIMPLES = new Impostos.ICMS_SIMPLES();
    public Impostos.IPI IPI = new Impostos.IPI();
    public Impostos.PIS PIS = new Impostos.PIS();
    public Impostos.COFINS COFINS = new Impostos.COFINS();
    public Impostos.ISSQN ISSQN = new Impostos.ISSQN();
    public Impostos.CSLL CSLL = new Impostos.CSLL();
    public Impostos.INSS INSS = new Impostos.INSS();
    public Impostos.IR IR = new Impostos.IR();
}
