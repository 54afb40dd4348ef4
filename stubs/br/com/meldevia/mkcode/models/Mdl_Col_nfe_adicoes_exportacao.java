// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table nfe_adicoes_exportacao. */
public enum Mdl_Col_nfe_adicoes_exportacao implements Mdl_Col {
    i_naf_codigo(INTEGER),
    n_naf_desconto(NUMERIC),
    s_naf_codigo_fabricante(STRING),
    s_naf_numero_adicao(STRING),
    s_naf_seq_adicao(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_nfe_adicoes_exportacao(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.nfe_adicoes_exportacao;
    }
}
