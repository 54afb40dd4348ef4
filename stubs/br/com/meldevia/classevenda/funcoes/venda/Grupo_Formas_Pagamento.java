// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/**
 * A payment form (afavorecidos). Tipo: 1 = cash/other, 2 = TEF card, 3 = other, 4 = cheque,
 * 5 = manual card.
 */
public class Grupo_Formas_Pagamento {

    public int Codigo;
    public String Descricao = "";
    public String Descricao_ECF = "";
    public int Tipo;
    public boolean composta;
    public int Tipo_Cartao_Manual;
    public int Vezes;
    public int Dias;
    public double Taxa;
    public int Codigo_Entidade;
    public int Tipo_acrescimo_tef;
    public String Pasta_TEF = "";
    public String Pasta_Backup_TEF = "";
    public int codigoPix;

    @Override
    public String toString() {
        return Descricao;
    }
}
