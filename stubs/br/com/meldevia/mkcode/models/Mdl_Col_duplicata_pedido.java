// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table duplicata_pedido. */
public enum Mdl_Col_duplicata_pedido implements Mdl_Col {
    d_dpe_data_vencimento(DATE),
    i_dpe_codigo(INTEGER),
    i_dpe_codigo_pdi(INTEGER),
    i_dpe_numero_duplicata(INTEGER),
    i_dpe_tipocobranca(INTEGER),
    n_dpe_valor(NUMERIC);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_duplicata_pedido(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.duplicata_pedido;
    }
}
