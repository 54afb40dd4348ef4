// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** The carrier (atransportadora) of the note. */
public class Grupo_Dados_Transportadora {

    public int Codigo_Transportadora;
    public String Razao_Social = "";
    public String Tipo_Pessoa = "";
    public String CNPJ = "";
    public String CPF = "";
    public String IE = "";
    public String Endereco = "";
    public String Municipio = "";
    public String UF = "";
    public String Placa = "";
    public String UF_Veiculo = "";
    public String ANTT = "";

    public void clean() {
        Codigo_Transportadora = 0;
        Razao_Social = "";
        Tipo_Pessoa = "";
        CNPJ = "";
        CPF = "";
        IE = "";
        Endereco = "";
        Municipio = "";
        UF = "";
        Placa = "";
        UF_Veiculo = "";
        ANTT = "";
    }
}
