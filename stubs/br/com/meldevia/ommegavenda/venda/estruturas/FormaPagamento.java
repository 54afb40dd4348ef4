// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import java.io.Serializable;

/** A payment form (afavorecidos). */
public class FormaPagamento implements Serializable {

    public int Codigo;
    public String Descricao = "";
    public String Descricao_ECF = "";
    public TipoPagamento Tipo = TipoPagamento.normal;
    public boolean composta;
    public TipoCartaoManual Tipo_Cartao_Manual;
    public int Vezes;
    public int Dias;
    public NumeroPaleativo Taxa = new NumeroPaleativo(0);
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
