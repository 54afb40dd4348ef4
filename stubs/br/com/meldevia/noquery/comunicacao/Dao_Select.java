// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** SELECT on one table, with optional joins, WHERE, ORDER BY, LIMIT/OFFSET and one aggregate. */
public class Dao_Select extends Dao {

    private final List<Object[]> joins = new ArrayList<>();
    private final List<String> ordem = new ArrayList<>();
    private Tipo_Funcao funcao;
    private int limit;
    private int offset;
    private boolean forUpdateNoWait;

    public Dao_Select(Mdl_Table tabela) {
        super(tabela);
    }

    public Dao_Select(Mdl_Table tabela, Tipo_Funcao funcao) {
        super(tabela);
        this.funcao = funcao;
    }

    /** Aggregate used by selectFuncao. */
    public void setFuncaoSelect(Tipo_Funcao funcao, Mdl_Table tabela) {
        this.funcao = funcao;
    }

    /** JOIN tabela ON esquerda[i] operacoes[i] direita[i], joined by condicoes[i] (the first is ignored). */
    public void addJoin(Tipo_Join tipo, Mdl_Table tabela, Tipo_Condicao[] condicoes, Object[] esquerda,
            Tipo_Operacao[] operacoes, Object[] direita) {
        joins.add(new Object[]{tipo, tabela, condicoes, esquerda, operacoes, direita});
    }

    /** Orders by a column (or a column name). */
    public void addOrderBy(Object coluna, Tipo_Ordem ordem) {
        if (coluna == null) {
            return;
        }
        String nome = coluna instanceof Mdl_Col ? coluna((Mdl_Col) coluna) : coluna.toString();
        this.ordem.add(nome + (ordem == null ? "" : " " + ordem.getValue()));
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** Locks the rows read, failing at once when another session holds them. */
    public void setForUpdateNoWait(boolean forUpdateNoWait) {
        this.forUpdateNoWait = forUpdateNoWait;
    }

    /** Every column of the table. */
    public List<Model> select() throws NoQueryException {
        List<Model> lista = new ArrayList<>();
        Map<String, Mdl_Col> porNome = new HashMap<>();
        for (Mdl_Col c : tabela.getColunas()) {
            porNome.put(c.name().toLowerCase(), c);
        }
        List<Object[]> params = new ArrayList<>();
        String sql = montar(tabela.name() + ".*", params, true);
        executar(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Model m = new Model(tabela);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Mdl_Col c = porNome.get(md.getColumnLabel(i).toLowerCase());
                if (c != null) {
                    m.put(c, rs.getObject(i));
                }
            }
            lista.add(m);
        });
        return lista;
    }

    /** The given columns (all of the table when none), one Model per row. */
    public List<Model> select(Mdl_Col... colunas) throws NoQueryException {
        if (colunas == null || colunas.length == 0) {
            return select();
        }
        List<Model> lista = new ArrayList<>();
        List<Object[]> params = new ArrayList<>();
        String sql = montar(listaColunas(colunas), params, true);
        executar(sql, params, rs -> {
            Model m = new Model(tabela);
            for (int i = 0; i < colunas.length; i++) {
                m.put(colunas[i], rs.getObject(i + 1));
            }
            lista.add(m);
        });
        return lista;
    }

    /** Joined select: each row is one Model per Value, in the order given. */
    public List<List<Model>> select(Value... valores) throws NoQueryException {
        List<Mdl_Col[]> grupos = new ArrayList<>();
        List<Mdl_Col> todas = new ArrayList<>();
        for (Value v : valores) {
            Mdl_Col[] cols = v.getColunas().length > 0 ? v.getColunas() : v.getNome().getColunas();
            grupos.add(cols);
            todas.addAll(List.of(cols));
        }
        List<List<Model>> lista = new ArrayList<>();
        List<Object[]> params = new ArrayList<>();
        String sql = montar(listaColunas(todas.toArray(new Mdl_Col[0])), params, true);
        executar(sql, params, rs -> {
            List<Model> linha = new ArrayList<>();
            int i = 1;
            for (int g = 0; g < valores.length; g++) {
                Model m = new Model(valores[g].getNome());
                for (Mdl_Col c : grupos.get(g)) {
                    m.put(c, rs.getObject(i++));
                }
                linha.add(m);
            }
            lista.add(linha);
        });
        return lista;
    }

    public ObservableList<Model> selectObservableList(Mdl_Col... colunas) throws NoQueryException {
        return FXCollections.observableArrayList(select(colunas));
    }

    /** The aggregate (COUNT/SUM/MAX) of a column over the filtered rows; null when SQL gives NULL. */
    public Object selectFuncao(Mdl_Col coluna) throws NoQueryException {
        String expr = funcao == null ? coluna(coluna) : funcao.name() + "(" + coluna(coluna) + ")";
        List<Object[]> params = new ArrayList<>();
        String sql = montar(expr, params, funcao == null);
        Object[] res = new Object[1];
        executar(sql, params, rs -> {
            if (res[0] == null) {
                res[0] = rs.getObject(1);
            }
        });
        return res[0];
    }

    private static String listaColunas(Mdl_Col[] colunas) {
        StringBuilder sb = new StringBuilder();
        for (Mdl_Col c : colunas) {
            sb.append(sb.length() == 0 ? "" : ", ").append(coluna(c));
        }
        return sb.toString();
    }

    private String montar(String colunas, List<Object[]> params, boolean comOrdem) {
        StringBuilder sql = new StringBuilder("SELECT ").append(colunas).append(" FROM ").append(tabela.name());
        for (Object[] j : joins) {
            Tipo_Condicao[] conds = (Tipo_Condicao[]) j[2];
            Object[] esq = (Object[]) j[3];
            Tipo_Operacao[] ops = (Tipo_Operacao[]) j[4];
            Object[] dir = (Object[]) j[5];
            sql.append(' ').append(((Tipo_Join) j[0]).getValue()).append(' ').append(((Mdl_Table) j[1]).name()).append(" ON ");
            for (int i = 0; i < esq.length; i++) {
                if (i > 0) {
                    Tipo_Condicao c = conds != null && i < conds.length ? conds[i] : null;
                    sql.append(' ').append(c == null ? "AND" : c.getValue()).append(' ');
                }
                sql.append(new Condicao(esq[i], ops != null && i < ops.length ? ops[i] : Tipo_Operacao.IGUAL, dir[i]).sql(params));
            }
        }
        sql.append(whereSql(params));
        if (comOrdem) {
            if (!ordem.isEmpty()) {
                sql.append(" ORDER BY ").append(String.join(", ", ordem));
            }
            if (limit > 0) {
                sql.append(" LIMIT ").append(limit);
            }
            if (offset > 0) {
                sql.append(" OFFSET ").append(offset);
            }
            if (forUpdateNoWait) {
                sql.append(" FOR UPDATE NOWAIT");
            }
        }
        return sql.toString();
    }

    private interface Linha {
        void ler(ResultSet rs) throws SQLException;
    }

    private void executar(String sql, List<Object[]> params, Linha linha) throws NoQueryException {
        try (PreparedStatement ps = Conexao.get(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    linha.ler(rs);
                }
            }
        } catch (SQLException ex) {
            throw erro(ex, sql);
        }
    }
}
