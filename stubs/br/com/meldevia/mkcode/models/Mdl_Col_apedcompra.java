// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table apedcompra. */
public enum Mdl_Col_apedcompra implements Mdl_Col {
    d_ape_data_atualizacao(DATE),
    d_ape_data_cadastro(DATE),
    d_ape_emissao(DATE),
    d_ape_previsao(DATE),
    i_ape_cod_fornecedor(INTEGER),
    i_ape_cod_ide(INTEGER),
    i_ape_empresa(INTEGER),
    i_ape_tranportadora(INTEGER),
    i_ape_usuario_atualizacao(INTEGER),
    i_ape_usuario_cadastro(INTEGER),
    n_ape_valor(NUMERIC),
    n_ape_valor_desconto(NUMERIC),
    n_ape_valor_entrada(NUMERIC),
    n_ape_valor_frete(NUMERIC),
    s_ape_num_pedido(STRING),
    s_ape_num_pedido_fornecedor(STRING),
    s_ape_observacao(STRING),
    s_ape_status_pedido(STRING),
    s_ape_tipo_frete(STRING),
    s_ape_tipo_nota(STRING),
    t_ape_hora_atualizacao(TIME),
    t_ape_hora_cadastro(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_apedcompra(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.apedcompra;
    }
}
