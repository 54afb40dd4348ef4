// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table registrorj2. */
public enum Mdl_Col_registrorj2 implements Mdl_Col {
    d_rj2_data_emissao(DATE),
    i_rj2_casas_quantidade(INTEGER),
    i_rj2_casas_valor_unitario(INTEGER),
    i_rj2_cod_produto(INTEGER),
    i_rj2_codigo(INTEGER),
    i_rj2_codigo_tse(INTEGER),
    i_rj2_numero_item(INTEGER),
    i_rj2_numero_nota(INTEGER),
    i_rj2_tipo_documento(INTEGER),
    n_rj2_acrescimo_item(NUMERIC),
    n_rj2_desconto_item(NUMERIC),
    n_rj2_quantidade(NUMERIC),
    n_rj2_valor_total_liquido(NUMERIC),
    n_rj2_valor_unitario(NUMERIC),
    s_rj2_chave_nota(STRING),
    s_rj2_cnpj_emissor(STRING),
    s_rj2_codigo_produto(STRING),
    s_rj2_descricao(STRING),
    s_rj2_serie(STRING),
    s_rj2_tipo(STRING),
    s_rj2_totalizador_parcial(STRING),
    s_rj2_unidade(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_registrorj2(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.registrorj2;
    }
}
