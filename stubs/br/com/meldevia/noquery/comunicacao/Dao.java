// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Common part of the DAOs: the table and the WHERE clause. Every value becomes a JDBC parameter.
 * The first condition ignores its connective; AND_P/OR_P and addAbreParanteses open parentheses
 * that addFechaParanteses closes (any left open are closed at the end).
 */
public abstract class Dao {

    protected final Mdl_Table tabela;
    private final List<Object> where = new ArrayList<>();
    private boolean temCondicao;
    private int abrirPendentes;

    protected Dao(Mdl_Table tabela) {
        this.tabela = tabela;
    }

    public void addWhere(Tipo_Condicao condicao, Object esquerda, Tipo_Operacao operacao, Object direita) {
        StringBuilder prefixo = new StringBuilder();
        if (temCondicao) {
            prefixo.append(' ').append(condicao == null ? "AND" : condicao.getValue()).append(' ');
            if (condicao != null && condicao.isAbreParenteses()) {
                prefixo.append("( ");
            }
        }
        for (; abrirPendentes > 0; abrirPendentes--) {
            prefixo.append("( ");
        }
        where.add(prefixo.toString());
        where.add(new Condicao(esquerda, operacao, direita));
        temCondicao = true;
    }

    public void addAbreParanteses() {
        abrirPendentes++;
    }

    public void addFechaParanteses() {
        where.add(" )");
    }

