// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table boletoscobrebem. */
public enum Mdl_Col_boletoscobrebem implements Mdl_Col {
    d_bcx_data_emissao(DATE),
    d_tbc_geracao_remessa(DATE),
    i_bcx_codigo(INTEGER),
    i_bcx_codigo_afat(INTEGER),
    i_bcx_codigo_asd(INTEGER),
    i_bcx_codigo_tco1(INTEGER),
    i_bcx_codigo_tem(INTEGER),
    i_bcx_status_boleto(INTEGER),
    n_bcx_valor_boleto(NUMERIC),
    s_bcx_codigo_motivo(STRING),
    s_bcx_descricao_motivo(STRING),
    s_bcx_numero_boleto(STRING),
    t_bcx_hora_emissao(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_boletoscobrebem(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.boletoscobrebem;
    }
}
