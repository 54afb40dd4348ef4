// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.modelsPostgres;

import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

/** Columns of PostgreSQL's catalog table pg_database. */
public enum Mdl_Col_Pg_Database implements Mdl_Col {
    /**
     * Only two of pg_database's many columns appear here.
     */
    datname(Tipo_Coluna.STRING),
    datistemplate(Tipo_Coluna.BOOLEAN);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_Pg_Database(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.Pg_Database;
    }
}
