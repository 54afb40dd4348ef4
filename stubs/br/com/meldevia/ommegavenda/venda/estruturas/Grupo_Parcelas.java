// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import java.io.Serializable;
import java.time.LocalDate;

/** One instalment: of the sale's credit, or of a cheque/card payment. */
public class Grupo_Parcelas implements Serializable {

    public int Numero;
    public LocalDate Vencimento;
    public NumeroPaleativo Valor_Parcela = new NumeroPaleativo(0);
    public String Documento = "";
    public String Agencia = "";
    public String Conta = "";
    public int Entidade;
    public String Nome_Entidade = "";
    public String Observacao = "";
}
