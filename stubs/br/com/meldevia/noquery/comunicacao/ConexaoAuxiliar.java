// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.exception.NoQueryException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** A second, private connection (reports, dashboards, long edits) with its own transaction. */
public class ConexaoAuxiliar {

    private final String servidor;
    private final String porta;
    private final String usuario;
    private final String senha;
    private final String banco;
    private Connection connection;

    public ConexaoAuxiliar(String servidor, String porta, String usuario, String senha, String banco) {
        this.servidor = servidor;
        this.porta = porta;
        this.usuario = usuario;
        this.senha = senha;
        this.banco = banco;
    }

    public synchronized void conectar() throws NoQueryException {
        try {
            if (connection == null || connection.isClosed()) {
                connection = Conexao.abrir(servidor, porta, usuario, senha, banco);
            }
        } catch (SQLException ex) {
            connection = null;
            throw new NoQueryException("Erro ao conectar ao banco de dados: " + ex.getMessage(), ex);
        }
    }

    /** The open connection, opening it first when needed (IllegalStateException when that fails). */
    public synchronized Connection getConnection() {
        try {
            conectar();
        } catch (NoQueryException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return connection;
    }

    /** Runs a trivial query; throws when the server does not answer. */
    public void testarConexao() throws NoQueryException {
        conectar();
        try (Statement st = connection.createStatement()) {
            st.execute("SELECT 1");
        } catch (SQLException ex) {
            throw new NoQueryException(ex.getMessage(), ex);
        }
    }

    public synchronized void begin() throws NoQueryException {
        conectar();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException ex) {
            throw new NoQueryException(ex.getMessage(), ex);
        }
    }

    public synchronized void commit() {
        try {
            if (connection != null && !connection.getAutoCommit()) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    public synchronized void rollback() {
        try {
            if (connection != null && !connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
        } catch (SQLException ignored) {
            // nothing left to undo
        }
    }

    public synchronized void desconectar() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // already gone
            }
            connection = null;
        }
    }
}
