// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs a select with its values as parameters and gives the rows as column-name maps. */
final class BancoSql {

    private BancoSql() {
    }

    static List<Map<String, Object>> select(String sql, Object... parametros) throws VendaException {
        try (PreparedStatement st = Conexao.get(sql)) {
            for (int i = 0; i < parametros.length; i++) st.setObject(i + 1, parametros[i]);
            List<Map<String, Object>> linhas = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> linha = new HashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) linha.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    linhas.add(linha);
                }
            }
            return linhas;
        } catch (SQLException | IllegalStateException ex) {
            throw new VendaException("Erro ao consultar o banco de dados: " + ex.getMessage(), ex);
        }
    }

    static Map<String, Object> primeira(String sql, Object... parametros) throws VendaException {
        List<Map<String, Object>> linhas = select(sql, parametros);
        return linhas.isEmpty() ? null : linhas.get(0);
    }

    static String texto(Map<String, Object> linha, String coluna) {
        Object v = linha.get(coluna);
        return v == null ? "" : v.toString().trim();
    }

    static int inteiro(Map<String, Object> linha, String coluna) {
        Object v = linha.get(coluna);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null || v.toString().isBlank() ? 0 : (int) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static double decimal(Map<String, Object> linha, String coluna) {
        Object v = linha.get(coluna);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null || v.toString().isBlank() ? 0 : Double.parseDouble(v.toString().trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
