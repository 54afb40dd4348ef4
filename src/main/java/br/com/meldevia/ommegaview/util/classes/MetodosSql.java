/*
 * Small database helpers that run through prepared statements from Conexao: updating a document
 * status by its key, finding the latest purchase or sale date of a product, and checking whether
 * the company has any fiscal emitter series. The two date lookups share one private query that
 * differs only in a movement-type letter and is scoped by the Globais company.
 */
package br.com.meldevia.ommegaview.util.classes;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class MetodosSql {

	private MetodosSql() {
	}
    /**
     * Sets i_dfe_status on rows with the given key; a key that matches no row changes nothing, and
     * SQL errors reach the caller.
     */
    public static void updateStatusDfe(int status, String chave) throws SQLException {
        try(PreparedStatement statement = Conexao.get("UPDATE dfe SET i_dfe_status = ? WHERE s_dfe_chave = ?;")){
            statement.setInt(1, status);
            statement.setString(2, chave);
            OmmegaLog.sql(statement);
            statement.execute();
        }
    }
    public static String getDataUltimaCompra(int codigo) {
        return getDataUltimaCompraOuVendaProduto(codigo, "E");
    }

    public static String getDataUltimaVenda(int codigo) {
        return getDataUltimaCompraOuVendaProduto(codigo, "S");
    }

    /**
     * Returns the newest cemihistorico for the product and movement type as text. It returns an
     * empty string when no row matches or when any error occurs, and the error is logged instead
     * of thrown.
     */
    private static String getDataUltimaCompraOuVendaProduto(int codigo, String tipo) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT cemihistorico FROM ahistorico ");
        query.append("WHERE cprohistorico = ? ");
        query.append("AND ctiphistorico = ? ");
        // The company value is bound twice: with GCEMP 0 the first test is true and every
        // company's history counts, otherwise only that company's rows are kept, e.g. GCEMP 2
        // keeps cemphistorico 2.
        query.append("AND (0 = ? OR (cemphistorico = ?)) ");
        query.append("ORDER BY cemihistorico DESC ");
        query.append("LIMIT 1;");
        String retorno = "";
        try (PreparedStatement statement = Conexao.get(query)) {
            int i = 1;
            statement.setInt(i++, codigo);
            statement.setString(i++, tipo);
            statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
            statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    retorno = resultSet.getString("cemihistorico");
                }
            }
        } catch (Exception ex) {
            OmmegaLog.exception(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem(), ex);
        }
        return retorno;
    }
    /**
     * Counts the COD_EMPR company's series that are electronic, or that have cimpserie 1 with
     * status 0 (null counts as 0). It returns true only when that count is zero, that is, when no
     * series qualifies.
     */
    public static boolean verificarEmissoresFiscais() throws SQLException {
        String query = "SELECT Count(*) AS resultado FROM tseriesnf WHERE cempserie = ? AND ((Coalesce(i_tse_nf_eletronica, 0) <> 0) OR (cimpserie = 1 AND Coalesce(i_tse_status_serie, 0) = 0));";
        try(PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, Globais.getInteger(Glo.COD_EMPR));
            try(ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next() && resultSet.getInt("resultado") == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