    /** " WHERE ..." (or "") with its parameters added to params. */
    protected String whereSql(List<Object[]> params) {
        if (!temCondicao) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" WHERE ");
        int abertos = 0;
        for (Object parte : where) {
            String sql = parte instanceof Condicao ? ((Condicao) parte).sql(params) : (String) parte;
            for (char c : sql.toCharArray()) {
                abertos += c == '(' ? 1 : c == ')' ? -1 : 0;
            }
            sb.append(sql);
        }
        for (; abertos > 0; abertos--) {
            sb.append(" )");
        }
        return sb.toString();
    }

    /** Qualified SQL name of a column (bare when it has no table). */
    static String coluna(Mdl_Col col) {
        return col.getTable() == null ? col.name() : col.getTable().name() + "." + col.name();
    }

    /** True when the column belongs to this DAO's table (screen-only columns do not). */
    protected boolean daTabela(Mdl_Col col) {
        return col != null && col.getTable() != null && col.getTable().name().equalsIgnoreCase(tabela.name());
    }

    /** The error as NoQueryException; a lost connection is dropped so the next call opens a new one. */
    protected static NoQueryException erro(SQLException ex, String sql) {
        if (ex.getSQLState() != null && ex.getSQLState().startsWith("08")) {
            Conexao.desconectar();
        }
        return new NoQueryException(ex.getMessage() + "\nSQL: " + sql, ex);
    }

    /** A column-like operand: a column, a named column or a COALESCE. */
    private static boolean ehColuna(Object o) {
        return o instanceof Mdl_Col || o instanceof Value || o instanceof Coalesce;
    }

    private static Tipo_Coluna tipo(Object o) {
        if (o instanceof Mdl_Col) {
            return ((Mdl_Col) o).getTipo();
        }
        if (o instanceof Coalesce) {
            return tipo(((Coalesce) o).getExpressao());
        }
        return null;
    }

    /** SQL for one operand; literals become "?" with their parameter (typed only when no column gives the type). */
    static String operando(Object o, Object outro, List<Object[]> params) {
        if (o instanceof Mdl_Col) {
            return coluna((Mdl_Col) o);
        }
        if (o instanceof Value) {
            Value v = (Value) o;
            return v.getExpressao() != null ? v.getExpressao() : v.getNome().name();
        }
        if (o instanceof Coalesce) {
            Coalesce c = (Coalesce) o;
            return "COALESCE(" + operando(c.getExpressao(), c.getExpressao(), params) + ", "
                    + operando(c.getPadrao(), c.getExpressao(), params) + ")";
        }
        if (o == null) {
            return "NULL";
        }
        params.add(new Object[]{o, tipo(outro), ehColuna(outro)});
        return "?";
    }

    /** Binds the collected parameters in order. */
    static void bind(PreparedStatement ps, List<Object[]> params) throws SQLException {
        int i = 1;
        for (Object[] p : params) {
            Object valor = p[0];
            Tipo_Coluna tipo = (Tipo_Coluna) p[1];
            boolean contraColuna = (Boolean) p[2];
            if (valor instanceof byte[]) {
                ps.setBytes(i++, (byte[]) valor);
            } else if (!contraColuna && valor instanceof Boolean) {
                ps.setBoolean(i++, (Boolean) valor);
            } else if (!contraColuna && (valor instanceof Integer || valor instanceof Short || valor instanceof Long)) {
                ps.setLong(i++, ((Number) valor).longValue());
            } else if (!contraColuna && valor instanceof Number) {
                ps.setBigDecimal(i++, new BigDecimal(Model.texto(valor)));
            } else {
                String s = texto(valor, tipo);
                if (s == null) {
                    ps.setNull(i++, Types.OTHER);
                } else {
                    ps.setString(i++, s);
                }
            }
        }
    }

    /**
     * Text sent for a value (the server reads it as the target column's type): numbers without
     * exponent or needless decimals, true/false as 1/0, dates ISO. Blank text for a non-text
     * column is NULL; "1.234,56" is read as 1234.56 and dd/MM/yyyy as a date.
     */
    static String texto(Object valor, Tipo_Coluna tipo) {
        if (valor == null) {
            return null;
        }
        if (valor instanceof Boolean) {
            return (Boolean) valor ? "1" : "0";
        }
        if (valor instanceof Number) {
            BigDecimal bd = valor instanceof BigDecimal ? (BigDecimal) valor : new BigDecimal(Model.texto(valor));
            if (bd.scale() > 0 && bd.stripTrailingZeros().scale() <= 0) {
                bd = bd.setScale(0);
            }
            return bd.toPlainString();
        }
        if (valor instanceof java.util.Date && !(valor instanceof java.sql.Date) && tipo == Tipo_Coluna.TIME) {
            return Model.texto(new java.sql.Time(((java.util.Date) valor).getTime()));
        }
        if (!(valor instanceof String)) {
            return Model.texto(valor);
        }
        String s = (String) valor;
        if (tipo == null || tipo == Tipo_Coluna.STRING) {
            return s;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return null;
        }
        switch (tipo) {
            case INTEGER:
            case NUMERIC:
                return t.indexOf(',') >= 0 ? t.replace(".", "").replace(',', '.') : t;
            case DATE:
                if (t.matches("\\d{2}/\\d{2}/\\d{4}")) {
                    return t.substring(6) + "-" + t.substring(3, 5) + "-" + t.substring(0, 2);
                }
                return t;
            default:
                return t;
        }
    }

    /** One comparison of a WHERE or join. */
    static final class Condicao {

        private final Object esquerda;
        private final Tipo_Operacao operacao;
        private final Object direita;

        Condicao(Object esquerda, Tipo_Operacao operacao, Object direita) {
            this.esquerda = esquerda;
            this.operacao = operacao == null ? Tipo_Operacao.IGUAL : operacao;
            this.direita = direita;
        }

        String sql(List<Object[]> params) {
            String esq = operando(esquerda, direita, params);
            switch (operacao) {
                case IS:
                case IS_NOT:
                    String v = direita == null ? "NULL" : String.valueOf(direita).trim().toUpperCase();
                    if (!v.matches("NULL|NOT NULL|TRUE|FALSE")) {
                        v = "NULL";
                    }
                    return esq + " " + operacao.getValue() + " " + v;
                case LIKE:
                    String padrao = Model.texto(direita);
                    if (!padrao.contains("%")) {
                        padrao = "%" + padrao + "%";
                    }
                    params.add(new Object[]{padrao, Tipo_Coluna.STRING, true});
                    return "LOWER(CAST(" + esq + " AS TEXT)) LIKE LOWER(?)";
                case IN:
                case NOT_IN:
                    List<Object> itens = new ArrayList<>();
                    if (direita instanceof Collection) {
                        itens.addAll((Collection<?>) direita);
                    } else if (direita instanceof Object[]) {
                        itens.addAll(List.of((Object[]) direita));
                    } else if (direita instanceof int[]) {
                        for (int n : (int[]) direita) {
                            itens.add(n);
                        }
                    } else if (direita != null) {
                        itens.add(direita);
                    }
                    if (itens.isEmpty()) {
                        return operacao == Tipo_Operacao.IN ? "FALSE" : "TRUE";
                    }
                    StringBuilder sb = new StringBuilder(esq).append(' ').append(operacao.getValue()).append(" (");
                    for (int i = 0; i < itens.size(); i++) {
                        sb.append(i == 0 ? "" : ", ").append(operando(itens.get(i), esquerda, params));
                    }
                    return sb.append(')').toString();
                default:
                    if (direita == null && (operacao == Tipo_Operacao.IGUAL || operacao == Tipo_Operacao.DIFERENTE)) {
                        return esq + (operacao == Tipo_Operacao.IGUAL ? " IS NULL" : " IS NOT NULL");
                    }
                    return esq + " " + operacao.getValue() + " " + operando(direita, esquerda, params);
            }
        }
    }
}
