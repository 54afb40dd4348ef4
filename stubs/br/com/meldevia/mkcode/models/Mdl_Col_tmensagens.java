// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tmensagens. */
public enum Mdl_Col_tmensagens implements Mdl_Col {
    ccodmensagem(INTEGER),
    ctx1mensagem(STRING),
    ctx2mensagem(STRING),
    ctx3mensagem(STRING),
    ctx4mensagem(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tmensagens(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tmensagens;
    }
}
