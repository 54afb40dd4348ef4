// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table eventos. */
public enum Mdl_Col_eventos implements Mdl_Col {
    d_eve_data_fechamento(DATE),
    d_eve_data_realizacao(DATE),
    i_eve_codigo(INTEGER),
    i_eve_codigo_acl(INTEGER),
    i_eve_codigo_tve(INTEGER),
    i_eve_status(INTEGER),
    s_eve_descricao(STRING),
    s_eve_despesas(STRING),
    s_eve_local(STRING),
    s_eve_obs(STRING),
    s_eve_servico(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_eventos(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.eventos;
    }
}
