// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** Transported volumes of the note. */
public class Grupo_Volume {

    public int Qtde_Volume;
    public double Peso_bruto_Volume;
    public double Peso_liquido_Volume;
    public String Especie_Volume = "";
    public String Marca_Volume = "";
    public String Numero_Volume = "";

    public void clean() {
        Qtde_Volume = 0;
        Peso_bruto_Volume = 0;
        Peso_liquido_Volume = 0;
        Especie_Volume = "";
        Marca_Volume = "";
        Numero_Volume = "";
    }
}
