// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table receita_ocular. */
public enum Mdl_Col_receita_ocular implements Mdl_Col {
    arm_longe_receita(STRING),
    arm_perto_receita(STRING),
    cli_receita(INTEGER),
    data_cada_receita(DATE),
    descricao_receita(STRING),
    ide_receita(INTEGER),
    medico_receita(STRING),
    n_rec1_odl_alt(NUMERIC),
    n_rec1_odl_cilindrico(NUMERIC),
    n_rec1_odl_dnp(NUMERIC),
    n_rec1_odl_eixo(NUMERIC),
    n_rec1_odl_esferico(NUMERIC),
    n_rec1_odp_adicao(NUMERIC),
    n_rec1_odp_alt(NUMERIC),
    n_rec1_odp_cilindrico(NUMERIC),
    n_rec1_odp_dnp(NUMERIC),
    n_rec1_odp_eixo(NUMERIC),
    n_rec1_odp_esferico(NUMERIC),
    n_rec1_oel_alt(NUMERIC),
    n_rec1_oel_cilindrico(NUMERIC),
    n_rec1_oel_dnp(NUMERIC),
    n_rec1_oel_eixo(NUMERIC),
    n_rec1_oel_esferico(NUMERIC),
    n_rec1_oep_adicao(NUMERIC),
    n_rec1_oep_alt(NUMERIC),
    n_rec1_oep_cilindrico(NUMERIC),
    n_rec1_oep_dnp(NUMERIC),
    n_rec1_oep_eixo(NUMERIC),
    n_rec1_oep_esferico(NUMERIC),
    s_rec1_lente_longe(STRING),
    s_rec1_lente_perto(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_receita_ocular(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.receita_ocular;
    }
}
