// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table carta_correcao. */
public enum Mdl_Col_carta_correcao implements Mdl_Col {
    i_cce_codigo(INTEGER),
    i_cce_codigo_asa(INTEGER),
    i_cce_sequencia_carta(INTEGER),
    s_cce_motivo_carta(STRING),
    s_cce_protocolo_carta(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_carta_correcao(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.carta_correcao;
    }
}
