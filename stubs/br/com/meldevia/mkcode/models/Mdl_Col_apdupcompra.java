// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table apdupcompra. */
public enum Mdl_Col_apdupcompra implements Mdl_Col {
    d_apd_data_atualizacao(DATE),
    d_apd_data_cadastro(DATE),
    d_apd_vencto_duplicata(DATE),
    i_apd_empresa(INTEGER),
    i_apd_ide_duplicata(INTEGER),
    i_apd_ide_pedido(INTEGER),
    i_apd_num_parcela(INTEGER),
    i_apd_usua_atualizacao(INTEGER),
    i_apd_usuario_cad(INTEGER),
    n_apd_valor_duplicata(NUMERIC),
    s_apd_num_pedido(STRING),
    s_apd_tipo_duplicata(STRING),
    t_apd_hora_atualizacao(TIME),
    t_apd_hora_cadastro(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_apdupcompra(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.apdupcompra;
    }
}
