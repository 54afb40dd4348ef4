// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.item;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;

/** Who released a discount above the limit, and when. */
public class DadosLiberacao implements Serializable {

    public LocalDate Data;
    public LocalTime Hora;
    public int Operador_Logado;
    public String Usuario_Logado = "";
    public int Operador_Liberacao;
    public String Usuario_Liberacao = "";
    public int Codigo_Empresa;
    public String Tipo_Liberacao = "";
    public String Motivo_Liberacao = "";
}
