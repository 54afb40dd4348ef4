// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import java.time.LocalDate;
import java.time.LocalTime;

/** Header data of the note, built by ClasseNotasNF from a sale. */
public class GrupoDadosNF {

    public int Codigo_Empresa;
    public int Codigo_Emissor;
    public int Codigo_Cliente;
    public int Codigo_Vendedor;
    public int Codigo_Condicao;
    public int Natureza_Operacao;
    public String CFOP = "";
    public LocalDate Data_Emissao;
    public LocalDate Data_Saida;
    public LocalTime Hora_Emissao;
    public int Tipo_Frete;
    public NumeroPaleativo Valor_Frete = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_Seguro = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_Despesas_Acessorias = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_Entrada = new NumeroPaleativo(0);
}
