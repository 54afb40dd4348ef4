// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table atalho_tela_principal. */
public enum Mdl_Col_atalho_tela_principal implements Mdl_Col {
    i_atp_aplicacao(INTEGER),
    i_atp_cod_atl_tela(INTEGER),
    i_atp_cod_usu(INTEGER),
    i_atp_pos_x(INTEGER),
    i_atp_pos_y(INTEGER),
    s_atp_atalho(STRING),
    s_atp_funcao(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_atalho_tela_principal(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.atalho_tela_principal;
    }
}
