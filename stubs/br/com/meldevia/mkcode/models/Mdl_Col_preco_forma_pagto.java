// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table preco_forma_pagto. */
public enum Mdl_Col_preco_forma_pagto implements Mdl_Col {
    i_pfp_codigo(INTEGER),
    i_pfp_codigo_tab_apr(INTEGER),
    i_pfp_codigo_tfo(INTEGER),
    i_pfp_cond_pagto_padrao(INTEGER);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_preco_forma_pagto(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.preco_forma_pagto;
    }
}
