/*
 * Serves as the base for note correctors. Subclasses supply the correction and the query that
 * lists pending notes. getTotalNotasPendentes counts that query's rows by wrapping it in a
 * subquery.
 */
package br.com.meldevia.ommegaview.util.nfce;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.ommegalog.OmmegaLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class CorretorDeNotas {

	abstract public String corrigirNotasPendentes() throws Exception;

	abstract public String getSelect();

	public int getTotalNotasPendentes() throws NoQueryException, SQLException {
		StringBuilder query = new StringBuilder();
		query.append("SELECT Count(*) AS total FROM (");
		query.append(getSelect());
		query.append(") AS count;");
		PreparedStatement statement = Conexao.get(query);
		OmmegaLog.sql(statement);
		ResultSet resultSet = statement.executeQuery();
		// Returns 0 when no row comes back.
		return resultSet.next() ? resultSet.getInt("total") : 0;
	}

}
