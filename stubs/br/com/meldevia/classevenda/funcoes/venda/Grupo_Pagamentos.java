// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** One payment of the sale; Parcelas holds the instalments of a cheque/card payment. */
public class Grupo_Pagamentos {

    public int Codigo_Forma;
    public String Descricao_Forma = "";
    public double Valor;
    public int ID_Credito;
    public int Sinal_OS;
    public boolean valeCompra;
    public String nsu_tef = "";
    public String bandeira_tef = "";
    public String autorizacao_tef = "";
    public Classe_Venda Parcelas = new Classe_Venda();

    @Override
    public String toString() {
        return Descricao_Forma;
    }
}
