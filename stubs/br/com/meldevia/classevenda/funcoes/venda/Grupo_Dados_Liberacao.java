// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import java.io.Serializable;
import java.util.Date;

/** Who released a discount above the limit, and when. */
public class Grupo_Dados_Liberacao implements Serializable {

    public Date Data;
    public Date Hora;
    public int Operador_Logado;
    public String Usuario_Logado = "";
    public int Operador_Liberacao;
    public String Usuario_Liberacao = "";
    public int Codigo_Empresa;
    public String Tipo_Liberacao = "";
    public String Motivo_Liberacao = "";
}
