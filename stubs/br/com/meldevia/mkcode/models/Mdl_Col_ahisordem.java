// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table ahisordem. */
public enum Mdl_Col_ahisordem implements Mdl_Col {
    cod_pro_histordem(STRING),
    desc_hisordem(STRING),
    i_ahi2_codigo_tve(INTEGER),
    ide_aordem(STRING),
    ide_hisordem(INTEGER),
    n_ahi2_desc_item(NUMERIC),
    qtd_pro_hisordem(NUMERIC),
    val_uni_hisordem(NUMERIC);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_ahisordem(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.ahisordem;
    }
}
