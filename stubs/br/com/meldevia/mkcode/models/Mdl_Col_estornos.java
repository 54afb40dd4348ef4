// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table estornos. */
public enum Mdl_Col_estornos implements Mdl_Col {
    data_estorno(DATE),
    des_estorno(STRING),
    emp_estorno(STRING),
    hora_estorno(TIME),
    i_est_codigo_principal(INTEGER),
    ide_estornos(INTEGER),
    ide_tab_estorno(STRING),
    mod_estorno(STRING),
    ope_estorno(STRING),
    s_est_motivo_estorno(STRING),
    s_est_tipo_estorno(STRING),
    tab_estorno(STRING),
    usu_estorno(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_estornos(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.estornos;
    }
}
