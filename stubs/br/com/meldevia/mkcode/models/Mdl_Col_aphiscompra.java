// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table aphiscompra. */
public enum Mdl_Col_aphiscompra implements Mdl_Col {
    d_aph_data_atualizacao(DATE),
    d_aph_data_cadastro(DATE),
    i_aph_cod_produto(INTEGER),
    i_aph_cod_ref_grade(INTEGER),
    i_aph_empresa(INTEGER),
    i_aph_ide(INTEGER),
    i_aph_ide_pedido(INTEGER),
    i_aph_usua_atualizacao(INTEGER),
    i_aph_usua_cadastro(INTEGER),
    n_aph_margem_lucro(NUMERIC),
    n_aph_qtd(NUMERIC),
    n_aph_qtd_entregue(NUMERIC),
    n_aph_valor_total(NUMERIC),
    n_aph_vlr_unitario(NUMERIC),
    n_aph_vlr_venda(NUMERIC),
    s_apd_descricao(STRING),
    s_aph_num_pedido(STRING),
    t_aph_hora_atualizacao(TIME),
    t_aph_hora_cadastro(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_aphiscompra(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.aphiscompra;
    }
}
