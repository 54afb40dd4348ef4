// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** The client of a sale. Tipo: 1 = person, 2 = company, 3 = company of the other kind. */
public class Grupo_Cliente {

    public int Codigo;
    public String Nome = "";
    public int Tipo;
    public String Tipo_Pessoa = "";
    public String CPF = "";
    public String RG = "";
    public String CNPJ = "";
    public String IE = "";
    public String IM = "";
    public String Endereco = "";
    public int Numero;
    public String Bairro = "";
    public String Cidade = "";
    /** IBGE code of the city. */
    public int Municipio;
    public String UF = "";
    public String CEP = "";
    public String Proximidade = "";
    public String Fone = "";
    public int Icms_diferido;
    public boolean Bloqueia_Vendas_APrazo;

    /** Empties every field, so nothing of a previous client is left. */
    public void clean() {
        Codigo = 0;
        Nome = "";
        Tipo = 0;
        Tipo_Pessoa = "";
        CPF = "";
        RG = "";
        CNPJ = "";
        IE = "";
        IM = "";
        Endereco = "";
        Numero = 0;
        Bairro = "";
        Cidade = "";
        Municipio = 0;
        UF = "";
        CEP = "";
        Proximidade = "";
        Fone = "";
        Icms_diferido = 0;
        Bloqueia_Vendas_APrazo = false;
    }
}
