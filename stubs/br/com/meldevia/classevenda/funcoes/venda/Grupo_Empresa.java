// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** The issuing company of a sale (tempresa + tcep). Tipo: 1 = Simples Nacional, 2 = normal regime. */
public class Grupo_Empresa {

    public int Codigo;
    public String Razao_Social = "";
    public String Endereco = "";
    public String Numero = "";
    public String Telefone = "";
    public String Nome_Municipio = "";
    public String Bairro = "";
    public String UF = "";
    public String CEP = "";
    /** IBGE code of the city. */
    public int Municipio;
    public String IM = "";
    public String IE = "";
    public String CNPJ = "";
    public int Tipo;
    /** 1 = industry, 2 = trade/services. */
    public int Ramo;
    public double Aliquota_Simples;
    public boolean Utiliza_Ipi;
    public boolean Usa_imposto_produto;
    public double Perc_aprox_impostos;
    public String Mensagem_Impressao_Venda = "";
    public int Valida_NT_2015;
}
