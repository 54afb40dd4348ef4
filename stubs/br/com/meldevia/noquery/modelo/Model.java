// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.modelo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One row: values keyed by column, in the order they were put. get() gives the value as text
 * ("" when missing or SQL NULL); the typed getters give 0 / false / null for missing values.
 */
public class Model {

    private static final DateTimeFormatter DD_MM_AAAA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HH_MM_SS = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Map<Mdl_Col, Object> cols = new LinkedHashMap<>();
    private Mdl_Table table;
    private Mdl_Col colunaEquals;

    public Model() {
    }

    public Model(Mdl_Table table) {
        this.table = table;
    }

    /** Copy of another model (same table, columns and values). */
    public Model(Model outro) {
        this.table = outro.table;
        this.colunaEquals = outro.colunaEquals;
        this.cols.putAll(outro.cols);
    }

    /** Copy of this model as an instance of its own class (which needs a no-argument constructor). */
    public Model clonar() {
        try {
            Model copia = getClass().getDeclaredConstructor().newInstance();
            copia.table = table;
            copia.colunaEquals = colunaEquals;
            copia.cols.putAll(cols);
            return copia;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public Mdl_Table getTable() {
        return table;
    }

    public Map<Mdl_Col, Object> getCols() {
        return cols;
    }

    public void put(Mdl_Col col, Object valor) {
        cols.put(col, valor);
    }

    /** Reads the given columns, by name, from the current row of a result set; none given: every known column. */
    public void put(ResultSet rs, Mdl_Col... colunas) throws SQLException {
        if (colunas.length == 0) {
            putAutomatico(rs);
        }
        for (Mdl_Col c : colunas) {
            put(c, rs.getObject(c.name()));
        }
    }

    /**
     * Reads every column of the current row that is a known column: of the table it came from
     * (result set metadata), else of this model's table.
     */
    public void putAutomatico(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String nome = md.getColumnLabel(i);
            Mdl_Col c = procurar(colunasDaTabela(md.getTableName(i)), nome);
            if (c == null && table != null) {
                c = procurar(table.getColunas(), nome);
            }
            if (c != null) {
                put(c, rs.getObject(i));
            }
        }
    }

    /** Adds a number to a column's value. */
    public void somar(Mdl_Col col, Number valor) {
        Object atual = cols.get(col);
        boolean inteiros = (atual == null || atual instanceof Integer || atual instanceof Long || atual instanceof Short
                || (atual instanceof String && ((String) atual).trim().matches("-?\\d*")))
                && (valor instanceof Integer || valor instanceof Long || valor instanceof Short);
        if (inteiros) {
            long soma = getLong(col) + valor.longValue();
            put(col, soma == (int) soma ? (Object) (int) soma : (Object) soma);
        } else {
            put(col, getDouble(col) + valor.doubleValue());
        }
    }

    /** True when the model holds no column. */
    public boolean vazio() {
        return cols.isEmpty();
    }

    public Object remove(Mdl_Col col) {
        return cols.remove(col);
    }

    public boolean contains(Mdl_Col col) {
        return cols.containsKey(col);
    }

    /** The value as stored (null when missing). */
    public Object getObject(Mdl_Col col) {
        return cols.get(col);
    }

    public String get(Mdl_Col col) {
        return texto(cols.get(col));
    }

    public int getInteger(Mdl_Col col) {
        Object v = cols.get(col);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        String s = numero(v);
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).intValue();
        }
    }

    public long getLong(Mdl_Col col) {
        Object v = cols.get(col);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = numero(v);
        if (s == null) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public double getDouble(Mdl_Col col) {
        Object v = cols.get(col);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        String s = numero(v);
        return s == null ? 0.0 : Double.parseDouble(s);
    }

    public float getFloat(Mdl_Col col) {
        return (float) getDouble(col);
    }

    public boolean getBoolean(Mdl_Col col) {
        Object v = cols.get(col);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = texto(v).trim();
        if (s.isEmpty()) {
            return false;
        }
        switch (s.toUpperCase()) {
            case "T": case "TRUE": case "S": case "SIM": case "Y": case "YES":
                return true;
            case "F": case "FALSE": case "N": case "NAO": case "NÃO": case "NO":
                return false;
            default:
                try {
                    return Double.parseDouble(s.replace(',', '.')) != 0;
                } catch (NumberFormatException e) {
                    return false;
                }
        }
    }

    /** The value as a date; null when missing or blank. Accepts yyyy-MM-dd and dd/MM/yyyy text. */
    public LocalDate getLocalDate(Mdl_Col col) {
        Object v = cols.get(col);
        if (v instanceof LocalDate) {
            return (LocalDate) v;
        }
        if (v instanceof LocalDateTime) {
            return ((LocalDateTime) v).toLocalDate();
        }
        if (v instanceof java.sql.Date) {
            return ((java.sql.Date) v).toLocalDate();
        }
        if (v instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) v).toLocalDateTime().toLocalDate();
        }
        if (v instanceof java.util.Date) {
            return new java.sql.Date(((java.util.Date) v).getTime()).toLocalDate();
        }
        String s = texto(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("\\d{2}/\\d{2}/\\d{4}")) {
            return LocalDate.parse(s, DD_MM_AAAA);
        }
        return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
    }

    /**
     * Makes equals/hashCode compare only this column's value; without it they compare the table,
     * the columns and their values.
     */
    public void setColunaEquals(Mdl_Col colunaEquals) {
        this.colunaEquals = colunaEquals;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Model)) {
            return false;
        }
        Model outro = (Model) o;
        if (colunaEquals != null) {
            return Objects.equals(get(colunaEquals), outro.get(colunaEquals));
        }
        return Objects.equals(table, outro.table) && cols.equals(outro.cols);
    }

    @Override
    public int hashCode() {
        if (colunaEquals != null) {
            return get(colunaEquals).hashCode();
        }
        return Objects.hash(table, cols);
    }

    @Override
    public String toString() {
        return (table == null ? "" : table.name()) + cols;
    }

    private static Mdl_Col procurar(Mdl_Col[] colunas, String nome) {
        for (Mdl_Col c : colunas) {
            if (c.name().equalsIgnoreCase(nome)) {
                return c;
            }
        }
        return null;
    }

    // Columns of the generated Mdl_Col_<table> enum of a table, or none.
    private static Mdl_Col[] colunasDaTabela(String tabela) {
        if (tabela != null && !tabela.isBlank()) {
            try {
                Object[] c = Class.forName("br.com.meldevia.mkcode.models.Mdl_Col_" + tabela.toLowerCase()).getEnumConstants();
                if (c instanceof Mdl_Col[]) {
                    return (Mdl_Col[]) c;
                }
            } catch (ClassNotFoundException e) {
                // not a generated table
            }
        }
        return new Mdl_Col[0];
    }

    /** Text form of a stored value: dates ISO, times HH:mm:ss, numbers without exponent. */
    public static String texto(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Float) {
            return Float.isFinite((Float) v) ? new BigDecimal(v.toString()).toPlainString() : v.toString();
        }
        if (v instanceof Double) {
            double d = ((Number) v).doubleValue();
            return Double.isFinite(d) ? BigDecimal.valueOf(d).toPlainString() : String.valueOf(d);
        }
        if (v instanceof java.sql.Date) {
            return ((java.sql.Date) v).toLocalDate().toString();
        }
        if (v instanceof java.sql.Time) {
            return ((java.sql.Time) v).toLocalTime().format(HH_MM_SS);
        }
        if (v instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) v).toLocalDateTime().toString().replace('T', ' ');
        }
        if (v instanceof LocalTime) {
            return ((LocalTime) v).format(HH_MM_SS);
        }
        if (v instanceof LocalDateTime) {
            return ((LocalDateTime) v).toString().replace('T', ' ');
        }
        if (v instanceof java.util.Date) {
            return new java.sql.Date(((java.util.Date) v).getTime()).toLocalDate().toString();
        }
        if (v instanceof byte[]) {
            return new String((byte[]) v);
        }
        return v.toString();
    }

    // Text of a numeric value, or null when blank; accepts "1.234,56" as well as "1234.56".
    private static String numero(Object v) {
        String s = texto(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.indexOf(',') >= 0) {
            s = s.replace(".", "").replace(',', '.');
        }
        return s;
    }
}
