// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.noquery.exception.NoQueryException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The program's one shared JDBC connection to PostgreSQL, opened from the live ConfigConexao
 * values. Autocommit is on; begin() turns it off until commit() or rollback(), so several DAO
 * calls between them form one transaction.
 */
public final class Conexao {

    private static Connection connection;

    private Conexao() {
    }

    /** Opens the connection if it is not open yet. */
    public static synchronized void conectar() throws NoQueryException {
        try {
            if (connection != null && !connection.isClosed()) {
                return;
            }
            connection = abrir(ConfigConexao.SERVIDOR.get(), ConfigConexao.PORTA.get(), ConfigConexao.USUARIO.get(),
                    ConfigConexao.SENHA.get(), ConfigConexao.BANCO.get());
        } catch (SQLException ex) {
            connection = null;
            throw new NoQueryException("Erro ao conectar ao banco de dados: " + ex.getMessage(), ex);
        }
    }

    /** The open connection, opening it first when needed (IllegalStateException when that fails). */
    public static synchronized Connection getConnection() {
        try {
            conectar();
        } catch (NoQueryException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return connection;
    }

    public static synchronized boolean aberto() throws SQLException {
        return connection != null && !connection.isClosed();
    }

    public static synchronized void desconectar() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // already gone
            }
            connection = null;
        }
    }

    public static synchronized void begin() throws NoQueryException {
        conectar();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException ex) {
            throw new NoQueryException(ex.getMessage(), ex);
        }
    }

    /** Commits the open transaction (IllegalStateException when the server refuses it). */
    public static synchronized void commit() {
        try {
            if (connection != null && !connection.getAutoCommit()) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            rollback();
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /** Undoes the open transaction, if any; errors are ignored (the connection may be gone). */
    public static synchronized void rollback() {
        try {
            if (connection != null && !connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
        } catch (SQLException ignored) {
            // nothing left to undo
        }
    }

    /** A statement for the given SQL on the shared connection. */
    public static PreparedStatement get(CharSequence sql) throws SQLException {
        return conexaoSql().prepareStatement(sql.toString());
    }

    /** Like get(), returning the generated keys of an INSERT through getGeneratedKeys(). */
    public static PreparedStatement getComPrimaryKey(CharSequence sql) throws SQLException {
        return conexaoSql().prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
    }

    private static synchronized Connection conexaoSql() throws SQLException {
        try {
            conectar();
        } catch (NoQueryException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
        return connection;
    }

    /**
     * Opens a connection to jdbc:postgresql://servidor:porta/banco. Text parameters are sent
     * untyped (stringtype=unspecified) so the server reads them as the column's type, and dates
     * typed as dd/MM/yyyy are read day first.
     */
    static Connection abrir(String servidor, String porta, String usuario, String senha, String banco) throws SQLException {
        if (vazio(servidor, "").isEmpty() || vazio(banco, "").isEmpty()) {
            throw new SQLException("Conexão não configurada (servidor e banco de dados).", "08001");
        }
        String url = "jdbc:postgresql://" + servidor.trim()
                + (vazio(porta, "").isEmpty() ? "" : ":" + porta.trim()) + "/" + banco.trim();
        Properties p = new Properties();
        p.setProperty("user", vazio(usuario, ""));
        p.setProperty("password", senha == null ? "" : senha);
        p.setProperty("stringtype", "unspecified");
        p.setProperty("options", "-c DateStyle=ISO,DMY");
        p.setProperty("ApplicationName", "OmmegaView");
        p.setProperty("connectTimeout", "10");
        return DriverManager.getConnection(url, p);
    }

    private static String vazio(String s, String padrao) {
        return s == null || s.isBlank() ? padrao : s.trim();
    }
}
