// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table afatura. */
public enum Mdl_Col_afatura implements Mdl_Col {
    d_afat_atualizacao(DATE),
    d_afat_cadastro(DATE),
    d_afat_emissao(DATE),
    d_afat_pagamento(DATE),
    d_afat_vencimento(DATE),
    i_afat_codigo(INTEGER),
    i_afat_codigo_acl(INTEGER),
    i_afat_codigo_tco1(INTEGER),
    i_afat_codigo_tem(INTEGER),
    i_afat_codigo_tipo_cobranca(INTEGER),
    i_afat_ide_trans_fin(INTEGER),
    i_afat_numero(INTEGER),
    i_afat_operador(INTEGER),
    i_afat_operador_atu(INTEGER),
    n_afat_correcao(NUMERIC),
    n_afat_juros(NUMERIC),
    n_afat_multa(NUMERIC),
    n_afat_valor(NUMERIC),
    n_afat_valor_desconto(NUMERIC),
    n_afat_valor_pago(NUMERIC),
    s_afar_usuario(STRING),
    s_afat_numero_boleto(STRING),
    s_afat_observacao(STRING),
    s_afat_usuario_atu(STRING),
    t_afat_atualizacao(TIME),
    t_afat_cadastro(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_afatura(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.afatura;
    }
}
