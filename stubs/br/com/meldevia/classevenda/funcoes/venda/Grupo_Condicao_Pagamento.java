// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import java.time.LocalDate;

/** A payment condition (tformapagto). Tipo: 1 = cash, 2 = instalments. */
public class Grupo_Condicao_Pagamento {

    public int Codigo;
    public String Descricao = "";
    public int Tipo;
    public boolean Com_Entrada;
    public int Prestacoes;
    public int Dias_Entre_Prestacoes;
    public int Dias_Primeiro_Vencimento;
    /** Monthly interest in percent. */
    public double Juro;
    public int Tipo_Juro;
    public boolean Dia_Mes;
    public int Quebra;
    public LocalDate Data_Primeira;
    public boolean Emite_Boleto;
    public boolean Simulacao;
    public double Valor_Entrada_Simulacao;

    @Override
    public String toString() {
        return Descricao;
    }
}
