// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table aordens. */
public enum Mdl_Col_aordens implements Mdl_Col {
    cclienord(INTEGER),
    cdbaiord(DATE),
    cdpreord(DATE),
    cemiord(DATE),
    cideord(INTEGER),
    cnumord(INTEGER),
    cobs1ord(STRING),
    cvalorord(NUMERIC),
    d_aor_aprovacao(DATE),
    emp_ordem(STRING),
    i_aor_status(INTEGER),
    n_aor_desconto(NUMERIC),
    ven_ordem(INTEGER);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_aordens(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.aordens;
    }
}
