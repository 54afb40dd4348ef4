// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table afornecedor. */
public enum Mdl_Col_afornecedor implements Mdl_Col {
    cbaifornecedor(STRING),
    ccepfornecedor(STRING),
    ccgcfornecedor(STRING),
    ccidfornecedor(STRING),
    ccodfornecedor(INTEGER),
    cconfornecedor(STRING),
    ccpfornecedor(STRING),
    cdtatufornecedor(DATE),
    cdtcadfornecedor(DATE),
    cemafornecedor(STRING),
    cempfornecedor(STRING),
    cendfornecedor(STRING),
    cfaxfornecedor(STRING),
    cfonfornecedor(STRING),
    choatufornecedor(TIME),
    chocadfornecedor(TIME),
    cinsfornecedor(STRING),
    cnomfornecedor(STRING),
    cobsfornecedor(STRING),
    copatufornecedor(STRING),
    copcadfornecedor(STRING),
    crazfornecedor(STRING),
    csitfornecedor(STRING),
    ctipforncedor(STRING),
    ctipofornecedor(INTEGER),
    cuffornecedor(STRING),
    cusatufornecedor(STRING),
    cuscadfornecedor(STRING),
    s_for_celular(STRING),
    s_for_msn(STRING),
    s_for_outro_fone_dois(STRING),
    s_for_outro_fone_um(STRING),
    s_for_skype(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_afornecedor(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.afornecedor;
    }
}
