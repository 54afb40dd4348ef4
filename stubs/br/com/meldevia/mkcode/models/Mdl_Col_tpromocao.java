// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tpromocao. */
public enum Mdl_Col_tpromocao implements Mdl_Col {
    d_tpp_cadastro(DATE),
    d_tpp_data_final(DATE),
    d_tpp_data_inicial(DATE),
    i_tpp_cod_emp(INTEGER),
    i_tpp_codigo(INTEGER),
    i_tpp_codigo_usu(INTEGER),
    i_tpp_status(INTEGER),
    i_tpp_tipo(INTEGER),
    n_tpp_valor_percen(NUMERIC),
    s_tpp_descricao(STRING),
    t_tpp_hora_cadastro(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tpromocao(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tpromocao;
    }
}
