// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table chaves_pix. */
public enum Mdl_Col_chaves_pix implements Mdl_Col {
    i_pix_codigo(INTEGER),
    s_pix_certificado(STRING),
    s_pix_chave(STRING),
    s_pix_chave_api(STRING),
    s_pix_chave_desenvolvedor(STRING),
    s_pix_cidade_conta(STRING),
    s_pix_nome_conta(STRING),
    s_pix_url_auth(STRING),
    s_pix_url_request(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_chaves_pix(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.chaves_pix;
    }
}
