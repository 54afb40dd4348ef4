// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import java.time.LocalDate;
import java.time.LocalTime;

/** Header data of the note, built by Classe_Notas from a sale. */
public class Grupo_Dados_NF {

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
    public double Valor_Frete;
    public double Valor_Seguro;
    public double Valor_Despesas_Acessorias;
    public double Valor_Entrada;
}
