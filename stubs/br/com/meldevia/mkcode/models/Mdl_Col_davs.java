// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table davs. */
public enum Mdl_Col_davs implements Mdl_Col {
    d_dve_data(DATE),
    d_dve_data_primeira_prestacao(DATE),
    i_dve_codigo(INTEGER),
    i_dve_codigo_acl(INTEGER),
    i_dve_codigo_tem(INTEGER),
    i_dve_codigo_tfo(INTEGER),
    i_dve_codigo_tse(INTEGER),
    i_dve_codigo_tve(INTEGER),
    i_dve_conferido(INTEGER),
    i_dve_coo_dav(INTEGER),
    i_dve_dias_entre_prestacoes(INTEGER),
    i_dve_mesmo_dia_prestacoes(INTEGER),
    i_dve_tabela_preco(INTEGER),
    i_dve_tipo_juro(INTEGER),
    i_dve_tipo_quebra(INTEGER),
    n_dve_acrescimo(NUMERIC),
    n_dve_acrescimo_subtotal(NUMERIC),
    n_dve_desconto(NUMERIC),
    n_dve_juros(NUMERIC),
    n_dve_perc_juros(NUMERIC),
    n_dve_sub_total(NUMERIC),
    n_dve_valor_entrada(NUMERIC),
    n_dve_valor_total(NUMERIC),
    s_dve_numero(STRING),
    s_dve_obs(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_davs(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.davs;
    }
}
