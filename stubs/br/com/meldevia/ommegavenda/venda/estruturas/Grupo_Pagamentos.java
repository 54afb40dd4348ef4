// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import java.io.Serializable;

/** One payment of the sale; Parcelas holds the instalments of a cheque/card payment. */
public class Grupo_Pagamentos implements Serializable {

    public int Codigo_Forma;
    public String Descricao_Forma = "";
    public NumeroPaleativo Valor = new NumeroPaleativo(0);
    public int ID_Credito;
    public int Sinal_OS;
    public boolean valeCompra;
    public String nsu_tef = "";
    public String bandeira_tef = "";
    public String autorizacao_tef = "";
    public ParcelasPagamento Parcelas = new ParcelasPagamento();

    @Override
    public String toString() {
        return Descricao_Forma;
    }
}
