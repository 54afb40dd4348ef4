// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.funcao;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Call of a database function; run() gives the first column of each row it returns. */
public class Funcao {

    /** Database functions the program calls. */
    public enum FuncaoBanco {
        busca_produto
    }

    private final FuncaoBanco funcao;
    private final Object[] parametros;

    public Funcao(FuncaoBanco funcao, Object[] parametros) {
        this.funcao = funcao;
        this.parametros = parametros == null ? new Object[0] : parametros;
    }

    public List<Object> run() throws NoQueryException {
        String sql = "SELECT * FROM " + funcao.name() + "(" + "?, ".repeat(Math.max(0, parametros.length - 1))
                + (parametros.length > 0 ? "?" : "") + ")";
        List<Object> lista = new ArrayList<>();
        try (PreparedStatement ps = Conexao.get(sql)) {
            for (int i = 0; i < parametros.length; i++) {
                ps.setString(i + 1, parametros[i] == null ? null : parametros[i].toString());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lista.add(rs.getObject(1));
                }
            }
        } catch (SQLException ex) {
            throw new NoQueryException(ex.getMessage() + "\nSQL: " + sql, ex);
        }
        return lista;
    }
}
