// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table registrorj1. */
public enum Mdl_Col_registrorj1 implements Mdl_Col {
    d_rj1_data_emissao(DATE),
    i_rj1_codigo(INTEGER),
    i_rj1_codigo_tse(INTEGER),
    i_rj1_numero_nota(INTEGER),
    i_rj1_tipo_documento(INTEGER),
    n_rj1_acrescimo_subtotal(NUMERIC),
    n_rj1_cancelamento_acrescimo(NUMERIC),
    n_rj1_desconto_subtotal(NUMERIC),
    n_rj1_subtotal_doc(NUMERIC),
    n_rj1_valo_liquido(NUMERIC),
    s_rj1_chave_nota(STRING),
    s_rj1_cnpj_emissor(STRING),
    s_rj1_cpf_cnpj_adquirente(STRING),
    s_rj1_indicador_canc(STRING),
    s_rj1_indicador_ordem(STRING),
    s_rj1_nome_adquirente(STRING),
    s_rj1_serie(STRING),
    s_rj1_tipo(STRING),
    s_rj1_tipo_acrescimno(STRING),
    s_rj1_tipo_desconto(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_registrorj1(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.registrorj1;
    }
}
