// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tformapagto. */
public enum Mdl_Col_tformapagto implements Mdl_Col {
    ccodformapgto(INTEGER),
    cdesformapgto(STRING),
    ctipformapagto(INTEGER),
    i_com_entrada(INTEGER),
    i_tfo_imprime_relatorio(INTEGER),
    i_tfor_dias_entre_prestacoes(INTEGER),
    i_tfor_ndias_primeiro_vencto(INTEGER),
    i_tfor_num_prestacoes(INTEGER),
    n_perc_descto_forma_pagto(NUMERIC),
    n_perc_juros_mes(NUMERIC),
    s_obs_forma_pagto(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tformapagto(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tformapagto;
    }
}
