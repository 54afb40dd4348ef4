// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** DELETE of the rows matching the WHERE clause. */
public class Dao_Delete extends Dao {

    public Dao_Delete(Mdl_Table tabela) {
        super(tabela);
    }

    /** Returns the rows deleted. */
    public int delete() throws NoQueryException {
        List<Object[]> params = new ArrayList<>();
        String sql = "DELETE FROM " + tabela.name() + whereSql(params);
        try (PreparedStatement ps = Conexao.get(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw erro(ex, sql);
        }
    }
}
