// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import java.io.Serializable;
import java.time.LocalDate;

/** A payment condition (tformapagto). Tipo: 1 = cash, 2 = instalments. */
public class CondicaoPagamento implements Serializable {

    public int Codigo;
    public String Descricao = "";
    public int Tipo;
    public boolean Com_Entrada;
    public int Prestacoes;
    public int Dias_Entre_Prestacoes;
    public int Dias_Primeiro_Vencimento;
    /** Monthly interest in percent. */
    public NumeroPaleativo Juro = new NumeroPaleativo(0);
    public TipoJuro Tipo_Juro = TipoJuro.SIMPLES;
    public boolean Dia_Mes;
    public TipoQuebra Quebra = TipoQuebra.CENTAVOS_PRIMEIRA;
    public LocalDate Data_Primeira;
    public boolean Emite_Boleto;
    public boolean Simulacao;
    public NumeroPaleativo Valor_Entrada_Simulacao;

    @Override
    public String toString() {
        return Descricao;
    }
}
