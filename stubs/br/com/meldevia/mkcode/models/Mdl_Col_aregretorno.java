// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table aregretorno. */
public enum Mdl_Col_aregretorno implements Mdl_Col {
    i_arg_pagamento(INTEGER),
    n_arg_valorpago(NUMERIC),
    n_arg_valortaxacobranca(NUMERIC),
    s_arg_codigoocorrencia(STRING),
    s_arg_motivoregistro(STRING),
    s_arg_motivosocorrencia(STRING),
    s_arg_nossonumero(STRING),
    s_arg_numerodocumento(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_aregretorno(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.aregretorno;
    }
}
