// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table atransportadora. */
public enum Mdl_Col_atransportadora implements Mdl_Col {
    cbaitransportadora(STRING),
    cceptransportadora(STRING),
    ccidtransportadora(STRING),
    ccnpjtransportadora(STRING),
    ccodtransportadora(INTEGER),
    ccontransportadora(STRING),
    ccpftransportadora(STRING),
    cematransportador(STRING),
    cendtransportadora(STRING),
    cesptransportadora(STRING),
    cfaxtransportadora(STRING),
    cfontransportadora(STRING),
    cinstransportadora(STRING),
    cmarcatransportadora(STRING),
    cnomtransportadora(STRING),
    cplatransportadora(STRING),
    ctiptransportadora(INTEGER),
    cuftransportadora(STRING),
    s_atr1_codigo_antt(STRING),
    s_atr1_uf_veiculo(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_atransportadora(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.atransportadora;
    }
}
