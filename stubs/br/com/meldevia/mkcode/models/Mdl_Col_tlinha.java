// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tlinha. */
public enum Mdl_Col_tlinha implements Mdl_Col {
    acre1_ate(NUMERIC),
    acre1_de(NUMERIC),
    ccodlinha(INTEGER),
    cdeslinha(STRING),
    comi_acr1(NUMERIC),
    comi_des1(NUMERIC),
    comi_des2(NUMERIC),
    comi_des3(NUMERIC),
    comi_des4(NUMERIC),
    comi_des5(NUMERIC),
    comi_des6(NUMERIC),
    comi_des7(NUMERIC),
    comi_tab(NUMERIC),
    des1_ate(NUMERIC),
    des1_de(NUMERIC),
    des2_ate(NUMERIC),
    des2_de(NUMERIC),
    des3_ate(NUMERIC),
    des3_de(NUMERIC),
    des4_ate(NUMERIC),
    des4_de(NUMERIC),
    des5_ate(NUMERIC),
    des5_de(NUMERIC),
    des6_ate(NUMERIC),
    des6_de(NUMERIC),
    des7_ate(NUMERIC),
    des7_de(NUMERIC),
    i_ali_comissao_10(INTEGER),
    i_ali_comissao_11(INTEGER),
    i_ali_comissao_8(INTEGER),
    i_ali_comissao_9(INTEGER),
    i_ali_desconto_ate_10(INTEGER),
    i_ali_desconto_ate_11(INTEGER),
    i_ali_desconto_ate_8(INTEGER),
    i_ali_desconto_ate_9(INTEGER),
    i_ali_desconto_de_10(INTEGER),
    i_ali_desconto_de_11(INTEGER),
    i_ali_desconto_de_8(INTEGER),
    i_ali_desconto_de_9(INTEGER);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tlinha(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tlinha;
    }
}
