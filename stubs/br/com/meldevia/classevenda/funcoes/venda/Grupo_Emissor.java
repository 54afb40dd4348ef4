// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** The issuer series (tseriesnf) and how it prints. */
public class Grupo_Emissor {

    public int Codigo;
    public int Tipo;
    public boolean Com_Preview;
    public int Condicao_Impressao;
    public int Condicao_Impressao_2;
    public int Condicao_Impressao_3;
    public String Formulario_Impressao = "";
    public String Formulario_Impressao_2 = "";
    public String Formulario_Impressao_3 = "";
    public String Impressora_Padrao = "";
    public String Impressora_Padrao_2 = "";
    public String Impressora_Padrao_3 = "";
    public int Tipo_Formulario_Impressao;
    public int Tipo_Formulario_Impressao_2;
    public int Tipo_Formulario_Impressao_3;
}
