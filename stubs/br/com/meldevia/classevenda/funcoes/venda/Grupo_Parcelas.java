// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import java.time.LocalDate;

/** One instalment: of the sale's credit, or of a cheque/card payment. */
public class Grupo_Parcelas {

    public int Numero;
    public LocalDate Vencimento;
    public double Valor;
    public String Documento = "";
    public String Agencia = "";
    public String Conta = "";
    public int Entidade;
    public String Nome_Entidade = "";
    public String Observacao = "";
}
