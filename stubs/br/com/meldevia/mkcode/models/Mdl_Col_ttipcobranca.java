// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table ttipcobranca. */
public enum Mdl_Col_ttipcobranca implements Mdl_Col {
    ccodcobranca(INTEGER),
    cdesccobranca(STRING),
    forma_pgt_cobranca(INTEGER),
    i_tti2_forma_envio(INTEGER),
    s_tti2_mensagem1(STRING),
    s_tti2_mensagem2(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_ttipcobranca(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.ttipcobranca;
    }
}
