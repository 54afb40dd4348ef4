// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table consultas_spc. */
public enum Mdl_Col_consultas_spc implements Mdl_Col {
    d_csp_data_consulta(DATE),
    i_csp_codigo(INTEGER),
    i_csp_codigo_acl(INTEGER),
    s_csp_observacoes(STRING),
    s_csp_operador(STRING),
    s_csp_situacao(STRING),
    s_csp_tipo_consulta(STRING),
    t_csp_hora_consulta(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_consultas_spc(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.consultas_spc;
    }
}
