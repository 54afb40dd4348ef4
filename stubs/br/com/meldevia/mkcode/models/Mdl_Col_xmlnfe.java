// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table xmlnfe. */
public enum Mdl_Col_xmlnfe implements Mdl_Col {
    d_nfe_emissao(DATE),
    i_nfe_codigo(INTEGER),
    i_nfe_codigo_asa(INTEGER),
    i_nfe_codigo_cli(INTEGER),
    i_nfe_numero_nf(INTEGER),
    i_nfe_serie_nf(INTEGER),
    n_nfe_total(NUMERIC),
    s_nfe_chave(STRING),
    s_nfe_nome_cli(STRING),
    s_nfe_protocolo_autorizacao(STRING),
    s_nfe_protocolo_cancelamento(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_xmlnfe(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.xmlnfe;
    }
}
