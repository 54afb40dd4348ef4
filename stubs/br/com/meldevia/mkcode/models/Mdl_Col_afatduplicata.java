// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table afatduplicata. */
public enum Mdl_Col_afatduplicata implements Mdl_Col {
    d_afad_atualizacao(DATE),
    d_afad_cadastro(DATE),
    d_afad_emissao(DATE),
    d_afad_pagamento(DATE),
    d_afad_vencimento(DATE),
    i_afad_codigo(INTEGER),
    i_afad_codigo_acl(INTEGER),
    i_afad_codigo_afat(INTEGER),
    i_afad_codigo_tco1(INTEGER),
    i_afad_codigo_tem(INTEGER),
    i_afad_codigo_tipo_cobranca(INTEGER),
    i_afad_ide_trans_fin(INTEGER),
    i_afad_numero(INTEGER),
    i_afad_operador(INTEGER),
    i_afad_operador_atu(INTEGER),
    n_afad_correcao(NUMERIC),
    n_afad_juros(NUMERIC),
    n_afad_multa(NUMERIC),
    n_afad_valor(NUMERIC),
    n_afad_valor_desconto(NUMERIC),
    n_afad_valor_pago(NUMERIC),
    s_afad_codigo_barras_boleto(STRING),
    s_afad_linha_digitavel_boleto(STRING),
    s_afad_numero_boleto(STRING),
    s_afad_observacao(STRING),
    s_afad_parcial(STRING),
    s_afad_usuario(STRING),
    s_afad_usuario_atu(STRING),
    t_afad_atualizacao(TIME),
    t_afad_cadastro(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_afatduplicata(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.afatduplicata;
    }
}
